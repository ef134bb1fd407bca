// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * An SRGS grammar given as a DOM tree; its text is the serialized tree.
 */
public class SRGSDomGrammar implements Recognizable {
	private final String text;

	public SRGSDomGrammar(String name, Document document) throws GrammarException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(document), new StreamResult(out));
			text = out.toString();
		} catch (TransformerException e) {
			throw new GrammarException("Cannot serialize SRGS grammar: " + e.getMessage(), e);
		}
	}

	public String toString() {
		return text;
	}
}
