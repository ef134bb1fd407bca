// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * A prompt of the engine's repository, known by name.
 */
public class NamePrompt implements Playable, Prompt {
	private final String name;

	public NamePrompt(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void appendTo(PromptQueue queue, PromptContext context) throws PromptException {
		queue.append(this);
	}
}
