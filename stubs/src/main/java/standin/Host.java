/*
 * Stand-in for the Confluence host, not a rebuild of it: reads atlassian-plugin.xml from the classpath,
 * creates each module through its one constructor with the services below, matched by parameter type,
 * and serves them on embedded Jetty under /confluence. Settings: sima.port (default 1990) and
 * sima.user, the signed-in user (default admin, the one system admin; empty = signed out).
 */
package standin;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host {

	public static final String CONTEXT = "/confluence";

	public final PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();
	public final UserManager userManager;
	public final SpaceManager spaceManager = new SpaceManager();
	public final PermissionManager permissionManager = new PermissionManager();
	public final SettingsManager settingsManager = new SettingsManager();
	public final String baseUrl;

	private final List<Object> _services;
	private final Server _server;

	public Host(final int port, final String user) throws Exception {
		userManager = new UserManager(user);
		_services = List.of(pluginSettingsFactory, new TransactionTemplate(), userManager, spaceManager, permissionManager,
				settingsManager, new PluginLicenseManager(), new LoginUriProvider(CONTEXT + "/login.action"), new TemplateRenderer());
		_server = new Server(new InetSocketAddress("localhost", port));
		final ServletContextHandler context = new ServletContextHandler(_server, CONTEXT);
		final Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(Host.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
		final NodeList modules = plugin.getChildNodes();
		for (int i = 0; i < modules.getLength(); i++) {
			if (!(modules.item(i) instanceof Element)) continue;
			final Element module = (Element) modules.item(i);
			switch (module.getTagName()) {
			// The module's location, weight and dispatcher settings are not read, so filters run
			// in descriptor order and on plain requests only.
			case "servlet-filter":
				context.addFilter(new FilterHolder((Filter) create(module.getAttribute("class"))),
						text(module, "url-pattern"), EnumSet.of(DispatcherType.REQUEST));
				break;
			case "servlet":
				context.addServlet(new ServletHolder((Servlet) create(module.getAttribute("class"))),
						"/plugins/servlet" + text(module, "url-pattern"));
				break;
			case "rest":
				final ResourceConfig config = new ResourceConfig(JacksonFeature.class);
				for (final Class<?> type : new ResourceConfig().packages(text(module, "package")).getClasses()) {
					if (type.isAnnotationPresent(Path.class)) config.register(create(type.getName()));
				}
				context.addServlet(new ServletHolder(new ServletContainer(config)),
						"/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*");
				break;
			case "web-resource":
				final NodeList resources = module.getElementsByTagName("resource");
				for (int j = 0; j < resources.getLength(); j++) {
					final Element resource = (Element) resources.item(j);
					context.addServlet(new ServletHolder(download(resource.getAttribute("location"))), "/download/resources/"
							+ plugin.getAttribute("key") + ":" + module.getAttribute("key") + "/" + resource.getAttribute("name"));
				}
				break;
			}
		}
		_server.start();
		// Confluence reads its base URL from the admin settings; here it is set to wherever Jetty
		// listens.
		baseUrl = "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + CONTEXT;
		settingsManager.getGlobalSettings().setBaseUrl(baseUrl);
	}

	public void stop() throws Exception {
		_server.stop();
	}

	public static void main(final String[] args) throws Exception {
		final Host host = new Host(Integer.getInteger("sima.port", 1990), System.getProperty("sima.user", "admin"));
		System.out.println("Confluence stand-in at " + host.baseUrl);
		host._server.join();
	}

	private Object create(final String className) throws Exception {
		final Constructor<?> constructor = Class.forName(className).getDeclaredConstructors()[0];
		final Object[] args = new Object[constructor.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			args[i] = _services.stream().filter(constructor.getParameterTypes()[i]::isInstance).findFirst().orElseThrow();
		}
		constructor.setAccessible(true);
		return constructor.newInstance(args);
	}

	/**
	 * Only the first such tag is read, while Atlassian plug-in modules may list several
	 * url-pattern elements and are mapped on each of them.
	 */
	private static String text(final Element module, final String tag) {
		return module.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static HttpServlet download(final String location) {
		return new HttpServlet() {
			@Override
			protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
				response.setContentType(getServletContext().getMimeType(location));
				try (InputStream in = Host.class.getResourceAsStream("/" + location)) {
					in.transferTo(response.getOutputStream());
				}
			}
		};
	}
}
