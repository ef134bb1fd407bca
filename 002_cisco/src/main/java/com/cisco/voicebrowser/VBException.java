package com.cisco.voicebrowser;

/**
 * Base of every checked exception of the VoiceBrowser: execution errors, events and
 * transitions. Carries an optional message and an optional root cause, which is returned
 * by getRootCause().
 */
public class VBException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible across changes to this class.
	 */
	private static final long serialVersionUID = -3391602536587411872L;

	/** The cause given to the constructor, or null. */
	protected Throwable rootCause = null;

	public VBException() {
		super();
	}

	public VBException(String message) {
		super(message);
	}

	public VBException(String message, Throwable rootCause) {
		super(message, rootCause);
		this.rootCause = rootCause;
	}

	public VBException(Throwable rootCause) {
		super(rootCause);
		this.rootCause = rootCause;
	}

	/**
	 * Gets the exception this one was raised for.
	 * @return the cause given to the constructor, or null if none was given
	 */
	public Throwable getRootCause() {
		return rootCause;
	}
}
