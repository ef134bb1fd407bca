package com.cisco.voicebrowser.util;

import com.cisco.util.VBLog;

import java.lang.reflect.Method;

import org.w3c.dom.Document;

/**
 * Edits properties of DOM documents that the DOM interfaces only let you read.
 */
public class XMLEditor {

    private XMLEditor() {
    }

    /**
     * Sets the encoding of the document's XML declaration (what getXmlEncoding() returns and what
     * a serializer writes), so a document built from scratch keeps the encoding of the source
     * document. DOM has no setter for it; the parser's document class (Xerces) has a public
     * setXmlEncoding, which is used here.
     *
     * @return the document to use: the given one, with the encoding set if that was possible.
     *         A null encoding or a failure leaves it unchanged; a failure is logged.
     */
    public static Document setXMLEncodingForXMLDocument(VBLog log, Document doc, String encoding) {
        if (doc == null || encoding == null || encoding.length() == 0) {
            return doc;
        }
        try {
            Method setter = doc.getClass().getMethod("setXmlEncoding", String.class);
            setter.invoke(doc, encoding);
        } catch (Exception e) {
            if (log != null) {
                log.trace("XMLEditor.setXMLEncodingForXMLDocument(): cannot set encoding " + encoding
                          + " on " + doc.getClass().getName() + ": " + e);
            }
        }
        return doc;
    }
}
