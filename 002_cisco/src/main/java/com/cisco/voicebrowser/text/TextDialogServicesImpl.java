/*
 * Provides dialog services over a text console: prompts are queued through appendPrompt and
 * discarded by play, grammars are collected in a local table, and recognition reads one line typed
 * by the user. playAndRecognize lists the active grammars, reads the line, checks it against
 * comma-separated inline grammars known to the context's grammar handler, and hands the chosen
 * grammar ID and the utterance to TextVBNlsmlResultImpl, which returns NLSML text or throws a
 * recognition exception. startPlay simulates prompt playback with a timed thread that
 * abortOperation can end early through a shared latch. setVBContext must be called before
 * recognition, popLocale or startPlay, since they read ctx, which starts null.
 */
package com.cisco.voicebrowser.text;

import com.cisco.app.ApplicationException;
import com.cisco.app.ApplicationInterruption;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.GrammarNotFoundException;
import com.cisco.dialogservices.UnsupportedGrammarException;
import com.cisco.grammar.Recognizable;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptContext;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.PromptQueue;
import com.cisco.prompt.TTSTextPrompt;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.TransferRecognitionEventHandler;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBGrammarHandler;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.io.TextInput;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.util.BasicPromptQueue;
import com.cisco.voicebrowser.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextDialogServicesImpl implements DialogServicesAdapter 
{
    private VBLog log;
    private VBContext ctx = null;
    private TextInput tin;
    private TextOutput tout;
    private PromptContext promptCtx;
    private PromptQueue promptQ;
    /**
     * Only used to label entries built by addGrammar; pushLocale replaces it and popLocale
     * restores it from the context's current language.
     */
    private Locale language = java.util.Locale.US;

    /**
     * Set by activateModalGrammar and consumed by the next playAndRecognize, which uses it once as
     * the result grammar and then clears it.
     */
    private GrammarItem modalGrammarItem = null;
    /**
     * Shared between the timing thread started by startPlay and abortOperation; it is reset at
     * each startPlay and released on abort.
     */
    private Latch playLatch = new Latch();

    /**
     * Grammars in activation order; duplicates are allowed, and playAndRecognize takes the last
     * non-null entry as the default result grammar.
     */
    private final Vector localGrammarTable = new Vector(10);

    private DialogParameters persistentDialogParameters = new DialogParameters();

    /**
     * Takes the log, text input, text output and prompt context from the container singleton;
     * setVBContext later replaces the log and text output but keeps this input.
     */
    public TextDialogServicesImpl()
    {
	Container ct = Container.getInstance();
	log = ct.getContainerLog();
	tin = ct.getContainerTextInput();
	tout = ct.getContainerTextOutput();
	promptCtx = ct.getPromptContext();
	promptQ = new BasicPromptQueue();
    }

    public boolean isASRSupported()
    {
	return true;
    }

    public boolean cleanupTTS(String callId)
    {
	return false;
    }

    /**
     * Records the grammar under a label built from level, type, current locale and ID, e.g. level
     * 1, type 2, Locale.US and ID g1 give "Level:1.Type:2.Language:en_US.g1"; the ID is returned
     * unchanged and no parameters are stored.
     */
    public String addGrammar(String gramIDStr, int level, int type) {
	String thisGrammar = "Level:" + Integer.toString(level) + 
			    ".Type:" + Integer.toString(type) +
			    ".Language:" + language + '.' + gramIDStr;
	GrammarItem item = new GrammarItem(thisGrammar, gramIDStr, null);
	localGrammarTable.addElement(item);
	return gramIDStr;
    }

    public void setVBContext(VBContext ctx) {
	this.ctx = ctx;
	log = ctx.getVBLog();
	tout = ctx.getTextOutput();
    }

    /**
     * There is no stack of locales: popLocale restores the context's current language rather than
     * the value held before this push.
     */
    synchronized public void pushLocale(Locale locale) {
	this.language = locale;
    }

    /**
     * Keeps the current locale when the context reports none.
     */
    synchronized public void popLocale() {
	Locale language = ctx.getCurrentLang();
	if (language != null)
	    this.language = language;
    }

    public void setParams(DialogParameters params) throws DialogServicesException
    {
	if ( log.isDebugTraceEnabled() )
	    log.trace("setParams() - setting: " + params.toString());

	// The incoming set is combined with the persistent set through mergeParams; the trace that
	// follows reports the persistent set as the result.
	params.mergeParams(persistentDialogParameters);

	if ( log.isDebugTraceEnabled() )
	    log.trace("setParams() - result is: "
		      + persistentDialogParameters.toString());
    }

    public DialogParameters getParams(DialogParameters sourceParams) 
	throws DialogServicesException
    {
	if ( sourceParams == null ) {
	    // With no source, the persistent object itself is returned, so changes the caller makes to
	    // it carry into later calls.
	    DialogParameters newDP = this.persistentDialogParameters;
	    return newDP;
	}
	else {
	    // Only keys named in the source are copied, and their values come from the persistent set;
	    // the source's own values are ignored.
	    DialogParameters targetParams = new DialogParameters();

	    Iterator sourceIter = sourceParams.getKeyIterator();
	    while ( sourceIter.hasNext() ) {
		String key = (String) sourceIter.next();
		targetParams.setParam(key,
				      persistentDialogParameters.getParam(key));
	    }
	    return targetParams;
	}
    }

    public void activateGrammar(String grammarId,
				Recognizable grammar, 
				boolean modal, 
				DialogParameters params) 
	throws UnsupportedGrammarException
    {
	GrammarItem item = null; 

	// Each activation appends, so activating the same ID twice leaves two entries; the grammar's
	// toString serves as its display text.
	item =  new GrammarItem(grammar.toString(), grammarId, params);
	localGrammarTable.addElement(item);
    }

    public void activateBuiltInGrammar(String grammarId,
				       String type, 
				       boolean modal, 
				       String mode,
				       DialogParameters params) 
	throws UnsupportedGrammarException 
    {
	// The built-in type string doubles as the display text.
	GrammarItem item = new GrammarItem(type, grammarId, params);
	localGrammarTable.addElement(item);
    }

    public void activateGrammar(String grammarName, String grLang, DialogParameters p){};
  
    public void deactivateGrammar(String grammarId) 
	throws GrammarNotFoundException 
    {
	GrammarItem item;
	// Removes only the first entry with this ID; an ID that is not found is ignored without
	// throwing.
	int limit = localGrammarTable.size();
	for (int i = 0; i < limit; ++i) {
	    item = (GrammarItem) localGrammarTable.elementAt(i);
	    if (item != null && item.getGrammarId().equals(grammarId)) {
		localGrammarTable.removeElementAt(i);
		break;
	    }
	}
    }

    public void deactivateGrammars() 
    {
	localGrammarTable.removeAllElements();
    }

    public void activateModalGrammar(String grammarId, 
				     Recognizable grammar,
				     DialogParameters params) 
	throws UnsupportedGrammarException
    {
	this.modalGrammarItem = new GrammarItem(grammar.toString(), grammarId, params);
    }

    public String playAndRecognize(DialogParameters params, FileAudioDocument fad)
	throws ApplicationException, DialogServicesException
    {
	// play only clears the queued prompts, so nothing is shown before the input prompt.
	play(params);
	String utterance = null;
	int topIndex = -1;
	boolean grammarMatched = false;
	boolean allInlinegrammar = true;
	int limit = 0;
	GrammarItem item = null;
	GrammarItem defGrammarItem = null;

	// A modal grammar serves this one call and is cleared, so the next call falls back to the
	// local table; the matching loop below still checks only the local table.
	if (modalGrammarItem != null) {
	    listGrammarIndex(modalGrammarItem.getGrammarId());
	    defGrammarItem = modalGrammarItem;
	    if ( log.isDebugTraceEnabled() ) {
		log.trace("Active grammar [ [0] "
			  + modalGrammarItem.getGrammar() + ']');
	    } 
	    modalGrammarItem = null;
	}
	else {
	    topIndex = -1;
	    limit = localGrammarTable.size();  
	    // Lists every non-null grammar and keeps the last one as the default; an empty table
	    // yields a placeholder ID instead.
	    for (int i = 0; i < limit; ++i) {
		item = (GrammarItem)localGrammarTable.elementAt(i);
		if (item != null) {
		    listGrammarIndex(item.getGrammarId());
		    topIndex = i;			
		}
	    }
	    if (topIndex == -1)
		defGrammarItem = new GrammarItem("(No grammars specified)", "(No grammars specified)", params);
	    else
		defGrammarItem = (GrammarItem) localGrammarTable.elementAt(topIndex);

	    if ( log.isDebugTraceEnabled() ) {
		log.trace("Active grammar [");
		limit = localGrammarTable.size();  
		for (int i = 0; i < limit; ++i) {
		    item = (GrammarItem)localGrammarTable.elementAt(i);
		    if (item != null) {
			log.trace("  [" + i + "] " + item.getGrammar());
		    }
		}
		log.trace("]");
	    }
	}

	try {
	    // An IOException leaves utterance null and is reported as a user abort, the same as end of
	    // input.
	    utterance = tin.readLine("Enter>    ");
	}
	catch (java.io.IOException ex) {
	}
	if (utterance == null) {
	    throw new DialogServicesException("User Abort");
	}

	// An empty line skips matching and becomes a noinput result, since TextVBNlsmlResultImpl
	// throws RecNoInputException for it.
	if (utterance.length() > 0) {
	    allInlinegrammar = true;
	    grammarMatched = false;

	    limit = localGrammarTable.size();
	    for (int i = 0; i < limit; ++i) {
		item = (GrammarItem)(localGrammarTable.elementAt(i));
		if (item != null) {
		    // 0 stops the search with this grammar as the result; 2 marks a grammar that is not an
		    // inline list and falls through to the plain break; -1, including a grammar with no
		    // tracking node, keeps it counted as inline.
		    switch (matchInlineGrammar(item.getGrammarId(), utterance)) {
		    case 0:
			grammarMatched = true;
			defGrammarItem = item;
			break;
		    case 2:
			allInlinegrammar = false;
		    case -1:
		    default:
			break;
		    }
		}
		// The break inside the switch only leaves the switch, so this one ends the loop.
		if (grammarMatched)
		    break;
	    }

	    // When every grammar counts as inline and none matched, including an empty table, the text
	    // becomes "?", which TextVBNlsmlResultImpl turns into RecNoMatchException; if any non-list
	    // grammar is active, the raw text is returned under the default grammar. Example: with one
	    // list "yes,no", input " YES " matches, while "maybe" becomes a no-match.
	    if ((! grammarMatched) && allInlinegrammar) {
		utterance = "?";
	    } 				
	}
	return new TextVBNlsmlResultImpl(defGrammarItem.getGrammarId(),
						   utterance).toString();
    }
    
    public void play(DialogParameters params)
	throws ApplicationException, DialogServicesException {
	clearPrompts();
    }

    public void playAndBargeIn(DialogParameters params) {}

    /**
     * Returns at once; the spawned thread waits on the latch for the number of milliseconds named
     * by the playDuration context property.
     */
    public void startPlay(DialogParameters params) throws DialogServicesException {
	// Reset first so a release from an earlier abort does not end this playback; an abort that
	// arrives before the thread starts waiting still ends it at once, because the latch stays set.
	playLatch.reset();
	Thread playTh = new Thread(new Runnable() {
		public void run(){
		    play();
		}
		private void play() {
		    String playDuration =
			ctx.getProperty("com.cisco.voicebrowser.text.playDuration");
		    long d = 0;
		    // A missing, empty, non-numeric, zero or negative duration ends the thread without
		    // waiting.
		    if (playDuration != null && playDuration.length() > 0) {
			try  {
			    d = Long.parseLong(playDuration);
			}
			catch (NumberFormatException ex) {
			}
		    }
		    if (d <= 0)
			return;

		    if (log.isDebugTraceEnabled())
			log.trace("TextASRManager: Prompt playing duration(ms)=" + d);

		    try {
			// True means abortOperation released the latch before the duration ran out.
			if (playLatch.acquire(d))
			    log.trace("TextASRManager: Prompt playing aborted");
			else 
			    log.trace("TextASRManager: Prompt playing ended");
		    }
		    catch (InterruptedException ex){
		    }
		}
	    });
	playTh.start();
    }

    public void injectDTMF(String dtmfDigits) {
    };

    public FileAudioDocument 
	record(boolean beep, 
	       long milliSeconds, 
	       boolean dtmfTerm,
	       DialogParameters params)
	throws ApplicationException, DialogServicesException
    {
	String filename = null;
	try {
	    // A file name is read instead of audio being recorded; end of input or an IOException
	    // becomes a user abort.
	    filename = tin.readLine("Record:   ");
	}
	catch (java.io.IOException ex) {
	}
	if (filename == null) {
	    throw new DialogServicesException("User Abort");
	}
	// Requires the container to be the text implementation; the name is resolved against its base
	// IO location and the file must already exist.
	TextContainerImpl ct = (TextContainerImpl)(Container.getInstance());
	File file = FileUtil.resolveFile(ct.getBaseIO(), filename);		    
	if (! file.exists())
	    throw new DialogServicesException("File not found " + file);
	return new TextFileAudioDocumentImpl(file);
    }

    public FileAudioDocument record(DialogParameters params) 
	throws ApplicationException, DialogServicesException 
    {
	String filename = null;
	try {
	    // Same steps as the other record overload: read a name, resolve it and require the file to
	    // exist.
	    filename = tin.readLine("Record:   ");
	}
	catch (java.io.IOException ex) {
	}
	if (filename == null) {
	    throw new DialogServicesException("User Abort");
	}
	TextContainerImpl ct = (TextContainerImpl)(Container.getInstance());
	File file = FileUtil.resolveFile(ct.getBaseIO(), filename);		    
	if (! file.exists())
	    throw new DialogServicesException("File not found " + file);
	return new TextFileAudioDocumentImpl(file);
    }

    public void appendPrompt(Playable prompt,
			     DialogParameters params) throws DialogServicesException {
	try {
	    // Prompts accumulate in the queue until clearPrompts or play; a PromptException is
	    // rethrown with its message and kept as the cause.
	    prompt.appendTo(promptQ, promptCtx);
	}
	catch (PromptException ex) {
	    throw new DialogServicesException(ex.getMessage(), ex);
	}
    }

    public void clearPrompts() {
	promptQ.clear();
    }

    public void clearDtmfBuffer() {
    };

    public void isAborted() throws ApplicationException {
    }

    synchronized public void abortOperation(String reason) {
	// Releasing the latch wakes a startPlay thread early; notifyAll then wakes any thread waiting
	// on this service's monitor.
	playLatch.release();
	notifyAll();
    }

    public void abort(ApplicationException reason) {}

    public void interrupt(ApplicationInterruption interruption) {
    }
  
    public void clearInterruption() {
    }

    public void activateGrammar(String grammarId,
				Recognizable grammar,
				boolean modal,
				DialogParameters params,
				String type,
				boolean isUniversel)
	throws UnsupportedGrammarException,
	       DialogServicesException,
	       ApplicationException {
    };

    public String getDtmfBuffer() {
	return null;
    }

    public void setDtmfBuffer(String dtmfBuffer) {
    }


    public void validateSession(DialogParameters params) {};

    public boolean isASRServerNotAvailable(){
	return false;
    };

    public void endTransferAudioAbortableOperation(){};

    public TransferRecognitionEventHandler getTransferRecognitionEventHandler(){
	return null;
    };

    public void setTransferRecognitionEventHandler(TransferRecognitionEventHandler trAudioImpl){};

    public void playAndRecognizeForTransfer(DialogParameters params) throws ApplicationException, DialogServicesException
    {};


    // Returns 0 on a match, 2 for a grammar that is not an inline list,
    // -1 when nothing matched or no tracking node was found.
    private int matchInlineGrammar(String gName, String utterance) 
    {
	VBGrammarHandler.GrammarTrackingNode gn = null;
	// A NullPointerException from the lookup leaves gn null, so the method returns -1; under debug
	// trace the handler's tables are dumped.
	try {
	    gn = ctx.getGrammarHandler().getGrammarTrackingNode(gName);
	}
	catch (NullPointerException ex) {
	    if (log.isDebugTraceEnabled()){
		log.trace("Error in getGrammarTrackingNode(\""
			  + gName + "\")"
			  + (ex != null ? ex.getMessage() : ""));
		ctx.getGrammarHandler().dumpGrammarTable();
		ctx.getGrammarHandler().dumpGrammarActivationStack();
	    }
	}

	if (gn != null) {
	    int type = gn.getType(); 
	    String info = gn.getInfo(); 

	    String grammarItem = null;
	    switch (type) {
	    case 2:
		// The info is split at commas and each item is compared trimmed and case-insensitively, so
		// info "Yes, No" matches the input " no ".
		StringTokenizer st  = new StringTokenizer(info, ",");
		while (st.hasMoreElements()) {
		    grammarItem = st.nextElement().toString() + "";
		    if (grammarItem.trim().compareToIgnoreCase(utterance.trim()) == 0)
			return 0;
		}
		break;
	    default:
		return 2;
	    }
	}
	return -1;
    }
 
    /**
     * Prints one line per grammar, the ID in brackets plus text chosen by tracking node type, only
     * when text output is enabled; an ID without a tracking node gets an empty description.
     */
    private void listGrammarIndex(String gName)
    {
	VBGrammarHandler.GrammarTrackingNode gn = null;

	try {
	    gn = ctx.getGrammarHandler().getGrammarTrackingNode(gName);
	}
	catch (NullPointerException ex) {
	    if (log.isDebugTraceEnabled() ) {
		log.trace("Error in getGrammarTrackingNode(\""
			  + gName + "\")"
			  + (ex != null ? ex.getMessage() : ""));
		ctx.getGrammarHandler().dumpGrammarTable();
		ctx.getGrammarHandler().dumpGrammarActivationStack();
	    }
	}

	StringBuffer msg = new StringBuffer(40);

	if (gn != null) {
	    int type = gn.getType(); 
	    String info = gn.getInfo();

	    switch (type) {
	    case 1:
	    case 5:
	    case 7:
		msg.append(info);
		break;
	    case 2:
		msg.append("grammar: ").append(info);
		break;
	    case 3:
		msg.append("src: ").append(info);
		break;
	    case 4:
		msg.append("type: ").append(info);
		break;
	    case 6:
		msg.append("option: ");
		// The option vectors pair grammar text at index 0 with DTMF keys at index 2 by position,
		// so the key vector must be at least as long; empty entries are skipped.
		Vector ov = gn.getOptionVectors();
		Vector grammar = (Vector) ov.elementAt(0);
		Vector dtmfKeys = (Vector) ov.elementAt(2);

		int limit = grammar.size();
		for(int j = 0; j < limit; j++) {
		    String cdata = (String) grammar.elementAt(j);
		    String dtmf = (String) dtmfKeys.elementAt(j);
		    if (dtmf.length() > 0) {
			msg.append(dtmf).append(' ');
		    }
		    if (cdata.length() > 0)
			msg.append(cdata).append(' ');
		}
		break;
	    default:
		msg.append("unknown");
		break;
	    } 
	}

	if (tout.enabled())
	    tout.printMultipleLine("          #[" + gName + "] " + msg);
    }


    /**
     * One-shot flag that a waiting thread can time out on; reset must be called before each reuse.
     */
    private static final class Latch {
	protected boolean bLatched = false;

	public  boolean acquire(long msecs) throws InterruptedException {
	    // Thread.interrupted clears the interrupt flag while checking it; the wait is skipped when
	    // the latch is already set, and the result tells whether it was released.
	    if (Thread.interrupted())    
		throw new InterruptedException();
	    
	    synchronized (this) {
		if (!bLatched)
		    this.wait(msecs);
		return bLatched;
	    }
	}

	synchronized public  void release() {
	    bLatched = true;
	    notifyAll();
	}

	synchronized public void reset() {
	    bLatched = false;
	}
    }

    /**
     * Holds display text, ID and optional parameters; entries made by addGrammar carry null
     * parameters.
     */
    static class GrammarItem {
	private String grammar;
	private String grammarId;
	private DialogParameters params;

	public GrammarItem(String grammar, String grammarId, DialogParameters params) {
	    setGrammar(grammar);
	    setGrammarId(grammarId);
	    setParams(params);
	}

	public void setGrammar(String grammar) {
	    this.grammar = grammar;
	}
    
	public String getGrammar() {
	    return grammar;
	}
    
	public void setGrammarId(String grammarId) {
	    this.grammarId = grammarId;
	}
    
	public String getGrammarId() {
	    return grammarId;
	}
    
	public void setParams(DialogParameters params) {
	    this.params = params;
	}
    
	public DialogParameters getParams() {
	    return params;
	}
    }

    public void abort(String reason){
	
    }

    public void setAdapterAndRecognitionEventHandler(TransferRecognitionEventHandler transferRecognitionEventHandler,DialogParameters params) throws ApplicationException, DialogServicesException{
	
    }

    public static void main(String[] args) throws Exception
    {
	// the service reads and writes through the text container, which must exist first
	((TextContainerImpl) TextContainerImpl.getInstance()).init(null, new String[0]);
	DialogServicesAdapter dialogServices = new TextDialogServicesImpl();

	String nlsmlResult = null;
	int count;
	// Up to three attempts: the first queues two prompts, later ones queue one, and any
	// recognition or abort exception moves on to the next attempt, so count is 4 after three
	// failures.
	for (count = 1; count <= 3; ++count) {
	    switch (count) {
	    case 1:
		dialogServices.appendPrompt(new TTSTextPrompt("good morning", "good morning"), null);
		dialogServices.appendPrompt(new TTSTextPrompt("how are you", "how are you"), null);
		break;
	    case 2:
	    default:
		dialogServices.appendPrompt(new TTSTextPrompt("excuse me how are you", "excuse me how are you"), null);
		break;
	    }
	    try {
		nlsmlResult = dialogServices.playAndRecognize(null, null);
		break;
	    }
	    catch (DialogServicesException ex) {
	    }
	    catch (ApplicationException ex) {
	    }
	}
	if (nlsmlResult != null)
	    System.out.println("***> RecoResult: " + nlsmlResult);
	else
	    System.out.println("***> No input, count: " + count);
    }
}
