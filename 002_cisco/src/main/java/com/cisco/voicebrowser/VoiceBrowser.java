package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.script.CiscoObj;
import com.cisco.voicebrowser.script.ConnectionObj;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.TelephoneObj;
import com.cisco.voicebrowser.util.NameValuePair;
import com.cisco.voicebrowser.util.Params;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The VoiceBrowser class is the root logic class for
 * VoiceBrowser. The entry point for VoiceBrowser to be
 * used as a subdialog is the invokeVBSession method.
 *
 */
public class VoiceBrowser implements VoiceBrowserConsts
{
	/**VBContext object.**/
	protected VBContext context = null;
	private VBLog cLog = null;
	private Locale contactLocale = null;
	Params retParams = null;
	Object retExpression = null;
	private boolean hasRoot = false;

	/**
	 * Create a new VoiceBrowser session.
	 * @param taskid long
	 * @param callCtl CallControl
	 * @param dialogServicesAdapter DialogServicesAdapter
	 * @param uniqueId String
	 * @throws VBExecutionException
	 */
	public VoiceBrowser(long taskid, CallControl callCtl,
			DialogServicesAdapter dialogServicesAdapter, String uniqueId)
			throws VBExecutionException
	{
		context = new VBContext(taskid, this, uniqueId);
		cLog = context.getVBLog();
		MediaRequestHandler mediaHandler = new MediaRequestHandler(callCtl,
				dialogServicesAdapter, context);
		context.setMediaHandler(mediaHandler);
		context.getDialogServicesAdapter().setVBContext(context);
	}

	/**
	 * Every handler is stored in the context before any init runs. eventHandler gets no init here;
	 * it is initialised when an application or root document starts.
	 */
	private void createTraversers()
	{
		context.docTr = new DocumentTraverser(context);
		context.audioTr = new AudioTraverser(context);
		context.dialogTr = new DialogTraverser(context);
		context.FITr = new FormItemTraverser(context);
		context.execTr = new ExecutableTraverser(context);
		context.vbResultProcessor = new VBResultProcessor(context);
		context.vbGrammarHandler = new VBGrammarHandler(context);
		context.eventHandler = new VBEventHandler(context);
		context.transitHandler = new GotoRequest(context);

		context.docTr.init();
		context.audioTr.init();
		context.dialogTr.init();
		context.FITr.init();
		context.execTr.init();
		context.vbResultProcessor.init();
		context.vbGrammarHandler.init();
		context.transitHandler.init();
	}

	/*
	 * Initialize built-in properties for side effects.
	 */
	private void setDefaultProps(VBContext context)
	{
		setPropForSideEffect("bargein");
		setPropForSideEffect("timeout");
		setPropForSideEffect("com.cisco.tts.gender");
		setPropForSideEffect("termchar");
		setPropForSideEffect("termtimeout");
	}

	/*
	 * setPropForSideEffect silently sets the property from the existing value.
	 */
	private void setPropForSideEffect(String name)
	{
		// Writing the current value back makes setProperty apply its side effects for the value
		// already in place.
		context.setProperty(name, context.getProperty(name));
	}

	public Params invokeVBSession(String mainPageURI, Map parameters)
			throws VBExecutionException
	{
		URL currentPathURI = Container.getInstance().getCurrentPathURI();
		URIRequest req = context.getBrowser()
				.createRequest(currentPathURI, mainPageURI);
		req.setFetchCachingAttr(context.getCachingAttr("", "", ""));
		return invokeVBSession(req, parameters);
	}

	public Params invokeVBSession(URIRequest uriReq, Map<String, Object> parameters)
			throws VBExecutionException
	{
		TextOutput tout = context.getTextOutput();

		tout.println("Invoke:   " + uriReq.getURISpec());
		// enter, enterLevel(0) and pushLang are undone by the nested finally blocks in reverse
		// order, on return and on exception alike.
		context.enter();

		try
		{
			context.enterLevel(SESSION_LEVEL);
			try {

				// Add objects to globals, including the 'gtd' dictionary
				// built from the parameters
				context.getScript().setCiscoObj(new CiscoObj(context.getDialogServicesAdapter(), parameters));
				context.getScript().setConnectionObj(new ConnectionObj(context.getCallControl(), parameters));
				context.getScript().setTelephoneObj(new TelephoneObj(parameters));
				context.getScript().setGtdObj(parameters);
				cLog.trace("Added GTD object");
				createTraversers();

				// Seed default contact language.
				if (contactLocale == null) {
					// The default locale is kept in contactLocale, so later sessions on this
					// object reuse it unless setLanguage replaces it.
					contactLocale = Locale.getDefault();
				}
				context.pushLang(contactLocale);
				context.setCreateNewVariableFlag(false);
				try {
					// Initialize built-in properties.
					setDefaultProps(context);

					// *************** START TRAVERSING ***************

					InvokeAddress addr = new InvokeAddress(uriReq, null, null);
					retParams = null;
					retExpression = null;
					try {
						// Only an ExitTagEvent sets retParams and retExpression; a normal end
						// leaves them null.
						invokeApplication(addr, null, 0);
					} catch (ExitTagEvent e) {
						retParams = e.getParams();
						retExpression = e.getRVal();

						logXdebug5("VoiceBrowser exit requested, return expr=\""
								+ retExpression + "\"", e);
					}

					// Flush remaining audio queue.
					if (!context.isInterruptible())
						context.getMediaHandler().play(true);

					// This is null unless an exit set it.
					return retParams;
				}
				catch (VBExecutionException vbe) {
					Object obj = vbe.getRootCause();
					// Return values are attached only when the root cause is an
					// ApplicationException. Params win over the expression when both are set, and
					// the exception is rethrown in every case.
					if (obj instanceof ApplicationException) {
						ApplicationException appException =
						    (ApplicationException) obj;
						if ((retParams != null)) {
							cLog.trace(" *** VoiceBrowser exit Params not null");
							Map map = new HashMap();
							Enumeration enumeration = retParams.elements();
							NameValuePair pair = null;
							// With duplicate names, the last pair's value is kept.
							while (enumeration.hasMoreElements()) {
								pair = (NameValuePair) enumeration.nextElement();
								map.put(pair.name, pair.value);
							}
							appException.put("com.cisco.dialog.VoiceBrowserDialog.name.list", map);
						}
						else if ((retExpression != null)) {
							appException.put("com.cisco.dialog.VoiceBrowserDialog.expr", retExpression);
							if (cLog.isEnabled(VBLog.XDEBUG2))
								cLog.trace(" *** VoiceBrowser exit Expression not null " + vbe.getMessage());
							else if (cLog.isEnabled(VBLog.XDEBUG5))
								cLog.trace(" *** VoiceBrowser exit Expression not null", vbe);
						}
					}
					throw vbe;
				} finally {
					context.popLang();
				}
			} finally {
				context.exitLevel(SESSION_LEVEL);
			}
		} finally {
			context.exit();
		}
	}

	private void invokeApplication(InvokeAddress addr, Params params, int depth)
			throws VBExecutionException {

		try {
			cLog.trace("VoiceBrowser.invokeApplication(level:"
					+ context.getContextLevel() + "): " + addr);

			context.enterScope(JsScript.APPLICATION);
			context.enterLevel(APPLICATION_LEVEL);
			context.getScript().declareVar("lastResult$", null);

			invokeNewDocument(addr, params, depth);

		} finally {
			// Exit failures are only logged, so they never replace an exception already leaving
			// the document.
			try {
				context.exitLevel(APPLICATION_LEVEL);
				context.exitScope(JsScript.APPLICATION);
			}
			catch (Exception e) {
				logXdebug5("VoiceBrowser: error exitScope: ", e);
			}
		}
	}

    /**
     * Drops the current application scope and opens an empty one. Exit and enter keep the same
     * nesting order as invokeApplication.
     */
    private void newApplication() {
		context.exitLevel(APPLICATION_LEVEL);
		context.exitScope(JsScript.APPLICATION);
		context.enterScope(JsScript.APPLICATION);
		context.enterLevel(APPLICATION_LEVEL);
    }

    private void invokeNewDocument(InvokeAddress addr, Params params, int depth)
			throws VBExecutionException {

	/* Runs a document and every document reached from it by goto,
	   loading the application root document named by the
	   'application' attribute when it is not already loaded. */

	VxmlDocument doc = new VxmlDocument(context, addr);
	VBEvent preEvent = null;
	URIRequest rootReq;
	String prevAppl = null;
	String gotoDest = null;
	boolean isSubmit = false;
	boolean isRoot = false;
	boolean prevIsRoot = false;
	Browser br;

	restart:
	while (true) {

	    context.setVxmlDocument(doc);
	    Element rootVXML = context.getXMLDocument().getDocumentElement();

	    String application = rootVXML.getAttribute("application");
	    String rootLang    = rootVXML.getAttribute("lang");

	    // check for existence of xml:lang attribute in vxml
	    String sLang = rootVXML.getAttribute("xml:lang");
	    // xml:lang takes precedence over lang. A missing attribute has length zero here.
	    if (sLang.length() <= 0)
		sLang = rootLang;

	    // This test must match the one guarding popLang below, or the language stack goes out of
	    // balance across goto restarts.
	    if (sLang != null && sLang.length() > 0)
		context.pushLang(sLang);

	    isRoot = false;
	    boolean loadRoot = false;
	    rootReq = null;
	    boolean isLeafRootTrans = false;
	    VxmlDocument rootDoc = null;

	    if (application == null || application.length() <= 0) {

		// I am a root document

		isRoot = true;
	    }
	    else {
		// I am a leaf document.

		if (cLog.isEnabled(VBLog.XDEBUG1))
		    cLog.trace("application (Root document): " + application);

		br = context.getBrowser();
		rootReq = br.createRequest(context.getURI(), application);

		// If I was already invoked with this application root, I don't need
		// to invoke it again because it is loaded.

		rootDoc = context.getRootVxmlDocument();

		// An existing root is reused unless both URIs are known and differ as strings.
		if (rootDoc == null)
		    loadRoot = true;
		else
		if (rootReq.getURI() != null &&
		    rootDoc.getURI() != null    &&
		    !rootReq.getURI().toString()
			.equals(rootDoc.getURI().toString()))
		{
		    loadRoot = true;
		}
	    }

	    // For a root document, rootDoc stays null and loadRoot false, so hasRoot is false.
	    if (rootDoc != null)
	      hasRoot = true;
	    else
	      hasRoot = loadRoot;

	    // Determine if I am a leaf-leaf transition where the root
	    // document is already loaded.

	    if (isRoot) {

		if (prevAppl != null) {

		    // Determine if the previous leaf had a root and we need to drop it on the way up
		    br = context.getBrowser();
		    rootReq = br.createRequest(context.getURI(), prevAppl);
		    String uspec = rootReq.getURISpec();

		    // Leaf-to-root transition: the previous document was a leaf, its application value
		    // resolves to the same spec, it was left by goto rather than submit, and the goto
		    // target is that application value. Only then is the application scope kept.
		    if (!prevIsRoot
			&& uspec.equals(prevAppl)
			&& !isSubmit
			&& prevAppl.equals(gotoDest))
		    {
			isLeafRootTrans = true;
		    }
		}

		// Reset state if we are not a leaf-leaf transition.

		if (!isLeafRootTrans) {
		    // Otherwise this document becomes the root, with a fresh application scope and event
		    // handler.
		    newApplication();
		    context.setRootVxmlDocument(context.getVxmlDocument());
		    context.eventHandler.init();
		}
	    }

	    preEvent = null;

	    if (loadRoot) {

		newApplication();

		// If root document is not already loaded, then load it.

		VxmlDocument leafDoc = context.getVxmlDocument();

		try {

		    InvokeAddress rootAddr = new InvokeAddress(rootReq, null, null);
		    // A VBEvent from loading the root, including its error.semantic, is not thrown here
		    // but handed to the leaf as preEvent.
		    invokeRootDocument(rootAddr, depth);
		}
		catch (VBEvent vbe) {
		    preEvent = vbe;
		} catch (VBExecutionException ex) {
		    if (sLang != null && sLang.length() > 0)
			context.popLang();
		    throw ex;
		} finally {
		    // invokeRootDocument makes the root the current document, so the leaf must be restored
		    // before it runs.
		    context.setVxmlDocument(leafDoc);
		}
	    }

	    try {

		isSubmit = false;
		gotoDest = null;
		invokeDocument(params, preEvent, isLeafRootTrans, depth);

		break;

	    } catch (GotoDocumentEvent e) {

		String gotoTrigger = e.getTriggerElement();
		isSubmit = (gotoTrigger != null && gotoTrigger.equals("submit"));
		// Remember the document being left for the leaf-to-root check on the next pass. The same
		// params go to every document in the chain.
		prevIsRoot = isRoot;
		prevAppl = application;
		doc = e.getDoc();
		gotoDest = e.getDest();

		continue restart;

	    } finally {
		if (sLang != null && sLang.length() > 0)
		    context.popLang();
	    }
	}
    }

    private void invokeRootDocument(InvokeAddress addr, int depth)
			throws VBExecutionException {

	if (cLog.isEnabled(VBLog.XDEBUG1))
	    cLog.trace("VoiceBrowser.invokeRootDocument: " + addr);

	context.eventHandler.init();
	VxmlDocument doc = new VxmlDocument(context, addr);
	context.setRootVxmlDocument(doc);
	context.setVxmlDocument(doc);

	context.docTr.traverseRootDocument(depth);

	Element rootVXML = context.getXMLDocument().getDocumentElement();
	String application = rootVXML.getAttribute("application");

	// A root document must not name an application itself.
	if (application != null && application.length() > 0) {
	    if (cLog.isEnabled(VBLog.XDEBUG1))
		cLog.trace("Root document specifies application: " + application);

	    throw new VBEvent("Root document specifies application: "
			    + application, "error.semantic");
	}
    }

    private void invokeDocument(Params params, VBEvent preEvent, boolean isLeafRootTrans, int depth)
			throws VBExecutionException {

	try {
		context.enterScope(JsScript.DOCUMENT);
		context.enterLevel(DOCUMENT_LEVEL);
		context.setHasRootFlag(hasRoot);
		context.docTr.traverseDocument(params, preEvent, isLeafRootTrans, depth);
	} finally {
		// pop the scope always
		context.exitLevel(DOCUMENT_LEVEL);
		context.exitScope(JsScript.DOCUMENT);
	}
}

/**
 * Traverse a request for a new VoiceBrowser session nested within
 * the current request.
 * @param addr InvokeAddress
 * @param params Params
 * @param depth int
 * @throws VBExecutionException
 */
public void invokeSubdialog(InvokeAddress addr, Params params, int depth)
        throws VBExecutionException
	{
		try {
			// Each subdialog runs in its own pushed context, which is popped even when it fails.
			context.pushContext();
			invokeApplication(addr, params, depth);
		}
		finally {
			context.popContext();
		}
	}


	/**
	 * Set the VoiceBrowser 'interruptible' state to true.
	 *
	 */
    public void interruptVB()
    {
		if (cLog.isEnabled(VBLog.XDEBUG1))
			cLog.trace("VoiceBrowser.interruptVB() called");

		// When this is set, invokeVBSession skips the final flush of queued audio.
		context.setInterruptible(true);
    }

    /**
     * Get the params returned when the session exited.
     * @return Params
     */
	public Params getReturnParams() {
		return retParams;
	}

/**
 * Get the expression returned when the session exited.
 * @return Object
 */
public Object getReturnExpr() {
	return retExpression;
}

/**
 * Set the contact locale
 *
 */
public void setLanguage(Locale locale) {
	contactLocale = locale;
}

public void logXdebug5(String msg, Throwable exception)
{
        // At level 12 the stack trace is logged. Below it only the message is appended.
        if (cLog.isEnabled(VBLog.XDEBUG5))
            cLog.trace(msg, exception);
        else
            cLog.trace(msg + exception.getMessage());
}

/**
 * Disconnects the TTS client of this session.
 */
public boolean disconnectTTSClient()
{
	if (cLog.isEnabled(VBLog.XDEBUG1))
		cLog.trace("cleanupTTS call from VoiceBrowser :: disconnectTTSClient");
	return context.getDialogServicesAdapter().cleanupTTS(context.getUniqueId());
}

}
