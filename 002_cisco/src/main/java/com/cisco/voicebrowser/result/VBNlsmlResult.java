package com.cisco.voicebrowser.result;

import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.script.InstanceSlot;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A recognition result built from its NLSML text (W3C Natural Language Semantics Markup Language):
 * <pre>
 * &lt;result grammar="id"&gt;
 *   &lt;interpretation grammar="id" confidence="100"&gt;
 *     &lt;input mode="speech"&gt;utterance&lt;/input&gt;   (or &lt;input&gt;&lt;noinput/&gt;&lt;/input&gt;, &lt;nomatch/&gt;)
 *     &lt;instance&gt;...&lt;/instance&gt;
 *   &lt;/interpretation&gt;
 * &lt;/result&gt;
 * </pre>
 * Interpretations keep their document order (n-best order). The instance becomes the ECMAScript
 * interpretation: empty gives null (callers then use the utterance), text only gives a String, and
 * elements give an InstanceSlot object with one property per slot element.
 */
public class VBNlsmlResult
{
    private String nlsml = null;
    private String grammar = null;
    private boolean noInput = false;
    private boolean noMatch = false;
    private List<Interpretation> interpretations = new ArrayList<Interpretation>();

    /**
     * One interpretation of the result.
     */
    public static class Interpretation
    {
        private Object interpretation = null;
        private String confidence = null;
        private String utterance = null;
        private String inputmode = null;

        /**
         * @return null when the instance is empty, a String for a text-only instance, or a
         *         ScriptableObjectImpl holding the slots
         */
        public Object getInterpretation()
        {
            return interpretation;
        }

        /**
         * @return the confidence as written in the NLSML (the scale of the recognizer)
         */
        public String getConfidence()
        {
            return confidence;
        }

        /**
         * @return the recognized text, "" when there is none
         */
        public String getUtterance()
        {
            return utterance;
        }

        /**
         * @return "voice" or "dtmf"
         */
        public String getInputmode()
        {
            return inputmode;
        }

        public String toString()
        {
            return "Interpretation[utterance=" + utterance + ", confidence=" + confidence
                + ", inputmode=" + inputmode + ", interpretation=" + interpretation + "]";
        }
    }

    private VBNlsmlResult()
    {
    }

    /**
     * Parses the NLSML text.
     *
     * @param nlsml the NLSML text returned by the recognizer
     * @param inputmodes the "inputmodes" property; an input without a mode is taken as the only
     *        mode listed there, or as "voice"
     * @param cx the script context used to build the slot objects
     * @param scope the scope the slot objects belong to
     * @throws VBExecutionException if the text is empty or not NLSML
     */
    public static VBNlsmlResult create(String nlsml, String inputmodes, Context cx, Scriptable scope)
        throws VBExecutionException
    {
        if (nlsml == null || nlsml.trim().length() == 0) {
            throw new VBExecutionException("VBNlsmlResult.create(): empty NLSML result");
        }

        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // NLSML carries no DTD: a DOCTYPE is refused, so no entity is fetched or expanded
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // report parse errors through the exception only, not on the console
            builder.setErrorHandler(new DefaultHandler());
            doc = builder.parse(new InputSource(new StringReader(nlsml.trim())));
        } catch (ParserConfigurationException e) {
            throw new VBExecutionException("VBNlsmlResult.create(): cannot build parser", e);
        } catch (SAXException e) {
            throw new VBExecutionException("VBNlsmlResult.create(): malformed NLSML: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new VBExecutionException("VBNlsmlResult.create(): cannot read NLSML", e);
        }

        Element root = doc.getDocumentElement();
        if (!"result".equals(localName(root))) {
            throw new VBExecutionException("VBNlsmlResult.create(): root element is not <result>: "
                + root.getNodeName());
        }

        VBNlsmlResult result = new VBNlsmlResult();
        result.nlsml = nlsml;
        result.noInput = containsOutsideInstance(root, "noinput");
        result.noMatch = containsOutsideInstance(root, "nomatch");

        String defaultMode = defaultInputmode(inputmodes);
        String resultConfidence = attribute(root, "confidence");

        List<Element> interpElements = childElements(root, "interpretation");
        // a result without <interpretation> carrying its input directly counts as one
        if (interpElements.isEmpty()
            && (firstChild(root, "input") != null || firstChild(root, "instance") != null)) {
            interpElements.add(root);
        }

        try {
            for (Element interp : interpElements) {
                if (result.grammar == null) {
                    result.grammar = attribute(interp, "grammar");
                }
                result.interpretations.add(
                    createInterpretation(interp, resultConfidence, defaultMode, cx, scope));
            }
        } catch (RhinoException e) {
            throw new VBExecutionException("VBNlsmlResult.create(): cannot build interpretation", e);
        }

        // the result's own grammar attribute wins over the interpretations'
        String rootGrammar = attribute(root, "grammar");
        if (rootGrammar != null) {
            result.grammar = rootGrammar;
        }

        return result;
    }

    /**
     * @return the grammar id the result belongs to, or null when the NLSML names none
     */
    public String getGrammar()
    {
        return grammar;
    }

    /**
     * @return the interpretation at the index, or null if there is none at that index
     */
    public Interpretation getInterpretationAt(int index)
    {
        if (index < 0 || index >= interpretations.size()) {
            return null;
        }
        return interpretations.get(index);
    }

    public List<Interpretation> getInterpretations()
    {
        return interpretations;
    }

    public boolean isNoInput()
    {
        return noInput;
    }

    public boolean isNoMatch()
    {
        return noMatch;
    }

    /**
     * @return the NLSML text the result was built from
     */
    public String toString()
    {
        return nlsml;
    }

    private static Interpretation createInterpretation(Element interp, String resultConfidence,
        String defaultMode, Context cx, Scriptable scope)
    {
        Interpretation ip = new Interpretation();
        Element input = firstChild(interp, "input");

        String mode = null;
        String inputConfidence = null;
        boolean noResult = containsOutsideInstance(interp, "noinput")
            || containsOutsideInstance(interp, "nomatch");
        if (input != null) {
            mode = attribute(input, "mode");
            inputConfidence = attribute(input, "confidence");
            ip.utterance = text(input).trim();
        } else {
            ip.utterance = "";
        }
        ip.inputmode = toInputmode(mode, defaultMode);

        String confidence = attribute(interp, "confidence");
        if (confidence == null) {
            confidence = inputConfidence;
        }
        if (confidence == null) {
            confidence = resultConfidence;
        }
        if (confidence == null) {
            confidence = noResult ? "0" : "100";
        }
        ip.confidence = confidence;

        Element instance = firstChild(interp, "instance");
        if (instance != null) {
            ip.interpretation = toEcma(instance, cx, scope);
        }
        return ip;
    }

    /**
     * Element children give a slot object, text alone gives the trimmed String, nothing gives
     * null.
     */
    private static Object toEcma(Element e, Context cx, Scriptable scope)
    {
        List<Element> children = childElements(e, null);
        if (children.isEmpty()) {
            String value = text(e).trim();
            return value.length() == 0 ? null : value;
        }

        // slot values by name, in document order; a repeated name collects its values
        Map<String, List<Object>> slots = new LinkedHashMap<String, List<Object>>();
        for (Element child : children) {
            String name = localName(child);
            Object value = toEcma(child, cx, scope);
            List<Object> values = slots.get(name);
            if (values == null) {
                values = new ArrayList<Object>(1);
                slots.put(name, values);
            }
            values.add(value == null ? "" : value);
        }

        ScriptableObjectImpl obj = newSlotObject(cx, scope);
        for (Map.Entry<String, List<Object>> slot : slots.entrySet()) {
            List<Object> values = slot.getValue();
            Object value;
            if (values.size() == 1) {
                value = values.get(0);
            } else if (cx != null && scope != null) {
                value = cx.newArray(scope, values.toArray());
            } else {
                value = values.get(values.size() - 1);
            }
            obj.put(slot.getKey(), obj, value);
        }
        return obj;
    }

    private static ScriptableObjectImpl newSlotObject(Context cx, Scriptable scope)
    {
        if (cx != null && scope != null) {
            return (ScriptableObjectImpl) cx.newObject(scope, JsScript.INSTANCE_SLOT);
        }
        return new InstanceSlot();
    }

    /**
     * NLSML says "speech" where VoiceXML says "voice".
     */
    private static String toInputmode(String mode, String defaultMode)
    {
        if (mode == null || mode.trim().length() == 0) {
            return defaultMode;
        }
        mode = mode.trim().toLowerCase();
        if ("speech".equals(mode)) {
            return "voice";
        }
        return mode;
    }

    private static String defaultInputmode(String inputmodes)
    {
        if (inputmodes != null) {
            StringTokenizer st = new StringTokenizer(inputmodes);
            if (st.countTokens() == 1) {
                return toInputmode(st.nextToken(), "voice");
            }
        }
        return "voice";
    }

    private static String localName(Node n)
    {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    private static String attribute(Element e, String name)
    {
        if (!e.hasAttribute(name)) {
            return null;
        }
        return e.getAttribute(name).trim();
    }

    private static List<Element> childElements(Element e, String name)
    {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element firstChild(Element e, String name)
    {
        List<Element> list = childElements(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Text of the element and its descendants; the noinput/nomatch markers add nothing.
     */
    private static String text(Node e)
    {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                sb.append(text(n));
            }
        }
        return sb.toString();
    }

    /**
     * Looks for an element of that name anywhere below e, except inside an instance (where it
     * would be a slot).
     */
    private static boolean containsOutsideInstance(Element e, String name)
    {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String childName = localName(n);
            if (name.equals(childName)) {
                return true;
            }
            if (!"instance".equals(childName) && containsOutsideInstance((Element) n, name)) {
                return true;
            }
        }
        return false;
    }
}
