/*
 * Servlet filter that serves /sitemap.xml itself when the plugin license is valid and passes every
 * other request down the chain. On each request, doFilter first hands the injected Confluence and
 * SAL services to the sitemap servlet and the license helper. Then handle decides whether to serve
 * the sitemap or pass the request on. The path is compared after the context path is stripped, and
 * a skip request parameter bypasses the sitemap.
 */
package com.valrolor.sima.filter;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valrolor.sima.action.SitemapServlet;
import com.valrolor.sima.helper.Auth;
import com.valrolor.sima.model.Config;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class MainFilter implements Filter {

	// fields
	private Config _config = new Config();
	private SitemapServlet _site = new SitemapServlet();
	private Auth _auth = new Auth();
	private SpaceManager _spaceManager;
	private SettingsManager _settingsManager;
	private TransactionTemplate _transactionTemplate;
	private PluginSettingsFactory _pluginSettingsFactory;
	private PermissionManager _permissionManager;
	private PluginLicenseManager _pluginLicenseManager;
	private String skipParam = "skip";

	// constructors and initialization
	MainFilter(@ComponentImport final TransactionTemplate transactionTemplate
			, @ComponentImport final PluginSettingsFactory pluginSettingsFactory
			, @ComponentImport final PluginLicenseManager pluginLicenseManager
			, @ComponentImport final SettingsManager settingsManager
			, @ComponentImport final PermissionManager permissionManager
			, @ComponentImport final SpaceManager spaceManager) {

		// Services arrive through constructor injection and are kept here. The helper objects
		// above start empty and only receive these services in doFilter.
		_transactionTemplate = transactionTemplate;
		_pluginSettingsFactory = pluginSettingsFactory;
		_pluginLicenseManager = pluginLicenseManager;
		_settingsManager = settingsManager;
		_permissionManager = permissionManager;
		_spaceManager = spaceManager;
	}

	public void init(FilterConfig filterConfig) throws ServletException { }

	// basic operations
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		// This runs on every request, before handle, so the servlet and license helper have their
		// services before use. Without it, Auth.isValid would return false.
		_site.init(_spaceManager, _settingsManager, _transactionTemplate, _pluginSettingsFactory, _permissionManager);
		_auth.init(_pluginLicenseManager);

		final HttpServletResponse hres = (HttpServletResponse) response;
		final HttpServletRequest hreq = (HttpServletRequest) request;

		// Once handle has written the sitemap, the chain is not continued, so no later filter or
		// page handles the request.
		if (handle(hres, hreq)) return;

		chain.doFilter(request, response);
	}

	// internal methods
	private boolean handle(final HttpServletResponse hres, final HttpServletRequest hreq)
			throws IOException, ServletException {

		// Any value, even an empty one, makes the parameter non-null and sends the request on
		// unchanged.
		if (hreq.getParameter(skipParam) != null) {
			return false;
		}

		final String uri = findUriNoContext(hreq);


		if (_auth.isValid() && uri.equals("/sitemap.xml")) {
			_site.doGet(hreq, hres);
			return true;
		}

		return false;
	}

	private String findUriNoContext(final HttpServletRequest hreq) {

		final String uri = hreq.getRequestURI();
		final String context = hreq.getContextPath();

		// For a request URI of /wiki/sitemap.xml and a context path of /wiki, this returns
		// /sitemap.xml. At the root context the URI is returned unchanged.
		return uri.substring(context.length());
	}

	public void destroy() { }
}
