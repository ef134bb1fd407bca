/*
 * Exposes a W3C DOM attribute to Rhino scripts. Under Rhino's naming convention each jsGet_ method
 * backs a read-only script property: name, specified, value and ownerElement. Each getter reads
 * straight from the wrapped org.w3c.dom.Attr and traces the result when XDEBUG1 logging is on.
 * Setup goes through initAttribute, which also calls initNode so the inherited Node properties
 * work on the same attribute.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;

public class Attr extends Node {

    private static final long serialVersionUID = -2217415922220060998L;

    public static final String CLASS_NAME = "Attr";

    /**
     * Kept apart from Node's copy because Node's fields are private. Being transient, it and the
     * other wrapped references are not carried through Java serialization.
     */
    private transient JsScript script = null;

    private transient org.w3c.dom.Attr attribute = null;

    private transient VBLog log = null;

    public Attr() {
    }

    /**
     * Create a new Attr given a real attribute.
     * 
     * @param attr
     *            instance of Attr to wrap
     * @param scr
     *            the script instance.
     */
    public Attr(org.w3c.dom.Attr attr, JsScript scr, VBLog vbLog) {
        initAttribute(attr, scr, vbLog);
    }

    @Override
    public void jsConstructor(Object o1, Object o2, Object o3) {
        // The three arguments must arrive in this order with these runtime types, or the casts
        // throw ClassCastException.
        initAttribute((org.w3c.dom.Attr) o1, (JsScript) o2, (VBLog) o3);
    }

    protected void initAttribute(org.w3c.dom.Attr attr, JsScript scr, VBLog vbLog) {
        this.attribute = attr;
        this.script = scr;
        this.log = vbLog;
        // Without this call, inherited getters such as nodeName would dereference a null node.
        this.initNode(attr, scr, vbLog);
    }

    public String jsGet_name() {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("Attr::jsGet_name : attribute.getName() - " + attribute.getName());
        }

        return attribute.getName();
    }

    /**
     * Per DOM, this is true when the value was given in the document or set later, and false when
     * it came from a DTD default.
     */
    public boolean jsGet_specified() {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("Attr::jsGet_specified : attribute.getSpecified() - " + attribute.getSpecified());
        }

        return attribute.getSpecified();
    }

    public String jsGet_value() {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("Attr::jsGet_value : attribute.getValue() - " + attribute.getValue());
        }

        return attribute.getValue();
    }

    public Object jsGet_ownerElement() {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("Attr::jsGet_ownerElement : attribute.getOwnerElement() - " + attribute.getOwnerElement());
        }

        // The owner is wrapped as Element directly, not through NodeFactory. Per DOM, an attribute
        // not attached to an element has a null owner, and that null is handed to
        // createObjectOrNotFound as is.
        return script.createObjectOrNotFound(Element.CLASS_NAME, attribute.getOwnerElement());
    }
}
