package com.valrolor.sima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrolor.sima.model.ChangeFreqValues;
import com.valrolor.sima.model.PriorityValues;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Host;

/** The REST options, the settings page and the licence check, through the stand-in host as it joins the plug-in. */
public class HostTest {

	private static final String REST = "/rest/sima/1.0/";
	private static final String SETTINGS = "/plugins/servlet/sima/settings";

	private Host _host;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and the host reads the real one back into
		// baseUrl.
		_host = new Host(0, "admin");
	}

	@After
	public void stop() throws Exception {
		_host.stop();
	}

	@Test
	public void restGivesTheDefaultOptions() throws Exception {
		assertEquals("{\"withMobile\":\"1\",\"showHtml\":\"0\",\"priority\":\"0\",\"changeFreq\":\"0\"}", body(request("GET", REST, null)));
	}

	@Test
	public void restSavesTheOptions() throws Exception {
		final String options = "{\"withMobile\":\"0\",\"showHtml\":\"1\",\"priority\":\"1\",\"changeFreq\":\"3\"}";
		assertEquals(204, request("PUT", REST, options).getResponseCode());
		assertEquals(options, body(request("GET", REST, null)));
	}

	@Test
	public void restRefusesAllButTheSystemAdmin() throws Exception {
		// "bob" is signed in but is not the system admin, and the empty name counts as signed out;
		// both must get 401 on reading and on saving.
		for (final String user : new String[] { "bob", "" }) {
			_host.userManager.setRemoteUser(user);
			assertEquals(user, 401, request("GET", REST, null).getResponseCode());
			assertEquals(user, 401, request("PUT", REST, "{\"withMobile\":\"0\"}").getResponseCode());
		}
		// Back as admin, withMobile is still the default 1, which shows that the refused saves
		// stored nothing.
		_host.userManager.setRemoteUser("admin");
		assertTrue(body(request("GET", REST, null)).contains("\"withMobile\":\"1\""));
	}

	@Test
	public void settingsPageShowsTheChoicesAndTheLicenceNotice() throws Exception {
		final String page = body(request("GET", SETTINGS, null));
		for (final String label : ChangeFreqValues.data.values()) assertTrue(label, page.contains(">" + label + "<"));
		for (final String label : PriorityValues.data.values()) assertTrue(label, page.contains(">" + label + "<"));
		assertTrue(page.contains("licence is not valid"));
	}

	@Test
	public void settingsPageSendsAllButTheSystemAdminToLogin() throws Exception {
		final String login = _host.baseUrl + "/login.action?os_destination="
				+ URLEncoder.encode(_host.baseUrl + SETTINGS, StandardCharsets.UTF_8);
		for (final String user : new String[] { "bob", "" }) {
			_host.userManager.setRemoteUser(user);
			final HttpURLConnection connection = request("GET", SETTINGS, null);
			assertEquals(user, 302, connection.getResponseCode());
			assertEquals(user, login, connection.getHeaderField("Location"));
		}
	}

	@Test
	public void sitemapPassesOnWhileTheLicenceIsRefused() throws Exception {
		// While the licence is refused the sitemap request is passed on, and because nothing else
		// serves /sitemap.xml the reply is 404.
		assertEquals(404, request("GET", "/sitemap.xml", null).getResponseCode());
	}

	@Test
	public void stylesheetIsServed() throws Exception {
		assertTrue(body(request("GET", "/download/resources/com.valrolor.sitemap:sima.xsl/xsl/sitemap.xsl", null))
				.contains("<xsl:stylesheet"));
	}

	private HttpURLConnection request(final String method, final String path, final String json) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(_host.baseUrl + path).openConnection();
		connection.setRequestMethod(method);
		// Redirects are left unfollowed so that the 302 and its Location header stay visible to
		// the test.
		connection.setInstanceFollowRedirects(false);
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	/**
	 * The status is asserted first, so a wrong status fails with its code instead of with an
	 * exception from reading the stream.
	 */
	private static String body(final HttpURLConnection connection) throws Exception {
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
