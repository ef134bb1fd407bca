package com.cisco.voicebrowser.script.dom;

import com.cisco.voicebrowser.script.JsScript;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates Node objects. These objects contain all methods and properties of
 * their related interface.
 */
public class NodeFactory {

    /**
     * Raw map from boxed node type to script class name. It is filled once in the static block and
     * only read afterwards.
     */
    private static Map typeNameMap = new HashMap();

    /** Maps node types to name of the corresponding javascript element. */
    static {
        // Keys must be Short because lookups box getNodeType() as Short. An Integer 1 would never
        // equal Short 1 in a HashMap.
        typeNameMap.put(new Short(org.w3c.dom.Node.ELEMENT_NODE), Element.CLASS_NAME);
        typeNameMap.put(new Short(org.w3c.dom.Node.ATTRIBUTE_NODE), Attr.CLASS_NAME);
        typeNameMap.put(new Short(org.w3c.dom.Node.TEXT_NODE), CharacterData.CLASS_NAME);
        typeNameMap.put(new Short(org.w3c.dom.Node.CDATA_SECTION_NODE), CharacterData.CLASS_NAME);
        typeNameMap.put(new Short(org.w3c.dom.Node.ENTITY_REFERENCE_NODE), Node.CLASS_NAME);
        typeNameMap.put(new Short(org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE), "ProcessingInstruction");
        typeNameMap.put(new Short(org.w3c.dom.Node.COMMENT_NODE), CharacterData.CLASS_NAME);
        typeNameMap.put(new Short(org.w3c.dom.Node.DOCUMENT_NODE), Document.CLASS_NAME);
    }

    /**
     * Creates a JavaScript object based on the given node.
     * 
     * @param script
     *            script containing VoiceXML page
     * @param node
     *            node that is wrapped by this object
     * 
     * @return the created JavaScript object
     */
    public static Object createNode(final JsScript script, org.w3c.dom.Node node) {

        // A missing node becomes Java null, not Scriptable.NOT_FOUND. The child and sibling
        // getters rely on this.
        if (node == null) {
            return null;
        }

        String className = (String) typeNameMap.get(new Short(node.getNodeType()));

        // Types with no entry fall back to the generic Node wrapper, e.g. document type (10) or
        // document fragment (11).
        if (className == null) {
            className = Node.CLASS_NAME;
        }

        return script.createObjectOrNotFound(className, node);
    }
}
