// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * Plays silence for the given number of milliseconds.
 */
public class SilencePrompt implements Playable, Prompt {
	public SilencePrompt(long duration) {
	}

	public void appendTo(PromptQueue queue, PromptContext context) throws PromptException {
		queue.append(this);
	}
}
