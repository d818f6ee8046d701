// Stand-in for Confluence's PermissionManager: the anonymous visitor (null user) may not see what it holds as restricted.
package com.atlassian.confluence.security;

import java.util.HashSet;
import java.util.Set;

public class PermissionManager {

	private final Set<Object> _restricted = new HashSet<>();

	public void restrict(final Object target) {
		_restricted.add(target);
	}

	public boolean hasPermission(final Object user, final Permission permission, final Object target) {
		// Any signed-in user may see everything here, unlike Confluence.
		return user != null || !_restricted.contains(target);
	}
}
