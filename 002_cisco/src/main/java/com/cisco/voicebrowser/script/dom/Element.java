package com.cisco.voicebrowser.script.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;

/**
 * Wrapper for DOM elements. Attribute value lookups return plain strings, while node lookups
 * return wrapped Attr or NodeList objects.
 */
public class Element extends Node {

    private static final long serialVersionUID = 1858610860770570043L;

    public static final String CLASS_NAME = "Element";

    private transient VBLog cLog = null;

    private transient JsScript script = null;

    private transient org.w3c.dom.Element element = null;

    public Element() {
    }

    /**
     * Create a new Element given a real element.
     * 
     * @param element
     *            instance of Element to wrap
     * @param scr
     *            the script instance.
     * @param vbLog
     *            instance of VBLog
     */
    public Element(org.w3c.dom.Element element, JsScript scr, VBLog vbLog) {
        initElement(element, scr, vbLog);
    }

    @Override
    public void jsConstructor(Object o1, Object o2, Object o3) {
        initElement((org.w3c.dom.Element) o1, (JsScript) o2, (VBLog) o3);
    }

    /**
     * Stores this class's references, then calls initNode, which keeps Node's own private copies.
     */
    protected void initElement(org.w3c.dom.Element e, JsScript scr, VBLog vbLog) {
        this.element = e;
        this.script = scr;
        this.cLog = vbLog;
        this.initNode(this.element, scr, vbLog);
    }

    /**
     * Accessor to the tagName attribute of the element.
     * 
     * @return the tagname of the element
     */
    public String jsGet_tagName() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1))
            this.cLog.trace("Element::jsGet_tagName : element.getTagName() - " + element.getTagName());

        return element.getTagName();
    }

    /**
     * Retrieves an attribute value by name.
     * 
     * @param tagName
     *            is the name of the attribute to retrieve.
     * @return String containing the attribute value
     */
    public String jsFunction_getAttribute(String tagName) {
        // DOM returns an empty string, not null, for an absent attribute, so absent and empty look
        // alike here. Use hasAttribute to tell them apart.
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("tagName :" + tagName);
            this.cLog.trace("this.element.getAttribute(tagName) : " + element.getAttribute(tagName));
        }

        return element.getAttribute(tagName);
    }

    /**
     * An absent attribute gives null, which is passed to createObjectOrNotFound unchanged.
     */
    public Object jsFunction_getAttributeNode(String name) {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Element::getAttributeNode : name - " + name);
            this.cLog.trace("Element::getAttributeNode : element.getAttributeNode(name) - " + element.getAttributeNode(name));
        }

        return script.createObjectOrNotFound(Attr.CLASS_NAME, element.getAttributeNode(name));
    }

    /**
     * Searches descendants only, not this element itself, and "*" matches every tag. Unlike
     * Document, no null check comes before wrapping.
     */
    public Object jsFunction_getElementsByTagName(String name) {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Element::getElementsByTagName : name - " + name);
            this.cLog.trace("Element::getElementsByTagName : element.getElementsByTagName(name) - " + element.getElementsByTagName(name));
        }

        return script.createObjectOrNotFound(NodeList.CLASS_NAME, element.getElementsByTagName(name));
    }

    /**
     * Retrieves an attribute value by namespace URI and local name.
     */
    public String jsFunction_getAttributeNS(String namespaceURI, String localName) {
        // As with getAttribute, an absent attribute yields an empty string. A null namespaceURI
        // selects attributes with no namespace.
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Element::getAttributeNS namespaceURI : " + namespaceURI);
            this.cLog.trace("Element::getAttributeNS localName : " + localName);
            this.cLog.trace("Element::getAttributeNS element.getAttributeNS(namespaceURI, localName) : " + element.getAttributeNS(namespaceURI, localName));
        }

        return element.getAttributeNS(namespaceURI, localName);
    }

    /**
     * DOM matches the second argument as a local name, not a qualified name. An absent attribute
     * gives null to createObjectOrNotFound.
     */
    public Object jsFunction_getAttributeNodeNS(String namespaceURI, String name) {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Element::getAttributeNodeNS namespaceURI : " + namespaceURI);
            this.cLog.trace("Element::getAttributeNodeNS name : " + name);
            this.cLog.trace("Element::getAttributeNodeNS element.getAttributeNodeNS(namespaceURI, name) : " + element.getAttributeNodeNS(namespaceURI, name));
        }

        return script.createObjectOrNotFound(Attr.CLASS_NAME, element.getAttributeNodeNS(namespaceURI, name));
    }

    /**
     * "*" for either argument matches any namespace or any local name.
     */
    public Object jsFunction_getElementsByTagNameNS(String namespaceURI, String localName) {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("namespaceURI : " + namespaceURI);
            this.cLog.trace("localName : " + localName);
            this.cLog.trace("this.element.getElementsByTagNameNS(namespaceURI, localName) : " + element.getElementsByTagNameNS(namespaceURI, localName));
        }

        return script.createObjectOrNotFound(NodeList.CLASS_NAME, element.getElementsByTagNameNS(namespaceURI, localName));
    }

    /**
     * Tells whether the element has an attribute with the given name.
     * 
     * @param name
     *       the attribute name to look for.
     * @return true if the attribute exists
     */
    public boolean jsFunction_hasAttribute(String name) {
        // DOM also reports true for an attribute that only has a default value from the DTD.
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace(name);
            this.cLog.trace("this.element.hasAttribute(name) : " + element.hasAttribute(name));
        }

        return element.hasAttribute(name);
    }

    /**
     * Tells whether the element has an attribute with the given namespace URI
     * and local name.
     * @param namespaceURI
     *              the namespace URI of the attribute.
     * @param localName
     *       the local name of the attribute.
     * @return true if the attribute exists
     */
    public boolean jsFunction_hasAttributeNS(String namespaceURI, String localName) {

        // True also for defaulted attributes. A null namespaceURI selects attributes with no
        // namespace.
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("namespaceURI : " + namespaceURI);
            this.cLog.trace("localName : " + localName);

            this.cLog.trace("jsFunction_hasAttributeNS :" + element.hasAttributeNS(namespaceURI, localName));
        }

        return element.hasAttributeNS(namespaceURI, localName);
    }

}
