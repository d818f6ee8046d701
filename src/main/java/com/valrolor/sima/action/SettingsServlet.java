/*
 * Renders the plugin's admin settings page on GET. Only a logged-in system administrator gets the
 * template, filled with the license result from Auth and the selectable change-frequency and
 * priority values. Everyone else is redirected to the login page with the full requested URL,
 * query included, so login can send them back. The constructor receives the components and
 * initialises Auth with the license manager, and the setters can replace the other three
 * components afterwards.
 */
package com.valrolor.sima.action;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valrolor.sima.helper.Auth;
import com.valrolor.sima.model.ChangeFreqValues;
import com.valrolor.sima.model.PriorityValues;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class SettingsServlet extends HttpServlet {
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException
  {
    UserProfile user = _userManager.getRemoteUser();
    // A null profile means no logged-in user; checking it first keeps getUserKey from being called
    // on null.
    if ((user != null) && (_userManager.isSystemAdmin(user.getUserKey()))) {
      response.setContentType("text/html;charset=utf-8");
      Map<String, Object> params = new HashMap<>();
      params.put("pluginValid", _auth.isValid());
      params.put("changeFreqValues", ChangeFreqValues.data);
      params.put("priorityValues", PriorityValues.data);
      _renderer.render("vmd/admin/settings.vm", params, response.getWriter());
    } else {
      redirectLogin(request, response);
    }
  }

  private void redirectLogin(HttpServletRequest request, 
      HttpServletResponse response) throws IOException
  {
    URI requestUri = findRequestUri(request);
    // toASCIIString percent-encodes any non-ASCII characters so the redirect target stays plain
    // ASCII.
    response.sendRedirect(_loginUriProvider.getLoginUri(requestUri).toASCIIString());
  }

  private URI findRequestUri(HttpServletRequest request) {
    // getRequestURL leaves out the query string, so it is appended here to keep request parameters
    // through the login round trip.
    StringBuffer builder = request.getRequestURL();
    if (request.getQueryString() != null) {
      builder.append("?");
      builder.append(request.getQueryString());
    }
    return URI.create(builder.toString());
  }

  /**
   * Created at declaration, which runs before the constructor body, so the constructor's init call
   * always finds an instance.
   */
  private Auth _auth = new Auth();
  private LoginUriProvider _loginUriProvider;
  private TemplateRenderer _renderer;
  private UserManager _userManager;

  /// settings
  public void setLoginUriProvider(LoginUriProvider value) {
    _loginUriProvider = value;
  }
  public void setTemplateRenderer(TemplateRenderer value) {
    _renderer = value;
  }
  public void setUserManager(UserManager value) {
    _userManager = value;
  }

  SettingsServlet(
      @ComponentImport LoginUriProvider loginUriProvider,
      @ComponentImport TemplateRenderer renderer,
      @ComponentImport UserManager userManager,
      @ComponentImport PluginLicenseManager pluginLicenseManager)
  {
    _loginUriProvider = loginUriProvider;
    _renderer = renderer;
    _userManager = userManager;
    // The license manager is not stored in a field here; it is only passed to Auth.
    _auth.init(pluginLicenseManager);
  }
}
