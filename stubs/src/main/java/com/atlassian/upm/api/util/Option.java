// Stand-in for UPM's Option: only the empty one exists here.
package com.atlassian.upm.api.util;

public final class Option<T> {

	private Option() {
	}

	public static <T> Option<T> none() {
		return new Option<>();
	}

	public boolean isDefined() {
		return false;
	}

	public T get() {
		throw new IllegalStateException("none");
	}
}
