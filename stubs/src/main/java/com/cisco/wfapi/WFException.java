// Stand-in for the host engine's workflow API (outside code, not rebuilt).
package com.cisco.wfapi;

/**
 * Base of the engine's checked exceptions (application and dialog services failures).
 */
public class WFException extends Exception {
	public WFException() {
	}

	public WFException(String message) {
		super(message);
	}

	public WFException(String message, Throwable cause) {
		super(message, cause);
	}
}
