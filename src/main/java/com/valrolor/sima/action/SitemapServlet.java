/*
 * Builds a sitemaps.org XML sitemap of Confluence pages on GET. Each request reloads plugin
 * settings into instance fields, walks every space's page tree from its home page, keeps pages
 * passing a VIEW check for a null user, sorts them newest first and writes one url element each,
 * with an optional mobile link, changefreq and priority. doGet is synchronized because loadData
 * rewrites fields that the writing methods read, and init must run before any request.
 */
package com.valrolor.sima.action;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valrolor.sima.model.ChangeFreqValues;
import com.valrolor.sima.model.Config;
import com.valrolor.sima.model.PriorityValues;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class SitemapServlet extends HttpServlet {
  public SitemapServlet() {
    // Pinning the zone to GMT lets an Instant be formatted at all, since it carries no date fields
    // of its own, and makes the literal Z suffix true.
    _format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneId.of("GMT"));
  }

  /** sitemap の XML を出力する */
  public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {
    // Reloading on every request makes saved settings apply to the next fetch without a restart.
    loadData();

    response.setContentType("text/xml;charset=utf-8");
    PrintWriter writer = response.getWriter();
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    if (_showHtml) {
      writer.write(String.format("<?xml-stylesheet type='text/xsl' href='%s/download/resources/com.valrolor.sitemap:sima.xsl/xsl/sitemap.xsl'?>\n", request.getContextPath()));
    }
    writer.write("<urlset xmlns='http://www.sitemaps.org/schemas/sitemap/0.9' xmlns:xhtml='http://www.w3.org/1999/xhtml'>\n");
    addPages(writer);
    writer.write("</urlset>\n");
  }

  /** pageにあるhtmlのみ対象としている */
  private void addPages(PrintWriter writer) {
    List<Space> spaces = _spaceManager.getAllSpaces();
    ArrayList<PageInfo> pages = new ArrayList<>();

    for (Space space : spaces) {
      addPages(pages, space.getHomePage(), _changeFreq, 80);
    }

    // 更新日の新しい順
    pages.sort(new Comparator<PageInfo>() {
      @Override
      public int compare(PageInfo aa, PageInfo bb) {
        // Negating reverses Date order so newer dates come first; List.sort is stable, so pages
        // with equal dates keep their tree order.
        return -aa.date.compareTo(bb.date);
      }
    });

    String cssMobile = cssMobileQuery();
    for (PageInfo page : pages) {
      // Exclusion compares only the decoded path of the URL, so host and query play no part.
      if (isExcludeUrl(page.url)) continue;

      writer.write(String.format("  <url>\n"));
      writer.write(String.format("    <loc>%s</loc>\n", page.url));
      if (_withMobile) {
        writer.write(String.format("    <xhtml:link rel='alternate' media='%s' href='%s' />\n", cssMobile, page.urlMobile));
      }
      writer.write(String.format("    <lastmod>%s</lastmod>\n", _format.format(page.date.toInstant())));
      if (page.changeFreq != null) {
        writer.write(String.format("    <changefreq>%s</changefreq>\n", page.changeFreq));
      }
      if (_priority != PriorityValues.None) {
        writer.write(String.format("    <priority>%s</priority>\n", findPriority(page.priority)));
      }
      writer.write(String.format("  </url>\n"));
    }
  }

  private void addPages(ArrayList<PageInfo> pages, Page root, String changefreq, int priority) {
    // A space without a home page gives null here and adds no entries.
    if (root == null) return;

    add(pages, root, _changeFreq, priority);

    for (Page page : root.getChildren()) {
      // Home pages start at 80 and each level down loses one: a child gets 79, a grandchild 78.
      addPages(pages, page, _changeFreq, priority - 1);
    }
  }

  private void add(ArrayList<PageInfo> pages, Page page, String changeFreq, int priority) {
    // A page failing the check is left out, but addPages still recurses into its children, so
    // visible pages under a hidden parent are still listed.
    if (!_permissionManager.hasPermission(null, Permission.VIEW, page)) return;

    PageInfo pi = new PageInfo();
    pi.url = findUrlMain(page);
    pi.urlMobile = findUrlMobile(page);
    pi.date = findLastModified(page);
    pi.priority = priority;
    pi.changeFreq = changeFreq;

    pages.add(pi);
  }

  private String findPriority(int priority) {
    // Values outside 0..100 fall back to 50; a page 81 levels below a home page reaches -1 and
    // prints 0.5.
    if ((priority < 0) || (priority > 100)) priority = 50;

    String fmt;  
    // Multiples of ten get one decimal, so 80 gives 0.8 and 79 gives 0.79; Locale.ROOT keeps a dot
    // as separator on any server locale.
    if (priority % 10 == 0) {
      fmt = "%.1f";
    } else {
      fmt = "%.2f";
    }

    return String.format(Locale.ROOT, fmt, priority / 100.0);
  }

  private void loadMinDate() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    // On a ParseException _minDate becomes null, which findLastModified treats as having no lower
    // bound.
    try {
      _minDate = formatter.parse("");
    } catch (ParseException ee) {
      _minDate = null;
    }
  }

  private void loadExcludeUrls() {
  }

  private boolean isExcludeUrl(String url) {
    String uri = decodeUriUTF8(findUriPath(url));
    return excludeUrls.contains(uri);
  }

  /**
   * update dateがあまりに古すぎて登録すべきでないとき、調整する
   */
  private Date findLastModified(Page page) {
    Date modify = page.getLastModificationDate();

    if (_minDate == null) {
      return modify;
    }

    // Only a date strictly before _minDate is replaced; an equal date is returned unchanged.
    if (_minDate.after(modify)) {
      return _minDate;
    }

    return modify;
  }

  private String cssMobileQuery() {
    return "only screen and (max-width: 500px)";
  }

  /** URLエンコードされたパスをデコードする。失敗時は空文字 */
  private static String decodeUriUTF8(String uri) {
    try {
      // URLDecoder also turns '+' into a space; UTF-8 is a charset every Java platform must
      // support, so the empty fallback is not expected to be reached.
      return URLDecoder.decode(uri, "UTF-8");
    } catch (UnsupportedEncodingException ee) {
    }
    return "";
  }

  private static String findUriPath(String uri) {
    try {
      URL url = new URL(uri);
      // getPath drops scheme, host, port, query and fragment, so a URL is matched on its path
      // alone.
      return url.getPath();
    } catch (MalformedURLException ee) {
    }
    return "";
  }

  private Config _config = new Config();
  private Set<String> excludeUrls   = new HashSet<String>();
  private Date        _minDate;  // updateがこの日付以前なら、この日付にする
  private DateTimeFormatter _format;

  private SpaceManager _spaceManager;
  private SettingsManager _settingsManager;
  private TransactionTemplate _transactionTemplate;
  private PluginSettingsFactory _pluginSettingsFactory;
  private PermissionManager _permissionManager;

  /// setting
  public void init(
      SpaceManager spaceManager,
      SettingsManager settingsManager,
      TransactionTemplate transactionTemplate,
      PluginSettingsFactory pluginSettingsFactory,
      PermissionManager permissionManager
      ) {
    _spaceManager = spaceManager;
    _transactionTemplate = transactionTemplate;
    _pluginSettingsFactory = pluginSettingsFactory;
    _permissionManager = permissionManager;
    _settingsManager = settingsManager;
    _permissionManager = permissionManager;
  }

  private void loadData() {
    _config.load(_transactionTemplate, _pluginSettingsFactory, null);

    _baseUrl = findBaseUrl();
    _withMobile = _config.valWithMobile();
    _priority = PriorityValues.find(_config.getPriority());
    _changeFreq = ChangeFreqValues.find(_config.getChangeFreq());
    _showHtml = _config.valShowHtml();
  }

  private String findBaseUrl() {
    String baseUrl = _settingsManager.getGlobalSettings().getBaseUrl();
    // Only one trailing slash is stripped, so appending the mobile path, which begins with a
    // slash, gives no double slash.
    if (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }
    return baseUrl;
  }

  private String findUrlMain(Page page) {
    return _baseUrl + page.getUrlPath();
  }

  private String findUrlMobile(Page page) {
    // The page id appears twice, as the contentId query parameter and inside the fragment route.
    return _baseUrl + String.format(Locale.ROOT, "/plugins/servlet/mobile?contentId=%d#content/view/%d",
        page.getId(), page.getId());
  }

  private String  _baseUrl = "";
  private boolean _withMobile = false;
  private String  _changeFreq = null;   // null:not showed
  private int     _priority = PriorityValues.None; // 0:not showed
  private boolean _showHtml = false;
}
