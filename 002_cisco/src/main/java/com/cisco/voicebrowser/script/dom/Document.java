/*
 * Wraps a W3C Document for scripts, adding documentElement and three lookup functions to the Node
 * properties it inherits. Each lookup asks the wrapped document and returns Scriptable.NOT_FOUND
 * when the DOM result is null. Otherwise it asks the script to build a wrapper of a named class:
 * NodeList for tag-name searches, and Element for the root and for id lookups. The DOM lookup is
 * repeated for the trace, the null check and the result rather than stored.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;

import org.mozilla.javascript.Scriptable;

public class Document extends Node {

    private static final long serialVersionUID = 7890357910655395528L;

    public static final String CLASS_NAME = "Document";

    private transient JsScript script = null;

    private transient org.w3c.dom.Document document = null;

    private transient VBLog log = null;

    public Document() {
    }

    /**
     * Create a new Document given a real document.
     * 
     * @param doc
     *            instance of Document to wrap
     * @param scr
     *            the script instance.
     */

    public Document(org.w3c.dom.Document doc, JsScript scr, VBLog vbLog) {
        initDocument(doc, scr, vbLog);
    }

    @Override
    public void jsConstructor(Object o1, Object o2, Object o3) {
        initDocument((org.w3c.dom.Document) o1, (JsScript) o2, (VBLog) o3);
    }

    /**
     * Public, unlike the init methods of the other wrappers. It also runs initNode so the
     * inherited Node getters see the same document.
     */
    public void initDocument(org.w3c.dom.Document doc, JsScript scr, VBLog vbLog) {
        this.script = scr;
        this.document = doc;
        this.log = vbLog;
        this.initNode(doc, scr, vbLog);
    }

    public Object jsGet_documentElement() {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("Document::jsGet_documentElement : document.getDocumentElement() - " + document.getDocumentElement());
        }

        // The root is wrapped as Element directly rather than through NodeFactory.
        return script.createObjectOrNotFound(Element.CLASS_NAME, document.getDocumentElement());
    }

    public Object jsFunction_getElementsByTagName(String tagName) {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("Document::jsFunction_getElementsByTagName : tagName - " + tagName);
            this.log.trace("Document::jsFunction_getElementsByTagName : document.getElementsByTagName() - " + document.getElementsByTagName(tagName));
        }

        // A null NodeList becomes Scriptable.NOT_FOUND here instead of being passed on to
        // createObjectOrNotFound.
        if (document.getElementsByTagName(tagName) == null) {
            return Scriptable.NOT_FOUND;
        }

        return script.createObjectOrNotFound(NodeList.CLASS_NAME, document.getElementsByTagName(tagName));
    }

    /**
     * namespaceURI and tagName reach the DOM in that order. Per DOM, "*" in either position
     * matches all namespaces or all local names.
     */
    public Object jsFunction_getElementsByTagNameNS(String namespaceURI, String tagName) {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("Document::jsFunction_getElementsByTagNameNS : tagName - " + tagName);
            this.log.trace("Document::jsFunction_getElementsByTagNameNS : namespaceURI - " + namespaceURI);
            this.log.trace("Document::jsFunction_getElementsByTagNameNS : document.getElementsByTagNameNS() - "
                    + document.getElementsByTagNameNS(namespaceURI, tagName));
        }

        if (document.getElementsByTagNameNS(namespaceURI, tagName) == null) {
            return Scriptable.NOT_FOUND;
        }

        return script.createObjectOrNotFound(NodeList.CLASS_NAME, document.getElementsByTagNameNS(namespaceURI, tagName));
    }

    /**
     * Per DOM, getElementById finds only attributes declared of ID type. An id attribute not
     * declared that way gives null, and this method then returns Scriptable.NOT_FOUND.
     */
    public Object jsFunction_getElementById(String elementId) {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("Document::jsFunction_getElementById : document.getDocumentElement() - " + document.getElementById(elementId));
        }

        if (document.getElementById(elementId) == null) {
            return Scriptable.NOT_FOUND;
        }

        return script.createObjectOrNotFound(Element.CLASS_NAME, document.getElementById(elementId));
    }

}
