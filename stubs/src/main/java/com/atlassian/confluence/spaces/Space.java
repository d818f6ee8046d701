// Stand-in for Confluence's Space: a key and a home page.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

public class Space {

	private final String _key;
	private Page _homePage;

	public Space(final String key) {
		_key = key;
	}

	public String getKey() {
		return _key;
	}

	public Page getHomePage() {
		return _homePage;
	}

	public void setHomePage(final Page homePage) {
		_homePage = homePage;
	}
}
