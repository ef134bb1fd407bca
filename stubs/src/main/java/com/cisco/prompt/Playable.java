// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * Something that can be played: it appends itself (or what it resolves to) to a prompt queue.
 */
public interface Playable {
	void appendTo(PromptQueue queue, PromptContext context) throws PromptException;
}
