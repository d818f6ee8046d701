// Stand-in for SAL's UserManager: one signed-in user (null or empty = signed out); "admin" is the one system admin.
package com.atlassian.sal.api.user;

public class UserManager {

	private volatile String _user;

	public UserManager(final String user) {
		_user = user;
	}

	public void setRemoteUser(final String user) {
		_user = user;
	}

	public UserProfile getRemoteUser() {
		return _user == null || _user.isEmpty() ? null : new UserProfile(_user);
	}

	public boolean isSystemAdmin(final String userKey) {
		// Checks the fixed key "admin", not permissions, unlike SAL.
		return "admin".equals(userKey);
	}
}
