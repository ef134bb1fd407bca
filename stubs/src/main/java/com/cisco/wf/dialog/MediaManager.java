// Stand-in for the host engine's IVR dialog API (outside code, not rebuilt).
package com.cisco.wf.dialog;

import com.cisco.dialogservices.impl.FileAudioDocumentImpl;
import com.cisco.prompt.PromptContext;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.PromptQueue;

/**
 * Plays the prompt queue of a media channel and records from it.
 */
public interface MediaManager {
	PromptQueue getPromptQueue();

	PromptContext getPromptContext();

	void startPlay(boolean continueOnPromptErrors) throws PromptException;

	void stopPlay();

	void initRecording();

	void record(FileAudioDocumentImpl document);

	void stopRecorder();
}
