/*
 * Exposes a W3C DOM node list to scripts: length is read straight from the wrapped list, and item
 * hands each node to NodeFactory with the stored script, so scripts get wrapper objects rather
 * than raw DOM nodes. Both members need initNodeList to have run first, either through the
 * three-argument constructor or through jsConstructor.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.ScriptableObjectImpl;

/**
 * Java wrapper for JavaScript DOM NodeList object.
 */
public class NodeList extends ScriptableObjectImpl {
    private static final long serialVersionUID = 5442038433764982138L;
    /**
     * CLASS_NAME - className of this class.
     */
    public static final String CLASS_NAME = "NodeList";

    /**
     * nodeList - DOM NodeList to which this object is wrapped.
     */
    private transient org.w3c.dom.NodeList nodeList = null;
    private transient JsScript           script   = null;
    private transient VBLog              log      = null;

    public NodeList() {
    }

    public NodeList(org.w3c.dom.NodeList nodeList, JsScript script, VBLog log) {
        initNodeList(nodeList, script, log);
    }

    /**
     * Script-side constructor; the untyped arguments are cast, so an argument of the wrong type
     * throws ClassCastException.
     */
    public void jsConstructor(Object nodeList, Object script, Object log) {
        initNodeList((org.w3c.dom.NodeList) nodeList, (JsScript) script,
                (VBLog) log);
    }

    protected void initNodeList(org.w3c.dom.NodeList nodeList, JsScript script,
            VBLog log) {
        this.script = script;
        this.nodeList = nodeList;
        this.log = log;
    }

    public int jsGet_length() {
        // 8 = trace level
        if (log.isEnabled(VBLog.XDEBUG1))
            log.trace("NodeList::jsGet_length : nodeList.getLength() - "
                    + nodeList.getLength());
        return nodeList.getLength();
    }

    public Object jsFunction_item(int index) {
        // Under the DOM standard, item returns null for an index outside 0 to length-1.
        return NodeFactory.createNode(script, nodeList.item(index));
    }

}
