// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

import com.cisco.app.ApplicationException;

public class PromptException extends ApplicationException {
	public PromptException(String message) {
		super(message);
	}
}
