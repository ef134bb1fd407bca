// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

import java.util.Locale;

/**
 * A prompt spoken by a TTS provider (null provider: the default one).
 */
public abstract class TTSPrompt implements Playable, Prompt {
	protected final String provider;

	protected TTSPrompt(Locale locale, String provider) {
		this.provider = provider;
	}

	/**
	 * 1 = male, 2 = female.
	 */
	public void setGender(int gender) {
	}

	public void setLocale(Locale locale) {
	}

	public void appendTo(PromptQueue queue, PromptContext context) throws PromptException {
		queue.append(this);
	}
}
