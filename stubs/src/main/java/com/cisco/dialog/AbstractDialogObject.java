// Stand-in for the host engine's dialog API (outside code, not rebuilt).
package com.cisco.dialog;

import com.cisco.app.ApplicationException;

public abstract class AbstractDialogObject implements DialogObject {
	private volatile ApplicationException abortReason;
	private volatile boolean aborted;

	public AbstractDialogObject() {
	}

	public void abort(ApplicationException reason) {
		abortReason = reason;
		aborted = true;
	}

	/**
	 * Throws the abort reason once the dialog object has been aborted.
	 */
	public void isAborted() throws ApplicationException {
		if (aborted) {
			throw abortReason != null ? abortReason : new ApplicationException("aborted");
		}
	}
}
