/*
 * Base wrapper that exposes a W3C DOM node to Rhino scripts and supplies the properties and
 * functions shared by the Attr, CharacterData, Document and Element wrappers. Related nodes are
 * wrapped on the way out. Single nodes go through NodeFactory.createNode, which chooses the
 * wrapper class from the node type and maps null to null. Node lists, attribute maps and owner
 * documents go through the script's createObjectOrNotFound with a fixed class name. Subclasses
 * must call initNode with the node they keep, because every getter here reads this class's own
 * node field. finishInit publishes node type constants, and equivalentValues lets script equality
 * compare the wrapped nodes.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.DOMException;

public class Node extends ScriptableObjectImpl {

    private static final long serialVersionUID = -4286882001865718078L;

    public static final String CLASS_NAME = "Node";

    private static final String ELEMENT_NODE = "ELEMENT_NODE";

    private static final String ATTRIBUTE_NODE = "ATTRIBUTE_NODE";

    private static final String TEXT_NODE = "TEXT_NODE";

    private static final String CDATA_SECTION_NODE = "CDATA_SECTION_NODE";

    private static final String ENTITY_REFERENCE_NODE = "ENTITY_REFERENCE_NODE";

    private static final String PROCESSING_INSTRUCTION_NODE = "PROCESSING_INSTRUCTION_NODE";

    private static final String COMMENT_NODE = "COMMENT_NODE";

    private static final String DOCUMENT_NODE = "DOCUMENT_NODE";

    /**
     * Null until initNode runs, and all getters dereference it. Being transient, it is not carried
     * through Java serialization.
     */
    private transient org.w3c.dom.Node node = null;

    private transient JsScript script = null;

    private transient VBLog cLog = null;

    public Node() {
    }

    public Node(org.w3c.dom.Node node, JsScript s, VBLog vbLog) {
        initNode(node, s, vbLog);
    }

    /**
     * Subclasses override this to call their own init method, which in turn reaches initNode.
     */
    public void jsConstructor(Object o1, Object o2, Object o3) {
        initNode((org.w3c.dom.Node) o1, (JsScript) o2, (VBLog) o3);
    }

    protected void initNode(org.w3c.dom.Node node, JsScript s, VBLog vbLog) {
        this.script = s;
        this.node = node;
        this.cLog = vbLog;
    }

    public String jsGet_nodeName() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: jsGet_nodeName : node.getNodeName() -" + node.getNodeName());
        }

        return node.getNodeName();
    }

    /**
     * Per DOM, getNodeValue returns null for node types without a value, such as elements and
     * documents, and may throw DOMSTRING_SIZE_ERR. That exception is rethrown into the script as a
     * DOMException with the same code.
     */
    public String jsGet_nodeValue() throws JavaScriptException {
        try {
            if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
                this.cLog.trace("Node :: jsGet_nodeValue : node.getNodeValue() -" + node.getNodeValue());
            }

            return node.getNodeValue();
        }
        catch (DOMException ex) {

            String scriptString = "throw new DOMException(" + ex.code + ")";
            // Unlike the other traces, this runs without the isEnabled(VBLog.XDEBUG1) check.
            this.cLog.trace("Node :: jsGet_nodeValue : node.getNodeValue() - DOMException : ", ex);

            // Evaluating the throw lets a script catch block see an object whose code property
            // equals ex.code.
            script.evaluate(scriptString, -1);

            // Reached only if the evaluation returns normally.
            return null;
        }
    }

    /**
     * Accessor to the nodeType of the node.
     * 
     * @return the nodetype of the node
     */
    public short jsGet_nodeType() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: jsGet_nodeType : node.getNodeType() -" + node.getNodeType());
        }
        // Values are the DOM type codes, for example 1 for an element and 3 for text. They match
        // the constants finishInit puts on the Node constructor.
        return node.getNodeType();
    }

    /**
     * Accessor to the parentNode attribute
     * 
     * @return the parent node
     */
    public Object jsGet_parentNode() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: Inside Object jsGet_parentNode ");
        }

        // A document has no parent, and per DOM neither does an attribute, so both give null here.
        return NodeFactory.createNode(script, node.getParentNode());
    }

    public Object jsGet_childNodes() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: Inside jsGet_childNodes : NodeList.CLASS_NAME - " + NodeList.CLASS_NAME);
        }

        // Per DOM, a node without children still returns a list of length 0, so scripts get a
        // NodeList rather than null.
        return script.createObjectOrNotFound(NodeList.CLASS_NAME, node.getChildNodes());
    }

    public Object jsGet_firstChild() {

        // This getter and the three below return null at the edge, for example firstChild of a
        // text node or nextSibling of the last child, because NodeFactory.createNode maps a null
        // node to null.
        return NodeFactory.createNode(script, node.getFirstChild());
    }

    public Object jsGet_lastChild() {

        return NodeFactory.createNode(script, node.getLastChild());
    }

    public Object jsGet_previousSibling() {
        return NodeFactory.createNode(script, node.getPreviousSibling());
    }

    public Object jsGet_nextSibling() {
        return NodeFactory.createNode(script, node.getNextSibling());
    }

    public Object jsGet_attributes() {
        // Per DOM, getAttributes is null for every node type except Element, and that null goes
        // straight to createObjectOrNotFound.
        return script.createObjectOrNotFound(NamedNodeMap.CLASS_NAME, node.getAttributes());
    }

    public Object jsGet_ownerDocument() {
        // Per DOM, a Document's own ownerDocument is null.
        return script.createObjectOrNotFound(Document.CLASS_NAME, node.getOwnerDocument());
    }

    /**
     * Returns the namespace URI of this node.
     * 
     * @return String containing the namespace URI
     */
    public String jsGet_namespaceURI() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: jsGet_namespaceURI : node.getNamespaceURI() - " + node.getNamespaceURI());
        }

        // Per DOM, this is null for nodes without a namespace and for nodes created with DOM Level
        // 1 methods.
        return node.getNamespaceURI();
    }

    /**
     * Returns the namespace prefix of this node.
     * 
     * @return String containing the namespace prefix
     */
    public String jsGet_prefix() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: jsGet_namespaceURI : node.getPrefix() - " + node.getPrefix());
        }

        return node.getPrefix();
    }

    /**
     * Returns the local name of this node.
     * 
     * @return String containing the local name
     */
    public String jsGet_localName() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: jsGet_localName : node.getLocalName() - " + node.getLocalName());
        }

        // For an element written a:item in some namespace, the prefix is "a" and the local name is
        // "item". Both are null when the namespace URI is null.
        return node.getLocalName();
    }

    public boolean jsFunction_hasChildNodes() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: jsFunction_hasChildNodes : node.hasChildNodes() - " + node.hasChildNodes());
        }

        return node.hasChildNodes();
    }

    public boolean jsFunction_hasAttributes() {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node :: jsFunction_hasChildNodes : jsFunction_hasAttributes - " + node.hasAttributes());
        }
        // Per DOM, this is false for every node type other than Element, since only elements carry
        // attributes.
        return node.hasAttributes();
    }

    /**
     * Rhino calls this static hook once the Node class is defined, so scripts can test
     * node.nodeType == Node.TEXT_NODE. Only eight DOM node types get a name here, and READONLY
     * blocks reassignment.
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
        ctor.defineProperty(ELEMENT_NODE, new Integer(org.w3c.dom.Node.ELEMENT_NODE), ScriptableObject.READONLY);
        ctor.defineProperty(ATTRIBUTE_NODE, new Integer(org.w3c.dom.Node.ATTRIBUTE_NODE), ScriptableObject.READONLY);
        ctor.defineProperty(TEXT_NODE, new Integer(org.w3c.dom.Node.TEXT_NODE), ScriptableObject.READONLY);
        ctor.defineProperty(CDATA_SECTION_NODE, new Integer(org.w3c.dom.Node.CDATA_SECTION_NODE), ScriptableObject.READONLY);
        ctor.defineProperty(ENTITY_REFERENCE_NODE, new Integer(org.w3c.dom.Node.ENTITY_REFERENCE_NODE), ScriptableObject.READONLY);
        ctor.defineProperty(PROCESSING_INSTRUCTION_NODE, new Integer(org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE), ScriptableObject.READONLY);
        ctor.defineProperty(COMMENT_NODE, new Integer(org.w3c.dom.Node.COMMENT_NODE), ScriptableObject.READONLY);
        ctor.defineProperty(DOCUMENT_NODE, new Integer(org.w3c.dom.Node.DOCUMENT_NODE), ScriptableObject.READONLY);
    }

    /**
     * Lets equivalentValues reach the node wrapped by another wrapper.
     */
    public org.w3c.dom.Node getW3CNode() {
        return node;
    }

    /**
     * Rhino consults this when a script compares objects with ==. It returns true for the same
     * wrapper, or for another Node wrapper around an equal W3C node, and false for anything else.
     * So two wrappers built separately by NodeFactory for one element compare equal.
     */
    protected Object equivalentValues(Object obj) {
        if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("Node::equivalentValues");
        }

        if (obj == this) {
            return Boolean.TRUE;
        }
        else if (!(obj instanceof Node)) {
            return Boolean.FALSE;
        }

        // Compares the wrapped W3C nodes with equals, not the wrappers' identity.
        if (node.equals(((Node) obj).getW3CNode())) {
            if (this.cLog.isEnabled(VBLog.XDEBUG1)) {
                this.cLog.trace("Node::equivalentValues -  returning true");
            }

            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

}
