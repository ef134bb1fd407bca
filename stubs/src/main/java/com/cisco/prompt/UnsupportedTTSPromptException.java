// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

public class UnsupportedTTSPromptException extends PromptException {
	public UnsupportedTTSPromptException(String message) {
		super(message);
	}
}
