/*
 * Checked cache exception holding the wrapped failure in its own rootCause field.
 */
package com.cisco.wf.cache;

public class CacheException extends Exception {

	protected Throwable rootCause = null;

	public CacheException(Throwable root) {
		rootCause = root;
	}

	public Throwable getRootCause() {
		return rootCause;
	}
}
