// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

import com.cisco.audio.AudioFormat;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * A prompt whose audio is produced while it plays: resolve() adds the audio to a Stream chunk by
 * chunk; stop() is called when playing is cut short.
 */
public abstract class AsynchronousPrompt implements Playable, Prompt, Serializable {
	public AsynchronousPrompt(AudioFormat audioFormat) {
	}

	public void appendTo(PromptQueue queue, PromptContext context) throws PromptException {
		queue.append(this);
	}

	/**
	 * Runs the prompt: resolve() fills a new stream, which is returned.
	 */
	public Stream play(PromptContext context) {
		Stream stream = new Stream();
		resolve(context, stream);
		return stream;
	}

	protected abstract void resolve(PromptContext context, Stream stream);

	protected void stop(Stream stream) {
	}

	/**
	 * Collects the audio chunks of a prompt.
	 */
	public static class Stream {
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		/**
		 * Adds a chunk; the bytes are copied, so the caller may reuse the array.
		 */
		public synchronized void add(byte[] chunk) {
			data.write(chunk, 0, chunk.length);
		}

		public synchronized byte[] toByteArray() {
			return data.toByteArray();
		}
	}
}
