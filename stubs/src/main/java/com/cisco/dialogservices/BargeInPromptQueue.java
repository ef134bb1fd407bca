// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices;

import com.cisco.prompt.Prompt;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.PromptQueue;

import java.util.LinkedList;

/**
 * Holds appended prompts, each with the barge-in setting in force when it was appended, and
 * passes them on to the media queue it wraps.
 */
public class BargeInPromptQueue implements PromptQueue {
	private final PromptQueue queue;
	private final LinkedList<Prompt> prompts = new LinkedList<Prompt>();
	private final LinkedList<Boolean> bargeIns = new LinkedList<Boolean>();
	private boolean bargeIn = true;
	private boolean typeAheadFlush;
	private boolean continueOnPromptErrors;
	private boolean ttsUnavailable;

	public BargeInPromptQueue(PromptQueue queue, Object owner) {
		this.queue = queue;
	}

	public synchronized PromptQueue append(Prompt prompt) throws PromptException {
		prompts.add(prompt);
		bargeIns.add(Boolean.valueOf(bargeIn));
		return this;
	}

	public synchronized void clear() {
		prompts.clear();
		bargeIns.clear();
		queue.clear();
	}

	public synchronized boolean isEmpty() {
		return prompts.isEmpty();
	}

	/**
	 * The barge-in setting of the first prompt held.
	 */
	public synchronized boolean isFirstBargeIn() {
		return !bargeIns.isEmpty() && bargeIns.getFirst().booleanValue();
	}

	public synchronized void setBargeIn(boolean bargeIn) {
		this.bargeIn = bargeIn;
	}

	public synchronized void setTypeAheadFlush(boolean typeAheadFlush) {
		this.typeAheadFlush = typeAheadFlush;
	}

	public synchronized boolean isPromptQueueTypeAheadFlushEnabled() {
		return typeAheadFlush;
	}

	public synchronized void setContinueOnPromptErrors(boolean continueOnPromptErrors) {
		this.continueOnPromptErrors = continueOnPromptErrors;
	}

	public synchronized boolean continueOnPromptErrors() {
		return continueOnPromptErrors;
	}

	public synchronized void setTtsUnavailable(boolean ttsUnavailable) {
		this.ttsUnavailable = ttsUnavailable;
	}

	public synchronized boolean isTtsUnavailable() {
		return ttsUnavailable;
	}

	/**
	 * Passes every prompt held on to the media queue.
	 */
	public synchronized void enqueuePrompts() throws PromptException {
		while (!prompts.isEmpty()) {
			queue.append(prompts.removeFirst());
			bargeIns.removeFirst();
		}
	}

	/**
	 * Passes every prompt held on to the media queue, followed by a StreamEnd for the listener:
	 * the media manager reports the stream finished when it has played the prompts before it.
	 */
	public void enqueueAndListen(StreamEventListener listener) throws PromptException {
		enqueuePrompts();
		queue.append(new StreamEnd(listener));
	}

	/**
	 * Passes on the leading prompts whose barge-in setting equals the given one, followed by a
	 * StreamEnd for the listener as enqueueAndListen does.
	 */
	public void enqueueOnlyAndListen(boolean bargeIn, StreamEventListener listener)
			throws PromptException {
		synchronized (this) {
			while (!prompts.isEmpty() && bargeIns.getFirst().booleanValue() == bargeIn) {
				queue.append(prompts.removeFirst());
				bargeIns.removeFirst();
			}
			queue.append(new StreamEnd(listener));
		}
	}

	/**
	 * The end of a stream of prompts in the media queue; the media manager calls
	 * streamFinishedPlaying on it once it has played the prompts before it.
	 */
	public static class StreamEnd implements Prompt, StreamEventListener {
		private final StreamEventListener listener;

		StreamEnd(StreamEventListener listener) {
			this.listener = listener;
		}

		public void streamFinishedPlaying() {
			listener.streamFinishedPlaying();
		}
	}
}
