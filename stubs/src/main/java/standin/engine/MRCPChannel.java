// Stand-in for the host engine's MRCP media channel (outside code, not rebuilt): a media channel with speech recognition.
package standin.engine;

import com.cisco.wf.mrcp.MRCPServer;
import com.cisco.wf.mrcp.asr.channel.MRCPDialogChannel;
import com.cisco.wf.mrcp.asr.channel.MRCPSpeechChannel;
import com.cisco.wf.subsystems.mrcp.asr.ASRProviderManager;

import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;

/**
 * A media channel whose dialog services go through an MRCP speech channel. The caller's words are
 * given beforehand, one utterance per recognition.
 */
public class MRCPChannel extends MediaChannel implements MRCPDialogChannel {
	private final LinkedList<String> words = new LinkedList<String>();
	private final SpeechChannel speechChannel = new SpeechChannel(this);

	public MRCPChannel(Call call, PrintStream out) {
		super(call, out);
	}

	/**
	 * What the caller says, one utterance per recognition ("" says nothing).
	 */
	public synchronized void says(String... utterances) {
		for (String utterance : utterances) {
			words.add(utterance);
		}
	}

	/**
	 * The caller's next utterance, or "" when there is none left.
	 */
	synchronized String nextWords() {
		return words.isEmpty() ? "" : words.removeFirst();
	}

	public boolean isASRSupported() {
		return true;
	}

	public MRCPSpeechChannel getMRCPSpeechChannel() {
		return speechChannel;
	}

	/**
	 * One speech server, alive.
	 */
	public ASRProviderManager getProviderManager() {
		return new ASRProviderManager(Collections.singletonList(new MRCPServer(true)));
	}
}
