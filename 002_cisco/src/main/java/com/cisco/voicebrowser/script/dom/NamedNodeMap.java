/*
 * Exposes a W3C NamedNodeMap, such as an element's attributes, to scripts through a length
 * property and three lookup functions. Unlike the other wrappers it extends ScriptableObjectImpl
 * directly rather than Node, so it has no node properties of its own. Every item it returns goes
 * through NodeFactory.createNode, which picks the wrapper class from the item's node type, so an
 * attribute comes back as an Attr wrapper.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.ScriptableObjectImpl;

public class NamedNodeMap extends ScriptableObjectImpl {

    private static final long serialVersionUID = 4275356447529073018L;

    public static final String CLASS_NAME = "NamedNodeMap";

    transient private org.w3c.dom.NamedNodeMap namedNodeMap = null;

    transient private JsScript script = null;

    transient private VBLog vbLog = null;

    public NamedNodeMap() {
    }

    public NamedNodeMap(org.w3c.dom.NamedNodeMap nnm, JsScript scr, VBLog vbLog) {
        initNamedNodeMap(nnm, scr, vbLog);
    }

    /**
     * The casts fix the argument order as map, script, then log.
     */
    public void jsConstructor(Object o1, Object o2, Object o3) {
        initNamedNodeMap((org.w3c.dom.NamedNodeMap) o1, (JsScript) o2, (VBLog) o3);
    }

    /**
     * No initNode call is needed, since this class is not a Node.
     */
    protected void initNamedNodeMap(org.w3c.dom.NamedNodeMap nnm, JsScript scr, VBLog vbLog) {
        this.script = scr;
        this.namedNodeMap = nnm;
        this.vbLog = vbLog;
    }

    public int jsGet_length() {
        if (this.vbLog.isEnabled(VBLog.XDEBUG1)) {
            this.vbLog.trace("NamedNodeMap::jsGet_length() : " + namedNodeMap.getLength());
        }

        return namedNodeMap.getLength();
    }

    public Object jsFunction_getNamedItem(String name) {
        if (this.vbLog.isEnabled(VBLog.XDEBUG1)) {
            this.vbLog.trace("NamedNodeMap::jsFunction_getNamedItem() : name - " + name);
            this.vbLog.trace("NamedNodeMap::jsFunction_getNamedItem() : " + namedNodeMap.getNamedItem(name));
        }

        // A name with no entry gives a null item, which NodeFactory.createNode returns as null
        // without calling the script.
        return NodeFactory.createNode(script, namedNodeMap.getNamedItem(name));
    }

    /**
     * Per DOM, an index outside 0 to length-1 gives null. So with two attributes, item(2) returns
     * null rather than throwing.
     */
    public Object jsFunction_item(int index) {
        if (this.vbLog.isEnabled(VBLog.XDEBUG1)) {
            this.vbLog.trace("NamedNodeMap::jsFunction_item() : index - " + index);
            this.vbLog.trace("NamedNodeMap::jsFunction_item() : " + namedNodeMap.item(index));
        }

        return NodeFactory.createNode(script, namedNodeMap.item(index));
    }

    /**
     * Matches on the local name, not the qualified name, so an attribute written x:href is found
     * by its namespace URI and "href".
     */
    public Object jsFunction_getNamedItemNS(String namespaceURI, String localName) {
        if (this.vbLog.isEnabled(VBLog.XDEBUG1)) {
            this.vbLog.trace("NamedNodeMap::jsFunction_getNamedItemNS() : namespaceURI - " + namespaceURI);
            this.vbLog.trace("NamedNodeMap::jsFunction_getNamedItemNS() : localName - " + localName);
            this.vbLog.trace("NamedNodeMap::jsFunction_getNamedItemNS() : " + namedNodeMap.getNamedItemNS(namespaceURI, localName));
        }

        return NodeFactory.createNode(script, namedNodeMap.getNamedItemNS(namespaceURI, localName));
    }

}
