// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * One of the engine's built-in prompts (e.g. "440beep.wav"), known by name.
 */
public class SystemPrompt implements Playable, Prompt {
	private final String name;

	public SystemPrompt(String name) {
		this.name = name;
	}

	public void appendTo(PromptQueue queue, PromptContext context) throws PromptException {
		queue.append(this);
	}

	public String toString() {
		return name;
	}
}
