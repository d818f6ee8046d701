// Stand-in for SAL's LoginUriProvider: the host's login URL with the page to come back to.
package com.atlassian.sal.api.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginUriProvider {

	private final String _loginUrl;

	public LoginUriProvider(final String loginUrl) {
		_loginUrl = loginUrl;
	}

	public URI getLoginUri(final URI returnUri) {
		return URI.create(_loginUrl + "?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
	}
}
