package com.valrolor.sima.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valrolor.sima.model.Config;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Before;
import org.junit.Test;

/** The sitemap behind the licence check (the stand-in licence is never valid), and its stylesheet on its output. */
public class SitemapServletTest {

	/**
	 * The base URL is stored with a trailing slash, yet the expected links hold a single slash
	 * before display, so the sitemap must not double it.
	 */
	private static final String BASE = "http://wiki.test/confluence";
	/**
	 * The links are ordered newest first by modification day: Child 5, Home B 4, Grand child 3,
	 * Home A 1. Secret, on day 9, is left out because it is restricted, and the stub Page encodes
	 * each space in a title as +.
	 */
	private static final List<String> NEWEST_FIRST = List.of(BASE + "/display/A/Child", BASE + "/display/B/Home+B",
			BASE + "/display/A/Grand+child", BASE + "/display/A/Home+A");

	private final SpaceManager _spaceManager = new SpaceManager();
	private final PermissionManager _permissionManager = new PermissionManager();
	private final SettingsManager _settingsManager = new SettingsManager();
	private final TransactionTemplate _transactionTemplate = new TransactionTemplate();
	private final PluginSettingsFactory _pluginSettingsFactory = new PluginSettingsFactory();

	@Before
	public void tree() {
		_settingsManager.getGlobalSettings().setBaseUrl(BASE + "/");
		final Space a = new Space("A");
		final Space b = new Space("B");
		final Page home = page(a, 1, "Home A", 1);
		final Page child = page(a, 2, "Child", 5);
		final Page secret = page(a, 4, "Secret", 9);
		a.setHomePage(home);
		home.getChildren().addAll(List.of(child, secret));
		child.getChildren().add(page(a, 3, "Grand child", 3));
		b.setHomePage(page(b, 5, "Home B", 4));
		_permissionManager.restrict(secret);
		_spaceManager.getAllSpaces().addAll(List.of(a, b));
	}

	@Test
	public void defaultsListViewablePagesNewestFirstWithMobileLinks() throws Exception {
		final String xml = sitemap();
		assertEquals(NEWEST_FIRST, all("<loc>(.*?)</loc>", xml));
		// The backreference demands the same id twice in one link; ids 2, 5, 3 and 1 are Child,
		// Home B, Grand child and Home A, in NEWEST_FIRST order.
		assertEquals(List.of("2", "5", "3", "1"), all("mobile\\?contentId=(\\d+)#content/view/\\1'", xml));
		// Child's day 5 at midnight UTC is written with seconds and a Z.
		assertTrue(xml.contains("<lastmod>2026-01-05T00:00:00Z</lastmod>"));
		assertFalse(xml.contains("xml-stylesheet"));
		assertFalse(xml.contains("<changefreq>"));
		assertFalse(xml.contains("<priority>"));
	}

	@Test
	public void optionsSetStylesheetMobileChangeFreqAndLevelPriorities() throws Exception {
		final Config config = new Config();
		config.setWithMobile("0");
		config.setShowHtml("1");
		config.setPriority("1");
		config.setChangeFreq("3");
		config.save(_transactionTemplate, _pluginSettingsFactory, null);
		final String xml = sitemap();
		// The href is built from the request's context path, /confluence, not from the configured
		// base URL.
		assertTrue(xml.contains("<?xml-stylesheet type='text/xsl' "
				+ "href='/confluence/download/resources/com.valrolor.sitemap:sima.xsl/xsl/sitemap.xsl'?>"));
		assertFalse(xml.contains("xhtml:link"));
		// Change frequency key 3 gives weekly for every page alike.
		assertEquals(List.of("weekly", "weekly", "weekly", "weekly"), all("<changefreq>(.*?)</changefreq>", xml));
		// With the Level choice, each step below a home page takes 0.01 off 0.8: Child at depth 1
		// gets 0.79, Grand child at depth 2 gets 0.78 and both home pages get 0.8, with the
		// trailing zero dropped.
		assertEquals(List.of("0.79", "0.8", "0.78", "0.8"), all("<priority>(.*?)</priority>", xml));
	}

	@Test
	public void concurrentRequestsOnTheFiltersOneServletGetTheSameSitemap() throws Exception {
		// One servlet serves every request, as it does behind the filter, so any state it kept per
		// request would show up as a differing sitemap.
		final SitemapServlet servlet = servlet();
		final String expected = sitemap(servlet);
		final ExecutorService pool = Executors.newFixedThreadPool(8);
		final List<Future<String>> outs = new ArrayList<>();
		for (int ii = 0; ii < 400; ii++) outs.add(pool.submit(() -> sitemap(servlet)));
		for (Future<String> out : outs) assertEquals(expected, out.get());
		pool.shutdown();
	}

	@Test
	public void serverLocaleLeavesDatesIdsAndPrioritiesAsTheSitemapNeedsThem() throws Exception {
		final Config config = new Config();
		config.setPriority("1");
		config.save(_transactionTemplate, _pluginSettingsFactory, null);
		final Locale locale = Locale.getDefault();
		final String expected = sitemap();
		try {
			// The default locale is switched after the expected output is taken, so any date, id
			// or priority formatted through the default locale instead of a fixed one would change
			// the output.
			Locale.setDefault(Locale.forLanguageTag("ar-EG"));
			assertEquals(expected, sitemap());
		} finally {
			// The default locale is put back even on failure, since every later test in the JVM
			// shares it.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void stylesheetShowsEachPageAsALinkedRow() throws Exception {
		final StringWriter html = new StringWriter();
		TransformerFactory.newInstance().newTransformer(new StreamSource(getClass().getResourceAsStream("/xsl/sitemap.xsl")))
				.transform(new StreamSource(new StringReader(sitemap())), new StreamResult(html));
		// The first cell of each row must link the page, with the rows in the sitemap's own order.
		assertEquals(NEWEST_FIRST, all("<tr>\\s*<td><a href=\"(.*?)\">", html.toString()));
	}

	private static Page page(final Space space, final long id, final String title, final int day) {
		return new Page(space, id, title, Date.from(LocalDate.of(2026, 1, day).atStartOfDay(ZoneOffset.UTC).toInstant()));
	}

	private SitemapServlet servlet() {
		final SitemapServlet servlet = new SitemapServlet();
		servlet.init(_spaceManager, _settingsManager, _transactionTemplate, _pluginSettingsFactory, _permissionManager);
		return servlet;
	}

	private String sitemap() throws Exception {
		return sitemap(servlet());
	}

	private static String sitemap(final SitemapServlet servlet) throws Exception {
		final HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getContextPath()).thenReturn("/confluence");
		final HttpServletResponse response = mock(HttpServletResponse.class);
		final StringWriter out = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		servlet.doGet(request, response);
		return out.toString();
	}

	/**
	 * Returns group 1 of every match in order, or an empty list when nothing matches.
	 */
	private static List<String> all(final String pattern, final String text) {
		final List<String> found = new ArrayList<>();
		final Matcher matcher = Pattern.compile(pattern).matcher(text);
		while (matcher.find()) found.add(matcher.group(1));
		return found;
	}
}
