package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.core.Config;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.voicebrowser.fetch.ResourceMap;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.LastResultObj;
import com.cisco.voicebrowser.script.ScopeObj;
import com.cisco.voicebrowser.util.TaskIdLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The VBContext class is the state of one VoiceBrowser session. It holds the
 * session services (log, script, browser, media handler, properties) and the
 * execution context of the current (sub)dialog, and it drives the nesting of
 * levels, scopes, languages and subdialog contexts.
 * <p>
 * Levels (0 session, 1 application, 2 document, 3 dialog, 4 form item) select
 * the property, event handler and grammar stacks; scopes (1 application,
 * 2 document, 3 dialog, 4 anonymous) select the ECMAScript scope chain.
 * <p>
 * The traversers register themselves in the package fields when they are
 * constructed by VoiceBrowser.
 */
public class VBContext implements VBExecutionContextIntf
{
	/** Value of a vxml_maxsteps setting that turns its check off. */
	public static final int NO_LIMIT = 0;

	/** Default number of loop checks per session; no limit. */
	public static final int DEFAULT_MAXSTEPS_NUM = NO_LIMIT;

	/** Default session time in seconds for the loop check; no limit. */
	public static final int DEFAULT_MAXSTEPS_TIME = NO_LIMIT;

	/** Default depth of nested event handling for the loop check. */
	public static final int DEFAULT_MAXSTEPS_DEPTH = 100;

	/*
	 * Traversers and handlers, each stored here by its own constructor.
	 */
	DocumentTraverser docTr = null;
	AudioTraverser audioTr = null;
	DialogTraverser dialogTr = null;
	FormItemTraverser FITr = null;
	ExecutableTraverser execTr = null;
	VBResultProcessor vbResultProcessor = null;
	VBGrammarHandler vbGrammarHandler = null;
	VBEventHandler eventHandler = null;
	GotoRequest transitHandler = null;

	private long taskId;
	private String uniqueId;
	private VoiceBrowser voiceBrowser;
	private TaskIdLog cLog;
	private Browser browser;
	private JsScript script;
	private ResourceMap resourceMap;
	private MediaRequestHandler mediaHandler = null;

	/** Properties of the current context; a subdialog gets its own. */
	private VBProperties props;
	/** Execution state of the current context; a subdialog gets its own. */
	private VBExecutionContext execCtx;

	/** Contexts of the callers of the running subdialogs. */
	private Stack<VBExecutionContext> contextStack = new Stack<VBExecutionContext>();
	private Stack<VBProperties> propertiesStack = new Stack<VBProperties>();

	/** Languages in force, innermost on top. */
	private Stack<Locale> langStack = new Stack<Locale>();

	/** Set from another thread by VoiceBrowser.interruptVB. */
	private volatile boolean interruptible = false;

	/** The FIA plays the prompts of the selected item only while this is set. */
	private boolean promptFlag = true;

	/** Timeout in milliseconds of the queued prompts; 0 when none was given. */
	private int promptTimeout = 0;

	/** Set while an event thrown by a catch element is being handled. */
	private boolean catchOnThrow = false;

	/*
	 * Collected result: 0 none, 1 VBNlsmlResult, 2 VBObjectResult,
	 * 3 VBTransferResult, 4 VBRecordResult.
	 */
	private Object result = null;
	private int resultType = 0;
	private FileAudioDocument recUtterance = null;

	/*
	 * Loop check state, set on enter().
	 */
	private int maxSteps = DEFAULT_MAXSTEPS_NUM;
	private int maxTime = DEFAULT_MAXSTEPS_TIME;
	private int maxDepth = DEFAULT_MAXSTEPS_DEPTH;
	private long loopSteps = 0;
	private long loopStartTime = 0;

	/**
	 * Create the context of a new VoiceBrowser session.
	 * @param taskId long
	 * @param vb VoiceBrowser
	 * @param uniqueId String
	 * @throws VBExecutionException
	 */
	public VBContext(long taskId, VoiceBrowser vb, String uniqueId)
			throws VBExecutionException
	{
		this.taskId = taskId;
		this.voiceBrowser = vb;
		this.uniqueId = uniqueId;

		// The log comes first: the Browser, the properties and the resource map read it.
		cLog = new TaskIdLog(Container.getInstance().getContainerLog());
		cLog.setTaskId(taskId);

		props = new VBProperties(cLog, taskId);
		execCtx = new VBExecutionContext();
		browser = new Browser(this);
		script = new JsScript(cLog, browser);
		resourceMap = new ResourceMap(this);
	}

	/************************************************************************
	 * Identity and services
	 ************************************************************************/

	public VBLog getVBLog()
	{
		return cLog;
	}

	public TextOutput getTextOutput()
	{
		return Container.getInstance().getContainerTextOutput();
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public VoiceBrowser getVoiceBrowser()
	{
		return voiceBrowser;
	}

	public Container getContainer()
	{
		return Container.getInstance();
	}

	public Browser getBrowser()
	{
		return browser;
	}

	public ResourceMap getResourceMap()
	{
		return resourceMap;
	}

	/**
	 * Gets the file extensions of dynamic pages, from the configuration or the
	 * default list, split on white space.
	 * @return Collection of extensions without the dot
	 */
	public Collection<String> getDynamicFileExtensions()
	{
		Config cfg = Container.getInstance().getConfig();
		String list = cfg.getParameter(PropConfig.DYNAMIC_FILE_EXTENSIONS,
				PropConfig.DEFAULT_NON_CACHEABLE_EXTENSIONS);
		Collection<String> exts = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(list);
		while (st.hasMoreTokens()) {
			exts.add(st.nextToken());
		}
		return exts;
	}

	public VBGrammarHandler getGrammarHandler()
	{
		return vbGrammarHandler;
	}

	public GotoRequest getTransitHandler()
	{
		return transitHandler;
	}

	/************************************************************************
	 * Script
	 ************************************************************************/

	public JsScript getScript()
	{
		return script;
	}

	public org.mozilla.javascript.Context getJSContext()
	{
		return script.getJSContext();
	}

	/**
	 * Gets the innermost ECMAScript scope.
	 * @return ScopeObj
	 */
	public ScopeObj getJSCurrentScope()
	{
		return script.getCurrentScope();
	}

	/**
	 * Enters a scope of the scope chain; entering the dialog scope creates the
	 * form context on it.
	 * @param scope 1 application, 2 document, 3 dialog, 4 anonymous
	 */
	public void enterScope(int scope)
	{
		ScopeObj newScope = script.enterScope(scope);
		execCtx.setScope(scope);
		if (scope == JsScript.DIALOG) {
			execCtx.createForm(this, newScope);
		}
	}

	/**
	 * Exits a scope of the scope chain and drops the throw counts kept for it.
	 * @param scope 1 application, 2 document, 3 dialog, 4 anonymous
	 */
	public void exitScope(int scope)
	{
		script.exitScope(scope);
		execCtx.setScope(scope - 1);
		if (scope == JsScript.DIALOG) {
			execCtx.destroyForm();
		}
		if (eventHandler != null) {
			eventHandler.unwindThrowElements(scope - 1);
		}
	}

	/**
	 * Gets the number of the current scope.
	 * @return int, 1 application to 4 anonymous
	 */
	public int getCurrentScope()
	{
		return execCtx.getScope();
	}

	public void setCreateNewVariableFlag(boolean b)
	{
		script.setCreateNewVariableFlag(b);
	}

	public void setHasRootFlag(boolean b)
	{
		script.setHasRootFlag(b);
	}

	/**
	 * Stores the application.lastresult$ object.
	 * @param lastResult LastResultObj
	 */
	public void setLastResult(LastResultObj lastResult)
	{
		script.setLastResult(lastResult);
	}

	/************************************************************************
	 * Session lifecycle and nesting
	 ************************************************************************/

	/**
	 * Starts the session on the calling thread: creates the script context and
	 * its global scope, which are bound to this thread, and starts the loop check.
	 * @throws VBExecutionException
	 */
	public void enter() throws VBExecutionException
	{
		script.createGlobalScope();

		Config cfg = Container.getInstance().getConfig();
		maxSteps = getLimit(cfg, PropConfig.PROPERTY_MAXSTEPS_NUM, DEFAULT_MAXSTEPS_NUM);
		maxTime = getLimit(cfg, PropConfig.PROPERTY_MAXSTEPS_TIME, DEFAULT_MAXSTEPS_TIME);
		maxDepth = getLimit(cfg, PropConfig.PROPERTY_MAXSTEPS_DEPTH, DEFAULT_MAXSTEPS_DEPTH);
		loopSteps = 0;
		loopStartTime = System.currentTimeMillis();

		if (cLog.isEnabled(VBLog.XDEBUG1)) {
			cLog.trace("VBContext.enter(): maxsteps num=" + maxSteps + " time=" + maxTime
					+ " depth=" + maxDepth);
		}
	}

	/* Reads one loop check limit; a value that is not a number leaves the default. */
	private int getLimit(Config cfg, String name, int defValue)
	{
		try {
			return cfg.getIntegerParameter(name, defValue);
		}
		catch (NumberFormatException e) {
			logXdebug5("VBContext: invalid " + name + " - ", e);
			return defValue;
		}
	}

	/**
	 * Ends the session: restores the vendor parameters, releases the fetched
	 * documents and the script context of this thread.
	 */
	public void exit()
	{
		props.goToLevel(-1);
		resourceMap.clear();
		browser.destroy();
		script.exitGlobalScope();
	}

	/**
	 * Starts the context of a subdialog: its own execution state, properties
	 * and scope chain, the caller's being kept until popContext.
	 */
	public void pushContext()
	{
		contextStack.push(execCtx);
		propertiesStack.push(props);
		execCtx = new VBExecutionContext();
		props = new VBProperties(cLog, taskId);
		if (mediaHandler != null) {
			try {
				props.setDialogServicesAdapter(mediaHandler.getDialogServicesAdapter());
			}
			catch (VBExecutionException e) {
				logXdebug5("VBContext.pushContext(): ", e);
			}
		}
		script.pushScopeChain();
	}

	/**
	 * Ends the context of a subdialog and returns to its caller's. Vendor
	 * parameters changed by the subdialog are restored.
	 */
	public void popContext()
	{
		script.popScopeChain();
		props.goToLevel(-1);
		props = propertiesStack.pop();
		execCtx = contextStack.pop();
	}

	/**
	 * Gets the subdialog nesting depth.
	 * @return int, 0 outside any subdialog
	 */
	public int getContextLevel()
	{
		return contextStack.size();
	}

	/**
	 * Guards against runaway execution. Every call counts one step; the session
	 * ends when the steps, the session time (seconds) or the depth of nested
	 * event handling exceed the configured vxml_maxsteps limits. A limit of 0
	 * or less is not checked.
	 * @param depth int
	 * @throws VBExecutionException when a limit is exceeded
	 */
	public void loopCheck(int depth) throws VBExecutionException
	{
		loopSteps++;

		if (maxDepth > 0 && depth > maxDepth) {
			throw new VBExecutionException("VoiceBrowser loop check: depth " + depth
					+ " exceeds " + PropConfig.PROPERTY_MAXSTEPS_DEPTH + "=" + maxDepth);
		}
		if (maxSteps > 0 && loopSteps > maxSteps) {
			throw new VBExecutionException("VoiceBrowser loop check: " + loopSteps
					+ " steps exceed " + PropConfig.PROPERTY_MAXSTEPS_NUM + "=" + maxSteps);
		}
		if (maxTime > 0) {
			long elapsed = System.currentTimeMillis() - loopStartTime;
			if (elapsed > maxTime * 1000L) {
				throw new VBExecutionException("VoiceBrowser loop check: " + elapsed
						+ " ms exceed " + PropConfig.PROPERTY_MAXSTEPS_TIME + "=" + maxTime + "s");
			}
		}
	}

	/**
	 * Resets the per-dialog state after a dialog: the current form item and
	 * the prompt and event counters. The collected result is kept.
	 */
	public void clearDialogExeContext()
	{
		execCtx.setField(null);
		execCtx.destroyForm();
		execCtx.promptsCounts.clear();
		execCtx.eventHandlersCounts.clear();
	}

	/************************************************************************
	 * Levels and properties
	 ************************************************************************/

	/**
	 * Enters a level of the property, event handler and grammar stacks.
	 * @param level 0 session, 1 application, 2 document, 3 dialog, 4 form item
	 */
	public void enterLevel(int level)
	{
		execCtx.setLevel(level);
		props.goToLevel(level);
	}

	/**
	 * Exits a level: the event handlers and grammars of the level are
	 * dropped and its properties cleared.
	 * @param level 0 session, 1 application, 2 document, 3 dialog, 4 form item
	 */
	public void exitLevel(int level)
	{
		if (eventHandler != null) {
			eventHandler.unwindEventHandlers(level - 1);
		}
		if (vbGrammarHandler != null) {
			vbGrammarHandler.unwindLevel(level - 1);
		}
		int newLevel = (level > 0) ? level - 1 : 0;
		execCtx.setLevel(newLevel);
		props.goToLevel(newLevel);
	}

	public int getCurrentLevel()
	{
		return execCtx.getLevel();
	}

	/**
	 * Gets the value of a property as seen from the current level.
	 * @param name property name
	 * @return String, "" if the property is not set
	 */
	public String getProperty(String name)
	{
		String value = props.get(name, execCtx.getLevel());
		return (value == null) ? "" : value;
	}

	/**
	 * Sets a property at the current level. At level 0 nothing is stored.
	 * @param name property name
	 * @param value property value
	 */
	public void setProperty(String name, String value)
	{
		props.put(name, value, execCtx.getLevel());
	}

	public String getDefaultProperty(String name)
	{
		return props.getDefaultProperty(name);
	}

	/**
	 * Gets the standard dialog parameters merged up to the current level.
	 * @return VBDialogParameters
	 */
	public VBDialogParameters getStdParameters()
	{
		return props.getStdParameters();
	}

	/**
	 * Sends the changed vendor-specific parameters to the media server.
	 * @throws DialogServicesException
	 * @throws ApplicationException
	 */
	public void setNonStdParameters() throws DialogServicesException, ApplicationException
	{
		props.setNonStdParameters();
	}

	/**
	 * Gets the caching attributes of a fetch. An empty or null attribute takes
	 * the value of the property of the resource type, e.g. "audiomaxage".
	 * @param maxage maxage attribute, or null
	 * @param maxstale maxstale attribute, or null
	 * @param type "" (document), "audio", "data", "grammar" or "script"
	 * @return Hashtable with the keys "maxage" and "maxstale"
	 */
	public Hashtable getCachingAttr(String maxage, String maxstale, String type)
	{
		String prefix = type;
		if (prefix == null || prefix.length() == 0 || prefix.equals("subdialog")) {
			prefix = "document";
		}
		if (maxage == null || maxage.length() == 0) {
			maxage = getProperty(prefix + "maxage");
		}
		if (maxstale == null || maxstale.length() == 0) {
			maxstale = getProperty(prefix + "maxstale");
		}
		Hashtable attr = new Hashtable();
		attr.put("maxage", maxage);
		attr.put("maxstale", maxstale);
		return attr;
	}

	/************************************************************************
	 * Media and call
	 ************************************************************************/

	/**
	 * Sets the media handler; its adapter receives the property changes and
	 * its call control gets this context.
	 * @param mh MediaRequestHandler
	 * @throws VBExecutionException
	 */
	void setMediaHandler(MediaRequestHandler mh) throws VBExecutionException
	{
		mediaHandler = mh;
		props.setDialogServicesAdapter(mh.getDialogServicesAdapter());
		mh.getCallControl().setVBContext(this);
	}

	MediaRequestHandler getMediaHandler()
	{
		return mediaHandler;
	}

	public DialogServicesAdapter getDialogServicesAdapter()
	{
		return mediaHandler.getDialogServicesAdapter();
	}

	public CallControl getCallControl()
	{
		return mediaHandler.getCallControl();
	}

	public boolean isASRSupported()
	{
		return getDialogServicesAdapter().isASRSupported();
	}

	/**
	 * Returns when the call goes on.
	 * @throws ApplicationException when the call was aborted
	 */
	public void isAborted() throws ApplicationException
	{
		getDialogServicesAdapter().isAborted();
	}

	public boolean isInterruptible()
	{
		return interruptible;
	}

	public void setInterruptible(boolean b)
	{
		interruptible = b;
	}

	public int getPromptTimeout()
	{
		return promptTimeout;
	}

	public void setPromptTimeout(int timeout)
	{
		promptTimeout = timeout;
	}

	public boolean getPromptFlag()
	{
		return promptFlag;
	}

	public void setPromptFlag(boolean b)
	{
		promptFlag = b;
	}

	public boolean isCatchOnThrow()
	{
		return catchOnThrow;
	}

	public void setCatchOnThrow(boolean b)
	{
		catchOnThrow = b;
	}

	/************************************************************************
	 * Language stack
	 ************************************************************************/

	/**
	 * Pushes a language given as xml:lang, e.g. "en-US".
	 * @param xmlLang String
	 */
	public void pushLang(String xmlLang)
	{
		String language = "";
		String country = "";
		String variant = "";
		StringTokenizer st = new StringTokenizer(xmlLang.trim(), "-_");
		if (st.hasMoreTokens())
			language = st.nextToken();
		if (st.hasMoreTokens())
			country = st.nextToken();
		if (st.hasMoreTokens())
			variant = st.nextToken();
		pushLang(new Locale(language, country, variant));
	}

	/**
	 * Pushes a language and passes it to the dialog services.
	 * @param locale Locale
	 */
	public void pushLang(Locale locale)
	{
		langStack.push(locale);
		getDialogServicesAdapter().pushLocale(locale);
	}

	/**
	 * Pops the current language; the dialog services then see the one below.
	 */
	public void popLang()
	{
		langStack.pop();
		getDialogServicesAdapter().popLocale();
	}

	/**
	 * Gets the language in force.
	 * @return Locale, or null when none is pushed
	 */
	public Locale getCurrentLang()
	{
		return langStack.isEmpty() ? null : langStack.peek();
	}

	/************************************************************************
	 * Execution context of the current (sub)dialog
	 ************************************************************************/

	@Override
	public void setVxmlDocument(VxmlDocument doc)
	{
		execCtx.setVxmlDocument(doc);
	}

	@Override
	public VxmlDocument getVxmlDocument()
	{
		return execCtx.getVxmlDocument();
	}

	@Override
	public void setRootVxmlDocument(VxmlDocument doc)
	{
		execCtx.setRootVxmlDocument(doc);
	}

	@Override
	public VxmlDocument getRootVxmlDocument()
	{
		return execCtx.getRootVxmlDocument();
	}

	/**
	 * Gets the DOM of the current document.
	 * @return Document
	 */
	public Document getXMLDocument()
	{
		return getVxmlDocument().getDocument();
	}

	/**
	 * Gets the URI of the current document.
	 * @return URL
	 */
	public URL getURI()
	{
		return getVxmlDocument().getURI();
	}

	/**
	 * Gets the current dialog of the current document.
	 * @return Element, the form or menu
	 */
	public Element getNextDialog()
	{
		return getVxmlDocument().getDialog();
	}

	@Override
	public FormContext getForm()
	{
		return execCtx.getForm();
	}

	public Element getFormItem()
	{
		return execCtx.getField();
	}

	public void setFormItem(Element formItem)
	{
		execCtx.setField(formItem);
	}

	public String getRootGrammarType()
	{
		return execCtx.getRootGrammarType();
	}

	public void setRootGrammarType(String type)
	{
		execCtx.setRootGrammarType(type);
	}

	public Vector getGrammarActivationStack()
	{
		return execCtx.getGrammarActivationStack();
	}

	public Hashtable getGrammarTable()
	{
		return execCtx.getGrammarTable();
	}

	public Vector getEventHandlersStack()
	{
		return execCtx.getEventHandlersStack();
	}

	public Vector getThrowElementsStack()
	{
		return execCtx.getThrowElementsStack();
	}

	public Hashtable getThrowElementsHashtable()
	{
		return execCtx.getThrowElementsHashtable();
	}

	/************************************************************************
	 * Prompt and event counters of the form items
	 ************************************************************************/

	/**
	 * Gets the prompt counter of a form item.
	 * @param item form item name
	 * @return int, 1 on the first visit
	 */
	public int getPromptCounts(String item)
	{
		Integer count = (Integer) execCtx.promptsCounts.get(item);
		return (count == null) ? 1 : count.intValue();
	}

	public void incPromptCount(String item)
	{
		execCtx.promptsCounts.put(item, Integer.valueOf(getPromptCounts(item) + 1));
	}

	public void clearPromptCounter(String item)
	{
		execCtx.promptsCounts.remove(item);
	}

	public void clearPromptCounters()
	{
		execCtx.promptsCounts.clear();
	}

	/**
	 * Gets the counter of an event for a form item, i.e. the number of the
	 * event now being handled: 1 the first time.
	 * @param item form item name
	 * @param eventType full event name
	 * @return int
	 */
	public int getEventHandlerCounts(String item, String eventType)
	{
		Hashtable counts = (Hashtable) execCtx.eventHandlersCounts.get(item);
		Integer count = (counts == null) ? null : (Integer) counts.get(eventType);
		return (count == null) ? 1 : count.intValue() + 1;
	}

	/**
	 * Counts one handled event for a form item.
	 * @param item form item name
	 * @param eventName event name or one of its prefixes
	 */
	public void incEventHandlerCount(String item, String eventName)
	{
		Hashtable counts = (Hashtable) execCtx.eventHandlersCounts.get(item);
		if (counts == null) {
			counts = new Hashtable();
			execCtx.eventHandlersCounts.put(item, counts);
		}
		Integer count = (Integer) counts.get(eventName);
		counts.put(eventName, Integer.valueOf((count == null) ? 1 : count.intValue() + 1));
	}

	public void clearEventHandlerCounters(String item)
	{
		execCtx.eventHandlersCounts.remove(item);
	}

	public void clearEventHandlerCounters()
	{
		execCtx.eventHandlersCounts.clear();
	}

	/************************************************************************
	 * Collected result
	 ************************************************************************/

	/**
	 * Stores the result collected for the current form item.
	 * @param result the result object, or null to clear
	 * @param recUtterance recording of the utterance, or null
	 * @param type 0 none, 1 VBNlsmlResult, 2 VBObjectResult, 3 VBTransferResult, 4 VBRecordResult
	 */
	public void setResult(Object result, FileAudioDocument recUtterance, int type)
	{
		this.result = result;
		this.recUtterance = recUtterance;
		this.resultType = type;
	}

	public Object getResult()
	{
		return result;
	}

	public int getResultType()
	{
		return resultType;
	}

	public Object getRecUtterance()
	{
		return recUtterance;
	}

	public void setRecUtterance(FileAudioDocument recUtterance)
	{
		this.recUtterance = recUtterance;
	}

	/* Logs the exception with its stack trace at the higher debug level, else only its message. */
	private void logXdebug5(String msg, Throwable exception)
	{
		if (cLog.isEnabled(VBLog.XDEBUG5))
			cLog.trace(msg, exception);
		else
			cLog.trace(msg + exception.getMessage());
	}
}
