// Stand-in for the MRCP speech server behind the host engine's MRCP channel (outside code, not rebuilt): recognizes the caller's given words.
package standin.engine;

import com.cisco.app.ApplicationException;
import com.cisco.app.ApplicationInterruption;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.GrammarNotFoundException;
import com.cisco.dialogservices.RecNoActiveGrammarException;
import com.cisco.dialogservices.RecNoInputException;
import com.cisco.dialogservices.RecNoMatchException;
import com.cisco.dialogservices.UnsupportedGrammarException;
import com.cisco.grammar.Recognizable;
import com.cisco.grammar.SRGSDomGrammar;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The dialog services of an MRCPChannel. Prompts are played as text lines by the channel. A
 * recognition takes the caller's next utterance and returns the NLSML result for the active
 * grammar it matches: modal grammars alone when there are any, the latest activated first. An
 * inline SRGS grammar matches when the words equal the text of one of its items (case and spaces
 * aside); a builtin or fetched grammar takes any words. No words give no input, no matching
 * grammar gives no match.
 */
public class SpeechChannel implements com.cisco.wf.mrcp.asr.channel.MRCPSpeechChannel {
	private final MRCPChannel channel;
	private final DialogParameters params = new DialogParameters();
	/** grammar id -> the grammar (a Recognizable, or the builtin type name) */
	private final Map<String, Object> grammars = new LinkedHashMap<String, Object>();
	private final List<String> modal = new ArrayList<String>();
	private final StringBuffer dtmf = new StringBuffer();

	SpeechChannel(MRCPChannel channel) {
		this.channel = channel;
	}

	public void setParams(DialogParameters params) {
		params.mergeParams(this.params);
	}

	public DialogParameters getParams(DialogParameters wanted) {
		DialogParameters result = new DialogParameters();
		if (wanted == null) {
			params.mergeParams(result);
		} else {
			for (Iterator i = wanted.getKeyIterator(); i.hasNext();) {
				String key = (String) i.next();
				result.setParam(key, params.getParam(key));
			}
		}
		return result;
	}

	public synchronized void activateGrammar(String grammarId, Recognizable grammar, boolean modal,
			DialogParameters params) throws UnsupportedGrammarException {
		add(grammarId, grammar, modal);
	}

	public synchronized void activateBuiltInGrammar(String grammarId, String type, boolean modal, String mode,
			DialogParameters params) throws UnsupportedGrammarException {
		add(grammarId, type, modal);
	}

	private void add(String grammarId, Object grammar, boolean isModal) {
		grammars.remove(grammarId);
		grammars.put(grammarId, grammar);
		modal.remove(grammarId);
		if (isModal) {
			modal.add(grammarId);
		}
	}

	public synchronized void deactivateGrammar(String grammarId) throws GrammarNotFoundException {
		if (grammars.remove(grammarId) == null) {
			throw new GrammarNotFoundException("Grammar " + grammarId + " is not active");
		}
		modal.remove(grammarId);
	}

	public synchronized void deactivateGrammars() {
		grammars.clear();
		modal.clear();
	}

	public void appendPrompt(Playable prompt, DialogParameters params) throws PromptException {
		prompt.appendTo(channel, channel);
	}

	public void clearPrompts() {
		channel.clear();
	}

	public void play(DialogParameters params) throws DialogServicesException {
		try {
			channel.startPlay(false);
		} catch (PromptException e) {
			throw new DialogServicesException(e.getMessage(), e);
		}
	}

	public void playAndBargeIn(DialogParameters params) throws DialogServicesException {
		play(params);
	}

	public void startPlay(DialogParameters params) throws DialogServicesException {
		play(params);
	}

	public String playAndRecognize(DialogParameters params, FileAudioDocument document)
			throws ApplicationException, DialogServicesException {
		play(params);
		String words = channel.nextWords().trim().replaceAll("\\s+", " ");
		channel.print("caller says: " + words);
		if (words.length() == 0) {
			throw new RecNoInputException();
		}
		String id = null;
		synchronized (this) {
			if (grammars.isEmpty()) {
				throw new RecNoActiveGrammarException();
			}
			List<String> ids = new ArrayList<String>(modal.isEmpty() ? grammars.keySet() : modal);
			for (int i = ids.size() - 1; i >= 0 && id == null; i--) {
				if (matches(grammars.get(ids.get(i)), words)) {
					id = xml(ids.get(i));
				}
			}
		}
		if (id == null) {
			throw new RecNoMatchException();
		}
		return "<result grammar=\"" + id + "\"><interpretation grammar=\"" + id + "\" confidence=\"90\">"
				+ "<input mode=\"speech\">" + xml(words) + "</input><instance/></interpretation></result>";
	}

	private static boolean matches(Object grammar, String words) {
		if (!(grammar instanceof SRGSDomGrammar)) {
			return true;
		}
		try {
			NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(grammar.toString()))).getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				String name = elements.item(i).getNodeName();
				if (!name.equals("item") && !name.endsWith(":item")) {
					continue;
				}
				StringBuilder text = new StringBuilder();
				for (Node n = elements.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.TEXT_NODE) {
						text.append(n.getNodeValue()).append(' ');
					}
				}
				if (text.toString().trim().replaceAll("\\s+", " ").equalsIgnoreCase(words)) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Recording needs audio, which this speech server does not have.
	 */
	public FileAudioDocument record(DialogParameters params) throws DialogServicesException {
		throw new DialogServicesException("No recording on this speech channel");
	}

	public synchronized void injectDTMF(String digits) {
		dtmf.append(digits);
	}

	public synchronized String getDtmfBuffer() {
		return dtmf.toString();
	}

	public synchronized void setDtmfBuffer(String digits) {
		dtmf.append(digits);
	}

	public synchronized void clearDtmfBuffer() {
		dtmf.setLength(0);
	}

	public void abortOperation(String reason) {
		channel.stopPlay();
	}

	public void abort(String reason) {
		channel.stopPlay();
	}

	public void abort(ApplicationException reason) {
		channel.stopPlay();
	}

	public void interrupt(ApplicationInterruption interruption) {
		channel.stopPlay();
	}

	public void clearInterruption() {
	}

	public void endTransferAudioAbortableOperation() {
	}

	public void setContinueOnPromptErrors(boolean continueOnPromptErrors) {
	}

	public void setMrcpLocalSource() {
	}

	public void validateSession(DialogParameters params) {
	}
}
