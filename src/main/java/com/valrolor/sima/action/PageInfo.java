/*
 * Plain record for one sitemap entry: page and mobile URLs, last-modified date, change frequency
 * and priority.
 */
package com.valrolor.sima.action;

import java.util.Date;

class PageInfo {
  String url;
  String urlMobile;
  Date   date;
  String changeFreq;
  int    priority;
}
