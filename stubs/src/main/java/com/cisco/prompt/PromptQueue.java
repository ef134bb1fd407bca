// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * The queue of prompts a media channel plays.
 */
public interface PromptQueue {
	PromptQueue append(Prompt prompt) throws PromptException;

	void clear();
}
