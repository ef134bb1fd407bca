// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

import com.cisco.doc.Document;

/**
 * Plays an audio document (e.g. a recording).
 */
public class DocumentPrompt implements Playable, Prompt {
	public DocumentPrompt(Document document) {
	}

	public void appendTo(PromptQueue queue, PromptContext context) throws PromptException {
		queue.append(this);
	}
}
