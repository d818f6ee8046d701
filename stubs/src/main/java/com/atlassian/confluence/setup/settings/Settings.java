// Stand-in for Confluence's global Settings: the base URL.
package com.atlassian.confluence.setup.settings;

public class Settings {

	private volatile String _baseUrl = "";

	public String getBaseUrl() {
		return _baseUrl;
	}

	public void setBaseUrl(final String baseUrl) {
		_baseUrl = baseUrl;
	}
}
