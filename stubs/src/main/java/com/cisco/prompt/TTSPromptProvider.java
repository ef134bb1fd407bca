// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A TTS provider, registered by name, that turns TTS prompts into playable audio.
 */
public abstract class TTSPromptProvider {
	private static final Map<String, TTSPromptProvider> PROVIDERS = new HashMap<String, TTSPromptProvider>();

	public TTSPromptProvider() {
	}

	/**
	 * Registers this provider under the name; a name already taken throws.
	 */
	public void register(String name) throws TTSDuplicateProviderException {
		synchronized (PROVIDERS) {
			if (PROVIDERS.containsKey(name)) {
				throw new TTSDuplicateProviderException("TTS provider already registered: " + name);
			}
			PROVIDERS.put(name, this);
		}
	}

	/**
	 * The provider registered under the name, or null: how the engine finds the provider of a
	 * prompt.
	 */
	public static TTSPromptProvider lookup(String name) {
		synchronized (PROVIDERS) {
			return PROVIDERS.get(name);
		}
	}

	public abstract Playable resolve(TTSPrompt prompt, Locale locale, PromptContext context,
			PromptQueue queue) throws PromptException;

	public abstract boolean cleanupTTS(String callId);
}
