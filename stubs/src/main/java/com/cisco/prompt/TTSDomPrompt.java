// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Speaks an SSML document given as a DOM tree.
 */
public class TTSDomPrompt extends TTSPrompt {
	private final Document ssml;
	private String ttsEncoding;

	public TTSDomPrompt(Document ssml, URL base, Locale locale, String provider)
			throws UnsupportedTTSPromptException {
		super(locale, provider);
		if (ssml == null || ssml.getDocumentElement() == null) {
			throw new UnsupportedTTSPromptException("No SSML document");
		}
		this.ssml = ssml;
	}

	/**
	 * The XML encoding named in the SSML text (null: UTF-8).
	 */
	public void setTtsEncoding(String ttsEncoding) {
		this.ttsEncoding = ttsEncoding;
	}

	/**
	 * The SSML text of the DOM tree.
	 */
	public String toSSML(Object context) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			if (ttsEncoding != null) {
				t.setOutputProperty(OutputKeys.ENCODING, ttsEncoding);
			}
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(ssml), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IOException("Cannot serialize SSML: " + e.getMessage(), e);
		}
	}

	/**
	 * Asks the prompt's TTS provider to release what it holds for the call; false when no such
	 * provider is registered.
	 */
	public boolean cleanupTTS(String callId) {
		TTSPromptProvider p = TTSPromptProvider.lookup(provider);
		return p != null && p.cleanupTTS(callId);
	}
}
