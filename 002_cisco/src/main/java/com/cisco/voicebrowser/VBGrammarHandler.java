/*
 * Registers, activates and tracks the speech and DTMF grammars of a VoiceXML interpreter context.
 * Grammar elements enter through handleGrammarElement, lookAheadInDocument, addOptionGrammar or
 * handlePredefinedType. Each route works out a numeric scope level and passes the element to
 * addGrammar or addBuiltinGrammar. Those helpers activate the grammar through the dialog services
 * adapter, record a GrammarTrackingNode in the context's grammar table, and push it on the
 * context's activation stack. upwindLevel, unwindLevel and the activate/deactivate methods later
 * replay or clear that stack. The instance fields modalParam, gramIDStr and sessionCount carry
 * state from one call to the next, so init must run before any grammar call and an id must be
 * generated before an activation helper reads gramIDStr.
 */
package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.contact.ContactInactiveException;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.GrammarNotFoundException;
import com.cisco.dialogservices.UnsupportedGrammarException;
import com.cisco.grammar.CiscoRegexTextGrammar;
import com.cisco.grammar.GrammarException;
import com.cisco.grammar.Recognizable;
import com.cisco.grammar.SRGSDomGrammar;
import com.cisco.grammar.SRGSURLGrammar;
import com.cisco.services.alarm.ParameterList;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.script.JsScript;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VBGrammarHandler implements VoiceBrowserConsts {
    /**
     * MIME types that addGrammar accepts in a grammar's type attribute, compared exactly and
     * case-sensitively; any other non-empty type raises error.unsupported.format, and an empty
     * type passes.
     */
    final static String[] ACCEPT_GRAMMAR_TYPES = {
            "application/srgs+xml", "application/grammar+xml",
            "application/grammar+regex",};
    static final String[] LEVELSTRLIST = { "session", "application", "document", "dialog", "field" };
    /**
     * Maps each accepted field type name to itself; addAndActivatePreDefinedType only checks that
     * a lookup returns a non-empty value, so membership in this table decides which field types
     * are accepted.
     */
    private static Map<String, String> predefined_grammars = null;

    static {
        // Capacity 7 matches the seven entries put below.
        predefined_grammars = new Hashtable<String, String>(7);
        predefined_grammars.put("boolean", "boolean");
        predefined_grammars.put("digits", "digits");
        predefined_grammars.put("number", "number");
        predefined_grammars.put("date", "date");
        predefined_grammars.put("currency", "currency");
        predefined_grammars.put("phone", "phone");
        predefined_grammars.put("time", "time");
    }

    /**
     * Set by the public constructor; every grammar operation reads the grammar table, activation
     * stack, language and properties from it.
     */
    protected VBContext context = null;

    protected VBLog cLog = null;

    protected JsScript script = null;

    /**
     * Null until init runs; every activation and deactivation goes through it without a null
     * check.
     */
    private DialogServicesAdapter dialogServicesAdapter = null;

    /**
     * Fallback table that getGrammarTrackingNode and getParentElementForGrammar consult when a
     * name is missing from the context's grammar table.
     */
    private final Map defGrammarTable = new Hashtable(1);

    /**
     * True only while addOptionGrammar is building an option grammar; processWildcard reads it to
     * decide whether to escape '*'.
     */
    public boolean isOptionGrammar() {
        return isOptionGrammar;
    }

    public void setOptionGrammar(boolean isOptionGrammar) {
        this.isOptionGrammar = isOptionGrammar;
    }

    /**
     * Keeps a handler from being built without a context, because the constructors and init
     * dereference it.
     */
    private VBGrammarHandler() {
    }

    /**
     * Registers this handler on the context before storing the context, but does not fetch the
     * script, log or adapter; init has to follow.
     */
    public VBGrammarHandler(VBContext context) {
        context.vbGrammarHandler = this;
        this.context = context;
    }

    /**
     * Must run after the context has its script, log and dialog services adapter, and before any
     * grammar method, because cLog and dialogServicesAdapter are used without null checks.
     */
    protected void init() {
        script = context.getScript();
        cLog = context.getVBLog();

        dialogServicesAdapter = context.getDialogServicesAdapter();
    }

    /**
     * Returns the generated grammar name for a universal link grammar or a form-item grammar. It
     * returns null for document-level and explicitly scoped grammars, because lookAheadInDocument
     * registers those; here it only replays the activation stack for them. An xml:lang attribute
     * is pushed as the current language for the whole call, so addGrammar tags the node with it.
     */
    public String handleGrammarElement(Element parentElem, Element grElem, String pInputModes, boolean isUniversl) throws VBExecutionException {
        String sc = grElem.getAttribute("scope");
        String sLang = grElem.getAttribute("xml:lang");
        boolean unWind = false;

        // modalParam is instance state read later by addGrammar and the activation helpers, so it
        // is cleared first to keep a modal flag from an earlier grammar from carrying over.
        modalParam = false;

        try {
            // Paired with the popLang in the finally block, so the language stack stays balanced
            // even when registration throws.
            if (sLang != null && sLang.length() > 0) {
                context.pushLang(sLang);
            }

            // local grammar
            if (sc == null || "".equals(sc)) {
                // No scope attribute: the grammar's role depends on where its parent sits in the
                // document tree.
                Node parent = parentElem;

                if ("link".equals(parent.getNodeName())) {
                    // check for universal grammar
                    Node linkParent = parent.getParentNode();

                    // A link whose parent is the vxml root is treated as universal and registered
                    // at the current level right away, with no input modes, before any modal
                    // search.
                    if (linkParent != null && "vxml".equals(linkParent.getNodeName())) {
                        // universal Grammar
                        String grNam = addGrammar(parentElem, grElem, context.getCurrentLevel(), null, isUniversl);
                        return grNam;
                    }
                }

                // Walks up the ancestors to the nearest form, menu or document node. Any ancestor
                // with modal="true", or any transfer element, on the way makes the grammar modal.
                // For example, a grammar inside <field modal="true"> in a form sets modalParam to
                // true. Every node below the document node is cast to Element.
                for (; parent != null && !parent.getNodeName().equals("form")
                        && !parent.getNodeName().equals("menu") && !"#document".equals(parent.getNodeName()); parent = parent
                        .getParentNode()) {
                    if ("true".equals(((Element) parent).getAttribute("modal"))
                            || parent.getNodeName().equals("transfer")) {
                        modalParam = true;
                    }
                }

                // a form or menu declared with document scope is treated like a document level grammar
                if (parent != null && parent.getNodeName().equals(parentElem.getNodeName())
                        && ((Element) parent).getAttribute("scope").equals("document")) {
                    // The nearest form or menu has the same tag as the grammar's parent, so the
                    // grammar sits directly in that form or menu; if that element has
                    // scope="document" it is handled like a document-level grammar.
                    unWind = true;
                }

                // document level grammar.
                if (parent != null && "#document".equals(parent.getNodeName()) || unWind) {
                    // && binds tighter than ||, so unWind alone selects this branch.
                    // Document-level grammars are only re-activated here.
                    upwindLevel(context.getCurrentLevel());
                    return null;
                }

                // field grammar
                String grNam = addGrammar(parentElem, grElem, context.getCurrentLevel(), pInputModes, isUniversl);
                // Form-item grammar, registered at the current level with the caller's input modes
                // and the modal flag found by the walk above.
                return grNam;

            }
            // scoped grammar: only reload the activation stack
            upwindLevel(context.getCurrentLevel());
            // An explicit scope means lookAheadInDocument already registered the grammar with that
            // scope, so only the activation stack is reloaded.
            return null;
        } finally {
            if (sLang != null && sLang.length() > 0) {
                context.popLang();
            }
        }
    }

    /**
     * Builds and returns a recognition string for a choice; nothing is registered or activated
     * here. When dtmf is given, the grammar text is dropped and each key becomes a space-prefixed
     * token, so dtmf " 1# " trims to "1#" and returns " 1 #". Text alone is returned unchanged.
     * Both null or empty throws.
     */
    public String addChoiceGrammar(Element parent, String grammarText, String dtmf) throws VBExecutionException {
        if ((grammarText == null || "".equals(grammarText)) && (dtmf == null || "".equals(dtmf))) {
            throw new VBExecutionException("grammarText and dtmf for choice is null or empty");
        }

        StringBuffer infoText = new StringBuffer(80).append("choice: ");

        StringBuffer processedGrammarText = new StringBuffer(80);

        // Grammar text is used only when there is no dtmf value.
        if (grammarText != null && !"".equals(grammarText) && (dtmf == null || "".equals(dtmf))) {
            processedGrammarText.append(grammarText);
        }
        if (dtmf != null && !"".equals(dtmf)) {
            dtmf = dtmf.trim();
            // Each dtmf character, including '*' and '#', is appended after a single space.
            for (int i = 0, len = dtmf.length(); i < len; i++) {
                char c = dtmf.charAt(i);
                if (c == '*') {
                    processedGrammarText.append(" *");
                } else if (c == '#') {
                    processedGrammarText.append(" #");
                } else {
                    processedGrammarText.append(' ').append(c);
                }
            }

            infoText.append(dtmf).append(' ');
        }

        infoText.append(grammarText);
        return processedGrammarText.toString();
    }

    /**
     * Registers an option element's grammar and then retypes its tracking node as OPTION. The node
     * keeps the slot key and the three parallel vectors, and element i of each vector describes
     * the same option. isOptionGrammar is raised at the start and lowered before the successful
     * return.
     */
    public String addOptionGrammar(Element field, Element grammarEl, Vector<String> grammars,
                                   Vector<String> slotValues, Vector<String> dtmfKeys, String pInputModes) throws VBExecutionException {
        setOptionGrammar(true);
        // When the root grammar type is regex, a combined input mode written exactly as "dtmf
        // voice" or "voice dtmf" is narrowed to "dtmf" before registration.
        String rooGrammarType = context.getRootGrammarType();
        if (StringUtils.equals(rooGrammarType, "application/grammar+regex") && pInputModes != null
                && (pInputModes.equals("dtmf voice") || pInputModes.equals("voice dtmf"))) {
            pInputModes = "dtmf";
        }
        StringBuffer processedGrammarTextOverall = new StringBuffer(80);
        StringBuffer processedGrammarText = new StringBuffer(80);

        // The slot attribute takes precedence; DOM getAttribute returns an empty string for a
        // missing attribute, so an absent slot falls back to the name attribute.
        String slotKeyName = field.getAttribute("slot");
        if (slotKeyName == null || "".equals(slotKeyName)) {
            slotKeyName = field.getAttribute("name");
        }

        // All three vectors must be the same length because they are read together by index in the
        // loop below.
        if (grammars.size() != slotValues.size() || grammars.size() != dtmfKeys.size()) {
            throw new VBExecutionException(
                    "VBGrammarHanlder::addOptionGrammar - grammar, slotvalues and dtmf arrays size mismatch");
        }

        // Concatenates each option's lowercased text and raw dtmf keys with no separator; for
        // grammars ["Yes","No"] and dtmf ["1","2"] the result is "yes1no2". Locale.ENGLISH keeps
        // case mapping independent of the default locale. The string is only written to the trace
        // log.
        for (int i = 0, size = grammars.size(); i < size; i++) {
            String grammarText = grammars.get(i).trim();
            String slotVal = slotValues.get(i);
            String dtmf = dtmfKeys.get(i);

            // A null dtmf or slot value stops the whole call; an empty string is allowed as long
            // as the grammar text for that option is not empty too.
            if (dtmf == null || slotVal == null) {
                throw new VBExecutionException("One of dtmf or slot value is null");
            }
            if ("".equals(grammarText) && "".equals(dtmf)) {
                throw new VBExecutionException("grammarText and dtmf for option are both empty");
            }

            if (!"".equals(grammarText)) {
                processedGrammarText.append(grammarText.toLowerCase(Locale.ENGLISH));
            }
            if (!"".equals(dtmf)) {
                dtmf = dtmf.trim();
                for (int j = 0, len = dtmf.length(); j < len; j++) {
                    final char c = dtmf.charAt(j);

                    processedGrammarText.append(c);
                }
            }

        }

        processedGrammarTextOverall.append(processedGrammarText);
        processedGrammarTextOverall.append(" ] ");

        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("this is the option grammar string formed - " + processedGrammarTextOverall);
        String grammarName;

        // Goes through handleGrammarElement so the modal search and scope rules apply. It returns
        // null for document-level or explicitly scoped option grammars, which then fails the check
        // below.
        grammarName = handleGrammarElement(field, grammarEl, pInputModes, false);

        // Update the GrammarTracking table with Vectors
        if (grammarName == null || "".equals(grammarName)) {
            throw new VBExecutionException("Fatal error : Grammar was not added to the grammar Database");
        }
        // getGrammarTrackingNode throws NullPointerException if the name is unknown.
        // setGrammarInfo replaces the type and info that addGrammar stored, so this node becomes
        // OPTION with the slot name as info.
        GrammarTrackingNode gtn = getGrammarTrackingNode(grammarName);
        gtn.setGrammarInfo(GrammarTrackingNode.OPTION, slotKeyName);
        gtn.setOptionVectors(grammars, slotValues, dtmfKeys);
        // Puts the same node back under its name in the grammar table.
        context.getGrammarTable().put(grammarName, gtn);

        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("addOptionGrammar : grammar string added = " + processedGrammarTextOverall);
        setOptionGrammar(false);
        return grammarName;
    }

    // type can be user defined type or predefined type
    public String handlePredefinedType(Element elem, String type) throws VBExecutionException {
        // The type is only accepted if its base name is in predefined_grammars; anything else
        // raises error.unsupported.builtin.
        return addAndActivatePreDefinedType(elem, type);

    }

    /**
     * Looks the name up in the context table first and then in defGrammarTable. A null or empty
     * name throws IllegalArgumentException, and an unknown name throws NullPointerException.
     */
    public Element getParentElementForGrammar(String grammarName) {
        if (grammarName == null || grammarName.length() <= 0)
            throw new IllegalArgumentException("grammarName=" + grammarName);

        Map gtable = context.getGrammarTable();
        GrammarTrackingNode gnode = (GrammarTrackingNode) gtable.get(grammarName);

        if (gnode == null) {
            gnode = (GrammarTrackingNode) defGrammarTable.get(grammarName);
            if (gnode == null)
                throw new NullPointerException("No GrammarTrackingNode grammarName: " + grammarName);
        }

        int type = 0;
        Element retElement = null;
        type = gnode.getType();
        // Built-in grammars created from a field's type attribute store the field itself as
        // builtinParent, so that field is returned; otherwise the recorded DOM parent of the
        // grammar is used.
        if (type == GrammarTrackingNode.BUILTIN) {
            retElement = gnode.getBuiltinParent();
            if (retElement == null) {
                retElement = gnode.parentElement;
            }
        }
        else {
            retElement = gnode.parentElement;
        }

        return retElement;
    }

    /**
     * Deactivates and removes every stacked grammar whose level is greater than the given one.
     * With level 2, dialog (3) and field (4) grammars go, and session, application and document
     * grammars stay. The walk runs from the top down so that removing an entry does not shift
     * entries not yet visited. Null entries are skipped.
     */
    public void unwindLevel(int level) {
        GrammarTrackingNode n = null;

        List stack = context.getGrammarActivationStack();
        for (int i = stack.size() - 1; i >= 0; i--) {
            n = (GrammarTrackingNode) stack.get(i);
            if (n != null) {
                if (n.level > level) {
                    context.getGrammarActivationStack().removeElement(n);

                    // The recognizer is told to drop the grammar before it leaves the grammar
                    // table; a grammar the recognizer no longer knows is logged and ignored in
                    // deactivateGrammar.
                    deactivateGrammar(n.grammarName, n.language);
                    context.getGrammarTable().remove(n);
                }
            }
        }
    }

    /**
     * Re-activates every node on the activation stack from bottom to top. Only URI, INLINE and
     * BUILTIN nodes are re-sent; other types, such as STATIC or OPTION, are passed over. The first
     * failure ends the replay.
     */
    private void upwindLevel(int level) throws VBExecutionException {
        // Reload all grammars present in the activation stack
        GrammarTrackingNode n = null;

        for (Enumeration e = context.getGrammarActivationStack().elements(); e.hasMoreElements();) {
            n = (GrammarTrackingNode) e.nextElement();

            try {
                if (n.getType() == GrammarTrackingNode.URI) {
                    activeGrammarBasedOnType(n);
                } else if (n.getType() == GrammarTrackingNode.INLINE) {
                    activeGrammarBasedOnType(n);
                } else if (n.getType() == GrammarTrackingNode.BUILTIN) {
                    dialogServicesAdapter.activateBuiltInGrammar(n.grammarName, n.info, n.isModalGrammar,
                            n.builtinMode, n.grammarParam);
                }
            } catch (UnsupportedGrammarException uge) {
                // Recognizer rejections become fatal execution exceptions, which stops the replay
                // of the remaining nodes.
                this.cLog.trace("UnsupportedGrammarException occured: " + uge.getMessage());
                if (this.cLog.isEnabled(VBLog.XDEBUG5))
                    uge.printStackTrace();
                throw new VBExecutionException("Fatal Error", uge);
            } catch (DialogServicesException dse) {
                this.cLog.trace("DialogServicesException occured: " + dse.getMessage());
                if (this.cLog.isEnabled(VBLog.XDEBUG5))
                    dse.printStackTrace();
                throw new VBExecutionException("Fatal Error", dse);
            } catch (ContactInactiveException cie) {
                cLog.trace("ContactInactiveException while activating a grammar: " + cie.getMessage());
                if (cLog.isEnabled(VBLog.XDEBUG5))
                    cie.printStackTrace();
                // A disconnected contact is turned into the hangup event so the interpreter runs
                // its disconnect handling rather than a fatal error.
                throw new VBEvent("Telephone disconnected while activating a grammar", "connection.disconnect.hangup");
            } catch (ApplicationException ae) {
                this.cLog.trace("ApplicationException occured: " + ae.getMessage());
                if (this.cLog.isEnabled(VBLog.XDEBUG5))
                    ae.printStackTrace();
                // An ApplicationException during an interruptible wait is treated as a hangup, and
                // the interruption is cleared first so it is not seen again; otherwise it is
                // fatal.
                if (context.isInterruptible()) {
                    context.getDialogServicesAdapter().clearInterruption();
                    context.setInterruptible(false);
                    throw new VBEvent("ApplicationException occured while activating a grammar",
                            "connection.disconnect.hangup");
                } else
                    throw new VBExecutionException("Fatal Error", ae);
            }

        }
    }

    /**
     * URI and INLINE nodes are re-activated the same way, from the Recognizable and parameters
     * stored on the node, so a node of either type must have grammarRecognizable set.
     */
    private void activeGrammarBasedOnType(GrammarTrackingNode n) throws ApplicationException,
            UnsupportedGrammarException, DialogServicesException {
        dialogServicesAdapter.activateGrammar(n.grammarName, n.grammarRecognizable, n.isModalGrammar, n.grammarParam);
    }

    /**
     * Deactivates and removes every node on the activation stack, top first. A null entry throws
     * here, whereas unwindLevel skips it.
     */
    public void deactivateGrammarsInThisContex() {
        GrammarTrackingNode n = null;
        List stack = context.getGrammarActivationStack();
        for (int i = stack.size() - 1; i >= 0; i--) {
            n = (GrammarTrackingNode) stack.get(i);
            if (n == null)
                throw new NullPointerException(
                        "encountered a null GrammarTrackingNode in activation stack while deactivateGrammarsInThisContex()");

            deactivateGrammar(n.grammarName, n.language);
            // Logs the table size before each removal, which shows whether the table shrinks as
            // nodes leave.
            cLog.trace("GR_TRACE:VBGrammarhandler: before remove size = " + context.getGrammarTable().size());
            context.getGrammarActivationStack().removeElement(n);
            context.getGrammarTable().remove(n);
        }
    }

    /**
     * Same re-activation as upwindLevel, but it walks from top to bottom. Each caught failure is
     * only logged, so later grammars on the stack are still activated.
     */
    public void activateGrammarsInThisContex() {
        // Reload all grammars present in the activation stack
        GrammarTrackingNode n = null;
        List stack = context.getGrammarActivationStack();
        for (int i = stack.size() - 1; i >= 0; i--) {
            n = (GrammarTrackingNode) stack.get(i);
            try {
                if (n.getType() == GrammarTrackingNode.URI) {
                    activeGrammarBasedOnType(n);
                } else if (n.getType() == GrammarTrackingNode.INLINE) {
                    activeGrammarBasedOnType(n);
                } else if (n.getType() == GrammarTrackingNode.BUILTIN) {
                    dialogServicesAdapter.activateBuiltInGrammar(n.grammarName, n.info, n.isModalGrammar,
                            n.builtinMode, n.grammarParam);
                }

            } catch (UnsupportedGrammarException uge) {
                this.cLog.trace("UnsupportedGrammarException occured: " + uge.getMessage());
                if (this.cLog.isEnabled(VBLog.XDEBUG5))
                    uge.printStackTrace();
            } catch (DialogServicesException dse) {
                this.cLog.trace("An exception occured, see error logs: " + dse.getMessage());
                if (this.cLog.isEnabled(VBLog.XDEBUG5))
                    dse.printStackTrace();
            } catch (ApplicationException ae) {
                this.cLog.trace("An exception occured, see error logs: " + ae.getMessage());
                if (this.cLog.isEnabled(VBLog.XDEBUG5))
                    ae.printStackTrace();
            }
        }
    }

    /**
     * Pre-registers grammars before the interpreter reaches them. It registers grammars with an
     * explicit scope, grammars whose nearest menu, form or link ancestor is missing, and grammars
     * that sit directly in a container with scope="document". It then hands document-scoped menus
     * to the form item traverser with the caller's depth.
     */
    public void lookAheadInDocument(Element docElem, final int depth) throws VBExecutionException {
        Element e;
        Element n;

        // Grammars registered during look-ahead are not modal, so any flag left from an earlier
        // call is cleared.
        modalParam = false;

        // getElementsByTagName returns every descendant grammar element in document order, at any
        // depth.
        NodeList nlist = docElem.getElementsByTagName("grammar");
        for (int i = 0, len = nlist.getLength(); i < len; i++) {
            n = (Element) nlist.item(i);
            e = (Element) n.getParentNode();
            String level = n.getAttribute("scope");
            Node parent;

            if (level == null || "".equals(level)) {
                // Empty loop: it only moves parent up to the nearest menu, form, link or document
                // node.
                for (parent = e; parent != null && !parent.getNodeName().equals("menu")
                        && !parent.getNodeName().equals("form") && !parent.getNodeName().equals("link")
                        && !"#document".equals(parent.getNodeName()); parent = parent.getParentNode()) {
                }

                // field grammar
                if (parent != null && parent.getNodeName().equals("form")
                        && !e.getNodeName().equals(parent.getNodeName())) {
                    // The nearest form is not the grammar's direct parent, so the grammar belongs
                    // to a form item inside the form; it is left for handleGrammarElement when
                    // that item runs.
                    parent = null;
                }

                // document level grammar.
                if (parent != null && ("#document".equals(parent.getNodeName())
                        || ((Element) parent).getAttribute("scope").equals("document"))) {
                    // For example, <form scope="document"><grammar>…</grammar></form> gets here
                    // with parent set to the form and is registered at the current level. A
                    // grammar under a link has an empty scope and is not registered here.
                    addGrammar(e, n, context.getCurrentLevel(), null, false);
                }
            } else {
                // Grammar has a declared scope level
                addGrammar(e, n, getLevelFromString(level), null, false);
            }
        }

        // Menus declared with document scope are processed at load time as well, so their choices
        // are active before the interpreter enters them.
        nlist = docElem.getElementsByTagName("menu");
        int length = nlist.getLength();
        for (int i = 0; i < length; i++) {
            Element menu = (Element) nlist.item(i);

            if (menu.getAttribute("scope").equals("document")) {
                context.FITr.handleMenuElement(menu, true, depth);
            }
        }

    }

    /**
     * Converts an explicit scope name to a level: "document" gives 1 when the current level is 1
     * and 2 otherwise, "dialog" gives 3, and any other name gives -1. addGrammar reads the scope
     * attribute itself and raises error.badfetch for unsupported names, so the -1 is not used to
     * build an id.
     */
    private int getLevelFromString(String str) {
        if (str.equals("document")) {
            if (context.getCurrentLevel() == 1)
                return 1;
            else
                return 2;
        } else if (str.equals("dialog"))
            return 3;
        else
            return -1;
    }

    /**
     * At most one of src, srcexpr and inline content may be present, and a violation raises
     * error.badfetch. hasChildNodes also counts whitespace text, so a src grammar written with
     * whitespace between its tags fails. An element with none of the three passes and is treated
     * as an inline grammar by addGrammar.
     */
    protected void validateGrammar(Element grammarElem) throws VBEvent {
        boolean hasChildNode;
        boolean srcFlag;
        boolean srcexprFlag;

        String src = grammarElem.getAttribute("src");
        String srcExpr = grammarElem.getAttribute("srcexpr");

        if (cLog.isEnabled(VBLog.XDEBUG2))
            cLog.trace("VBGrammaraHandler::  src = " + src + " : srcExpr =  " + srcExpr);

        hasChildNode = grammarElem.hasChildNodes();

        srcFlag = validString(src);
        srcexprFlag = validString(srcExpr);

        if (srcFlag && srcexprFlag)
            throw new VBEvent("Exactly one of src or srcexpr grammar must be specified", "error.badfetch");

        if (srcFlag && hasChildNode)
            throw new VBEvent("Exactly one of src or an inline grammar must be specified", "error.badfetch");

        if (srcexprFlag && hasChildNode)
            throw new VBEvent("Exactly one of srcexpr or an inline grammar must be specified",
                    "error.badfetch");

    }

    /**
     * True only for a non-null string that still has characters after trimming, so "  " counts as
     * absent.
     */
    private boolean validString(String str) {
        boolean flag = false;
        if (str != null && !str.trim().isEmpty())
            flag = true;
        return flag;

    }

    /**
     * Main registration path. It validates the element, resolves srcexpr, checks the type,
     * resolves the scope level, builds dialog parameters and generates the grammar id. It then
     * dispatches to the builtin, URI or inline helper, which activates the grammar and puts a node
     * in the table. Finally it completes that node and pushes it on the activation stack.
     */
    protected String addGrammar(Element parentElem, Element grammarNode, int clevel, String pInputMode,
                                boolean isUniversl) throws VBExecutionException {

        String grammarStr = null, grammarName = null;
        int grammarType = 0;
        String grammarInfo = null;
        Element grammarElem = grammarNode;
        int level = -1;
        String src = grammarElem.getAttribute("src");
        String srcExpr = grammarElem.getAttribute("srcexpr");
        String fetchtimeout = grammarElem.getAttribute("fetchtimeout");

        String type = grammarElem.getAttribute("type");
        String levelStr = grammarElem.getAttribute("scope");

        validateGrammar(grammarElem);

        if (srcExpr != null && !srcExpr.trim().isEmpty()) {
            // srcexpr is evaluated as a script expression and its result replaces src; an empty
            // result raises error.badfetch.
            src = script.evalString(srcExpr, -1);

            if (src == null || src.length() <= 0)
                throw new VBEvent("Invalid srcexpr attribute specified.", "error.badfetch");
        }

        if (type != null && type.length() > 0) {
            boolean found = false;
            for (int i = 0; i < ACCEPT_GRAMMAR_TYPES.length; i++) {
                if (type.equals(ACCEPT_GRAMMAR_TYPES[i])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new VBEvent("Grammar type = " + type + " not supported", "error.unsupported.format");
            }
        }

        // No scope keeps the caller's level. "document" maps to 1 when the caller is at level 1
        // and to 2 otherwise, "dialog" maps to 3, and the comparison ignores case. For example,
        // scope="dialog" on a grammar at field level 4 is registered at level 3.
        if (levelStr == null || "".equals(levelStr)) {
            level = clevel;
        } else {
            if ("document".equalsIgnoreCase(levelStr)) {
                if (clevel == 1) {
                    level = clevel;
                } else {
                    level = 2;
                }
            } else if ("dialog".equalsIgnoreCase(levelStr)) {
                level = 3;
            } else {
                throw new VBEvent("Grammar scope = " + levelStr + " not supported", "error.badfetch");
            }
        }

        String maxage = grammarElem.getAttribute("maxage");
        String maxstale = grammarElem.getAttribute("maxstale");
        Map cachingInfo;
        // The context combines the grammar's maxage and maxstale for the "grammar" kind, and the
        // values read back from its map are the ones used.
        cachingInfo = context.getCachingAttr(maxage, maxstale, "grammar");
        String asrServer = context.getProperty("com.cisco.asr-server");

        maxage = (String) cachingInfo.get("maxage");
        maxstale = (String) cachingInfo.get("maxstale");
        // if not fetchtimeout on grammar, use from properties.
        if ((fetchtimeout == null) || (fetchtimeout.length() == 0)) {
            fetchtimeout = context.getProperty("fetchtimeout");
        }
        // Only non-empty values become parameters, so the adapter sees no fetch.timeout,
        // grammar.max.age or grammar.max.stale entry when none was given.
        VBDialogParameters param = new VBDialogParameters();
        if (!"".equals(fetchtimeout)) {

            param.setTypedParam("fetch.timeout", fetchtimeout);

        }
        if (maxage != null && !"".equals(maxage)) {

            param.setTypedParam("grammar.max.age", maxage);

        }
        if (maxstale != null && !"".equals(maxstale)) {

            param.setTypedParam("grammar.max.stale", maxstale);

        }
        // The document's base URI is passed as a string parameter along with the grammar.
        if (context.getVxmlDocument().getBaseURI() != null) {
            param.setStringParam("base.uri", context.getVxmlDocument().getBaseURI().toString());
        }

        // The com.cisco.asr-server property is forwarded only when it is non-empty.
        if (!"".equals(asrServer)) {
            param.setStringParam("asr_server", asrServer);
            if (cLog.isEnabled(VBLog.XDEBUG2))
                cLog.trace("VBGrammarHandler::addGrammar  Adding ASR server" + asrServer);

        }

        sessionCount++;
        gramIDStr = parentElem.getNodeName() + sessionCount + '@' + LEVELSTRLIST[level] + ".grammar";

        // The src prefix chooses the handler. For "builtin:dtmf/digits?length=4", the type string
        // is "digits?length=4" and the mode is "dtmf". "static:" sources go through the builtin
        // path but are tracked as STATIC, and anything else is fetched as a URI.
        if (src != null && !"".equals(src)) {
            if (src.startsWith("builtin:grammar/")) {
                String typeStr = src.substring("builtin:grammar/".length(),
                        src.length());
                // param is non-null on this path, so addBuiltinGrammar reuses the id generated
                // just above.
                grammarName = addBuiltinGrammar(grammarNode, typeStr, "grammar", param, level);
                grammarType = GrammarTrackingNode.BUILTIN;
                grammarInfo = typeStr;
            } else if (src.startsWith("builtin:dtmf/")) {
                String typeStr = src.substring("builtin:dtmf/".length(), src.length());
                grammarName = addBuiltinGrammar(grammarNode, typeStr, "dtmf", param, level);
                grammarType = GrammarTrackingNode.BUILTIN;
                grammarInfo = typeStr;
            } else if (src.startsWith("builtin:speech/")) {
                String typeStr = src.substring("builtin:speech/".length(),
                        src.length());
                grammarName = addBuiltinGrammar(grammarNode, typeStr, "speech", param, level);
                grammarType = GrammarTrackingNode.BUILTIN;
                grammarInfo = typeStr;
            } else if (src.startsWith("static:")) {
                String typeStr = src.substring("static:".length(),
                        src.length());
                grammarName = addBuiltinGrammar(grammarNode, typeStr, "static", param, level);
                grammarType = GrammarTrackingNode.STATIC;
                grammarInfo = typeStr;
            } else {
                // then a url
                grammarName = addURIGrammar(src, param, level);
                grammarType = GrammarTrackingNode.URI;
                grammarInfo = src;
            }
        } else {
            // Inline Grammar
            String grStr = FormItemTraverser.getDelimiteredPCDATA(grammarNode);

            // A trailing comma from the delimited text is stripped; the result is only stored as
            // the node's info, and activation uses the element itself.
            if (grStr.endsWith(",")) {
                grStr = grStr.substring(0, grStr.length() - 1);
            }
            grammarName = addInLineGrammar(grammarNode, param, level, pInputMode, isUniversl);
            grammarType = GrammarTrackingNode.INLINE;
            grammarInfo = grStr;
            // The name comes from gramIDStr, so this check fails only if no id was generated
            // before the call.
            if (grammarName == null || "".equals(grammarName)) {
                throw new VBExecutionException("Fatal error : Grammar was not added to Nuance Database");
            } // end if
        } // end else

        if (grammarName == null || "".equals(grammarName)) {
            throw new VBExecutionException("Fatal error : Grammar was not added to Nuance Database");
        }

        // Each helper has already put the node in the table. It is now tagged with the current
        // language, its type and info, and the modal flag found by the caller.
        GrammarTrackingNode gtn = getGrammarTrackingNode(grammarName);
        gtn.language = context.getCurrentLang().toString(); // NOTE: associate
        // with language
        gtn.setGrammarInfo(grammarType, grammarInfo);
        gtn.isModalGrammar = modalParam;

        if (grammarType == GrammarTrackingNode.URI) {
            // addURIGrammar builds its node without a DOM parent, so the parent element is
            // attached here.
            gtn.parentElement = parentElem;

        }
        // a detached grammar of a link keeps the link as its parent
        if (parentElem.getNodeName().equals("link") && grammarNode.getParentNode() == null) {
            // A grammar node with no DOM parent would otherwise record a null parent, so the link
            // itself is kept as the parent.
            gtn.parentElement = parentElem;
        }

        // Every successful registration ends up on the activation stack, which upwindLevel,
        // unwindLevel and the context activation methods walk.
        context.getGrammarActivationStack().addElement(gtn);

        cLog.trace("handleGrammarElement : value of grammar string = " + grammarStr);

        return grammarName;
    } // end Method

    /**
     * Copies the grammar element into its own DOM document and fills in the SRGS root attributes
     * it lacks. Without ASR support, it builds a regex grammar from the element's text; with ASR,
     * it builds an SRGS DOM grammar from the document. It activates the grammar under gramIDStr
     * with the current modal flag and records a node whose parent is the original element's DOM
     * parent. Every caught failure becomes a VBEvent or VBExecutionException, so no node is
     * recorded.
     */
    private String addInLineGrammar(Element grElem, DialogParameters param, int level, String pInputMode,
                                    boolean isUniversal) throws VBExecutionException {
        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("VBGrammarHandler::addInLineGrammar() grammar =  " + grElem + " Type = " + 1);

        String grammarName = gramIDStr;

        SRGSDomGrammar srgsGram = null;
        CiscoRegexTextGrammar regexGram = null;
        Recognizable gram = null;

        // getAttribute returns an empty string when type is absent, and an empty type passes both
        // format checks below.
        StringBuilder type = new StringBuilder(grElem.getAttribute("type"));

        String langStr;
        try {
            // A new builder and a new document are created on each call from the shared static
            // factory.
            DocumentBuilder builder = factory.newDocumentBuilder();

            srgsDoc = builder.newDocument();
            // The deep copy is imported into the new document, so the attribute edits below never
            // change the element in the VoiceXML document.
            Node grammarNode = grElem.cloneNode(true);

            grammarEl = (Element) srgsDoc.importNode(grammarNode, true);

            srgsDoc.appendChild(grammarEl);

            if (!grammarEl.hasAttribute("version")) {
                grammarEl.setAttribute("version", "1.0");
            }

            if (!grammarEl.hasAttribute("xmlns")) {
                grammarEl.setAttribute("xmlns", "http://www.w3.org/2001/06/grammar");
            }

            // The default language is "en-US"; when the context has a current language, its
            // language and country are used instead, for example "fr-CA".
            if (!grammarEl.hasAttribute("xml:lang")) {

                langStr = "en-US"; // set US lang to default

                // use the current Lang
                if (context.getCurrentLang() != null && !"".equals(context.getCurrentLang().toString())) {
                    langStr = getLangStr();
                }

                grammarEl.setAttribute("xml:lang", langStr);

            }

            // Without a root attribute, root="root" is set on the copy.
            if (!grammarEl.hasAttribute("root")) {
                grammarEl.setAttribute("root", "root");
            }

            // The type attribute was read at the start and is removed from the copy, so the
            // grammar document holds only SRGS attributes.
            if (grammarEl.hasAttribute("type")) {
                grammarEl.removeAttribute("type");
            }
            // process grammar elements
            if (!context.isASRSupported()) {
                // Without ASR, only a regex grammar type or no type is accepted; an SRGS type here
                // raises error.unsupported.format.
                if (type != null && type.length() > 0
                        && !"application/grammar+regex".equalsIgnoreCase(type.toString())) {
                    throw new VBEvent("Grammar type \"" + type + "\" not supported",
                            "error.unsupported.format");
                }

                String pcdataStr = FormItemTraverser.getPCDATA(grammarEl, " ");

                // Quote the wildcard char '*'
                pcdataStr = pcdataStr.replaceAll("\\*", "\\\\*");

                // The replaceAll before this line turns each '*' into "\*", because a bare '*'
                // would act as a quantifier in a regular expression; "press *" becomes "press \*".
                regexGram = new CiscoRegexTextGrammar(pcdataStr.trim(), "value");

                this.cLog.trace("VBGrammarHandler.addInlineGrammer(): for nonASR, pcdataStr=" + pcdataStr);
            } else {
                // process type
                if (type != null && type.length() > 0
                        && !"application/srgs+xml".equalsIgnoreCase(type.toString())) {
                    // With ASR, only the SRGS XML type or no type is accepted.
                    throw new VBEvent("Grammar type \"" + type + "\" unsupported",
                            "error.unsupported.format");
                }
                srgsGram = new SRGSDomGrammar("", srgsDoc);
            }

            // Exactly one of the two grammars was built above, and that one is activated.
            if (srgsGram != null)
                gram = srgsGram;
            else
                gram = regexGram;

            dialogServicesAdapter.activateGrammar(gramIDStr, gram, modalParam, param);
        } catch (ParserConfigurationException pce) {
            this.cLog.trace("An exception occured, see error logs: " + pce.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                pce.printStackTrace();
            throw new VBEvent("Parser Configuration Exception", "error.unsupported.format");
        } catch (GrammarException ge) {
            this.cLog.trace("An exception occured, see error logs: " + ge.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                ge.printStackTrace();
            throw new VBEvent("Grammar not supported", "error.unsupported.format");
        } catch (UnsupportedGrammarException uge) {
            this.cLog.trace("An exception occured, see error logs: " + uge.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                uge.printStackTrace();
            throw new VBEvent("Grammar not supported", "error.unsupported.format");
        } catch (DialogServicesException dse) {
            this.cLog.trace("An exception occured, see error logs: " + dse.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                dse.printStackTrace();
            throw new VBEvent("Dialog Services Exception", "error.unsupported.format");
        } catch (ContactInactiveException e) {
            this.cLog.trace("ContactInactiveException while activating a grammar: " + e.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                e.printStackTrace();
            throw new VBEvent("Telephone disconnected while activating a grammar",
                    "connection.disconnect.hangup");
        } catch (ApplicationException ae) {
            this.cLog.trace("An exception occured, see error logs: " + ae.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                ae.printStackTrace();
            // As in upwindLevel, an ApplicationException during an interruptible wait clears the
            // interruption and is reported as a hangup; otherwise it is fatal.
            if (context.isInterruptible()) {
                context.getDialogServicesAdapter().clearInterruption();
                context.setInterruptible(false);
                throw new VBEvent("Telephone disconnected while activating a grammar",
                        "connection.disconnect.hangup");
            } else
                throw new VBExecutionException("Fatal Error", ae);
        }

        // record the grammar in the grammar table
        GrammarTrackingNode gtn = new GrammarTrackingNode(grammarName, (Element) (grElem.getParentNode()), level);
        // The Recognizable and parameters are kept on the node so upwindLevel and
        // activateGrammarsInThisContex can re-activate the grammar without rebuilding it.
        gtn.grammarRecognizable = gram;
        gtn.grammarParam = param;
        context.getGrammarTable().put(grammarName, gtn);

        return grammarName;
    }

    /**
     * Returns the current locale's language code, with "-country" appended when a country is set;
     * en with US gives "en-US", and de with no country gives "de".
     */
    private String getLangStr() {
        String langStr;
        langStr = context.getCurrentLang().getLanguage();
        if (!"".equals(context.getCurrentLang().getCountry())) {
            langStr = context.getCurrentLang().getLanguage() + '-' + context.getCurrentLang().getCountry();
        }
        return langStr;
    }

    private String processWildcard(String pcdataStr) {
        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("VBGrammarHandler.processWildcard(): before pcdataStr: " + pcdataStr);
        if (isOptionGrammar()) {
            pcdataStr = pcdataStr.replaceAll("\\*", " \\\\*");
        }
        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("VBGrammarHandler.processWildcard(): after pcdataStr: " + pcdataStr);
        return pcdataStr;
    }

    /**
     * Resolves src to a URL, activates it as an SRGS URL grammar under gramIDStr, and records a
     * node. A source starting with http:, https: or crtp: is used as given. Any other source is
     * resolved against the document base URI, using its protocol, host and port. The path is the
     * base directory plus the source, or the source alone when it starts with "/".
     */
    private String addURIGrammar(String source, DialogParameters param, int level) throws VBExecutionException {
        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("VBGrammarHandler.addURIGrammar(): source=" + source);
        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("VBGrammaraHandler::addURIGrammar() grammar =  " + gramIDStr);

        String grammarName = gramIDStr;

        SRGSURLGrammar srgsURLGram;

        // check to see if URL is fully qualified, get the protocol, port, and
        // host from the base url src is the URI of the grammar
        try {
            URL thisDocURL = context.getVxmlDocument().getBaseURI();
            // A relative source cannot be resolved without a base URI, so a missing one fails
            // before any URL is built, even for an absolute source.
            if (thisDocURL == null) {
                if (cLog.isEnabled(VBLog.XDEBUG1))
                    cLog.trace("VBGrammaraHandler::addURIGrammar() Base URI is empty. Malformed URI for Grammar : "
                            + source);
                throw new VBExecutionException("Base URI is empty: Null Pointer found in " + "VBGrammarHandler.addURIGrammar()");
            }
            URL srgsURL = null;
            if (isValidURL(source)) {
                // do nothing, just create a URL:
                srgsURL = new URL(source);
            } else {
                String relativePath = getRelativePath(source, thisDocURL);
                srgsURL = new URL(thisDocURL.getProtocol(), thisDocURL.getHost(), thisDocURL.getPort(), relativePath
                        + source);
            }
            grammarName = gramIDStr;

            srgsURLGram = new SRGSURLGrammar("", srgsURL);
            dialogServicesAdapter.activateGrammar(gramIDStr, srgsURLGram, modalParam, param);

        } catch (MalformedURLException mfue) {
            cLog.trace("Malformed URI for Grammar : " + source);

            ParameterList params = new ParameterList("URI", source);
            // A malformed address raises the MALFORMED_URI_EXCEPTION alarm with the URI as its
            // parameter before the fatal exception.
            cLog.sendAlarm("MALFORMED_URI_EXCEPTION", params);
            throw new VBExecutionException("Fatal Error", mfue);
        } catch (UnsupportedGrammarException uge) {
            throw new VBExecutionException("Fatal Error", uge);
        } catch (DialogServicesException dse) {
            throw new VBExecutionException("Fatal Error", dse);
        } catch (ContactInactiveException e) {
            cLog.trace("ContactInactiveException while activating a grammar: " + e.getMessage());
            throw new VBEvent("Telephone disconnected while activating a grammar", "connection.disconnect.hangup");
        } catch (ApplicationException ae) {
            // A contact disconnect or an interruptible ApplicationException becomes a hangup
            // event; other adapter failures are fatal.
            if (context.isInterruptible()) {
                context.getDialogServicesAdapter().clearInterruption();
                context.setInterruptible(false);
                throw new VBEvent("Fatal Error while activating a grammar", "connection.disconnect.hangup");
            } else
                throw new VBExecutionException("Fatal Error", ae);
        }

        // record the grammar in the grammar table
        GrammarTrackingNode gtn = new GrammarTrackingNode(grammarName, srgsURLGram, level);
        // The node is built without a DOM parent, and addGrammar attaches the parent element
        // afterwards.
        gtn.grammarParam = param;

        context.getGrammarTable().put(grammarName, gtn);
        return grammarName;
    } // end Method

    /**
     * Returns the base path up to and including its last '/', for example "/app/" for
     * "/app/main.vxml". It returns "" when the path has no slash or the source is root-relative.
     */
    private String getRelativePath(String source, URL thisDocURL) {
        String relativePath = "";

        // Get relative path from the base url
        String tempPath = thisDocURL.getPath();
        int index = tempPath.lastIndexOf("/");
        if (index != -1) {
            // use the index for the rest of the path
            relativePath = tempPath.substring(0, index + 1);
        }
        // if it starts with a "/" ignore the path of the base uri
        if (source.startsWith("/")) {
            relativePath = "";
        }
        return relativePath;
    }

    private boolean isValidURL(String source) {
        final String HTTP = "http:";
        final String HTTPS = "https:";
        final String CRTP = "crtp:";
        return source.startsWith(HTTP) || source.startsWith(HTTPS) || source.startsWith(CRTP);
    }

    /**
     * Activates a built-in grammar and records its node. With non-null param, as from addGrammar,
     * it reuses the id and parameters already built. With null param, as for field types, it
     * builds the parameters from the element's fetchtimeout and default caching and generates a
     * new id. Recognizer rejections are only logged, so the node is still recorded and the id
     * returned.
     */
    private String addBuiltinGrammar(Element grammarElem, String typeStr, String mode, VBDialogParameters param, int level)
            throws VBExecutionException {
        String maxage = "";
        String maxstale = "";
        String fetchtimeout = "";
        String useMode = mode;

        try {
            // no parameters given: build them and a new grammar id here
            if (param == null) {
                if (grammarElem != null) {
                    // A mode string equal to "4" is replaced by "dtmf" when there is an element
                    // and by "grammar" when there is none.
                    if (useMode.equals(Integer.toString(4)))
                        useMode = "dtmf";

                    fetchtimeout = grammarElem.getAttribute("fetchtimeout");
                    Map cachingInfo;
                    // Null maxage and maxstale ask the context for caching values for the
                    // "grammar" kind alone.
                    cachingInfo = context.getCachingAttr(null, null, "grammar");
                    maxage = (String) cachingInfo.get("maxage");
                    maxstale = (String) cachingInfo.get("maxstale");
                    // if not fetchtimeout on grammar, use from properties.
                    if ((fetchtimeout == null) || (fetchtimeout.length() == 0)) {
                        fetchtimeout = context.getProperty("fetchtimeout");
                    }
                    param = new VBDialogParameters();
                    if (!"".equals(fetchtimeout)) {

                        param.setTypedParam("fetch.timeout", fetchtimeout);

                    }
                    if (maxage != null && !"".equals(maxage)) {

                        param.setTypedParam("grammar.max.age", maxage);

                    }
                    if (maxstale != null && !"".equals(maxstale)) {

                        param.setTypedParam("grammar.max.stale", maxstale);

                    }

                    sessionCount++;
                    if (grammarElem.getNodeName().equals("field")) {
                        gramIDStr = grammarElem.getNodeName() + sessionCount + '@' + LEVELSTRLIST[level] + ".grammar";
                    } else {
                        gramIDStr = grammarElem.getParentNode().getNodeName() + sessionCount + '@' + LEVELSTRLIST[level]
                                + ".grammar";
                    }
                } // end if
                else {
                    if (useMode.equals(Integer.toString(4)))
                        useMode = "grammar";

                    // Without an element, the id uses the current counter without increasing it.
                    gramIDStr = "form" + sessionCount + '@' + LEVELSTRLIST[level] + ".grammar";
                }

            }

            dialogServicesAdapter.activateBuiltInGrammar(gramIDStr, typeStr, modalParam, useMode, param);
        } catch (UnsupportedGrammarException uge) {
            this.cLog.trace("UnsupportedGrammarException occured: " + uge.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                uge.printStackTrace();
        } catch (DialogServicesException dse) {
            this.cLog.trace("DialogServicesException occured: " + dse.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                dse.printStackTrace();
        } catch (ContactInactiveException e) {
            this.cLog.trace("ContactInactiveException while activating a built-in grammar: " + e.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                e.printStackTrace();
            throw new VBEvent("Telephone disconnected while activating a built-in grammar",
                    "connection.disconnect.hangup");
        } catch (ApplicationException ae) {
            this.cLog.trace("ApplicationException occured: " + ae.getMessage());
            if (this.cLog.isEnabled(VBLog.XDEBUG5))
                ae.printStackTrace();
            if (context.isInterruptible()) {
                context.getDialogServicesAdapter().clearInterruption();
                context.setInterruptible(false);
                throw new VBEvent("Telephone disconnected while activating a built-in grammar",
                        "connection.disconnect.hangup");
            } else
                throw new VBExecutionException("Fatal Error", ae);
        }

        Element parentElem = null;
        if (grammarElem != null) {
            parentElem = (Element) (grammarElem.getParentNode());
        }

        // The node's parent is the element's DOM parent, and a field element is also stored as
        // builtinParent, so getParentElementForGrammar returns the field.
        GrammarTrackingNode gtn = new GrammarTrackingNode(gramIDStr, parentElem, level);
        // The mode and parameters are kept so upwindLevel can re-activate the grammar with the
        // same arguments.
        gtn.builtinMode = useMode;
        gtn.grammarParam = param;
        if (grammarElem != null && grammarElem.getNodeName().equals("field")) {
            gtn.setBuiltinParent(grammarElem);
        }
        context.getGrammarTable().put(gramIDStr, gtn);

        return gramIDStr;
    }

    /**
     * Returns the value of a property element named "inputmodes" (case-insensitive), or null for
     * any other property.
     */
    private String getInputMode(Element ch) {
        String pInputModes = null;
        if (ch.getAttribute("name").equalsIgnoreCase("inputmodes")) {
            pInputModes = ch.getAttribute("value");
        }
        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("handleFieldElement : pInputModes " + pInputModes);
        return pInputModes;
    }

    /**
     * Accepts a field type only when the part before '?' is in predefined_grammars. For example,
     * "digits?minlength=3" is accepted, and the full string is passed on, while "zipcode" raises
     * error.unsupported.builtin. A null or empty type throws VBExecutionException. The modal flag
     * comes only from this element's modal attribute, with no ancestor walk.
     */
    private String addAndActivatePreDefinedType(Element elem, String type) throws VBExecutionException {

        String grammarName = null;
        String grammarNameASR = null;
        String predefStaticGrammarName;
        String baseType;
        modalParam = ("true".equals(elem.getAttribute("modal"))) ? true : false;

        if (type != null && type.length() != 0) {
            type = type.trim();
            int index = type.indexOf('?');
            if (index == -1) {
                baseType = type;
            } else {
                baseType = type.substring(0, index);
            }
            predefStaticGrammarName = predefined_grammars.get(baseType);

            if (predefStaticGrammarName == null
                    || predefStaticGrammarName.length() == 0) {
                throw new VBEvent("Field type \"" + type + "\" not VoiceXML standard",
                        "error.unsupported.builtin");
            }

            if (cLog.isEnabled(VBLog.XDEBUG1))
                cLog.trace("Predefined type being added : " + type);

            String pInputModes = null;
            // Only the element's direct children are searched for an inputmodes property.
            pInputModes = findInputMode(elem);
            grammarName = generateGrammar(elem, type, pInputModes);
        } else {
            throw new VBExecutionException("Field type not specified correctly : type=\"" + type + '"');
        }
        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("addAndActivatePreDefinedType : predefined grammar name = " + grammarName
                    + " and corresponding dtmf grammar");
        return grammarName;
    }

    /**
     * Always registers a DTMF built-in grammar, and also a speech built-in when ASR is supported;
     * the caller gets only the DTMF grammar's name.
     */
    private String generateGrammar(Element elem, String type, String pInputModes) throws VBEvent,
            VBExecutionException {
        String grammarName;
        grammarName = generateCMTGrammar(elem, type);
        generateASRGrammar(elem, type, pInputModes);
        return grammarName;
    }

    /**
     * Returns null without registering anything when the context has no ASR support.
     */
    private String generateASRGrammar(Element elem, String type, String pInputModes) throws VBExecutionException {
        if (!(context.isASRSupported())) {
            return null;
        } else {
            return generateASRGrammarName(elem, type);
        }
    }

    /**
     * Scans only the direct element children of the element, passing each property child to
     * getInputMode.
     */
    private String findInputMode(Element elem) {
        String childName;
        String pInputModes = null;
        Node child = elem.getFirstChild();
        Element ch = null;
        for (; child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                ch = (Element) child;
                childName = ch.getNodeName();
                if (childName.equals("property")) {
                    pInputModes = getInputMode(ch);
                }
            }
        }
        return pInputModes;
    }

    /**
     * Registers the DTMF form of the type with null parameters, so addBuiltinGrammar generates a
     * new id and parameters. It then completes the node and pushes it on the activation stack.
     */
    private String generateCMTGrammar(Element elem, String type) throws VBExecutionException {
        String grammarName;
        // inputmode is always dtmf here
        grammarName = addBuiltinGrammar(elem, type, "dtmf", null, context.getCurrentLevel());

        GrammarTrackingNode gtn = getGrammarTrackingNode(grammarName);
        gtn.language = context.getCurrentLang().toString();
        // The full type string, including any "?" parameters, is stored as the node's info.
        gtn.setGrammarInfo(GrammarTrackingNode.BUILTIN, type);
        gtn.isModalGrammar = modalParam;
        context.getGrammarActivationStack().addElement(gtn);
        return grammarName;
    }

    /**
     * Same as generateCMTGrammar but in "grammar" mode, giving a second node and id for the same
     * type.
     */
    private String generateASRGrammarName(Element elem, String type) throws VBExecutionException {
        String grammarNameASR = null;
        grammarNameASR = addBuiltinGrammar(elem, type, "grammar", null, context.getCurrentLevel());
        GrammarTrackingNode gtnASR = getGrammarTrackingNode(grammarNameASR);
        gtnASR.language = context.getCurrentLang().toString();
        gtnASR.setGrammarInfo(GrammarTrackingNode.BUILTIN, type);
        gtnASR.isModalGrammar = modalParam;
        context.getGrammarActivationStack().addElement(gtnASR);

        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("addAndActivatePreDefinedType : predefined grammar name = " + grammarNameASR
                    + " and corresponding grammar");
        return grammarNameASR;
    }

    /**
     * The language is used only in the trace line. A grammar the recognizer no longer knows is
     * logged at XDEBUG5 and ignored, so the callers' stack walks continue.
     */
    private void deactivateGrammar(String grammarName, String grLang) {
        try {
            if (cLog.isEnabled(VBLog.XDEBUG1))
                cLog.trace("VBGrammarHandler: Deactivating Grammar - " + grammarName + " lang =" + grLang);
            dialogServicesAdapter.deactivateGrammar(grammarName);
        } catch (GrammarNotFoundException gnfe) {
            if (cLog.isEnabled(VBLog.XDEBUG5))
                cLog.trace("Grammar Not Found Exception (while deactivating): " + grammarName, gnfe);
        }
    }

    /**
     * Checks the context table first and then defGrammarTable; an unknown name throws
     * NullPointerException rather than returning null.
     */
    public GrammarTrackingNode getGrammarTrackingNode(String grammarName) {
        Map gtable = context.getGrammarTable();
        GrammarTrackingNode gn = (GrammarTrackingNode) gtable.get(grammarName);
        if (gn == null) {
            gn = (GrammarTrackingNode) defGrammarTable.get(grammarName);
            if (gn == null)
                throw new NullPointerException("getGrammarTrackingNode() failed: " + grammarName);
        }
        return gn;
    }

    /**
     * Does nothing unless debug tracing is on, then logs each name with its node's toString.
     */
    public void dumpGrammarTable() {
        if (!cLog.isDebugTraceEnabled())
            return;

        Set s = context.getGrammarTable().entrySet();

        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("GrammarTable - count: " + s.size());

        for (Iterator it = s.iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            GrammarTrackingNode gn = (GrammarTrackingNode) e.getValue();
            if (cLog.isEnabled(VBLog.XDEBUG1))
                cLog.trace("  " + name + " -> " + gn);
        }
    } // dumpGrammarTable

    /**
     * Logs the activation stack from bottom to top when debug tracing is on.
     */
    public void dumpGrammarActivationStack() {
        if (!cLog.isDebugTraceEnabled())
            return;

        Vector v = context.getGrammarActivationStack();

        if (cLog.isEnabled(VBLog.XDEBUG1))
            cLog.trace("GrammarActivationStack - count: " + v.size());

        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            GrammarTrackingNode gn = (GrammarTrackingNode) e.nextElement();
            if (cLog.isEnabled(VBLog.XDEBUG1))
                cLog.trace("  " + gn.toString());
        }
    } // dumpGrammarActivationStack

    /**
     * One factory is shared by all handlers; addInLineGrammar creates a new DocumentBuilder from
     * it on each call.
     */
    static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    /**
     * Holds the standalone document built by the most recent addInLineGrammar call, replaced on
     * each call.
     */
    private Document srgsDoc = null;

    private Element grammarEl = null;

    /**
     * Set by the ancestor walk in handleGrammarElement, cleared by lookAheadInDocument, and set
     * from the element by addAndActivatePreDefinedType. It is read at activation time and copied
     * onto nodes.
     */
    private boolean modalParam = false;

    /**
     * Last generated grammar id, written by addGrammar and by addBuiltinGrammar when it has no
     * parameters. addURIGrammar, addInLineGrammar and addBuiltinGrammar use it as the recognizer
     * id.
     */
    private String gramIDStr = "";

    /**
     * Counter embedded in generated ids; it only grows for the lifetime of the handler, so ids
     * with the same tag and level still differ.
     */
    private int sessionCount = 0;

    private boolean isOptionGrammar = false;

    private static final int GRAMMAR_STRING = 1;

    private static final int STATIC_GRAMMAR = 4;

    private static final char BUILTINPARAMDELIMITOR = '?';

    /**
     * One record per registered grammar, kept both in the context's grammar table and on its
     * activation stack. It is an inner class so setDocURI can reach the handler's context. The
     * type constants say how the grammar was registered and which fields a replay needs.
     */
    public class GrammarTrackingNode {
        // Types of Grammars
        public static final int UNDEFINED = 0;

        public static final int DEFAULT = 1;

        public static final int INLINE = 2;

        public static final int URI = 3;

        public static final int BUILTIN = 4;

        public static final int STATIC = 5;

        public static final int OPTION = 6;

        public static final int CHOICE = 7;

        // Structure members
        public String grammarName = null; // Recognizer ID

        /**
         * Set from the grammar's DOM parent for inline and builtin grammars, and attached by
         * addGrammar for URI grammars and detached link grammars.
         */
        public Element parentElement = null; // DOM Element that is parent of the grammar

        /**
         * Numeric scope level from 0 to 4, used to index LEVELSTRLIST and compared by unwindLevel.
         */
        public int level = UNDEFINED;

        /**
         * The URI of the VoiceXML document that was current when the node was created, not its
         * base URI.
         */
        public URL docURI = null; // URI of activating document

        public String language = null; // the grammar's language

        public int type = GrammarTrackingNode.UNDEFINED;

        /**
         * The src for URI grammars, the type string for builtin and static grammars, the inline
         * text for INLINE, and the slot name for OPTION.
         */
        public String info = null; // information about grammar depend on

        // type

        private String grammarType = null;

        private boolean isUniversal = false;

        public boolean isUniversal() {
            return isUniversal;
        }

        public void setUniversal(boolean isUniversal) {
            this.isUniversal = isUniversal;
        }

        /**
         * Set by setOptionVectors with grammars, slot values and dtmf keys at indexes 0, 1 and 2.
         */
        Vector<Vector<String>> options = null;

        /**
         * The object handed to the recognizer; needed for re-activating URI and INLINE nodes.
         */
        public Recognizable grammarRecognizable = null;

        public DialogParameters grammarParam = null;

        public boolean isModalGrammar = false;

        /**
         * The built-in mode string passed to the adapter, such as "dtmf", "grammar", "speech" or
         * "static"; reused on re-activation.
         */
        public String builtinMode = null;

        private GrammarTrackingNode() {
        }

        /**
         * The field element when the grammar came from that field's type attribute;
         * getParentElementForGrammar prefers it for BUILTIN nodes.
         */
        private Element builtinParent = null;

        public void setBuiltinParent(Element field) {
            this.builtinParent = field;
        }

        public Element getBuiltinParent() {
            return this.builtinParent;
        }

        /**
         * Records the document URI only when a parent element is given, so a node built with a
         * null parent has a null docURI.
         */
        public GrammarTrackingNode(String grName, Element parent, int level) {
            this.grammarName = grName;
            this.parentElement = parent;
            this.level = level;

            if (parent != null)
                setDocURI();
        }

        /**
         * Used for URI grammars; it stores the Recognizable and always records the document URI,
         * leaving parentElement null.
         */
        public GrammarTrackingNode(String grName, Recognizable urlRec, int level) {
            this.grammarName = grName;
            this.grammarRecognizable = urlRec;
            this.level = level;

            setDocURI();
        }

        public String getGrammarType() {
            return grammarType;
        }

        public void setGrammarType(String grammarType) {
            this.grammarType = grammarType;
        }

        /**
         * Replaces both the type and the info, which is how addOptionGrammar turns an INLINE node
         * into an OPTION node.
         */
        public void setGrammarInfo(int type, String info) {
            this.type = type;
            this.info = info;
        }

        public int getType() {
            return type;
        }

        public String getInfo() {
            return info;
        }

        // Vectors added for option grammar
        public void setOptionVectors(Vector<String> g, Vector<String> s, Vector<String> d) {
            // Stores the caller's vectors themselves, in a fixed order; later changes to those
            // vectors show through getOptionVectors.
            options = new Vector<Vector<String>>(3);
            options.add(g);
            options.add(s);
            options.add(d);

        }

        /**
         * Records the active document URI along with a grammar active in that
         * document
         */
        public final void setDocURI() {
            // Reads the current document at call time, so a node records the document that was
            // active when the node was created.
            docURI = context.getVxmlDocument().getURI();
        }

        public URL getDocURI() {
            return docURI;
        }

        public Vector getOptionVectors() {
            return options;
        }

        @Override
        public String toString() {
            // parentElement must be set, since its tag and name attribute start the text; the rest
            // is the id, the numeric type and the level.
            return '<' + parentElement.getTagName() + " name=\"" + parentElement.getAttribute("name")
                    + "\"> gname: " + grammarName + ", type: " + type + ", level: " + level;

        }

    } // end Node Class

} // end VBGrammarHandler
