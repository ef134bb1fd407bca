// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * Marker of the prompts a PromptQueue holds.
 */
public interface Prompt {
}
