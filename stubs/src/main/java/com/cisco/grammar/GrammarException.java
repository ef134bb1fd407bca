// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

import com.cisco.app.ApplicationException;

public class GrammarException extends ApplicationException {
	public GrammarException(String message) {
		super(message);
	}

	public GrammarException(String message, Throwable cause) {
		super(message, cause);
	}
}
