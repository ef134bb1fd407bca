/*
 * Runs VoiceXML executable content for one voice browser context. execContentListHandler walks a
 * node's children and hands each to execContentHandler. That method first offers the child to the
 * audio traverser, then plays any queued audio and dispatches element children by tag name to the
 * handlers below. Collaborators are copied from the shared VBContext in init, so init must run
 * before any handler is used. Handlers that change control flow do not return normally: they leave
 * by throwing VBEvent, ExitTagEvent or ReturnEvent to the caller.
 */
package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.contact.ContactInactiveException;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.util.IOUtil;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.dom.DOMParserWrapper;
import com.cisco.voicebrowser.script.FormVar;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.ScriptableObjectImpl;
import com.cisco.voicebrowser.util.Params;
import com.cisco.voicebrowser.util.VBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stateless between calls apart from the collaborators fetched from the context; each handler
 * reads element attributes and acts through the script engine, audio traverser, media handler or
 * call control.
 */
class ExecutableTraverser implements VoiceBrowserConsts
{
    /**
     * Only context is set by the constructor; every other field stays null until init copies it
     * from the context.
     */
    protected VBContext context = null;
    protected VBLog cLog = null;
    protected JsScript script = null;
    protected AudioTraverser audioTr = null;
    /**
     * Used by disconnect handling to play the remaining prompts and by the typeahead element to
     * clear buffered DTMF digits.
     */
    private MediaRequestHandler mediaReqHandler = null;
    protected CallControl callHandler = null;
    protected VBEventHandler vbeventHandler = null;

    /**
     * Private, so code outside this class must use the constructor that takes a context.
     */
    private ExecutableTraverser()
    {
    }

    /**
     * Constructor
     * 
     * @param context VBContext
     */
    public ExecutableTraverser (VBContext context)
    {
        // Register with the context so it can call back into this traverser
        context.execTr = this;
        // The context already points back to this traverser at this point, but the script, log and
        // handlers are still unset; init must follow before any content is executed.
        this.context = context;
    }

    /**
     * Reads every collaborator from the context, so the context must already hold its script, log,
     * call control, media handler, audio traverser and event handler; audioTr and vbeventHandler
     * are read straight from context fields.
     */
    protected void init ()
    {
        script = context.getScript ();
        cLog = context.getVBLog ();
        callHandler = context.getCallControl ();
        mediaReqHandler = context.getMediaHandler ();
        audioTr = context.audioTr;
        vbeventHandler = context.eventHandler;
    }

    /**
     * Process the executable content below the given node
     * 
     * @param n parent node
     * @exception VBExecutionException
     */
    public void execContentListHandler (Node n) throws VBExecutionException
    {
        // The finally block closes the audio sequence even when a child throws, for example a
        // goto, exit or return event, so prompts queued by earlier children are not left pending.
        try
        {
            Node nn = n.getFirstChild ();
            while (nn != null)
            {
                // The parent is passed along because submit handling needs the enclosing element
                // as well as the child.
                execContentHandler (n, nn);
                nn = nn.getNextSibling ();
            }
        }
        finally
        {
            // Flushes audio queued by trailing audio children that no executable element followed.
            audioTr.finishAudioSequence ();
        }
    }

    /**
     * Process a single executable content node
     * 
     * @param n parent node
     * @param child node to process
     * @exception VBExecutionException
     */
    private void execContentHandler (Node n, Node child)
            throws VBExecutionException
    {
        // A child the audio traverser accepts as audio is handled there and nothing else runs for
        // it. Any other child first flushes the queued audio, so prompts play before the side
        // effects of the executable that follows them.
        if (audioTr.audioEntityHandler (child))
        {
            return;
        }
        else
        {
            // Play queued prompt before handling executables
            audioTr.finishAudioSequence ();
        }

        // Nodes that are neither audio nor elements, such as comments, are dropped after the
        // flush.
        if (child.getNodeType () != Node.ELEMENT_NODE)
        {
            return;
        }

        Element em = (Element) child;
        String nodeName = child.getNodeName ();
        // DOM getAttribute yields an empty string for a missing attribute, so only a non-empty
        // xml:lang is pushed.
        String lang = em.getAttribute ("xml:lang");
        try
        {
            // save the xml:lang
            if (lang != null && lang.length () > 0)
            {
                // Pushed here and popped in the finally block under the same condition, so the
                // language stack stays balanced even when the handler throws.
                context.pushLang (lang);
            }

            // Tag names not listed below fall through and are ignored silently.
            if (nodeName.equals ("assign"))
            {
                handleAssignElement (em);
            }
            else if (nodeName.equals ("clear"))
            {
                handleClearElement (em);
            }
            else if (nodeName.equals ("cisco-typeaheadflush"))
            {
                handleCiscoTypeAheadBufferElement (em);
            }
            else if (nodeName.equals ("disconnect"))
            {
                handleDisconnectElement (em);
            }
            else if (nodeName.equals ("exit"))
            {
                handleExitElement (em);
            }
            else if (nodeName.equals ("goto"))
            {
                context.getTransitHandler ().handleGotoElement (em);
            }
            else if (nodeName.equals ("if"))
            {
                handleIfElement (em);
            }

            else if (nodeName.equals ("foreach"))
            {
                handleForeachElement (em);
            }
            else if (nodeName.equals ("prompt"))
            {
                audioTr.handlePromptElement (em);
            }
            else if (nodeName.equals ("reprompt"))
            {
                handleRepromptElement (em);
            }
            else if (nodeName.equals ("return"))
            {
                handleReturnElement (em);
            }
            else if (nodeName.equals ("script"))
            {
                handleScriptElement (em);
            }
            else if (nodeName.equals ("submit"))
            {
                // The parent node is cast to Element, so a submit must sit directly inside an
                // element.
                context.getTransitHandler ().handleSubmitElement (
                        (Element) n, em);
            }
            else if (nodeName.equals ("throw"))
            {
                handleThrowElement (em);
            }
            else if (nodeName.equals ("data"))
            {
                handleDataElement (em);
            }
            else if (nodeName.equals ("var"))
            {
                handleVarElement (em);
            }
            else if (nodeName.equals ("log"))
            {
                handleLogElement (em);
            }
        }
        finally
        {
            if (lang != null && lang.length () > 0)
            {
                context.popLang ();
            }
        }
    }

    private void executeTheBalancePrompt () throws VBExecutionException
    {
        // Plays whatever prompts the media handler still holds before the call is torn down.
        mediaReqHandler.play ();
    }

    /**
     * This method handles the CiscoTypeAhead on the page and initiates the
     * clearing of the typeahead buffer
     * 
     * @param em Element
     */
    private void handleCiscoTypeAheadBufferElement (Element em)
    {
        // The element's attributes are not read; the whole DTMF buffer is cleared.
        mediaReqHandler.clearDtmfBuffer ();
    }

    /**
     * Process a data element: play any queued prompt first, then fetch and
     * parse the data and expose it to the script scope
     * 
     * @param elem data element
     * @exception VBExecutionException
     */
    public void handleDataElement (Element elem) throws VBExecutionException
    {
        // The fetch audio is played first, then the resource is fetched to a file, parsed as XML
        // and exposed to script under the element's name. Fetch, parse and read errors end the
        // method with an exception.
        ResourceElement element = new ResourceElement (elem, EResourceType.DATA);

        // Level check avoids building the trace string when that level is off.
        if (cLog.isEnabled (12))
        {
            cLog.trace ("Processing data element : " + element.toString ());
        }
        // if fetchaudio is not empty, play it using media channel
        playQueuedPrompt (element.getFetchAudio ());

        // fetch the data using resource handler
        final ResourceHandler resourceHandler =
                                              new ResourceHandler (context,
                                                                   element);
        final File dataFile = resourceHandler.fetchResource (true);

        // A parse or read failure becomes an error.badfetch event here, so populateJsDomObjects
        // only ever sees a parsed document.
        Document document = parseDocument (dataFile);
        populateJsDomObjects (document, element.getName ());
    }

    /**
     * Returns silently when fetchaudio is blank, the context is null or no dialog services adapter
     * exists. The fetchaudio text only decides whether anything plays; what plays comes from the
     * context's standard dialog parameters.
     */
    private void playQueuedPrompt (String fetchaudio) throws VBEvent
    {
        if (StringUtils.isBlank (fetchaudio))
        {
            return;
        }
        if (context == null)
        {
            return;
        }
        final DialogServicesAdapter dialogServicesAdapter =
                                                          context.getDialogServicesAdapter ();
        if (dialogServicesAdapter == null)
        {
            return;
        }
        // The finally block clears the adapter's prompts after success and after both failure
        // paths, so nothing queued here carries over to later playback.
        try
        {
            final VBDialogParameters params = context.getStdParameters ();
            dialogServicesAdapter.play (params);
        }
        catch (final ApplicationException e)
        {
            cLog.trace (e.getMessage (), e);
            // May return without throwing, in which case the data fetch goes on as if the play had
            // finished.
            handleApplicationException (e);
            return;
        }
        catch (final DialogServicesException e)
        {
            cLog.trace (e.getMessage (), e);
            // A dialog services failure is reported to the application as a hangup.
            throw new VBEvent ("Channel is not alive.",
                               "connection.disconnect.hangup");
        }
        finally
        {
            // clear the prompts on dialog services
            dialogServicesAdapter.clearPrompts ();
        }
    }

    /**
     * An inactive contact always becomes a hangup event. Otherwise, an interruptible context has
     * its interruption cleared and its flag reset before a hangup is thrown. A non-interruptible
     * context with an active contact falls through, so the caller continues.
     */
    private void handleApplicationException (final ApplicationException ae) throws VBEvent
    {
        if (ae instanceof ContactInactiveException)
        {
            throw new VBEvent ("ContactInactiveException in fetchaudio ()",
                               "connection.disconnect.hangup");
        }
        else if (context.isInterruptible ())
        {
            context.getDialogServicesAdapter ().clearInterruption ();
            context.setInterruptible (false);
            throw new VBEvent ("Channel is not alive.",
                               "connection.disconnect.hangup");
        }
    }
    
    /**
     * Read failures and malformed XML are both mapped to error.badfetch with different messages.
     * The stream is closed in finally on every path.
     */
    private Document parseDocument (final File dataFile)
            throws VBExecutionException 
    {
        InputStream dataStream = null;
        try
        {
            dataStream = new FileInputStream (dataFile);
            final DOMParserWrapper parser =
                                          context.getContainer ().getXMLParser ();
            final InputSource inSrc = new InputSource (dataStream);        
            return parser.parse (cLog, inSrc);
        }
        catch (final IOException e)
        {
            cLog.trace ("Unable to read XML data file", e);
            throw new VBEvent ("Unable to retrieve data element",
                               "error.badfetch");
        }
        catch (final SAXException e)
        {
            cLog.trace ("Exception while parsing XML file", e);
            throw new VBEvent (
                    "Malformed XML, exception while parsing XML file",
                    "error.badfetch");
        }
        finally
        {
            IOUtil.close (dataStream);
        }
    }
    
    /**
     * The loop over the root's children only writes trace output at level 12, skipping text nodes;
     * it changes nothing. The binding that matters is the last statement.
     */
    private void populateJsDomObjects (final Document document,
                                       final String objectName) throws VBExecutionException
    {
        final Element rootElement = document.getDocumentElement ();
        final NodeList nodes = rootElement.getChildNodes ();
        final int nodeCnt = nodes.getLength ();
        for (int i = 0; i < nodeCnt; i++)
        {
            final Node node = nodes.item (i);
            if (cLog.isEnabled (12)
                    && (node.getNodeType () != Node.TEXT_NODE))
            {
                cLog.trace ("Node : " + node.getNodeName ()
                        + "\n TextContent: " + node.getTextContent ());
            }
        }
        
        cLog.trace ("Setting document object : " + objectName + " to scope");
        // The whole DOM document, not only the root element's children, is bound in script scope
        // under the name taken from the data element.
        script.setObjectInScope ("Document", objectName, document);
    }

    /**
     * Declare Javascript variable
     *
     * @param em var element
     * @exception VBExecutionException
     */
    public void handleVarElement (Element em) throws VBExecutionException
    {
        // No subdialog parameters, so the value always comes from expr.
        handleVarElement (em, null);
    }

    /**
     * Declare Javascript variable
     *
     * @param em var element
     * @param params subdialog params, may be null
     * @exception VBExecutionException
     */
    public void handleVarElement (Element em, Params params)
            throws VBExecutionException
    {
        String name = em.getAttribute ("name");
        String expr = em.getAttribute ("expr");
        if (name != null && name.length () > 0)
        {
            // For params passed via subdialog, assign values if they exist
            Object paramValue = null;
            // A parameter value is consumed once: after reading, its entry is set to null.
            // Example: params {x=5} and <var name="x" expr="1"/> declares x as 5 and leaves
            // params.x null, so a second declaration of x in the same call would fall back to its
            // expr.
            if (params != null)
            {
                paramValue = params.get (name);
                if (paramValue != null)
                {
                    params.set (name, null); // mark it as processed
                }
            }

            // A null parameter value cannot be told apart from an absent one, so both paths use
            // expr.
            if (paramValue != null)
            {
                // Declare value from subdialog params and assign that value
                // to var name
                script.declareVar (name, paramValue);
            }
            else
            {
                // else declare name for expr
                script.declareVarByExpr (name, expr, -1);
            }
        }
        else
        {
            // A missing or empty name is a semantic error rather than a declaration of an unnamed
            // variable.
            throw new VBEvent ("<var> name not defined.",
                               "error.semantic");
        }
    }

    /**
     * Never returns normally: it always ends by throwing ExitTagEvent carrying the evaluated expr
     * value and the namelist parameters, or a VBEvent on bad attributes.
     */
    void handleExitElement (Element em) throws VBExecutionException
    {
        String expr = em.getAttribute ("expr");
        String namelist = em.getAttribute ("namelist");
        Object rVal = null;

        // expr and namelist are mutually exclusive
        if (em.hasAttribute ("expr") && em.hasAttribute ("namelist"))
        {
            throw new VBEvent ("Both expr and namelist are specified for <exit>",
                               "error.badfetch");
        }

        if (expr != null && expr.length () > 0)
        {
            rVal = script.eval (expr, -1);
        }

        // Built even when expr was used, so the event carries both values.
        Params params = VBUtils.makeParams (context, namelist);
        if (cLog.isEnabled (9))
        {
            cLog.trace ("<exit> expr: " + rVal + " params: " + params);
        }
        throw new ExitTagEvent (rVal, params);
    }

    /**
     * Assign a value to a Javascript variable
     *
     * @param em assign element
     * @exception VBExecutionException
     */
    public void handleAssignElement (Element em) throws VBExecutionException
    {
        // Name is validated before expr, so an element missing both reports the missing name.
        String name = em.getAttribute ("name");
        String expr = em.getAttribute ("expr");
        if (name != null && name.length () > 0)
        {
            // Evaluating the name first makes any script error for that name surface before expr
            // is evaluated or anything is assigned.
            script.eval (name, -1);
            if (expr != null && expr.length () > 0)
            {
                script.assignVarByExpr (name, expr, -1);
            }
            else
            {
                throw new VBEvent ("<assign> expr attribute not defined.",
                                   "error.semantic");
            }
        }
        else
        {
            throw new VBEvent ("<assign> name attribute not defined.",
                               "error.semantic");
        }
    }

    /**
     * With a namelist, each whitespace-separated name is cleared. Example: namelist="a b" where a
     * is a form variable: a is cleared through the form, b is assigned undefined in script, and
     * both have their prompt and event counters reset. With no namelist, every form variable and
     * all counters are cleared, and other script variables are left alone.
     */
    private void handleClearElement (Element em)
            throws VBExecutionException
    {
        String namelist = em.getAttribute ("namelist");
        FormContext form = context.getForm ();
        if (namelist != null && namelist.length () > 0)
        {
            StringTokenizer st = new StringTokenizer (namelist);
            while (st.hasMoreElements ())
            {
                String item = st.nextToken ();
                if (form.isVarDefined (item))
                {
                    form.clearVar (item);
                }
                else
                {
                    script.assignVarByExpr (item, "undefined", -1);
                }
                // clear any count on this field
                context.clearPromptCounter (item);
                context.clearEventHandlerCounters (item);
            }
        }
        else
        {
            Enumeration e = form.getFormVars ().elements ();
            while (e.hasMoreElements ())
            {
                FormVar fv = (FormVar) e.nextElement ();
                fv.clear ();
            }
            // clear counts of all the fields
            context.clearPromptCounters ();
            context.clearEventHandlerCounters ();
        }
    }

    /**
     * Process an if element with its elseif and else branches
     *
     * @param node if element
     * @exception VBExecutionException
     */
    public void handleIfElement (Element node) throws VBExecutionException
    {
        // flag means the current branch is active. Example: <if cond="false"> A <elseif
        // cond="true"/> B <else/> C </if> skips A, sets flag to true at the elseif and runs B,
        // then returns at the else, so C never runs. Whenever a branch was taken, the next elseif
        // or else ends the whole element.
        String cond = node.getAttribute ("cond");
        if (cond != null && cond.length () > 0)
        {
            boolean flag = false;
            try
            {
                flag = script.evalBool (cond, -1);
            }
            catch (RuntimeException e)
            {
                // Only the first cond is wrapped as error.semantic; errors from elseif conditions
                // propagate as thrown by the script engine.
                throw new VBEvent (e.getMessage (), e,
                                   "error.semantic");
            }
            Node em = node.getFirstChild ();
            while (em != null)
            {
                String n = em.getNodeName ();
                if ("elseif".equals (n))
                {
                    if (flag)
                    {
                        return;
                    }
                    // A node named elseif is always an element, since text and comment nodes have
                    // names starting with '#', so the cast holds.
                    Element ch = ((Element) em);
                    cond = ch.getAttribute ("cond");
                    if (cond != null && cond.length () > 0)
                    {
                        flag = script.evalBool (cond, -1);
                    }
                    else
                    {
                        // Unlike the other attribute errors in this class, this is a plain
                        // VBExecutionException, not a VBEvent.
                        throw new VBExecutionException (
                                "<elseif> cond a not defined");
                    }
                }
                else if ("else".equals (n))
                {
                    if (flag)
                    {
                        return;
                    }
                    else
                    {
                        flag = true;
                    }
                }
                else
                { // other executable
                    if (flag)
                    {
                        // Children go through the same dispatcher, so audio children of a taken
                        // branch are queued and nested executables run with the if element as
                        // their parent.
                        execContentHandler (node, em);
                    }
                }

                em = em.getNextSibling ();
            }
        }
        else
        {
            throw new VBExecutionException ("<if> cond sttribute not defined");
        }
    }

    /**
     * Plays the remaining prompts, copies the element's attributes, resolves cisco-gtd through
     * script, and asks call control to disconnect. It then always throws a hangup event, so
     * execution of the document stops here.
     */
    public void handleDisconnectElement (Element em)
            throws VBExecutionException
    {
        // set mediaprompt balance
        executeTheBalancePrompt ();
        final Map<String, String> attributes = extractDisconnectAttributes (em);
        // cisco-gtd gets derived in this function
        extractGtd (attributes);
        callHandler.callDisconnect (attributes);
        throw new VBEvent ("<Disconnect> element is found",
                           "connection.disconnect.hangup");
    }

    /**
     * Gets Map of disconnect attributes name and values, caller of this method
     * extract information like CTI-GTD from given node to add into attributes
     * map. Disconnect element creation will name and values from this map.
     * 
     * @param elem Element :Disconnect element
     * @return attributes :A Map containing name and their values
     */
    public static Map<String, String> extractDisconnectAttributes (
                                                                   final Element elem)
    {
        // Every attribute with a name is copied unchanged; the initial capacity of 2 is only a
        // sizing hint, and the map grows as needed.
        final Map<String, String> attributes = new HashMap<String, String> (2);
        final NamedNodeMap nodeMap = elem.getAttributes ();
        for (int i = 0; i < nodeMap.getLength (); i++)
        {
            final Node node = nodeMap.item (i);
            final String name = node.getNodeName ();
            final String value = node.getNodeValue ();
            if (name != null)
            {
                attributes.put (name, value);
            }
        }
        return attributes;
    }

    /***
     * Stub to process <reprompt> element
     *
     * @param child reprompt element
     */
    void handleRepromptElement (Element child)
    {
        // Only raises the context's prompt flag; the element's attributes and children are
        // ignored.
        context.setPromptFlag (true);
    }

    void handleReturnElement (Element child) throws VBExecutionException
    {
        String event = child.getAttribute ("event");
        String eventExpr = child.getAttribute ("eventexpr");
        String message = child.getAttribute ("message");
        String messageExpr = child.getAttribute ("messageexpr");
        String namelist = child.getAttribute ("namelist");

        // A context level of zero or less means no subdialog is active, so return is a semantic
        // error.
        if (context.getContextLevel () <= 0)
        {
            throw new VBEvent (
                    "<return> can only be invoked from a subdialog.",
                    "error.semantic");
        }

        // With neither event nor eventexpr, the return carries the namelist values. Otherwise it
        // carries an event, and the namelist is ignored.
        if ((event.length () <= 0) && (eventExpr.length () <= 0))
        {
            Params result = VBUtils.makeParams (context, namelist);
            if (cLog.isEnabled (10))
            {
                cLog.trace ("<return>: " + result);
            }
            throw new ReturnEvent (result, null);
        }

        // When both are given, eventexpr wins: event="a" with eventexpr="'b'" returns event b. An
        // expression that yields an empty string or null is a semantic error.
        if (eventExpr.length () > 0)
        {
            event = script.evalString (eventExpr, -1);
            if (event == null || event.length () <= 0)
            {
                throw new VBEvent (
                        "invalid eventexpr attribute for <return>",
                        "error.semantic");
            }
        }

        // messageexpr likewise overrides message when both are present.
        if (messageExpr.length () > 0)
        {
            message = script.evalString (messageExpr, -1);
        }

        throw new ReturnEvent (null, event, message);
    }

    /**
     * Script is taken from src when present, otherwise from the element's own text. Fetch and read
     * failures become error.badfetch. Errors raised while running inline text become
     * error.semantic.
     */
    void handleScriptElement (Element em) throws VBExecutionException
    {
        String src = em.getAttribute ("src");
        String charset = em.getAttribute ("charset");
        String fetchtimeout = em.getAttribute ("fetchtimeout");
        String maxage = em.getAttribute ("maxage");
        String maxstale = em.getAttribute ("maxstale");

        // For <script src="...">, fetch the script and evaluate it
        if (src != null && src.length () > 0)
        {
            // The caching attributes are resolved from maxage and maxstale with "script" as the
            // resource kind before the fetch.
            URIDocument doc = context.getResourceMap ().getURIDocument (em,
                                                                        src,
                                                                        fetchtimeout,
                                                                        context.getCachingAttr (maxage,
                                                                                                maxstale,
                                                                                                "script"));

            InputStreamReader in = null;
            InputStream stream = null;
            try
            {
                try
                {
                    // A fetched local file is preferred; otherwise the document's own input stream
                    // is read.
                    if (doc.getFetchedFile () != null)
                    {
                        File f = doc.getFetchedFile ();
                        stream = new FileInputStream (f);
                    }
                    else
                    {
                        stream = doc.getInputStream ();
                    }
                    // An unknown charset throws UnsupportedEncodingException, which is an
                    // IOException and so becomes error.badfetch below. An empty charset falls back
                    // to UTF-8.
                    if (charset.length () > 0)
                    {
                        in = new InputStreamReader (stream, charset);
                    }
                    else
                    {
                        in = new InputStreamReader (stream, "UTF-8"); // default
                    }
                }
                catch (IOException e)
                {
                    throw new VBEvent (e.toString (),
                                       "error.badfetch");
                }

                try
                {
                    // src is passed as the source name for the evaluated code.
                    script.eval (in, src);
                }
                catch (IOException e)
                {
                    // IO errors raised while the script is read carry an empty message and keep
                    // the cause.
                    throw new VBEvent ("", e, "error.badfetch");
                }
            }
            finally
            {
                // Reader and stream are closed separately, and close errors are swallowed so they
                // cannot replace an event already being thrown.
                if (null != in)
                {
                    try
                    {
                        in.close ();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (null != stream)
                {
                    try
                    {
                        stream.close ();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        else
        {
            // Text and CDATA children are joined in document order, and element children are
            // skipped. Example: text "var a=1;" followed by CDATA "a++;" evaluates "var a=1;a++;".
            Node node = em.getFirstChild ();
            StringBuffer buf = new StringBuffer (100);
            while (node != null)
            {
                short type = node.getNodeType ();
                if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                {
                    String scriptBlock = node.getNodeValue ();
                    buf.append (scriptBlock);
                }
                node = node.getNextSibling ();
            }

            try
            {
                script.eval (buf.toString (), -1);
            }
            catch (RuntimeException e)
            {
                throw new VBEvent (e.getMessage (), e,
                                   "error.semantic");
            }
        }
    }

    void handleThrowElement (Element throwElem)
            throws VBExecutionException
    {
        // The throw count is updated before the attributes are checked, so a throw rejected with
        // error.badfetch still counts. The resulting count is carried by the thrown event.
        int currentCount =
                vbeventHandler.updateThrowElementCount (throwElem,
                                                        context.getCurrentScope ());

        String strMessageExpr = throwElem.getAttribute ("messageexpr");
        String strEventExpr = throwElem.getAttribute ("eventexpr");
        String strMessage = throwElem.getAttribute ("message");
        String strEvent = throwElem.getAttribute ("event");
       
        // Exactly one of event and eventexpr must be non-empty: neither or both give
        // error.badfetch. Example: event="" with eventexpr="'app.err'" throws app.err.
        if (strEvent == null || "".equals (strEvent))
        {
            if (strEventExpr == null || "".equals (strEventExpr))
            {
                throw new VBEvent (
                        "An event was not specified for the throw event",
                        "error.badfetch");
            }
            else
            {
                strEvent = script.evalString (strEventExpr, -1);
            }
        }
        else if (strEvent.length () != 0)
        {
            if (strEventExpr != null && strEventExpr.length () != 0)
            {
                throw new VBEvent (
                        "Both Event And EventExpr are specified for Throw",
                        "error.badfetch");
            }
        }

        // Message follows the same pairing rule, except that neither attribute is allowed and
        // gives an empty message.
        if (strMessage == null || "".equals (strMessage))
        {
            if (strMessageExpr != null && !"".equals (strMessageExpr))
            {
                // Process the expression if it exists. Supercedes the message
                strMessage = script.evalString (strMessageExpr, -1);
            }
            else
            {
                strMessage = "";
            }
        }
        else if (strMessage.length () != 0)
        {
            if (strMessageExpr != null && strMessageExpr.length () != 0)
            {
                throw new VBEvent (
                        "Both Message And MessageExpr are specified for Throw",
                        "error.badfetch");
            }
        }
        // The method always ends by throwing; there is no normal return.
        VBEvent vbe = new VBEvent (strMessage, strEvent, currentCount);
        throw vbe;
    }

    /**
     * The message is built as "label: ", then the expr value, then text, CDATA and <value expr>
     * children in document order. Example: label="dbg", expr="x" with x=3 and a text child " ok"
     * prints "Log:       dbg: 3 ok".
     */
    void handleLogElement (Element em) throws VBExecutionException
    {
        StringBuffer msg = new StringBuffer (100);
        String label = em.getAttribute ("label");
        String expr = em.getAttribute ("expr");
        if (label.length () > 0)
        {
            msg.append (label).append (": ");
        }
        if (expr != null && expr.length () > 0)
        {
            String value = script.evalString (expr, -1);
            msg.append (value);
        }
        Node node = em.getFirstChild ();
        while (node != null)
        {
            short type = node.getNodeType ();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
            {
                String logmsg = node.getNodeValue ();
                msg.append (logmsg);
            }
            else if (type == Node.ELEMENT_NODE
                    && node.getNodeName ().equals ("value"))
            {
                // Other element children, and value elements without expr, add nothing.
                String expr1 = ((Element) node).getAttribute ("expr");
                if (expr1 != null && expr1.length () > 0)
                {
                    String value = script.evalString (expr1, -1);
                    msg.append (value);
                }
            }
            node = node.getNextSibling ();
        }
        // Written to the context's text output with a fixed prefix, not to the trace log.
        context.getTextOutput ().println ("Log:       " + msg);
    }

    /**
     * This method extracts the GTD value from the attributes map and replaces
     * it with the value it evaluates to in JavaScript. If it cannot be
     * resolved, the GTD object from the session is used instead.
     * 
     * The evaluated value may be the string "undefined" when the GTD was never
     * assigned, so that case also falls back to the session value.
     * 
     * @param attributes disconnect attributes
     */
    private void extractGtd (final Map<String, String> attributes)
    {
        // A missing cisco-gtd leaves the map unchanged. Otherwise the attribute text is evaluated
        // as script. An evaluation error is treated like the string "undefined", and either case
        // falls back to the session GTD object's string form. If the session has none, the method
        // returns early and the original unevaluated attribute text stays in the map.
        String gtd = attributes.get ("cisco-gtd");
        // Extract GTD
        if (gtd == null)
        {
            return;
        }
        // run evalString on the disconnect GTD attribute value to resolve
        // java script value if any
        try
        {
            gtd = this.script.evalString (gtd, -1);
        }
        catch (VBExecutionException e)
        {
            cLog.trace ("Exception while processing GTD from java script, using gtd from session"
                    + e.getMessage ());
            // ignore it, use session value in this case
            gtd = "undefined";
        }
        // if java script value not resolved. Use value from session
        if ("undefined".equals (gtd))
        {
            final ScriptableObjectImpl sessionGtd = this.script.getGtdObjFromSession ();
            if (sessionGtd == null)
            {
                return;
            }
            gtd = sessionGtd.toString ();
        }
        
        if (cLog.isDebugTraceEnabled ())
        {
            cLog.trace (" Setting GTD value in disconnect : " + gtd);
        }
        
        // Overwrites the raw attribute text with the resolved value, which call control then
        // receives.
        attributes.put ("cisco-gtd", gtd);
    }

    /**
     * @param node foreach element
     * @exception VBExecutionException, when script.eval() gets
     *                    VBExecutionException
     * @exception VBEvent, when mandatory tag attributes are not defined or type
     *                    is not an array
     */
    void handleForeachElement (Element node) throws VBExecutionException
    {
        // Both item and array are required and array must evaluate to a script array. For each
        // index, item is declared with that element, or null for a hole, and then all children are
        // run again. Example: array [1,,3] runs the body three times with item 1, null, 3.
        if (cLog.isDebugTraceEnabled ())
        {
            cLog.trace (" VXMLTAG -- in the handleForeachElement ");
        }

        String item = node.getAttribute ("item");
        String arrayName = node.getAttribute ("array");

        if ((item != null && item.length () > 0)
                && (arrayName != null && arrayName.length () > 0))
        {
            NativeArray objectArrayReceived = null;
            Object recievedJsObject = null;
            Object temp = null;

            // get the array from script now
            recievedJsObject = script.eval (arrayName, -1);

            // check whether received object is of array type
            if (recievedJsObject instanceof NativeArray)
            {
                objectArrayReceived = (NativeArray) recievedJsObject;
                // The length is a long but the index is an int, so only indexes up to the int
                // range are visited.
                long length = objectArrayReceived.jsGet_length ();

                for (int i = 0; i < length; i++)
                {
                    if (objectArrayReceived.has (i, null))
                    {
                        temp = objectArrayReceived.get (i, null);
                        script.declareVar (item, temp);
                    }
                    else
                    {
                        script.declareVar (item, null);
                    }

                    // Any event thrown by a child, such as goto or exit, ends the loop and leaves
                    // the element at once.
                    Node child = node.getFirstChild ();
                    while (child != null)
                    {
                        execContentHandler (node, child);
                        child = child.getNextSibling ();
                    }
                }
            }
            else
            {
                // Any non-array value, including undefined or a plain object, is a semantic error.
                throw new VBEvent (
                        "<foreach> Mandatory tag attribute type is not array.",
                        "error.semantic");
            }
        }
        else
        {
            throw new VBEvent (
                    "<foreach> Mandatory tag attributes are not defined.",
                    "error.semantic");
        }
    }
}
