// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * The prompt does not exist.
 */
public class UndefinedPromptException extends PromptException {
	public UndefinedPromptException(String message) {
		super(message);
	}
}
