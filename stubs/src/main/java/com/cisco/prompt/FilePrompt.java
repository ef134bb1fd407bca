// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

import java.io.File;

/**
 * Plays an audio file.
 */
public class FilePrompt implements Playable, Prompt {
	private final File file;

	public FilePrompt(File file) {
		this.file = file;
	}

	public void appendTo(PromptQueue queue, PromptContext context) throws PromptException {
		queue.append(this);
	}

	public String toString() {
		return String.valueOf(file);
	}
}
