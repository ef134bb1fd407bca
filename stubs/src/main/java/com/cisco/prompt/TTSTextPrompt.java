// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * Speaks plain text; alt is the text to show instead.
 */
public class TTSTextPrompt extends TTSPrompt {
	private final String text;

	public TTSTextPrompt(String text, String alt) {
		this(text, alt, null);
	}

	public TTSTextPrompt(String text, String alt, String provider) {
		super(null, provider);
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
