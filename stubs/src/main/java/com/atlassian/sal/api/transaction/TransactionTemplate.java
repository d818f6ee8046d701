// Stand-in for SAL's TransactionTemplate: runs one callback at a time.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {

	public synchronized <T> T execute(final TransactionCallback<T> action) {
		return action.doInTransaction();
	}
}
