// Stand-in for the host engine's media channel (outside code, not rebuilt): plays prompts as text lines and hands the caller's DTMF keys on.
package standin.engine;

import com.cisco.app.ApplicationException;
import com.cisco.contact.Contact;
import com.cisco.dialogservices.StreamEventListener;
import com.cisco.dialogservices.impl.FileAudioDocumentImpl;
import com.cisco.prompt.Prompt;
import com.cisco.prompt.PromptContext;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.PromptQueue;
import com.cisco.prompt.TTSDomPrompt;
import com.cisco.wf.dialog.DtmfBuffer;
import com.cisco.wf.dialog.IVRDialogObject;
import com.cisco.wf.dialog.MediaDialogChannel;
import com.cisco.wf.dialog.MediaManager;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The media channel of a call, without audio and without speech recognition. Its media manager
 * "plays" each prompt of its queue by writing its text to the stream, and reports each stream
 * of prompts finished to the listener at its end. The caller's keys are given beforehand, one
 * group per prompt played: after a play, the next group is handed on, one digit at a time, to the
 * dialog object running on the channel, from a thread of its own as a caller's keys would come.
 */
public class MediaChannel implements MediaDialogChannel, MediaManager, PromptQueue, PromptContext, DtmfBuffer {
	private final Call call;
	protected final PrintStream out;
	private final LinkedList<Prompt> queue = new LinkedList<Prompt>();
	private final LinkedList<String> keys = new LinkedList<String>();
	private final Map<String, Object> promptValues = new HashMap<String, Object>();
	private volatile IVRDialogObject dialogObject;
	private int speakCauseCode;

	/**
	 * @param out where the channel writes the prompts it plays and the keys pressed, or null
	 */
	public MediaChannel(Call call, PrintStream out) {
		this.call = call;
		this.out = out;
	}

	/**
	 * The keys the caller presses, each group after the next prompt played (e.g. "1234", "5#").
	 */
	public synchronized void keys(String... groups) {
		for (String group : groups) {
			keys.add(group);
		}
	}

	// The media dialog channel.

	public Contact getContact() {
		return call;
	}

	public MediaManager getMediaManager() {
		return this;
	}

	public boolean isASRSupported() {
		return false;
	}

	public void isAbortedPublic() throws ApplicationException {
	}

	public void clearDtmfBuffer() {
	}

	public DtmfBuffer getDtmfBuffer() {
		return this;
	}

	public void setDialogObject(IVRDialogObject dialogObject) {
		this.dialogObject = dialogObject;
	}

	public void clearDialogObject(IVRDialogObject dialogObject) {
		if (this.dialogObject == dialogObject) {
			this.dialogObject = null;
		}
	}

	// The DTMF buffer: the keys go straight to the dialog object, nothing is held here.

	public void handleApplicationException(ApplicationException reason) {
	}

	public void clearInterruption() {
	}

	// The media manager.

	public PromptQueue getPromptQueue() {
		return this;
	}

	public PromptContext getPromptContext() {
		return this;
	}

	/**
	 * Plays the queue to its end, then hands the caller's next group of keys on.
	 */
	public void startPlay(boolean continueOnPromptErrors) throws PromptException {
		while (true) {
			Prompt prompt;
			synchronized (this) {
				if (queue.isEmpty()) {
					break;
				}
				prompt = queue.removeFirst();
			}
			if (prompt instanceof StreamEventListener) {
				((StreamEventListener) prompt).streamFinishedPlaying();
			} else {
				print("play: " + text(prompt));
			}
		}
		pressKeys();
	}

	public synchronized void stopPlay() {
		queue.clear();
	}

	public void initRecording() {
	}

	public void record(FileAudioDocumentImpl document) {
	}

	public void stopRecorder() {
	}

	// The prompt queue.

	public synchronized PromptQueue append(Prompt prompt) throws PromptException {
		queue.add(prompt);
		return this;
	}

	public synchronized void clear() {
		queue.clear();
	}

	// The prompt context.

	public synchronized Object put(String key, Object value) {
		return promptValues.put(key, value);
	}

	public boolean getHttpPromptCleanUpRequired() {
		return false;
	}

	public void setSpeechServerErrorResponse(String response) {
	}

	public synchronized void setSpeakCauseCode(int causeCode) {
		speakCauseCode = causeCode;
	}

	public synchronized int checkSpeakCauseCode() {
		return speakCauseCode;
	}

	private void pressKeys() {
		final String group;
		synchronized (this) {
			group = keys.isEmpty() ? null : keys.removeFirst();
		}
		final IVRDialogObject dialog = dialogObject;
		if (group == null || dialog == null) {
			return;
		}
		print("caller presses " + group);
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < group.length(); i++) {
					dialog.receiveDTMF(String.valueOf(group.charAt(i)));
				}
			}
		}, "caller keys").start();
	}

	/**
	 * What the caller hears: the text of a TTS prompt without its markup, else the prompt itself.
	 */
	protected static String text(Object prompt) {
		String text = String.valueOf(prompt);
		if (prompt instanceof TTSDomPrompt) {
			try {
				text = ((TTSDomPrompt) prompt).toSSML(null).replaceAll("<[^>]*>", " ");
			} catch (IOException e) {
				text = e.toString();
			}
		}
		return text.trim().replaceAll("\\s+", " ");
	}

	protected void print(String line) {
		if (out != null) {
			out.println(line);
		}
	}
}
