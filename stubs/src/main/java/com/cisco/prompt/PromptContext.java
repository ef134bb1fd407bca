// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

/**
 * Values shared by the prompts of one channel while they are resolved and played.
 */
public interface PromptContext {
	Object put(String key, Object value);

	boolean getHttpPromptCleanUpRequired();

	void setSpeechServerErrorResponse(String response);

	void setSpeakCauseCode(int causeCode);

	int checkSpeakCauseCode();
}
