// Stand-in for Confluence's Page: its path is /display/<space key>/<encoded title>.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Page {

	private final Space _space;
	private final long _id;
	private final String _title;
	private final Date _lastModificationDate;
	private final List<Page> _children = new ArrayList<>();

	/**
	 * Confluence's Page has a no-argument constructor and setters; this one fixes its fields here.
	 */
	public Page(final Space space, final long id, final String title, final Date lastModificationDate) {
		_space = space;
		_id = id;
		_title = title;
		_lastModificationDate = lastModificationDate;
	}

	public long getId() {
		return _id;
	}

	public Date getLastModificationDate() {
		return _lastModificationDate;
	}

	public List<Page> getChildren() {
		return _children;
	}

	public String getUrlPath() {
		return "/display/" + _space.getKey() + "/" + URLEncoder.encode(_title, StandardCharsets.UTF_8);
	}
}
