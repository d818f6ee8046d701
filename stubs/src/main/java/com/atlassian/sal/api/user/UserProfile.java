// Stand-in for SAL's UserProfile: the user's key is its name.
package com.atlassian.sal.api.user;

public class UserProfile {

	private final String _userKey;

	public UserProfile(final String userKey) {
		_userKey = userKey;
	}

	public String getUserKey() {
		return _userKey;
	}
}
