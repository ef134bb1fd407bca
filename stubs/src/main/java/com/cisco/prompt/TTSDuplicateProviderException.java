// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * A TTS provider of that name is already registered.
 */
public class TTSDuplicateProviderException extends Exception {
	public TTSDuplicateProviderException(String message) {
		super(message);
	}
}
