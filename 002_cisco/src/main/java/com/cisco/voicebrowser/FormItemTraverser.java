/*
 * Runs the VoiceXML form items of a dialog: field, menu, transfer, record, object, subdialog,
 * initial and block. Each handler registers the item's event handlers and queues the prompts
 * picked by the item's prompt counter. It then acts through call control, dialog services, the
 * media handler or the voice browser, and stores the outcome in the shared VBContext. Menu choices
 * and field or transfer options become small in-memory grammar documents: initDOMDoc builds a
 * skeleton ending in an empty one-of, the handler appends item elements, passes the document's
 * field and grammar elements to the grammar handler, then clears them. Those document and element
 * fields are state shared between a handler and its helpers within one item. The constructor
 * registers the instance in the context, and init must run after the context holds the script
 * engine, log and other components, because every handler uses the references init copies.
 */
package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.audio.WrongAudioFormatException;
import com.cisco.contact.ContactInactiveException;
import com.cisco.dialog.RTPPort;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.IncorrectParameterTypeException;
import com.cisco.dialogservices.InvalidArgumentException;
import com.cisco.dialogservices.impl.FileAudioDocumentImpl;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.result.VBNlsmlResult;
import com.cisco.voicebrowser.result.VBObjectResult;
import com.cisco.voicebrowser.result.VBRecordResult;
import com.cisco.voicebrowser.result.VBTransferResult;
import com.cisco.voicebrowser.script.FieldVar;
import com.cisco.voicebrowser.script.FormVar;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.ObjectVar;
import com.cisco.voicebrowser.script.RecordVar;
import com.cisco.voicebrowser.script.ScriptableObjectImpl;
import com.cisco.voicebrowser.script.SubdialogVar;
import com.cisco.voicebrowser.script.TransferVar;
import com.cisco.voicebrowser.util.NameValuePair;
import com.cisco.voicebrowser.util.Params;
import com.cisco.voicebrowser.util.VBUtils;
import com.cisco.voicebrowser.util.VXMLServerProbeRequest;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements traversal of form items: field, menu, transfer,
 * record, object, subdialog, initial and block elements, together with the
 * prompts queued for them.
 * A context is passed to this object and is used to hold formwide state information.
 *
 */

class FormItemTraverser implements VoiceBrowserConsts
{
    /**
     * Place to hold state information at the form level.
     */
    protected VBContext        context     = null;

    /**
     * Log writer for logging information to the log file.
     */
    protected VBLog             cLog        = null;

    /**
     * Script engine used to evaluate expressions.
     */
    protected JsScript    script      = null;

    /**
     * Document traverser of the current document.
     */
    private DocumentTraverser   docTr       = null;

    /**
     * Registers and dispatches VoiceXML events.
     */
    private VBEventHandler     vbeventHandler      = null;

    /**
     * Handles interface to the media server.
     */
    private MediaRequestHandler mediaReqHandler     = null;

    /**
     * Handles interface to the Call Control.
     */
    private CallControl         callHandler         = null;

    /**
     * Handles interface to the Cisco specific implementation of executable
     * element handling.
     */
    private ExecutableTraverser execTr          = null;

    /**
     * Handles interface to the Vxml grammar entity handling module.
     */
    private VBGrammarHandler    vbGrammarHandler    = null;

    /**
     * Handles interface to the Vxml audio significant entity handling module.
     */
    private AudioTraverser      audioTr     = null;

    /**
     * DOM Document object.
     */
    Document        domDoc          = null;

    /**
     * DOM Document object.
     */
    Document        domDTMFDoc      = null;

    /**
     * Field Element object.
     */
    Element             fieldElmnt      = null;

    /**
     * Field Element object.
     */
    Element             fieldDTMFElmnt  = null;

    /**
     * Grammar Element object.
     */
    Element             grammarElmnt    = null;

    /**
     * Grammar Element object.
     */
    Element             grammarDTMFElmnt = null;

    /**
     * Document Builder Factory object.
     */
    static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    /**
     * Separators for splitting a src query string, and a field value shaped like
     * name=value&name=value, into separate request parameters.
     */
    private static final String EQUAL = "=";
    private static final String AMPERSAND = "&";


    /**
     * Hidden so that every instance comes from the context-taking constructor and is registered in
     * a context.
     */
    private FormItemTraverser() {}

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Creates an instantiable part of FormItemTraverser and registers it
     * with the given context.
     */
    protected FormItemTraverser(VBContext ctx)
    {
        // Registering here lets other components reach this traverser through the context; init
        // later reads those components back from the same context.
        ctx.FITr = this;
        this.context = ctx;
    }


    /**
     * Initializes the instantiable FormItemTraverser and the components
     * with which it communicates.
     */
    protected void init()
    {
        // init is the only method that assigns these references, so calling any handler before
        // init leaves them null.
        this.script             = context.getScript();
        this.cLog               = context.getVBLog();
        this.docTr              = context.docTr;
        this.mediaReqHandler    = context.getMediaHandler();
        this.callHandler        = context.getCallControl();
        this.execTr             = context.execTr;
        this.vbeventHandler     = context.eventHandler;
        this.vbGrammarHandler   = context.vbGrammarHandler;
        this.audioTr            = context.audioTr;
    }


    /** Selects the prompts of a form item for the current prompt count and queues them. */
    void queueFIPrompts(Element formItem) throws VBExecutionException
    {
        // Walks the item's children in document order. Prompts whose cond is empty or true and
        // whose count does not exceed the current counter compete, and only those sharing the
        // highest such count are kept. Example with counter 2 and prompts of count 1, 2 and 3: the
        // count-3 prompt is skipped, the count-1 prompt is collected, then the list is replaced
        // when the count-2 prompt appears, leaving only count-2 prompts.
        Node prompt = formItem.getFirstChild();
        // The counter is keyed by the item's name attribute and read before the increment at the
        // end of this method, so the selection uses this visit's value.
        int p_count = context.getPromptCounts(formItem.getAttribute("name"));
        List<Node> prompts = new ArrayList<Node>(p_count);
        // Highest count selected so far; it starts at 1, so count-1 prompts and bare audio are
        // collected until a higher count replaces them.
        int selectCount = 1;

        for ( ; prompt != null; prompt = prompt.getNextSibling())
        {
            String promptName = prompt.getNodeName();

            if (promptName.equals("prompt"))
            {
                String cond = ((Element)prompt).getAttribute("cond");

                // An empty cond counts as unconditional; otherwise the script engine must evaluate
                // it to true for the prompt to be considered.
                if ((cond == null || "".equals(cond)) ||
                    script.evalBool(cond, -1))
                {
                    String countAttr = ((Element)prompt).getAttribute("count");
                    // A missing count attribute means 1; a non-numeric value makes parseInt throw
                    // NumberFormatException, which this method does not catch.
                    int count = ((countAttr != null && !"".equals(countAttr)) ?
                            Integer.parseInt(countAttr) : 1);

                    // Prompts meant for a later visit, with a count above the current counter, are
                    // not eligible yet.
                    if (p_count < count) { continue; }
                    // A higher eligible count discards everything collected so far, including bare
                    // audio entities, and restarts the list at that level.
                    if (selectCount < count)
                    {
                        selectCount = count;
                        prompts = new ArrayList<Node>(count);
                    }
                    // Prompts with the same count as the selected level accumulate in order; lower
                    // counts are ignored once a higher level is chosen.
                    if (selectCount == count) { prompts.add(prompt); }
                }
            }
            else if (audioTr.isAudioEntity(prompt))
            {
			    int count = 1;
                // Audio outside any prompt element acts like a count-1 prompt: it is kept only
                // while no higher count has been selected, and a later higher count drops it.
                if (p_count >= 1 && selectCount == 1) { prompts.add(prompt); }
            }
        }
		// Incremented on every visit, even when no prompt was selected, so the next visit of this
		// item sees the counter plus one.
		context.incPromptCount(formItem.getAttribute("name"));
        // Playback itself is left to the audio traverser; this method only chooses and orders.
        resolvePrompts(prompts);
    }


    /**
     * Hands the selected prompts and audio entities to the audio traverser
     * in order and finishes the audio sequence.
     * @param prompts the list of prompt audio files to play to the caller
     * @throws VBExecutionException if there is a fatal execution problem
     * along the way and not a normal exceptional event.
     */
    private void resolvePrompts(List<Node> prompts) throws VBExecutionException
    {
        // List order is preserved. Prompt elements and bare audio entities go to different audio
        // traverser entry points.
        for (Node node : prompts)
        {
			if (node.getNodeName().equals("prompt"))
            {
                audioTr.handlePromptElement((Element)node);
            }
            else
            {
                audioTr.audioEntityHandler(node);
            }
		}
        // Runs even for an empty list, so every queuing pass closes its audio sequence.
        audioTr.finishAudioSequence();
    }


    /**
     * Visits a transfer element and extracts its information, choosing the
     * type of transfer depending on the bridge attribute, and passes it
     * to call control.
     * @param em transfer element which represents a single transfer.
     * @throws VBExecutionException if a transfer cannot be executed.
     */
    protected void handleTransferElement(Element em, int depth)
        throws VBExecutionException
    {
        cLog.trace ("VoiceDomParser:handleTransferElement(): = " +
                    docTr.getDetails(em));
        // Stays at the default unless a non-empty maxtime attribute is parsed below.
        int maxtransfertime=DEFAULT_MAX_TRANSFER_TIME;

        String destStr = em.getAttribute("dest");
        String destStrExpr = em.getAttribute("destexpr");

        String connectTimeoutStr = em.getAttribute("connecttimeout");
        String transferType =em.getAttribute("bridge");
        String maxtransfertimeStr=em.getAttribute("maxtime");
        String transferaudio = em.getAttribute("transferaudio");
        String aaiParameter = em.getAttribute("aai");
        // The item's event handlers are registered and its prompts queued before the transfer
        // starts.
        vbeventHandler.registerEventHandlers(em);
        // The prompt flag gates queuing; each handler sets it back to true once its item finishes
        // without an event.
        if (context.getPromptFlag()) {
            queueFIPrompts(em);
        }
        // dest takes precedence; destexpr is evaluated only when dest is empty, and with both
        // empty an error.semantic event propagates to the caller, because this happens outside the
        // try at the end.
        if ((destStr == null) || ("".equals(destStr))) {
			if (destStrExpr == null || "".equals(destStrExpr)) {
				throw new VBEvent("destination not provided for transfer element",
						"error.semantic");
			}else{
				destStr = this.script.evalString(destStrExpr, -1);
			}
        }
        // Start constructing map to pass gtd and aai if present in TRANSFER
        Map<String, String> attributes = new HashMap<String, String>();
        // getGtd returns null when neither the attribute nor the session supplies a value, and
        // then no gtd entry is sent.
        String gtd = getGtd(em);
        if (gtd != null) {
            attributes.put("cisco-gtd", gtd);
        }

        // aai is trimmed and URL-encoded as UTF-8, so a value like a b&c is sent as a+b%26c. Every
        // Java platform must support UTF-8, so the catch is not expected to run; if it did, aai
        // would simply be left out of the map.
        if(StringUtils.isNotBlank(aaiParameter)){
        	try {
        		aaiParameter = URLEncoder.encode(aaiParameter.trim(), "UTF-8");
        		attributes.put("aai", aaiParameter);
			} catch (UnsupportedEncodingException e) {
				if (cLog.isEnabled(VBLog.XDEBUG1)) {
					cLog.trace("FormItemTraverser:handleTransferElement(): failed to do encode aaiParameter " + aaiParameter);
				}
			}
        }

		// The CSS2 time string is parsed to a double and truncated toward zero by intValue.
		int connectTimeout = DEFAULT_CONNECT_TIMEOUT; //60 sec
        if ( connectTimeoutStr != null && connectTimeoutStr.length() > 0 ) {
             connectTimeout = Double.valueOf(
                    VBUtils.parseCSS2Time( connectTimeoutStr )).intValue( );
        }

        // Same parsing as connecttimeout; it is only forwarded to the bridged path.
        if ( maxtransfertimeStr != null && maxtransfertimeStr.length() > 0 ) {
             maxtransfertime = Double.valueOf(
                    VBUtils.parseCSS2Time( maxtransfertimeStr )).intValue( );
        }

        // bridge="true", in any letter case, selects a bridged transfer; any other value,
        // including a missing attribute, gives a blind transfer.
        if ( transferType !=null && "true".equalsIgnoreCase( transferType ) ) {

            makeBridgeTransfer( destStr, transferaudio, connectTimeout,
                                maxtransfertime, em, attributes);
        } else {
            // Queued prompts are played before the blind transfer starts, so the caller hears them
            // first.
            playQueuedPrompt();
            int transRes = callHandler.callTransfer(destStr, connectTimeout  ,attributes);
            VBTransferResult result = new VBTransferResult( transRes );
            // The integer code returned by call control is stored in the context under result code
            // 3, the same code the bridged path uses.
            context.setResult( result, null, 3 );
            cLog.trace(
                "VoiceDomParser:handleTrasferElement: Transfer result is = "
                + result.getTransferResult() );
        }

        // Runs after either transfer path. The gtd value is copied onto the item's variable only
        // when that variable is a TransferVar, and a VBEvent raised while looking it up is
        // dispatched at this depth.
        try {
            String name = em.getAttribute("name");
            FormVar fmv = context.getForm().getFormVar(name);
            if(fmv instanceof TransferVar && gtd != null){
                TransferVar transVar = (TransferVar)fmv;
                transVar.setGtdMessage(gtd);
            }
            // Reached only when no event was thrown above, so the next item may queue prompts
            // again.
            context.setPromptFlag(true);
        } catch ( VBEvent vbe ) {
            vbeventHandler.handleEvent( vbe, depth );
        }
    }

    /**
     * Method used to validate the dest string
     * will do the basic validation for the dest
     * e.g. if dest is sip:1002@203.0.113.10 then this method will valiate it
     */
    private boolean validateDest(String dest){
        // A destination needs exactly one ':' and, after it, exactly one '@' with text on both
        // sides; for example tel:5551234 splits at ':' into two parts but has no '@', so it is
        // rejected.
        String strOne[] = dest.split(":");
        if (strOne.length != 2){
            return false;
        }
        String strTwo[] = strOne[1].split("@");
        if (strTwo.length != 2){
            return false;
        }

        if (strTwo[0] == null || strTwo[0].isEmpty() || strTwo[1] == null || strTwo[1].isEmpty()){
            return false;
        }
        return true;
    }
    /**
     * Order matters: reject certain codecs, validate the destination, play queued prompts,
     * activate any transfer grammar, start the bridge, play transfer audio or listen for input,
     * wait for the outcome, store it and fill the variable. The finally deactivates grammars
     * however the try block ends.
     */
    private void makeBridgeTransfer(String destStr,
                                    String transferaudio,
                                    int connectTimeout,
                                    int maxtransfertime,
                                    Element em,
                                    Map<String, String> mapAttrs
                                    )
                                   throws VBExecutionException
    {

        // The first entry of the RTP payload list is taken as the system codec; the two payload
        // values below are refused with error.unsupported before anything is played.
        int sysPayload = RTPPort.getRTPPayload()[0];


       // G.729 codecs are not supported in bridge transfer
        if ( ( sysPayload == 11 )
            || ( sysPayload == 12 ) )   {


            throw new VBEvent("G729 not supported in Bridge Transfer "
                      + "-> Current system codec:"+sysPayload,
                      "error.unsupported");
        }
        int result=3;
       // An invalid destination stores a transfer result with code 2 before the event is thrown,
       // so the context holds a result even though no call was attempted.
       if (!validateDest(destStr)) {
            VBTransferResult vbResult = new VBTransferResult(2);
            context.setResult( vbResult, null, 3 );
            cLog.trace( "FormItemTraverser:makeBridgeTransfer(): invalid Destination");
            throw new VBEvent("Bad destination given for bridge transfer",
                    "error.connection.baddestination");
        }
        playQueuedPrompt();
       // Activating grammars
        Boolean isGrammarActivated = this.activateGrammarForTransfer(em);
        // Grammar activation failures are absorbed inside activateGrammarForTransfer, which then
        // returns false and the transfer proceeds without recognition.
        try {
            // The play-and-recognize object is wrapped by TransferImpl, and TransferImpl is
            // wrapped by the listener handed to call control, so bridge events reach the same
            // object whose result is awaited below.
            TransferRecognitionEventHandler transferRecognitionEvent = new TransferRecognitionEventHandler(callHandler, context , isGrammarActivated);
            transferRecognitionEvent.setDTMFDialogAdapter();
            TransferPlayAndRecognizeImpl transferPlayAndRecognizeImpl = new TransferPlayAndRecognizeImpl(context, transferaudio , isGrammarActivated );
            TransferImpl transferImpl=new TransferImpl( transferPlayAndRecognizeImpl,context.getVBLog());
            TransferEventImpl transferEventListener = new TransferEventImpl(transferImpl);
            // The bridge is started before any transfer audio is invoked or played.
            callHandler.bridgeTransfer(destStr, connectTimeout, maxtransfertime,transferEventListener,mapAttrs);

            // Audio or recognition runs only when there is transfer audio or an activated grammar;
            // with neither, the method goes straight to waiting.
            if (StringUtils.isNotBlank(transferaudio)){
                // invoke the transfer audio before playing
                 transferPlayAndRecognizeImpl.invokeTheAudio();
            }
            if (StringUtils.isNotBlank(transferaudio) || isGrammarActivated){
                // play the transfer audio and/or recognize the input
                   transferPlayAndRecognizeImpl.playAudio();
            }
            // The stored code is the result constant's ordinal, so reordering that enum's
            // constants changes the codes seen by scripts.
            result = transferImpl.waitForTransferResult().ordinal();
            // Ends the abortable transfer-audio operation once a result exists, before the result
            // is stored.
            context.getDialogServicesAdapter().endTransferAudioAbortableOperation();

            VBTransferResult vbResult = new VBTransferResult( result );
            context.setResult( vbResult, null, 3 );
            // Must follow setResult, because setTransferVariables reads the transfer result back
            // from the context.
            this.setTransferVariables(em,transferImpl);

        } catch ( com.cisco.app.ApplicationException e ) {
            // Both dialog-service failure types become a VBExecutionException that carries only
            // the message.
            cLog.trace(("FormItemTraverser:makeBridgeTransfer(): ApplicationException" +  e.getMessage()));
            throw new VBExecutionException( e.getMessage() );
        } catch (DialogServicesException e) {
            cLog.trace(("FormItemTraverser:makeBridgeTransfer(): DialogServicesException" +  e.getMessage()));
            throw new VBExecutionException( e.getMessage() );
        } finally {
           // deactivate the grammars activated for the transfer
           context.getDialogServicesAdapter().deactivateGrammars();
        }
    }

    /**
     * Routine that parses the grammar or option elements of a transfer and
     * activates the DTMF grammar built from them.
     *
     * @param elmnt top level element choices to be extracted from
     * @return true if a grammar was activated
     */

    public boolean activateGrammarForTransfer(Element elmnt)
    {


        // Only element children are examined. The first grammar child is activated and stops the
        // walk, so options after it are ignored; option children with a dtmf attribute are
        // gathered into one DTMF grammar.
        Node child = elmnt.getFirstChild();
        Element ch = null;
        String childName = "";
        Element oneOfDTMFElmnt = null;
        String grammarName = null;
        boolean status = false;
        try{
        for (;child != null; child = child.getNextSibling())
        {

            // Text, comments and other non-element children are skipped.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            ch = (Element)child;
            childName = ch.getNodeName();
            // An option is used only when its dtmf attribute is not blank; others are logged and
            // skipped.
            if ( childName.equals("grammar") )
            {
                grammarName = this.activateGrammarElementForTransfer(elmnt, ch);
                break;
            }
            else if ( childName.equals("option") )
            {


                String dtmf = isOptionElementSupported(ch);
                if (StringUtils.isNotBlank(dtmf) )
                {
                    // The DTMF document is built on the first usable option; later options append
                    // to the one-of it returned.
                    if (fieldDTMFElmnt == null || oneOfDTMFElmnt == null)
                    {
                        // With a transfer as parent, initDOMDoc copies the transfer's parent and
                        // the transfer, so the grammar sits under a shallow copy of the transfer.
                        oneOfDTMFElmnt = initDOMDoc(elmnt, ch, "dtmf");
                    }

                    // Each key is trimmed into its own item; options with dtmf 1 and dtmf " 2 "
                    // give items 1 and 2.
                    Element itemDTMFEl = domDTMFDoc.createElement("item");
                    itemDTMFEl
                    .appendChild(domDTMFDoc.createTextNode(dtmf.trim()));
                    oneOfDTMFElmnt.appendChild(itemDTMFEl);

                }

            }
            else
            {
                continue;
            }

        }

    // Both fields are set only on the option path; the grammar-child path has already activated
    // its grammar directly.
    if (fieldDTMFElmnt != null && grammarDTMFElmnt != null)
    {
        
        // Add the activate rule to the Grammar element
        grammarName = vbGrammarHandler.handleGrammarElement(fieldDTMFElmnt, grammarDTMFElmnt,
                "dtmf", false);
    }
    // Success means the grammar handler returned a non-blank grammar name.
    if (StringUtils.isNotBlank(grammarName)) {
    	status = true;
    }
	}catch(VBExecutionException ex){
     // continuing with Bridge transfer
         cLog.trace("FormItemTraverser:activateGrammarForTransfer: continuing with Bridge Transfer : "+ ex.getMessage());
    }finally{
        
        // Cleared whether activation succeeded or threw, so a later menu or field never reuses
        // this transfer's document. A VBExecutionException from the grammar handler is only
        // logged, and false is returned.
        fieldDTMFElmnt = null;
        grammarDTMFElmnt = null;
    }
    return status;
 }


  /**
     * Activates a grammar element of a transfer in DTMF mode.
     * @param parentElmnt current element containing the child grammar
     * @param grElement Grammar Element handes the grammar element
     */
    public String activateGrammarElementForTransfer(Element parentElmnt, Element grElement) throws VBExecutionException
    {
        // The grammar is always handled in DTMF mode here, with the transfer as its parent
        // element.
        String grammarName = null;
        String mode = "dtmf";
        // Add the activate rule to the Grammar element

        grammarName = vbGrammarHandler.handleGrammarElement(parentElmnt, grElement, mode,false);

        return grammarName;
    }

  public String isOptionElementSupported(Element optnElmnt)
  {
      // Returns the raw attribute, empty when missing; a blank value is only traced, and the
      // caller decides what to skip.
      String dtmf = null;
      dtmf = optnElmnt.getAttribute("dtmf");
      if (! StringUtils.isNotBlank(dtmf) )
      {
          cLog.trace("FormItemTraverser:activateGrammarForTransfer: DTMF not specified in OPTION Element error.unsupported.format");
          
      }
    return dtmf;
  }

     /**
     * Routine that sets the variables assosiated with transfer element
     * @param em current transfer element
     * @param transferImpl holds the result of the bridge transfer
     */

    private void setTransferVariables(Element em, TransferImpl transferImpl) throws VBEvent
    {
        // Only a TransferVar is filled; any other variable type for this name is left as it is.
        String name = em.getAttribute("name");
        FormVar fmv = context.getForm().getFormVar(name);
        if(fmv instanceof TransferVar){
            TransferVar transVar = (TransferVar)fmv;
            // The Long duration is unboxed and widened to float for the variable.
            Long duration = transferImpl.getDuration();
            String utterance = transferImpl.getUtterance();
            float fDuration = duration.longValue();
            transVar.setDuration(fDuration);

            // An utterance exists only when recognition happened during the bridge, so input mode
            // is set to dtmf only in that case.
            if(utterance != null){
                transVar.setUtterance(utterance);

                // Initialisingt Transfervar inputMode to dtmf
                transVar.setInputMode("dtmf");
            }
            // Reads back the result makeBridgeTransfer has just stored, so the variable's value
            // equals the stored transfer code.
            Object obj = context.getResult();
            if(obj != null && obj instanceof VBTransferResult){
                VBTransferResult transferResult = (VBTransferResult)obj;
                transVar.setValue(transferResult.getTransferResult());
            }
        }

    }


    /**
     * Visits a record element and extracts its information, then
     * records the caller through the dialog services.
     * @param em record element which represents a record.
     * @throws VBExecutionException if a record cannot be executed.
     */
    protected void handleRecordElement(Element em, int depth)
        throws VBExecutionException
    {
        // Attributes are normalised first; prompts are queued and recording starts only after
        // that.
        String recordVarName = em.getAttribute("name");
        String beep = em.getAttribute("beep");
        String maxtime = em.getAttribute("maxtime");
        String finalsilence = em.getAttribute("finalsilence");
        String dtmfterm = em.getAttribute("dtmfterm");
        int _finalsilence;
        boolean _beep;
        boolean _dtmfterm;
        int _maxtime;

        // record variables
        _beep = true;
        // Beep is on only for exactly "true"; any other value, including a missing attribute,
        // turns it off.
        if (!"true".equals(beep))
        {
            _beep = false;
        }
        // Defaults to 4000 when absent; an unparsable value is logged and the default is kept. The
        // parsed double is truncated by the int cast.
        _finalsilence = 4000; // default 4 seconds
        if (finalsilence != null && !"".equals(finalsilence))
            try
            {
                // Only NumberFormatException is caught here; any other failure of the time parser
                // propagates.
                _finalsilence = (int)VBUtils.parseCSS2Time(finalsilence);
            }
            catch (NumberFormatException e)
            {
                cLog.trace("<record> - warning invalid finalsilence: " +
                           finalsilence + e.getMessage());
            }

        // Same rules as finalsilence, with a default of 10000.
        _maxtime = 10000; // default 10 seconds
        if (maxtime != null && !"".equals(maxtime))
            try
            {
                _maxtime = (int)VBUtils.parseCSS2Time(maxtime);
            }
            catch (NumberFormatException e)
            {
                cLog.trace("<record> - warning invalid maxtime: " +
                           maxtime + e.getMessage());
            }

        // DTMF termination stays on unless the attribute is exactly "false".
        _dtmfterm = true; //default dtmfterm is true
        if ("false".equals(dtmfterm))
        {
            _dtmfterm = false;
        }

        // Event handlers are registered and prompts queued before recording, so the queued prompts
        // play ahead of the recording.
        vbeventHandler.registerEventHandlers(em);
        if (context.getPromptFlag()) {
            queueFIPrompts(em);
        }
        try
        {
            DialogServicesAdapter dialogServicesAdapter = context.getDialogServicesAdapter();
            FileAudioDocument recordAudioDocument = null;
            ApplicationException ae = null;
            try
            {
                // The four settings go to dialog services as named parameters.
                DialogParameters param = new DialogParameters();
                param.setBooleanParam("record.beep",_beep);
				param.setIntParam("record.timeout",_maxtime);
                param.setBooleanParam("record.dtmf.term",_dtmfterm);
				param.setIntParam("record.finalsilence",_finalsilence);
                // The outer try still runs if this call fails: a dialog-services failure becomes a
                // VBExecutionException, while an ApplicationException is handled below.
                recordAudioDocument = dialogServicesAdapter.record(param);
            }
            catch (DialogServicesException e)
            {
                throw new VBExecutionException("<record> - error creating record file", e);
            }
            catch (ApplicationException e)
            {
                // An interrupted recording can still carry a recorded document inside the
                // exception; it is taken out and kept, and the exception is held back until the
                // variable and result are set.
                recordAudioDocument = (FileAudioDocument)e.get("com.cisco.dialogservices.DialogServices.recorded.doc");
                e.remove("com.cisco.dialogservices.DialogServices.recorded.doc");

                ae = e;
            }

            // Does nothing when no document was returned, leaving the record variable unset.
            handleRecordedAudioDocument(recordVarName, recordAudioDocument);

            VBRecordResult res = new VBRecordResult();
            // The record result, code 4, is stored before any deferred exception is raised, so it
            // exists even when a hangup event follows.
            context.setResult( res, null, 4 );

            // Only now is a held-back exception turned into an event or execution error.
            handleRecordApplicationException(ae);
        }
        catch ( VBEvent vbe )
        {
            // VBEvents from filling the variable or from the deferred exception are dispatched at
            // this depth; a VBExecutionException passes through to the caller.
            vbeventHandler.handleEvent( vbe, depth );
        }
    }

    private void handleRecordApplicationException(ApplicationException ae)
        throws VBExecutionException
    {

        // No deferred exception means the recording finished normally.
        if (ae == null)
            return;

        // An inactive contact is reported as a hangup event first, before the interruptible check.
        if ((Object) ae instanceof ContactInactiveException)
        {
            throw new VBEvent("ContactInactiveException in record()",
                              "connection.disconnect.hangup");
        }

        // When the context was marked interruptible, the interruption is cleared and the flag
        // reset before a hangup event is raised, so the next operation does not see a stale
        // interruption.
        if (context.isInterruptible() )
        {
            context.getDialogServicesAdapter().clearInterruption();
            context.setInterruptible(false);

            throw new VBEvent("Telephone is hangup in record()",
                              "connection.disconnect.hangup" );
        }

        // Any other application failure is fatal to execution rather than a catchable event.
        throw new VBExecutionException("<record> - Exception in record()", ae);
    }


    private void handleRecordedAudioDocument(String recordVarName, FileAudioDocument recordAudioDocument)
            throws VBExecutionException
    {
        // A null document leaves the record variable untouched.
        if (recordAudioDocument!=null)
        {
            // The form variable for this name is cast to RecordVar, so it must have been created
            // as a record variable.
            RecordVar rv = (RecordVar)context.getForm().getFormVar(recordVarName);
            rv.setFileAudioDocument(recordAudioDocument);

            // record duration
            long duration = VBUtils.getAudioFileDuration(recordAudioDocument.getFile());
            // The duration is derived from the recorded file, and the size is taken from the file
            // length.
            rv.setDuration(duration);

            // set size
            rv.setSize(recordAudioDocument.getFile().length());

            // set termchar
            rv.setTermchar(recordAudioDocument.getTermChar());

            // set maxtime
            rv.setMaxtime(recordAudioDocument.isTimedOut());

            // Confidence stays 0 and the utterance is left unset unless recognition produced a
            // non-empty utterance.
            float confidence = 0.0f;
            if (null != recordAudioDocument.getUtterance() &&
                !"".equals(recordAudioDocument.getUtterance()))
            {

                // set confidence if there is an utterance
                try {
                    confidence = recordAudioDocument.getConfidence();
                    // Valid confidence lies in [0, 1]; a value such as 1.2 raises
                    // NumberFormatException, which the catch immediately turns into a
                    // VBExecutionException.
                    if (confidence < 0 || confidence > 1) {
                        throw new java.lang.NumberFormatException("<record> confidence = " +
                                                           "'" +
                                                           recordAudioDocument.getConfidence().toString()
                                                           + "'");
                    }
                } catch (NumberFormatException e) {
                    throw new VBExecutionException("<record> - error extracting confidence level from recognized utterance", e);
                }

                // set utterance
                rv.setUtterance(recordAudioDocument.getUtterance());

                rv.setConfidence(confidence);
            }

            // The full trace, including the utterance, is written only at the XDEBUG3 level.
            if (cLog.isEnabled(VBLog.XDEBUG3))
            {
                cLog.trace(
                           recordVarName +
                           " recorded document: " + recordAudioDocument.getFile() +
                           " duration: " + duration +
                           " termchar: " + "'" + recordAudioDocument.getTermChar() + "'" +
                           " utterance: " + "'" + recordAudioDocument.getUtterance() + "'" +
                           " confidence: " + "'" + confidence + "'"
                           );
            }
        }
    }


    /**
     * <object> classid should point to a part that can provide the service.
     * @param object Object element for processing.
     */
    protected void handleObjectElement(Element object, int depth) throws VBExecutionException
    {
        String name = object.getAttribute("name");
        String classId = object.getAttribute("classid");

        String clazz = getServiceName(classId);

        vbeventHandler.registerEventHandlers(object);
        if (context.getPromptFlag()) {
            queueFIPrompts(object);
        }
        // Queued prompts are played with barge-in before the parameters are evaluated and the
        // service runs.
        mediaReqHandler.playAndBargeIn();
        // Parameters come from every param and var element under the object, with params taking
        // precedence.
        Params params = getObjectParams(object);

        Object appUriVal = params.get("app-uri");
        String service = getServiceName(appUriVal);

        if (cLog.isEnabled(VBLog.XDEBUG1))
        {
            cLog.trace("FormItemTraverser.handleObjectElement() service = " + service);
        }
        ObjectVar objVar = null;
        // Only one classid is supported; within it, dummyobj just binds the variable, probe checks
        // a server, and cvp_cc forwards to call control. Anything else is dispatched as
        // error.unsupported.objectname.
        if ("com.cisco.callhandoff".equalsIgnoreCase(clazz))
        {

            if ("dummyobj".equalsIgnoreCase(service))
            {
                objVar = (ObjectVar)context.getForm().getFormVar(name);
            }
            else if ("probe".equalsIgnoreCase(service))
            {
                String server = getStringParam(params.get("server"));
                String protocol = getStringParam(params.get("protocol"));
                // A missing or non-numeric port or timeout becomes 0 through getIntegerParam.
                int port = getIntegerParam(params.get("port"));
                int timeout = getIntegerParam(params.get("timeout"));

                objVar = (ObjectVar)context.getForm().getFormVar(name);
                execProbeService(objVar, protocol, server, port, timeout);
            }
            else if ("cvp_cc".equalsIgnoreCase(service))
            {
                objVar = (ObjectVar)context.getForm().getFormVar(name);
                handleCcbEvents(params, objVar);
            }
            else
                vbeventHandler.handleEvent(
                                           new VBEvent( "classid=" + clazz
                                                      + ", service="
                                                      + service, "error.unsupported.objectname" ),
                        depth);
        }
        else
            vbeventHandler.handleEvent(
                                       new VBEvent("classid=" + clazz,
                                                   "error.unsupported.objectname"),
                    depth);

        // objVar stays null on the unsupported paths, so no result is stored when the event
        // handler has taken over.
        if (objVar != null)
        {
            objVar.setDefined(true);
            // The service name is exposed as the object's return property, and result code 2 is
            // stored.
            objVar.setNameValue("return", service);

            VBObjectResult result = new VBObjectResult();
            context.setResult( result, null, 2 );
        }
    }

    private void handleCcbEvents(Params params, ObjectVar objVar) throws VBExecutionException
    {
        // The arg-string parameter is cast to String and searched directly, so it is expected to
        // be present and textual.
        Object argStringVal = params.get("arg-string");
        String argString = (String) argStringVal;

        if (cLog.isEnabled(VBLog.XDEBUG1))
        {
            cLog.trace("FormItemTraverser.handleObjectElement() argString is " + argString);
        }

        // Substring tests run in this order and the first match wins; an arg-string matching none
        // of them leaves the variable's argstring unset.
        if (argString.contains("type=probe"))
        {
            handleProbeEvent(params, objVar, argString);
        }
        else if(argString.contains("type=disconnect"))
        {
            handleCcbCommonEvent(params, objVar, "disconnect", argString ) ;
        }
        else if(argString.contains("type=intercept"))
        {
            handleCcbCommonEvent(params, objVar, "intercept", argString);
        }
        else if(argString.contains("type=nointercept"))
        {
            handleCcbCommonEvent(params, objVar, "nointercept", argString);
        }
        else if(argString.contains("type=reconnect"))
        {
            handleCcbCommonEvent(params, objVar, argString, argString);
        }
        else if(argString.contains("type=wait"))
        {
            handleCcbCommonEvent(params, objVar, argString, argString);
        }
    }

    private void handleProbeEvent(Params params, ObjectVar objVar, String argString)
            throws VBExecutionException
    {

        // The one-entry map is passed to call control as given; nothing from params or the
        // arg-string goes into it.
        Map<Integer,Integer>  m = new HashMap<Integer,Integer>();
        m.put(10,10);
        String val = null;
       try
       {
          // Call control returns the probe header text, stored as argstring; failures surface as a
          // VBExecutionException with no event.
          val = callHandler.ccbCallHandler("probe", m);

       }
       catch ( com.cisco.app.ApplicationException e )
       {
           if (cLog.isDebugTraceEnabled())

           {
           cLog.trace("FormItemTraverser.handleObjectElement() Error while executing probe event");
           }

           throw new VBExecutionException("PROBE Event handling failed");

        }

          if (cLog.isEnabled(VBLog.XDEBUG1))
          {
              cLog.trace("FormItemTraverser.handleObjectElement() Probe header is " + val);
          }

          objVar.setNameValue("argstring", val);


    }
    private void handleCcbCommonEvent(Params params, ObjectVar objVar, String event, String argString)
            throws VBExecutionException
    {

        // Same request shape as the probe event, but with the given event name.
        Map<Integer,Integer>  m = new HashMap<Integer,Integer>();
        m.put(10,10);
       try
       {
          String val = null;
          val = callHandler.ccbCallHandler(event, m);

          // argstring is set only when call control returns without an exception.
          objVar.setNameValue("argstring", val);

       }
       catch ( com.cisco.app.ApplicationException e )
       {
           if (cLog.isDebugTraceEnabled())
           {
           cLog.trace("FormItemTraverser.handleObjectElement() Error while executing " + event + " event");
           }

           throw new VBExecutionException(event + " Event handling failed");
        }
    }

    private void execProbeService(ObjectVar objVar, String protocol, String server, int port, int timeout)
    {
        // success stays false when argument or URL errors are swallowed below, so such errors
        // report DOWN rather than failing the item.
        boolean success = false;
        try
        {

            VXMLServerProbeRequest probReq = new VXMLServerProbeRequest(protocol, server, port, timeout);
            success = probReq.probe();
        }
        catch (InvalidArgumentException e)
        {
        }
        catch (MalformedURLException e)
        {
        }
        // The object variable always receives a status of UP or DOWN from this method.
        objVar.setNameValue("status",(success? "UP":"DOWN"));
    }

    private int getIntegerParam(Object object)
    {
        // Accepts an Integer or a numeric String; for example "5060" gives 5060, while "abc", null
        // or any other type gives 0.
        int param = 0;
        try
        {
            if(object instanceof Integer)
            {
                param = ((Integer) object).intValue();
            }
            if(object instanceof String)
            {
                String strVal = (String) object;
                param = Integer.valueOf(strVal).intValue();

            }
        }
        catch (NumberFormatException e)
        {
            // return 0 value
        }

        return param;
    }

    private String getStringParam(Object object)
    {

        // Any non-String value, including null, becomes an empty string.
        String param = "";
        if(object instanceof String)
        {
            param = (String) object;
        }
        return param;
    }

    private String getServiceName(Object appUriVal)
    {
        String serviceName = "";
        if (appUriVal instanceof String)
        {
            String uri = (String) appUriVal;
            int indx = uri.indexOf("builtin://");
            if (indx != -1)
            {
                indx = indx + "builtin://".length();
                serviceName = uri.substring(indx);
            }
        }
        return serviceName;
    }

    private void playQueuedPrompt() throws VBEvent
    {
        // Returns silently with no context or no dialog services adapter, so callers can use it
        // unconditionally.
        if (context == null) return;

        DialogServicesAdapter dialogServicesAdapter = context.getDialogServicesAdapter();
        if (dialogServicesAdapter == null) return;

        try
        {

            VBDialogParameters params = context.getStdParameters();
            // Plays whatever prompts are queued, using the context's standard dialog parameters.
            dialogServicesAdapter.play(params);
        }
        catch (ApplicationException e)
        {
            cLog.trace(e.getMessage(), e);
            // Application failures are checked for hangup conditions; any other case only logs and
            // lets execution continue.
            handleApplicationException(e);
        }
        catch (DialogServicesException e)
        {
            cLog.trace(e.getMessage(), e);
            throw new VBEvent("Channel is not alive.", "connection.disconnect.hangup");
        }
        finally
        {
            // The prompt queue is cleared whatever the outcome, so the same prompts are never
            // replayed by a later play.
            dialogServicesAdapter.clearPrompts();
        }
    }

    private void handleApplicationException(ApplicationException ae) throws VBEvent
    {
        // An inactive contact becomes a hangup event.
        if ((Object) ae instanceof ContactInactiveException)
        {
            throw new VBEvent("ContactInactiveException in fetchaudio ()",
                "connection.disconnect.hangup");
        }

        // An interruptible context is reset before raising a hangup; in every other case this
        // method returns and the failure is ignored.
        if (context.isInterruptible())
        {
            context.getDialogServicesAdapter().clearInterruption();
            context.setInterruptible(false);
            throw new VBEvent("Channel is not alive.",
               "connection.disconnect.hangup");
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * <subdialog> - creates a request object for the subdialog document,
     * adds the query string parameters, the namelist variables and the
     * {@code <param>}/{@code <var>} values, then invokes the subdialog through
     * the voice browser and stores the returned values in the subdialog
     * variable.
     * <p>
     * Attributes:</p>
     * <dl>
     * <dt>name</dt>                <dd>The name of the returned variable.</dd>
     * <dt>namelist</dt>            <dd>List of variables to send.</dd>
     * <dt>src/srcexpr</dt>         <dd>The subdialog URI or an expression for it.</dd>
     * <dt>method</dt>              <dd>"get" or "post".</dd>
     * <dt>enctype</dt>             <dd>Content type of the request.</dd>
     * <dt>fetchtimeout</dt>        <dd>Timeout on fetch.</dd>
     * <dt>maxage</dt>              <dd>Max document age to use from cache.</dd>
     * <dt>maxstale</dt>            <dd>Max document age to use from cache.</dd>
     * <dt>fetchaudio</dt>          <dd>Used to play audio while fetching the next
     *      document.</dd>
     * </dl>
     *
     * @param em subdialog element being traversed.
     * @param depth recursion depth of the invoked documents.
     * @throws VBExecutionException Thrown if a exception is caught by the
     *      voice browser in its processing of the call that cannot be passed
     *      to the calling document.
     */
    protected void handleSubdialogElement(Element em, int depth) throws VBExecutionException
    {
        String name = em.getAttribute("name");
        String namelist = em.getAttribute("namelist");
        Attr srcAttr = em.getAttributeNode("src");
        Attr srcexprAttr = em.getAttributeNode("srcexpr");
        String src = null;
        String method = em.getAttribute("method");
        // A missing method attribute is treated as get.
        if(method.isEmpty()){
        method="get";
        }
        String enctype = em.getAttribute("enctype");

        String fetchtimeout = em.getAttribute("fetchtimeout");

        // fetchhint is currently ignored

        String fetchaudio = em.getAttribute("fetchaudio");
        // When fetch audio resolves, already queued prompts are played first; this item's own
        // prompts are queued after that.
        fetchaudio = FetchWithAudio.findFetchAudioURI(context, fetchaudio);
        if ( fetchaudio != null ) {
            playQueuedPrompt();
        }

        String maxage = em.getAttribute("maxage");
        String maxstale = em.getAttribute("maxstale");

        vbeventHandler.registerEventHandlers(em);
        if (context.getPromptFlag()) {
            queueFIPrompts(em);
        }
        // Attribute nodes, not values, are tested, so a present but empty src still counts as
        // given and is rejected by the length check below.
        if ( srcAttr != null && srcexprAttr != null ) {
            throw new VBEvent("<subdialog> can specify only one src or srcexpr attribute.", "error.badfetch");
        } else if ( srcAttr == null && srcexprAttr == null ) {
            throw new VBEvent("<subdialog> src or srcexpr attribute not specified.", "error.badfetch");
        }
        // srcexpr is evaluated by the script engine; a null or empty result is an error.badfetch
        // event.
        if ( srcexprAttr != null ) {
            String srcexprStr = srcexprAttr.getValue();
            src = this.script.evalString(srcexprStr, -1);
            if ( src == null || src.length() <= 0 ) {
                throw new VBEvent("<subdialog> invalid srcexpr attribute specified.", "error.badfetch");
            }
        } else {
            src = srcAttr.getValue();
            if ( src == null || src.length() <= 0 ) {
                throw new VBEvent("<subdialog> invalid src attribute specified.", "error.badfetch");
            }
        }

        if (cLog.isEnabled(VBLog.XDEBUG1))
        {
            cLog.trace(
                "FormItemTraverser.handleSubdialogElement():  orig src="
                + src);
        }
        // src="url"  or src="url?param1=val1&param2=val2"

        // seperate url from parameters
        String realDest = null;
        String extraParams = null;
        int index = -1;
        int index2 = -1;
        // Splits at the first '?' only when it is not the first character and an '=' follows it.
        // For example sub.vxml?a=1&b=2 gives sub.vxml and a=1&b=2, while sub.vxml?flag keeps the
        // whole src unchanged.
        index = src.indexOf('?');
        if (index < 1)
        {
            // no params
        }
        else if ((index2=src.indexOf('=', index)) >= 0)
        {
            // extraParams keeps everything after '?', including pairs that are later skipped for
            // lacking '='.
            realDest = src.substring(0, index);
            extraParams = src.substring(index+1);
        }
        else
        {
            // no name=value pair after '?', the whole src is used
        }





        if (realDest != null)
        {
            src = realDest;
        }

        if (cLog.isEnabled(VBLog.XDEBUG1))
        {
            cLog.trace(
                "FormItemTraverser.handleSubdialogElement():  req's src="
                + src);
        }

        // The request is resolved relative to the current document URI.
        URIRequest req = context.getBrowser().createRequest(context.getURI(), src);

        // A method other than get or post, in any letter case, leaves the request's own default
        // method.
        if ("get".equalsIgnoreCase(method))
        {
            req.setMethod("GET");
        }
        else if ("post".equalsIgnoreCase(method))
        {
            req.setMethod("POST");
        }

        if ( enctype.length() > 0 )
        {
            // The variant spelled without the hyphen is normalised to the standard form-urlencoded
            // type before it is set.
            if ( "application/x-www-formurlencoded".equals(enctype) )
            {
                enctype = "application/x-www-form-urlencoded";
            }
            req.setContentType(enctype);
        }

        // add the parameters taken from the query string of src
        if (extraParams != null && extraParams.length() >= 1)
        {
            if (cLog.isDebugTraceEnabled())
            {
                cLog.trace(
                    "FormItemTraverser.handleSubdialogElement():  req's extraParams=" +
                     extraParams
                    );
            }

            // Each &-separated piece needs an '=' and both a non-empty name and a non-empty value;
            // for example a=1&b=&c adds only a=1. Values are passed on without URL decoding.
            StringTokenizer st = new StringTokenizer(extraParams, AMPERSAND);
            while (st.hasMoreTokens())
            {
                String aPair = st.nextToken();
                int equalSign = aPair.indexOf('=');
                if (equalSign < 0)
                {
                    continue;
                }
                String aName = aPair.substring(0, equalSign);
                String value = aPair.substring(equalSign+1);
                // Pieces failing this test are dropped without error.
                if (aName.length() >= 1 && value.length() >= 1)
                {
                    req.addParameter(aName, value);
                }
            }
        }

        // namelist is split on spaces. Form variables go through addFormParameter, which depends
        // on their type; other names are evaluated as script expressions and sent as strings.
        if ( namelist != null && namelist.length() > 0 )
        {
            FormContext form = context.getForm();
            StringTokenizer stok =
                new StringTokenizer(namelist, " ");
            while ( stok.hasMoreTokens() )
            {
                String tname = stok.nextToken();
                // tryGetFormVar lets non-form names fall through to script evaluation instead of
                // failing.
                FormVar fv = form.tryGetFormVar(tname);
                if ( fv != null )
                {
                    addFormParameter(req, form, fv);
                }
                else
                {
                    // The name itself is the expression, so a name the script cannot resolve
                    // raises whatever the script engine throws.
                    String value = this.script.evalString(tname, -1);
                    req.addParameter(tname, value);
                }
            }
        }

        // param children override var children with the same name.
        Params params = getSubdialogParams(em);

        // The fetch timeout comes from the attribute, or from the context when the attribute is
        // empty.
        long _fetchtimeout = GotoRequest.getFetchTimeout(context, fetchtimeout);
        req.setTimeout(_fetchtimeout);

        FetchWithAudio fwa = null;
        // Fetch audio timing properties are read only when fetch audio is in use; otherwise a null
        // FetchWithAudio is set on the request.
        if ( fetchaudio != null ) {
            long _fetchaudiodelay =
                GotoRequest.getFetchAttr(context, "fetchaudiodelay", null);
            long _fetchaudiominimum =
                GotoRequest.getFetchAttr(context, "fetchaudiominimum", null);
            fwa = new FetchWithAudio( context, fetchaudio, _fetchtimeout,
                                            _fetchaudiodelay, _fetchaudiominimum );
        }
        req.setFetchWithAudio(fwa);

        // Cache limits come from maxage and maxstale, with an empty third argument.
        req.setFetchCachingAttr(context.getCachingAttr(maxage, maxstale, ""));


        // Subdialog requests carry no submit or show-document parts.
        InvokeAddress addr = new InvokeAddress(req, /*submit*/null, /*showdoc*/null);

        invokeSubdialog (name, addr, params, depth);
    }

    /**
     * Add a single form parameter to a request being built.
     */
    private void addFormParameter( URIRequest req,
                                      FormContext form,
                                      FormVar fv )
        throws VBExecutionException
    {
        // Field values may expand into several parameters, recordings become file parameters, and
        // subdialog results are flattened; any other variable type adds nothing.
        String name = fv.getName();
        String value = null;
        if (fv instanceof FieldVar)
        {
            value = form.getVarStringValue(name);
        	getFieldValues(req,name,value);
        }
        else if (fv instanceof RecordVar)
        {
                RecordVar rv = (RecordVar)fv;
                // A record variable with nothing recorded is skipped rather than sent empty.
                if (rv.getFileAudioDocument() == null)
                {
                    return;
                }
                req.addFileParameter(name, rv.getFileAudioDocument().getFile());
        }
        else if (fv instanceof SubdialogVar)
        {
            // Each returned property is sent as name.property; a subdialog variable sd with ids x
            // and y yields sd.x and sd.y.
            SubdialogVar sv = (SubdialogVar)fv;
            Object[] objarrIDs = sv.getIds();
            for (Object object : objarrIDs)
            {
                String varname = object.toString();
                String varvalue = sv.get(varname).toString();
                req.addParameter(name + '.' + varname,
                                 varvalue);
            }
        }
    }
    

    private void getFieldValues(URIRequest req, String name, String values)
    {
    	// A value without '&' is sent under the field's name. Otherwise each name=value piece is
    	// sent under its own key and the field name is not used, so field f with a=1&b=2 sends a=1
    	// and b=2.
    	if(null != values && null != req && null != name)
    	{
    		String[] strs = values.split(AMPERSAND);
    		// String.split drops trailing empty strings, so abc& yields a single piece and is sent
    		// whole as f=abc&.
    		if(strs.length == 1)
    		{
    			req.addParameter(name, values);
    		}
    		else
    		{
				for (String str : strs)
    			{
    				String[] data = str.split(EQUAL);
    				// Pieces without exactly one '=' are skipped; a=1=2 splits into three parts
    				// and is dropped.
    				if(data.length == 2)
				    {	
	    				String key = data[0];
	    				String value = data[1];
	    				if((key == null || key.isEmpty()) && (value == null))	    					
	    				{
	    					continue;
	    				}
	    				req.addParameter(key, value);
				    }
    			}
    		}
    	}
    }

    /**
     * subdialogs Uses <var> subelements to construct a table of variables.
     */
    private Map<String, Object> getSubdialogVars(Element subdialog)
        throws VBExecutionException
    {
        // get list of parameters
        Map<String, Object> ht = new HashMap<String, Object>();
        // Only direct var children are read, unlike the object path, which searches all
        // descendants.
        for (Node child = subdialog.getFirstChild(); child != null;
             child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.ELEMENT_NODE) {continue;}
            Element elm = (Element)child;
            String nodeName = elm.getNodeName();

            if (nodeName.equals("var"))
            {
                String name = elm.getAttribute("name");
                String expr = elm.getAttribute("expr");
                // A var with an expression is evaluated now; one without an expression is skipped,
                // and a later var of the same name overwrites an earlier one.
                if ( expr.length() > 0 )
                {
                    Object exprValue = this.script.eval(expr, -1);
                    ht.put(name, exprValue);
                }
                else
                    continue;
            }
        }
        return(ht);
    }
    /**
     * subdialogs Uses <param> subelements to construct a table of parameters.
     */
    private Params getSubdialogParam(Element subdialog)
        throws VBExecutionException
    {
        // get list of parameters
        Params params = new Params();
        // Only direct param children are read; a param without a name is an error.semantic event.
        for (Node child = subdialog.getFirstChild(); child != null;
             child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.ELEMENT_NODE) {continue;}
            Element elm = (Element)child;
            String nodeName = elm.getNodeName();

            if (nodeName.equals("param"))
            {
                String name = elm.getAttribute("name");
                String expr = elm.getAttribute("expr");
                String value = elm.getAttribute("value");
                Attr value_attr = elm.getAttributeNode("value");

                if (name.length() <= 0)
                {
                    throw new VBEvent("<param> name is not defined.",
                                      "error.semantic");
                }

                // A present value attribute, even an empty one, wins over expr; a repeated name
                // with value replaces the earlier entry through set.
                if(value_attr != null) {
                    if(params.get(name) != null)
                    {
                        params.set(name,value);
                    }
                    else
                    {
                        params.add(name,value);
                    }
                }
                else {
                    // Without a value attribute an expression is required, and its evaluated
                    // result is stored, not the expression text.
                    if ( expr.length() <= 0 ) {
                       throw new VBEvent("<param> must define value or expr.",
                                   "error.semantic");
                    }
                    Object expr_value = this.script.eval(expr, -1);
                    params.add(name, expr_value);
                }
            }
        }
        return(params);
    }
   /**
    * subdialog Uses <var> and <param> subelements to construct a set of
    * parameters. A <param> takes precedence over a <var> of the same name.
    */
    
    protected Params getSubdialogParams(Element subdialog)
        throws VBExecutionException
    {
         // Vars are evaluated before params, so var expressions run even when a param of the same
         // name later overrides them.
         Map<String, Object> ht = this.getSubdialogVars(subdialog);
         Params params = this.getSubdialogParam(subdialog);
         Iterator it = params.iterator();

         // Removes from the var table every name a param already supplies.
         while (it.hasNext()) {
            Map.Entry<String, Object> nvPair = (Map.Entry<String, Object>) it.next();
            String name = nvPair.getKey();
            if (ht.containsKey(name)) {ht.remove(name);}
         }
         // The remaining vars are appended after the params; for example var a, var b and param a
         // give a from the param, then b.
         Iterator varIt = ht.entrySet().iterator();
         while (varIt.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String,Object>)varIt.next();
                params.add(entry.getKey(), entry.getValue());
         }
         return (params);
       }


    /**
     * Uses the <param> and <var> subelements of an <object> element to
     * construct a table of parameters.
     */
    private Params getObjectParams(Element object)
        throws VBExecutionException
    {
        // Unlike subdialogs, object var values stay as unevaluated expression text.
        Map<String, String> ht = extractVariables(object);

        Params params = extractParams(object, ht);

        for (Map.Entry<String, String> entry : ht.entrySet()) {
            params.add(entry.getKey(), entry.getValue());
        }

        return(params);
    }

    private Params extractParams(Element object, Map<String, String> ht)
        throws VBExecutionException {
        // get list of parameters
        NodeList list = object.getElementsByTagName("param");
        // getElementsByTagName matches param elements at any depth below the object, in document
        // order.
        Params params = new Params();
        int limit = list.getLength();
        for (int i=0; i < limit; ++i)
        {
            Element elm = (Element)list.item(i);
            String name = elm.getAttribute("name");
            String expr = elm.getAttribute("expr");
            String value = elm.getAttribute("value");
            Attr valueAttr = elm.getAttributeNode("value");

            if (name.length() <= 0) {
                throw new VBEvent("<param> name is not defined.",
                        "error.semantic");
            }

            // Giving both a non-empty value and a non-empty expr is an error.badfetch event.
            if (value != null && value.length() > 0 && expr != null
                    && expr.length() > 0) {
                throw new VBEvent(
                        "<param> Exactly one of expr or value must be specified",
                        "error.badfetch");
            }

            // A param removes any var of the same name from the table, so the merge in
            // getObjectParams keeps only the param.
            if (valueAttr != null) {
                if(params.get(name) != null) {
                    params.set(name, value);
                }
                else {
                    params.add(name, value);
                }

                if (ht.containsKey(name)) {
                    ht.remove(name);
                }
            }
            else {
                if (expr != null && expr.length() <= 0) {
                    throw new VBEvent("<param> must define value or expr.",
                            "error.semantic");
                }

                Object exprValue = this.script.eval(expr, -1);
                params.add(name, exprValue);
                if (ht.containsKey(name) ) {
                    ht.remove(name);
                }
            }
        }
        return params;
    }

    private Map<String, String> extractVariables(Element object) {
        // Every var below the object is collected; a var without an expression is left out.
        NodeList varList = object.getElementsByTagName("var");
        int limit = varList.getLength();
        Map<String, String> ht = new HashMap<String, String>(limit);
        for (int i=0; i<limit; ++i)
        {
            Element elm = (Element)varList.item(i);
            String name = elm.getAttribute("name");
            String expr = elm.getAttribute("expr");
            // The expression text is stored as the value without evaluation.
            if ( expr.length() > 0 )
            {
                ht.put(name, expr);
            }
        }
        return ht;
    }


    /**
     * Invokes the subdialog and stores its returned values.
     * @param varname name of the subdialog variable in current dialog.
     * @param addr destination URI or other request.
     */
    private void invokeSubdialog (String varname, InvokeAddress addr, Params params,
                                    int depth)
        throws VBExecutionException
    {
        // A subdialog hands back its outcome by throwing ReturnEvent; a normal return leaves rtn
        // null.
        ReturnEvent rtn = null;

        try
        {
            if (cLog.isEnabled(VBLog.XDEBUG1))
            {
                cLog.trace(
                        "Invoke subdialog["+varname+"]"+'\n'
                        +"  "+addr+'\n'
                        +"  Params: "+params
                        );
            }

            // The invocation runs the subdialog at the given depth and returns only after it ends.
            context.getVoiceBrowser().invokeSubdialog(addr, params, depth);
        }
        catch (ReturnEvent e)
        {
        	rtn = e;
        }

        if (cLog.isDebugTraceEnabled())
        {
            cLog.trace("Return from subdialog["+varname+"]");
        }

        // The variable is marked defined before any returned event is examined, so it is defined
        // even when the subdialog ended with an event.
        SubdialogVar sv = (SubdialogVar)context.getForm().getFormVar(varname);
        sv.setDefined(true);

        // A returned event is rethrown here with the same message and event name, without storing
        // an object result.
        if ( rtn != null && rtn.getEvent() != null )
        {
            throw new VBEvent(rtn.getMessage(), rtn.getEvent());
        }

        // Result code 2 is stored even when the subdialog returned nothing.
        VBObjectResult res = new VBObjectResult();
        context.setResult( res, null, 2 );

        // No ReturnEvent, or one without a result, leaves the variable defined but without
        // properties.
        if ( rtn == null ) {
            return;
        }

        if ( rtn.getResult() == null ) {
            return;
        }

        // Each returned name and value becomes a property of the subdialog variable; names not
        // returned stay unset.
        Params result = rtn.getResult();
        Enumeration<NameValuePair> e = result.elements();
        while ( e.hasMoreElements() )
        {
            NameValuePair pair = e.nextElement();
            sv.setNameValue(pair.name, pair.value);
        }
    }

    /**
     * All of the menu entities are handled here.  The choice grammars are
     * built and activated and, unless the document is being initialized,
     * the prompts are played and the caller's input is recognized.
     * @param menu incoming menu element from DOM.
     */
    protected void handleMenuElement(Element menu, boolean initDoc, int depth)

        throws VBExecutionException
    {
        VBNlsmlResult nlsmlResult = null;
        String scope = menu.getAttribute("scope");
        String dtmf  = menu.getAttribute("dtmf");
        String accept = menu.getAttribute("accept");
        // A missing or unrecognised accept value is treated as exact.
        if (accept == null ||
            accept.length() == 0 ||
            !(accept.equalsIgnoreCase("exact") ||
                accept.equalsIgnoreCase("approximate"))
            ) {
            accept = "exact";
        }
        // When initDoc is set, no handlers are registered, no prompts are queued and no
        // recognition happens; only the choice grammars are built.
        if (!initDoc)
        {
            vbeventHandler.registerEventHandlers(menu);
        }
        if (!initDoc && context.getPromptFlag()) {
            queueFIPrompts(menu);

        }

        boolean bGenerateDTMF = false;


        // Automatic DTMF numbering is on only for exactly "true".
        bGenerateDTMF = ("true".equals(dtmf)) ? true : false;

        Vector choiceVct = null;
        Element oneOfEl = null;
        Element oneOfDTMFEl = null;
        // Automatic DTMF keys start at 1, and a choice gets a DTMF item only while the counter is
        // below 10, so at most keys 1 to 9 are generated.
        int dtmfCount  = 1;


      /***********************************
        -  choice handling
        -
        -  The algorithm for this handling is as follows for a given menu:
        -
        -  For each choice
        -      If the choice has dtmf attribute
        -          add the dtmf key to DTMF Mode Grammar
        -      end if
        -      If Choice is not empty
        -          add the choice grammar to Voice Mode Grammar
        -          according to the accept attribute
        -      end if
        -  End for
        *************************************/

        String grammar = null;

        try
        {
            Node child = menu.getFirstChild();
            Element ch = null;
            for (;child != null; child = child.getNextSibling())
            {
                if (child.getNodeType() != Node.ELEMENT_NODE) {continue;}
                ch = (Element)child;
                String childName = ch.getNodeName();


                if ( childName.equals("choice") )

                {

                    // Matches grammar elements at any depth within the choice; each goes to the
                    // grammar handler and the choice's text is then ignored.
                    NodeList grNList = ch.getElementsByTagName("grammar");

                    String choiceDTMF  = null;
                    String choiceAccept = null;

                    choiceDTMF = ch.getAttribute("dtmf");

                    choiceAccept = ch.getAttribute("accept");

                    // A choice without a valid accept inherits the menu's.
                    if (choiceAccept == null    ||
                        choiceAccept.length() == 0  ||
                        !(choiceAccept.equalsIgnoreCase("exact")    ||
                        choiceAccept.equalsIgnoreCase("approximate")))
                    {
                        // set choice to mode that is in menu...
                        choiceAccept = accept;
                    }

                    if (grNList != null && grNList.getLength() > 0)
                    {
                        int length = grNList.getLength();
                        int index = 0;

                        while (index++ < length)
                        {
                            vbGrammarHandler.handleGrammarElement (ch,(Element)grNList.item(index -1), null, false);
                        }
                    }
                    else
                    {
                        // The grammar text is every text node below the choice, concatenated in
                        // document order.
                        grammar = this.getPCDATA(ch);

                        if ( (((choiceDTMF != null) &&
                                (choiceDTMF.length() > 0) ) || (bGenerateDTMF)) && (dtmfCount <10))
                        {
                            grammar = getPCDATA(ch);
                            String PROLOG="";
                            cLog.trace("FormItemTraverser:handlMenuElement(): adding dtmf choice grammar string = " + grammar);
                            // With an empty text argument this yields the choice's dtmf, or an
                            // empty vector when there is none or when accept is approximate.
                            choiceVct = this.addChoiceGrammar(ch, PROLOG, choiceDTMF, choiceAccept);
                            if (fieldDTMFElmnt == null || oneOfDTMFEl == null)
                            {

                                // menu node is root
                                oneOfDTMFEl = initDOMDoc(menu,ch,"dtmf");

                            }

                            Enumeration enumVct = choiceVct.elements();
                            String tempStr = "";
                            // An empty vector makes the choice take the next automatic key; with
                            // dtmf="true" and three plain choices the items are " 1", " 2" and "
                            // 3".
                            if (enumVct.hasMoreElements() == false)
                            {
                                tempStr = Integer.toString(dtmfCount++);

                                Element itemEl = domDTMFDoc.createElement("item");
                                itemEl
                                .appendChild(domDTMFDoc.createTextNode(' ' + tempStr.trim()));
                                oneOfDTMFEl.appendChild(itemEl);

                            }
                            while (enumVct.hasMoreElements())
                            {
                                tempStr = (String)enumVct.nextElement();
                                // Under dtmf="true" an explicit choice key must be *, # or 0; any
                                // other key, such as 5, is an error.badfetch event.
                                if (!"*".equals(tempStr) && !"#".equals(tempStr) && !"0".equals(tempStr) )
                                {
                                    if (bGenerateDTMF) throw new VBEvent ( "Menu dtmf=true and choice dtmf is not *, #, or 0.", "error.badfetch");
                                }

                                Element itemEl = domDTMFDoc.createElement("item");
                                itemEl
                                .appendChild(domDTMFDoc.createTextNode(' ' + tempStr.trim()));
                                oneOfDTMFEl.appendChild(itemEl);
                            }
                        }
                        // The voice entry is the whole text for exact accept with ASR. Without ASR
                        // it comes from an empty dtmf and is therefore empty. For approximate
                        // accept it is every in-order subset of the words.
                        choiceVct = this.addChoiceGrammar(ch, grammar, "", choiceAccept);
                        // A voice document is built when there are items or when ASR is supported,
                        // even if no items result.
                        if ( (!choiceVct.isEmpty() ) || context.isASRSupported())
                        {
                            cLog.trace("FormItemTraverser:handlMenuElement(): choice grammar string = " + grammar);
                            if (fieldElmnt == null || oneOfEl == null)
                            {
                                // menu node is the root
                                oneOfEl = initDOMDoc(menu,ch,"voice");
                            }


                            Enumeration enumVct = choiceVct.elements();
                            String tempStr = "";

                            while (enumVct.hasMoreElements())
                            {
                                tempStr = (String)enumVct.nextElement();

                                Element itemEl = domDoc.createElement("item");
                                itemEl
                                .appendChild(domDoc.createTextNode(tempStr.trim()));
                                oneOfEl.appendChild(itemEl);

                            }

                        }
                    }

                }

                // Add the activate root rule to the Grammar element
                if (fieldElmnt != null)
                {
                    // This block runs after every menu child, so each choice gets its own
                    // documents, which are activated and then dropped. Document scope activates
                    // only when initDoc is set; other scopes activate when it is not; document
                    // scope without initDoc just clears the fields.
                    if (scope.equals("document") && initDoc)
                    { // Global scope menu.
                        vbGrammarHandler.addGrammar(fieldElmnt,
                                grammarElmnt,
                                context.getCurrentLevel(),
                                null,
                                false);
                    }
                    else if (!scope.equals("document"))
                    {
                        vbGrammarHandler.handleGrammarElement(fieldElmnt, grammarElmnt,
                                null , false);
                    }

                    fieldElmnt = null;
                    grammarElmnt = null;
                }

                if (fieldDTMFElmnt != null)
                {

                    if (scope.equals("document") && initDoc)
                    { // Global scope menu.
                    vbGrammarHandler.addGrammar(fieldDTMFElmnt, grammarDTMFElmnt,
                            context.getCurrentLevel(),null, false);
                    }
                    else if (!scope.equals("document"))
                    {
                    vbGrammarHandler.handleGrammarElement(fieldDTMFElmnt, grammarDTMFElmnt,
                            null,false);                 
                    }

                    // Clearing this field makes the next choice start a new DTMF document.
                    fieldDTMFElmnt = null;
                    grammarElmnt = null;
                }

            }

            /***************************
              - Record the utterance and check if it's a valid utterance or not
              - if valid, process it, if not, throw appropriate VBEvent
             *****************************/
            FileAudioDocument fileAudioDoc = isRecordUtteranceEnabledAndSupportedType();

            // The record-utterance check runs even when initDoc is set, so an unsupported record
            // type still raises an event there.
            if (!initDoc)
            {
                // Plays the queued prompts and waits for recognition, optionally recording into
                // fileAudioDoc.
                nlsmlResult = mediaReqHandler.playAndRecognize(fileAudioDoc);

                if (cLog.isEnabled(VBLog.XDEBUG3))
                    cLog.trace("VoiceDomParser:handleMenuElement: utterance = " +
                               nlsmlResult.getInterpretationAt(0).getUtterance());

                // Result code 1 carries the recognition result and any recorded audio.
                context.setResult( nlsmlResult, fileAudioDoc, 1 );
                context.setPromptFlag(true);
            }
        } catch ( VBEvent vbe ) {
            vbeventHandler.handleEvent(vbe, depth);
        }
    }

    /**
     * Initializes the DOM document and frame work for containing
     * document code.
     */
    private Element initDOMDoc(Element parentElem, Element cOrOElem, String modeType) throws VBExecutionException
    {
        // Each call replaces the previous voice or DTMF document. Imports are shallow, so no
        // children of the source elements are copied, and the skeleton is copied parent, then
        // grammar with the mode, then rule root, then an empty one-of that is returned.
        DocumentBuilder builder = null;
        Element formEl = null;
        Element oneOfEl = null;
        Element ruleEl = null;
        try
        {
            builder = factory.newDocumentBuilder();


            if ("voice".equals(modeType))
            {

                // Under a menu, the menu copy wraps the choice copy, and the grammar hangs from
                // the choice.
                domDoc = builder.newDocument();

                // If it's child of menu element
                if (parentElem.getNodeName().equals("menu"))
                {
                    // Only shallow copies are taken, so attributes such as name and scope travel
                    // but children do not.
                    Element menuEl = (Element)domDoc.importNode(parentElem, false);
                    fieldElmnt = (Element)domDoc.importNode(cOrOElem, false);
                    menuEl.appendChild(fieldElmnt);
                    domDoc.appendChild(menuEl);

                }

                else
                {

                    // Outside a menu, the parent's own parent is copied to wrap the parent, and
                    // cOrOElem is not used on this path.
                    formEl = (Element)domDoc.importNode(parentElem.getParentNode(), false);

                    fieldElmnt = (Element)domDoc.importNode(parentElem, false);
                    formEl.appendChild(fieldElmnt);
                    domDoc.appendChild(formEl);
                }
                // Make the grammar DOM
                grammarElmnt = domDoc.createElement("grammar");
                // The mode attribute, voice here, is what separates the two documents.
                grammarElmnt.setAttribute("mode", modeType);
                fieldElmnt.appendChild(grammarElmnt);
                ruleEl = domDoc.createElement("rule");
                ruleEl.setAttribute("id", "root");
                ruleEl.setAttribute("scope", "public");
                grammarElmnt.appendChild(ruleEl);

                oneOfEl = domDoc.createElement("one-of");
                ruleEl.appendChild(oneOfEl);

            }

            else
            {

                // The DTMF path mirrors the voice path but writes to the DTMF document fields.
                domDTMFDoc = builder.newDocument();

                // If it's child of menu element
                if (parentElem.getNodeName().equals("menu"))
                {
                    Element menuTMFEl =
                        (Element)domDTMFDoc.importNode(parentElem, false);
                    fieldDTMFElmnt = (Element)domDTMFDoc.importNode(cOrOElem, false);
                    domDTMFDoc.appendChild(menuTMFEl);
                }
                else
                {
                    formEl =
                        (Element)domDTMFDoc.importNode(parentElem.getParentNode(),
                                                          false);
                    fieldDTMFElmnt = (Element)domDTMFDoc.importNode(parentElem, false);
                    formEl.appendChild(fieldDTMFElmnt);
                    domDTMFDoc.appendChild(formEl);
                }

                // Make the grammar DOM
                grammarDTMFElmnt = domDTMFDoc.createElement("grammar");
                grammarDTMFElmnt.setAttribute("mode", modeType);
                fieldDTMFElmnt.appendChild(grammarDTMFElmnt);
                ruleEl = domDTMFDoc.createElement("rule");
                ruleEl.setAttribute("id", "root");
                ruleEl.setAttribute("scope", "public");
                grammarDTMFElmnt.appendChild(ruleEl);

                oneOfEl = domDTMFDoc.createElement("one-of");
                ruleEl.appendChild(oneOfEl);

            }
        }
        catch ( ParserConfigurationException pce )
        {
            if (cLog.isDebugTraceEnabled())
            {
                cLog.trace("Cannot build parser: " + pce.getMessage());
            }
        }
        // If the parser cannot be configured, the failure is only traced and null is returned.
        return oneOfEl;
    }

    /**
     * Got choice element and we need to prepare the choice grammar list
     * for it.
     * @return Vector if there is allowible grammar tokens
     */
    private Vector addChoiceGrammar(Element ch, String grammar, String dtmf,
                                      String accept)
        throws VBExecutionException

        {
        // Returns the grammar strings for one choice or option; an empty vector means it
        // contributes no items.
        Vector choiceVct = new Vector(10);
        StringBuffer grammarStr = new StringBuffer(80);

        String tempStr = "";


        // remove spaces in dtmf before processing
        tempStr = dtmf.replaceAll("\\b\\s{1,}\\b", "");
        // The regex removes whitespace only between word characters, so "1 2" becomes "12", while
        // leading or trailing spaces stay for the callers' trim.
        dtmf = tempStr;
        tempStr = "";


        // for approximate accept, add each ordered combination of the
        // tokens in grammar field as a separate choice
        if (accept.equalsIgnoreCase("approximate"))
        {
            // Words are lowercased and numbered from 0; each length from 1 up is generated, giving
            // every in-order subset of the words. New York City yields new, york, city, new york,
            // new city, york city and new york city.
            Vector vec = new Vector(10);
        	Vector indexVec = new Vector(10);
        
            String phrase = null;
            StringTokenizer st = new StringTokenizer(grammar);
            int i = 0;

            while (st.hasMoreTokens())
            {
                phrase = st.nextToken().toLowerCase();
                vec.addElement(phrase);
                indexVec.addElement("" + i++);
            }

            int limit = indexVec.size();
            // Each pass contributes all subsets of length j, and a leading comma is added before
            // each pass's output.
            for (int j = 1; j<=limit; j++)
            {
               
               grammarStr.append(',').append(generateApproximateGrammar(indexVec, j, "",vec, dtmf,ch));
            }

            // Tokenize the approximate grammar and add it to the choice vector
            StringTokenizer stk = new StringTokenizer(grammarStr.toString(), ",");

            // Empty pieces between commas are dropped, so only real phrases, each still carrying a
            // trailing space, become entries.
            while (stk.hasMoreTokens())
            {
                tempStr = "";
                tempStr = stk.nextToken();

                if (tempStr.length() > 0)
                    choiceVct.addElement(tempStr);


            }

        }
        // With ASR support the voice grammar takes priority,
        // otherwise the dtmf is used
        else
        {
            // Exact accept gives one entry: the whole text when ASR is supported and the text is
            // non-empty, otherwise a non-empty dtmf, otherwise nothing.
            if (context.isASRSupported() && !"".equals(grammar))
            {
                choiceVct.addElement(grammar);
            }
            // support for dtmf
            else if (! "".equals(dtmf))
            {
                choiceVct.addElement(dtmf);
            }
        }
		return(choiceVct);
    }

    /**
     * Generates a voice grammar string in cartesian form to be added to the
     * current document.
     * @param index sequence index
     * @param prefix grammar to be prefix
     * @param vec tokens of the choice grammar
     */
    private String generateApproximateGrammar(Vector v, int index,
                                                String prefix,
                                                Vector vec, String dtmf,
                                                Element ch)
        throws VBExecutionException
    {
        // Recursion: v holds the word indices still available, index is how many more to pick, and
        // prefix holds the indices chosen so far. It returns the resulting phrases joined by
        // commas.
        int limit = 0;
        StringBuffer grammarStr =  new StringBuffer(80);

        // At the last pick each remaining index completes a candidate; only candidates whose
        // indices increase are turned into words.
        if (index == 1)
        {
            // Make tree leaves
            limit = v.size();
            StringBuffer sb = new StringBuffer(40);
            for (int i = 0; i<limit; i++)
            {
                // The prefix begins with a space, which the tokenizer ignores.
                String s = prefix + ' ' + v.elementAt(i);
                StringTokenizer stk = new StringTokenizer(s);
                Vector vecIndex = new Vector(10);

                while (stk.hasMoreTokens())
                    vecIndex.addElement(stk.nextToken());

                // Check for accuracy of recognition
                int lastVal = Integer.parseInt(vecIndex.firstElement().toString());
                // lastVal starts at the first index, so the first comparison is always equal and
                // passes.
                boolean flag = true;
                int curVal;
                Enumeration e = vecIndex.elements();

                while (e.hasMoreElements())
                {
                    curVal = Integer.parseInt(e.nextElement().toString()); // good utterance if this value increases monotonically

                    if (curVal < lastVal)
                    {
                        flag = false;
                        break;
                    }
                    lastVal = curVal;
                }

                // Kept phrases map indices back to words in order, each followed by a space.
                if (flag)
                { /* first token <= last token */
                    StringBuffer grammar = new StringBuffer(80);
                    int innerLimit = vecIndex.size();

                    for (int j = 0; j<innerLimit; j++)

                    {

                        grammar
                        .append(vec.elementAt(Integer.parseInt(vecIndex
                        .elementAt(j)
                        .toString())))
                        .append(' ');
                    }
                    // The first kept phrase starts the buffer; later ones are joined with commas.
                    if (grammar.length()>0 && grammarStr.length()>0)
                    {
                        grammarStr.append(',').append(grammar);
                    }
                    else
                        if ( (grammar.length()>0) && (grammarStr.length() <= 0) )
                            grammarStr = grammar;


                    /*
                    * Set the value of the choice as the option value
                    * property of the field for this grammar string:
                    * option.fieldname.grammar string = value
                    */

                    String sv = ch.getAttribute("value");

                    // When the choice has a value and its parent a name, each phrase is mapped to
                    // that value as an option property.
                    if (sv != null && !"".equals(sv))
                    {

                        Node fieldNode = ch.getParentNode();
                        if (fieldNode.getNodeType() == Node.ELEMENT_NODE)
                        {

                            Element field = (Element)fieldNode;
                            String fieldName = field.getAttribute("name");
                            if (fieldName != null && !"".equals(fieldName))
                            {
                               // For example parent name f, value v and phrase a b give the
                               // property option.f.a b with the value v.
                               sb.setLength(0);
                               sb.append("option.").append(fieldName);
                               sb.append(".").append(grammar.toString().trim());

                              FormContext fContext = context.getForm();
                              fContext.setOptionValueProperty(sb.toString(),sv);
                            }
                        }

                    }

                }
                /* end if (flag) */

            }
            /* end for() */

        }
        /* end if (index == 1) */

        else
        {
            limit = v.size();
            // Each remaining index is tried as the next pick; every branch works on a clone, so
            // removing the index leaves sibling branches unaffected.
            for (int i = 0; i<limit; i++)
            {
                String newPrefix = prefix + ' ' + v.elementAt(i).toString();
                Vector v2 = (Vector)v.clone();
                v2.removeElementAt(i);
                if (grammarStr.length() > 0)
                {
                    grammarStr.append(',').append(generateApproximateGrammar(v2, index - 1,
                        newPrefix, vec, dtmf, ch));

                }

                else
                    grammarStr.append(generateApproximateGrammar(v2, index - 1, newPrefix, vec, dtmf,ch));

            }
            /* end for() */

        }
        /* end else */

        return(grammarStr.toString());
    }

    /**
     * Allows specification of a delimiter for the text added to the buffer,
     * so callers can separate the individual pieces later.
     * @return  pure CDATA parsed from an element.
     */
    protected static String getPCDATA(Element node, String delim)
    {
        // Collects text depth-first; delim follows every text node at any depth, so a<b>c</b> with
        // delim "," gives "a,c,". CDATA section nodes are a different node type and are not
        // collected.
        Node child = node.getFirstChild();
        StringBuffer pcdata = new StringBuffer(80);
        for ( ;
             child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.TEXT_NODE)
            {
                pcdata.append(child.getNodeValue());
                if ( delim != null ) {
                    pcdata.append(delim);
                }
            }
            else if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                pcdata.append(getPCDATA((Element)child, delim));

            }
        }
        return pcdata.toString();
    }

    /**
     * Same collection without a delimiter, so adjacent text runs are joined directly.
     */
    protected static String getPCDATA(Element node) { return( getPCDATA(node, null) );}


    /** Returns the CDATA of an element with each text node followed by a comma. **/
    protected static String getDelimiteredPCDATA(Element node)
    {
        // Gives the same output as getPCDATA with "," as the delimiter.
        Node child = node.getFirstChild();
        StringBuffer pcdata = new StringBuffer(80);
        for ( ;
             child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.TEXT_NODE)
            {
                pcdata.append(child.getNodeValue() + ',');
            }
            else if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                pcdata.append(getDelimiteredPCDATA((Element)child));
            }
        }
        return pcdata.toString();

    }




    /**
     * Handles a field element: builds and activates its grammars, then
     * plays the prompts and recognizes the caller's input.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value = "NP_GUARANTEED_DEREF",
            justification = "Violation seems like a false-positive")
    protected void handleFieldElement(Element field, int depth) throws VBExecutionException
    {
        // Order: handlers, prompts, typed grammar, then children in document order, then grammar
        // activation and recognition; a later grammar source overwrites grammarName.
        VBNlsmlResult nlsmlResult = null;
        String type = field.getAttribute("type");
        String modal = field.getAttribute("modal");
        String grammarName = null;
        Element oneOfEl = null;
        Element oneOfDTMFEl = null;
        // Cleared at the start so this field builds fresh documents, not ones left over from a
        // previous item.
        fieldDTMFElmnt = null;
        fieldElmnt = null;
        vbeventHandler.registerEventHandlers(field);
        if (context.getPromptFlag()) {
            queueFIPrompts(field);
        }

        /*
          -  Handle Pre-defined grammars for types: date,boolean, number etc.
          */

        if (type != null && !"".equals(type)) {
            if (cLog.isEnabled(VBLog.XDEBUG1))
            {
                cLog.trace("handleFieldElement : type has been set to " + type);
            }
            // A type attribute activates a built-in grammar; grammar or option children may still
            // add more.
            grammarName = vbGrammarHandler.handlePredefinedType(field, type);
        }
        try
        {
            String pInputModes = null;
            Node child = field.getFirstChild();
            Element ch = null;
            Vector slotValues = new Vector(10);
            Vector grammars = new Vector(10);
            Vector dtmfKeys = new Vector(10);

            StringBuffer sb = new StringBuffer(40);

            // Grammar children go to the grammar handler, links to the document traverser,
            // property inputmodes is read, and options build grammar documents.
            for (;child != null; child = child.getNextSibling())
            {
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                    ch = (Element)child;
                    String childName = ch.getNodeName();
                    if (childName.equals("grammar")) {
                        grammarName = vbGrammarHandler.handleGrammarElement(field, ch, null, false);
                    } else if (childName.equals("link")) {
                        docTr.handleLinkElement(ch, false);
                    } else if (childName.equals("property")) {
                        pInputModes = getInputMode(ch);
                    } else if (childName.equals("option")) {
                        // getPCDATA returns a string even for an empty option, so gr is never null
                        // here.
                        String gr = this.getPCDATA(ch);
                        String sv = ch.getAttribute("value");
                        String dtmf = ch.getAttribute("dtmf");
                        String accept = ch.getAttribute("accept");

                        if (gr != null) {
                            grammars.addElement(gr);
                        } else {
                            grammars.addElement("");
                        }
                        /**
                         * Set option elements property value to field's one
                         * name.grammar = optionEl.value
                         */
                        if (sv != null && !"".equals(sv)) {
                            // Besides the value list, the value is mapped from the option's text
                            // and from its trimmed DTMF key; field color with option red, value r
                            // and dtmf 1 gives option.color.red and option.color.1, both set to r.
                            slotValues.addElement(sv);
                            String fieldName = field.getAttribute("name");
                            if (fieldName != null && !"".equals(fieldName)) {
                                sb.setLength(0);
                                sb.append("option.").append(fieldName);
                                sb.append(".").append(gr.trim());

                                FormContext fContext = context.getForm();
                                fContext.setOptionValueProperty(sb.toString(), sv);

                                // If dtmf is not empty, value should be
                                //	set against dtmf too.
                                if (!"".equals(dtmf)) {
                                    // getAttribute gives an empty string for a missing dtmf, so
                                    // the key mapping is skipped in that case.
                                    sb.setLength(0);
                                    sb.append("option.").append(fieldName);
                                    sb.append(".").append(dtmf.trim());
                                    fContext.setOptionValueProperty(
                                        sb.toString(), sv);
                                }

                            }

                        } else {
                            slotValues.addElement("");
                        }
                        // grammars, slotValues and dtmfKeys stay parallel, with one entry per
                        // option in order and empty strings as placeholders, because
                        // addOptionGrammar receives all three.
                        if (dtmf != null) {
                            dtmfKeys.addElement(dtmf);
                        } else {
                            dtmfKeys.addElement("");
                        }
                        Element itemEl = null;
                        Element itemDTMFEl = null;

                        // With a key, the trimmed key becomes a DTMF item, and a voice item is
                        // added too when the text is non-empty or ASR is supported.
                        if (!"".equals(dtmf)) {

                            if (fieldDTMFElmnt == null || oneOfDTMFEl == null)
                        {
                            // field node is root
                        oneOfDTMFEl = initDOMDoc(field,(Element)child,"dtmf");
                        }

                            itemDTMFEl = domDTMFDoc.createElement("item");
                            itemDTMFEl
                            .appendChild(
                                domDTMFDoc.createTextNode(dtmf.trim()));
                            oneOfDTMFEl.appendChild(itemDTMFEl);

                            // This condition is true when the text is non-empty or ASR is
                            // available.
                            if (!(("".equals(gr)) && !context.isASRSupported()))
                            {

                                if (fieldElmnt == null || oneOfEl == null)
                                {
                                // field node is root
                                    oneOfEl = initDOMDoc(field,(Element)child,"voice");

                                }

                                // create items
                                itemEl = domDoc.createElement("item");
                                itemEl
                                .appendChild(
                                    domDoc.createTextNode(gr.trim()));
                                oneOfEl.appendChild(itemEl);

                            }
                        }
                        else
                        {
                            // Without a key, empty text is allowed only with ASR; otherwise a
                            // VBExecutionException is thrown, which the VBEvent catch below does
                            // not handle.
                            if (("".equals(gr)) && !context.isASRSupported())
                            {
                            cLog.trace("VoiceDomParser:handleFieldElement: gramnar's CDATA = " + gr + "error.unsupported.format");
                            throw new VBExecutionException("Grammar's CDATA = " + gr + " not supported:\t" + "error.unsupported.format");
                            }
                        if (fieldElmnt == null || oneOfEl == null)
                        {
                            // field node is root
                            oneOfEl = initDOMDoc(field,(Element)child,"voice");

                            }

                            // For exact accept without ASR this returns an empty dtmf result, so
                            // the option adds no voice item; approximate accept adds every
                            // in-order subset of its words.
                            Vector optVct = this.addChoiceGrammar(ch,gr,dtmf,accept);

                            Enumeration enumVct = optVct.elements();

                            String tempStr = "";

                            while (enumVct.hasMoreElements())
                            {
                            tempStr = (String)enumVct.nextElement();

                            itemEl = domDoc.createElement("item");
                            itemEl.appendChild(domDoc.createTextNode(tempStr.trim()));
                            oneOfEl.appendChild(itemEl);
                            }

                        }

                    }


                }
            }

            // Both documents go to addOptionGrammar with the same parallel vectors; the voice call
            // runs second, so its grammar name wins when both exist.
            if (fieldDTMFElmnt != null)
            {

                grammarName = vbGrammarHandler.addOptionGrammar(
                    fieldDTMFElmnt, grammarDTMFElmnt, grammars,
                    slotValues, dtmfKeys, null);
            }


            if (fieldElmnt != null)
            {
                // fieldElmnt and grammarElmnt are not cleared here; the next field clears them at
                // its start.
                grammarName = vbGrammarHandler.addOptionGrammar(fieldElmnt,
                                                        grammarElmnt, grammars, slotValues, dtmfKeys, null);

            }

            // The modal attribute only affects tracing in this method.
            if (modal.equals("modal"))
            {

                cLog.trace("VoiceDomParser:handleFieldElement: modal grammarName = " + grammarName);

            }


            /***************************
              - Record the utterance and check if it's a valid utterance or not
              - if valid, process it, if not, throw appropriate VBEvent
             *****************************/
            FileAudioDocument fileAudioDoc = isRecordUtteranceEnabledAndSupportedType();
            // Plays the queued prompts, then recognizes against every grammar activated above.
            nlsmlResult = mediaReqHandler.playAndRecognize(fileAudioDoc);

            if ((null != nlsmlResult) && cLog.isEnabled(VBLog.XDEBUG3))
            {
                VBDialogParameters params = context.getStdParameters();
                try
                {
					// The utterance is logged in clear only when secure logging is explicitly
					// false; otherwise, or with no parameters, each character is replaced with
					// '*', so 1234 logs as ****.
					if(params != null && params.getBooleanParam("com.cisco.secureLogging") == false){
						cLog.trace("VoiceDomParser:handleFieldElement: utterance  =" + nlsmlResult.getInterpretationAt(0).getUtterance());
					} else {
						String utteranceValue = nlsmlResult.getInterpretationAt(0).getUtterance().replaceAll(".", "*");
						cLog.trace("VoiceDomParser:handleFieldElement: utterance  =" + utteranceValue);
					}
                }
                catch (IncorrectParameterTypeException e)
                {
                    // A wrongly typed secure-logging parameter is printed to standard error and
                    // recognition handling continues.
                    e.printStackTrace();
                }
            }

            // Result code 1 carries the recognition result and any recorded audio, and the prompt
            // flag is restored for the next item.
            context.setResult( nlsmlResult, fileAudioDoc, 1 );
            context.setPromptFlag(true);
        } catch ( VBEvent vbe ) {
            vbeventHandler.handleEvent(vbe, depth);
        }
    }


    private FileAudioDocument isRecordUtteranceEnabledAndSupportedType()
        throws VBExecutionException
    {
        /****
          - Record the utterance if it is set to true
          *****/

        FileAudioDocumentImpl impl = null;
        // Only an absent or empty type, or audio/x-wav in any letter case, is accepted; any other
        // type is an error.unsupported event raised before recognition.
        String recordutterancetype = context.getProperty("recordutterancetype");
        if ((recordutterancetype != null) &&
            !recordutterancetype.isEmpty() &&
            !recordutterancetype.equalsIgnoreCase("audio/x-wav")) {
            cLog.trace("Record utterance type is not supported:" + recordutterancetype);
            throw new VBEvent("Unsupported media type: " + recordutterancetype, "error.unsupported");
        }
        String isRecordUtterance = context.getProperty("recordutterance");
        // Recording is requested only when recordutterance is "true" in any letter case; if
        // creating the document fails, this is logged and null is returned, so no recording is
        // made.
        if (isRecordUtterance!=null && isRecordUtterance.equalsIgnoreCase("true"))
        {
            try
            {
                impl = new FileAudioDocumentImpl();
            }
            catch (WrongAudioFormatException e)
            {
                cLog.trace("MediaRequestHandler wrong audio format " + e.getMessage());
            }
        }

        // A null return means recognition runs without recording.
        return (FileAudioDocument) impl;
    }

    private String getInputMode(Element ch)
    {
        // Only a property named inputmodes, in any letter case, yields its value; any other
        // property gives null.
        String pInputModes = null;
        if (ch.getAttribute("name").equalsIgnoreCase("inputmodes"))
        {
            pInputModes = ch.getAttribute("value");
        }

        if (cLog.isEnabled(VBLog.XDEBUG1))
        {
            cLog.trace("handleFieldElement : pInputModes " + pInputModes);
        }


        return pInputModes;
    }

    /**
     * Handles an initial element: activates its links, then plays the
     * prompts and recognizes the caller's input.
     */
    protected void handleInitialElement( Element initial, int depth )
        throws VBExecutionException
    {
        // Same pattern as a field, but only link children are processed; no grammars are built
        // from this element's children.
        vbeventHandler.registerEventHandlers(initial);
        if (context.getPromptFlag()) {
            queueFIPrompts(initial);
        }
        VBNlsmlResult nlsmlResult = null;
        try
        {
            Node child = initial.getFirstChild();
            Element ch = null;
            String childName = null;
            for (;child != null; child = child.getNextSibling())
            {
                if (child.getNodeType() != Node.ELEMENT_NODE) {continue;}
                ch = (Element)child;
                childName = ch.getNodeName();
                // Links are activated without executing them.
                if ( childName.equals("link") )
                {
                    docTr.handleLinkElement(ch, false);
                }
            }

            /***************************
              - Record the utterance and check if it's a valid utterance or not
              - if valid, process it, if not, throw appropriate VBEvent
             *****************************/
            FileAudioDocument fileAudioDoc = isRecordUtteranceEnabledAndSupportedType();

            // Plays the queued prompts and recognizes against whatever grammars are active.
            nlsmlResult = mediaReqHandler.playAndRecognize(fileAudioDoc);

			// The whole result object is traced, with no secure-logging masking.
			cLog.trace("VoiceDomParser:handleInitialElement: utterance  =" + nlsmlResult);

            context.setResult( nlsmlResult, fileAudioDoc, 1 );
            context.setPromptFlag(true);
        }
        catch ( VBEvent vbe )
        {
            vbeventHandler.handleEvent(vbe, depth);
        }
    }


    /**
     * handleElementBlock(Node node)
     * is responsible for redirectin the handling
     * of this block to the interface to the Cisco
     * specific implementation.
     * This takce the node that has checked for the Guard condition
     */
    protected void handleBlockElement(Element node) throws VBExecutionException
    {
        try
        {
            // The block's content runs inside an anonymous script scope, so variables it declares
            // do not leak into the form.
            context.enterScope(JsScript.ANONYMOUS);
        if (cLog.isEnabled(VBLog.XDEBUG1))
            {
                cLog.trace("FormItemTraverser:handleElementBlock(): is called ");

            }

        // Executable content is delegated to the executable traverser.
        execTr.execContentListHandler(node);

        }
		finally {
           // The scope is exited in finally so that an event or exception from the content cannot
           // leave the anonymous scope open.
           context.exitScope(JsScript.ANONYMOUS);
        }
    }

    private String getGtd(Element transfer){
            // The attribute is evaluated as a script expression; an evaluation failure or the
            // result "undefined" falls back to the session's gtd object, and with none there null
            // is returned and no gtd is sent.
            String gtd = transfer.getAttribute("cisco-gtd");
            if (gtd == null) { return gtd;}
            try{
                // A VBExecutionException here is traced and replaced with "undefined", which
                // routes to the session fallback below.
                gtd = this.script.evalString(gtd, -1);
            }catch (VBExecutionException e)
            {
                // if exception, then take the gtd from session
                this.cLog.trace("Exception while processing GTD from java script, using gtd from session" + e.getMessage());
                gtd = "undefined";
            }
            // Comparing with the literal "undefined" covers both a failed evaluation and an
            // expression that evaluates to undefined.
            if ("undefined".equals(gtd)){
				ScriptableObjectImpl sessionGtd = this.script.getGtdObjFromSession();
                if (sessionGtd == null){
                    return null;
                }
                gtd=sessionGtd.toString();
            }
                if (cLog.isDebugTraceEnabled())
                {
                    cLog.trace(" Setting GTD value in transfer : "+ gtd);
                }            
            return gtd;
    }
}
