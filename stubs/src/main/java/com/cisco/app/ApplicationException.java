// Stand-in for the host engine's application API (outside code, not rebuilt).
package com.cisco.app;

import com.cisco.wfapi.WFException;

import java.util.HashMap;
import java.util.Map;

/**
 * Application failure that carries named attachments (exit values, a recorded document, ...).
 */
public class ApplicationException extends WFException {
	private final Map<String, Object> attachments = new HashMap<String, Object>();

	public ApplicationException() {
	}

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public synchronized Object get(String name) {
		return attachments.get(name);
	}

	public synchronized Object put(String name, Object value) {
		return attachments.put(name, value);
	}

	public synchronized Object remove(String name) {
		return attachments.remove(name);
	}
}
