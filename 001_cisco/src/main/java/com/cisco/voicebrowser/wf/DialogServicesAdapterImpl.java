/*
 * Holds prompts, dialog parameters and grammars in local queues, and flushes them into whichever
 * of two dialog-service delegates is active when a play, record or recognize operation runs. Both
 * delegates are built from the same media channel in init, and the DTMF one is active first.
 * playAndRecognize picks a delegate from the grammar manager's SRGS flags and carries the DTMF
 * buffer across a switch. It then activates universal grammars, then the queued grammars, then
 * appends the queued prompts with vendor TTS parameters merged in, and delegates the operation.
 * Queued prompts reach a delegate only through addAllPrompt, so appendPrompt must be called before
 * the operation that should play them.
 */
package com.cisco.voicebrowser.wf;

import com.cisco.app.ApplicationException;
import com.cisco.app.ApplicationInterruption;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServices;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.GrammarNotFoundException;
import com.cisco.dialogservices.IncorrectParameterTypeException;
import com.cisco.dialogservices.UnsupportedGrammarException;
import com.cisco.grammar.Recognizable;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.TTSDomPrompt;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.TransferRecognitionEventHandler;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBException;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.grammar.BuildInGrammar;
import com.cisco.voicebrowser.grammar.Grammar;
import com.cisco.voicebrowser.grammar.GrammarManager;
import com.cisco.voicebrowser.grammar.InLineGrammar;
import com.cisco.wf.dialog.MediaDialogChannel;
import com.cisco.wf.mrcp.MRCPServer;
import com.cisco.wf.mrcp.asr.channel.MRCPDialogChannel;
import com.cisco.wf.subsystems.mrcp.asr.ASRProviderManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter that queues prompts and grammars and dispatches them to
 * either the DTMF or the MRCP dialog services.
 **/
public class DialogServicesAdapterImpl implements DialogServicesAdapter {

	/**
	 * FIFO of prompts, each paired with its own parameters; appendPrompt adds at the tail and
	 * addAllPrompt drains from the head, putting one back at the head when it stops early.
	 */
	private LinkedList<PromptData>	       ltPromptData	                  = new LinkedList<PromptData>();
	/**
	 * Parameter sets build up here and this class never removes them; addAllParams replays every
	 * one of them to the active delegate whenever a mode switch happens.
	 */
	private List<DialogParameters>         ltDialogParameters	          = new ArrayList<DialogParameters>();
	/**
	 * Active delegate: one of the two fields below, or whatever setDialogServices was given, or
	 * null after cleanUp. Most methods dereference it directly.
	 */
	private DialogServices	               dialogServices;
	private WFMRCPDialogServicesAdapterImpl	 dialogServicesMrcp;
	private WFDTMFDialogServicesAdapterImpl	 dialogServicesDtmf;
	private MediaDialogChannel             mediaDialogChannel;
	private VBLog                          vbLog;
	/**
	 * Holds the first TTSDomPrompt ever appended. This class never resets it. cleanupTTS uses it
	 * only when the active delegate is neither known type.
	 */
	private TTSDomPrompt                   cleanupPrompt = null;
	/**
	 * Holds the queued grammars and the two universal-grammar lists, and answers the SRGS
	 * questions that drive the mode choice.
	 */
	private GrammarManager                 grammarManager;

	public DialogServicesAdapterImpl(MediaDialogChannel mediaChannel, VBLog vbLog) throws ApplicationException, VBExecutionException {
		this.mediaDialogChannel = mediaChannel;
		this.vbLog = vbLog;
		this.grammarManager = new GrammarManager(vbLog);
		// Builds both delegates; a channel unsuitable for them surfaces here as
		// VBExecutionException.
		init();
	}

	/**
	 * Calling this again replaces both delegates and resets the active one to DTMF. A VBException
	 * from either constructor is rethrown without its cause.
	 */
	public void init() throws ApplicationException, VBExecutionException {
		try {
			dialogServicesDtmf = new WFDTMFDialogServicesAdapterImpl(mediaDialogChannel);
			dialogServicesMrcp = new WFMRCPDialogServicesAdapterImpl(mediaDialogChannel);
			// start in DTMF mode
			this.dialogServices = dialogServicesDtmf;
		} catch (VBException e) {
			throw new VBExecutionException(
					"Cannot instantiate DialogServicesAdapterImpl; "
							+ "inappropriate mediaChannel class");
		}

	}


	public void cleanUp() {
		// Only the delegate reference is dropped; queued prompts, stored parameters and grammars
		// are left as they are.
		this.dialogServices=null;
	}

	/**
	 * Swaps the active delegate without moving any state to it; selectDialogService copies the
	 * DTMF buffer around this call itself.
	 */
	public void setDialogServices(DialogServices dialogServices) {
		this.dialogServices = dialogServices;
	}

	@Override
	public void setParams(DialogParameters params) {
		// Stored only. The parameters reach a delegate later through addAllParams.
		ltDialogParameters.add(params);
	}

	@Override
	public DialogParameters getParams(DialogParameters params)
			throws DialogServicesException, ApplicationException {
		// Answered by the active delegate, not from the stored list.
		return dialogServices.getParams(params);
	}

	@Override
	public void activateGrammar(String grammarId,
			Recognizable grammar,
			boolean modal,
			DialogParameters params)
	    throws UnsupportedGrammarException, DialogServicesException, ApplicationException {
		//do nothing
	}
	
	public void activateGrammar(String grammarId,
			Recognizable grammar,
			boolean modal,
			DialogParameters params,
			String type,
			boolean isUniversl)
	    throws UnsupportedGrammarException, DialogServicesException, ApplicationException {
		log("DialogServicesAdapterImpl:Add in in-Line Grammer List - isUniversl:"+isUniversl);
		// Universal grammars go into the manager's universal lists, which activiteUniverselGrammar
		// reads on each playAndRecognize without this class removing them. Other grammars wait in
		// the queue until the next activation.
		if (isUniversl) {
			addUniverselGrammar(grammarId,
								grammar,
								modal,
								params,
								type);
		} else {
			grammarManager.enqueueGrammar((Grammar)new InLineGrammar(grammarId,
					                               	  grammar,
					                               	  modal,
					                               	  params,
					                               	  type));
		}
	}

	@Override
	public void activateBuiltInGrammar(String grammarId,
			String type,
			boolean modal,
			String mode,
			DialogParameters params)
	    throws UnsupportedGrammarException, DialogServicesException, ApplicationException {
		log("DialogServicesAdapterImpl:Add in Build-in Grammer List");
		// Queued like inline grammars and activated, or skipped, in activiteGrammars.
		grammarManager.enqueueGrammar((Grammar)new BuildInGrammar(grammarId,
				                                   		      type,
				                                   		      modal,
				                                   		      mode,
				                                   		      params));
	}
	
	@Override
	public void deactivateGrammar(String grammarId)
	    throws GrammarNotFoundException {
		// Removed from the manager's bookkeeping and from the active delegate.
		grammarManager.deActivitateGrammar(grammarId);
		dialogServices.deactivateGrammar(grammarId);
	}

	@Override
	public void deactivateGrammars() {
		
		grammarManager.deActivitateGrammars();
		dialogServices.deactivateGrammars();
	}


	@Override
	public String playAndRecognize(DialogParameters params,
			FileAudioDocument fad) throws ApplicationException, DialogServicesException {
		
		// The mode is chosen first because grammar activation and prompt appending both go to
		// whichever delegate is active afterwards.
		selectDialogService(params);
		try {
			activiteAllGrammar(params);
		} catch (DialogServicesException uge) {
			// Queued prompts are discarded on a failed activation. Grammars already dequeued
			// before the failure are not requeued.
			clearPrompts();
			throw new ApplicationException("Unsupported Grammar Exception", uge);
		}
		addAllPrompt(params);
		return dialogServices.playAndRecognize(params, fad);
	}

	/**
	 * Transfer variant: no mode selection and no universal grammars; only the queued grammars go
	 * to the current delegate. The audio document is null and the result is dropped.
	 */
	public void playAndRecognizeForTransfer(DialogParameters params) throws ApplicationException, DialogServicesException {
		try {
		    activiteGrammars(params);
		} catch (DialogServicesException uge) {
			clearPrompts();
			throw new ApplicationException("Unsupported Grammar Exception", uge);
		}
		addAllPrompt(params);
		dialogServices.playAndRecognize(params,null);
	}

	@Override
	public void playAndBargeIn(DialogParameters params) throws ApplicationException, DialogServicesException {
		// Queued prompts go to the delegate before the operation that plays them.
		addAllPrompt(params);
		dialogServices.playAndBargeIn(params);

	}

	@Override
	public void play(DialogParameters params) throws ApplicationException, DialogServicesException {
		addAllPrompt(params);
		dialogServices.play(params);
	};


	@Override
	public void startPlay(DialogParameters params)
			throws DialogServicesException, ApplicationException {
		addAllPrompt(params);
		dialogServices.startPlay(params);
	}


	@Override
	public void injectDTMF(String dtmfDigits){
		dialogServices.injectDTMF(dtmfDigits);
	}

	@Override
	public FileAudioDocument record(DialogParameters params) throws ApplicationException, DialogServicesException {
		addAllPrompt(params);
		return dialogServices.record(params);
	}

	@Override
	public void appendPrompt(Playable prompt,
			DialogParameters params) throws DialogServicesException,PromptException {
	
		// Only the first TTS prompt is kept; later ones do not replace it.
		if(cleanupPrompt == null && prompt instanceof TTSDomPrompt)
			cleanupPrompt = ((TTSDomPrompt)prompt);
		
		ltPromptData.addLast(new PromptData(prompt,params));
	}

	@Override
	public void clearPrompts(){
		// Clears both the local queue and anything already appended to the delegate.
		ltPromptData.clear();
		dialogServices.clearPrompts();
	}

	@Override
	public void abortOperation(String reason) {
		dialogServices.abortOperation(reason);
	}

	@Override
	public void abort(String reason) {
		dialogServices.abort(reason);
	}
	
	public boolean isASRSupported() {
		return mediaDialogChannel.isASRSupported();
	}
	
	@Override
	public void abort(ApplicationException ex){
		logMessage(9, "MRCPV2TEST - DialogServiceAdapterImpl::abort is being called");
		dialogServices.abort(ex);
	}
	
	/**
	 * Cleans up TTS resources for the given call through the active
	 * dialog services, or through the first TTS prompt appended.
	 */
	public boolean cleanupTTS(String callId) {
		logMessage(9, "MRCPV2TEST - In DialogServiceAdapter:: cleanupTTS");
		// The type of the active delegate decides the target. cleanupPrompt is reached only when
		// dialogServices is null or of another class. The result is true on every path.
		if (dialogServices instanceof WFDTMFDialogServicesAdapterImpl)
		{
			logMessage(9, "MRCPV2TEST - Calling DTMFDialogServiceAdapterImpl:: cleanupTTS");
			((WFDTMFDialogServicesAdapterImpl)dialogServices).cleanupTTS(callId);
		}
		else if (dialogServices instanceof WFMRCPDialogServicesAdapterImpl)
		{
			logMessage(9, "MRCPV2TEST - Calling WFMRCPDialogServicesAdapterImpl:: cleanupTTS");
			((WFMRCPDialogServicesAdapterImpl)dialogServices).cleanupTTS(callId);
		}
		else if (cleanupPrompt != null)
		{
			cleanupPrompt.cleanupTTS(callId);
		}
		return true;
	}	

	/**
	 * Adds a locale override to the contact's context, if there is a contact.
	 */
	public synchronized void pushLocale(Locale locale)
	{
		// getContact is read twice, so the null check assumes the contact does not change between
		// the two reads.
		if( null != mediaDialogChannel.getContact() )
		{
			mediaDialogChannel.getContact().getContext().addOverride(locale);
		}
	}

	/**
	 * Removes the locale override from the contact's context, if there is a contact.
	 */
	public synchronized void popLocale()
	{
		if( null != mediaDialogChannel.getContact() )
		{
			mediaDialogChannel.getContact().getContext().removeOverride();
		}
	}

	public void setVBContext(VBContext ctx) {
		grammarManager.setVbContext(ctx);
		// Both delegates receive the context whatever the mode, so a later switch needs no context
		// of its own.
		dialogServicesDtmf.setVBContext(ctx);
		dialogServicesMrcp.setVBContext(ctx);
	}

	public void clearDtmfBuffer() {
		(mediaDialogChannel).clearDtmfBuffer();
		if (dialogServices instanceof WFDTMFDialogServicesAdapterImpl)
		{
			((WFDTMFDialogServicesAdapterImpl)dialogServices).clearDtmfBuffer();
		}
		else if (dialogServices instanceof WFMRCPDialogServicesAdapterImpl)
		{
			((WFMRCPDialogServicesAdapterImpl)dialogServices).clearDtmfBuffer();
		}
	}

	@Override
	public void interrupt(ApplicationInterruption reason) {
		dialogServices.interrupt(reason);
	}

	@Override
	public void clearInterruption() {
		
	}

    /**
     * @throws ApplicationException
     */
    public void isAborted() throws ApplicationException {
         // Returns nothing; an abort is reported only as the ApplicationException this call
         // declares, and addAllPrompt relies on that exception to stop draining.
         mediaDialogChannel.isAbortedPublic();
    }

	public String getDtmfBuffer() {
		if (dialogServices instanceof WFDTMFDialogServicesAdapterImpl)
		{
			return ((WFDTMFDialogServicesAdapterImpl)dialogServices).getDtmfBuffer();
		}
		else if (dialogServices instanceof WFMRCPDialogServicesAdapterImpl)
		{
			return ((WFMRCPDialogServicesAdapterImpl)dialogServices).getDtmfBuffer();
		}		
		// An empty buffer is reported when the active delegate is of neither known type, for
		// example after cleanUp.
		return "";

	}

	public void setDtmfBuffer(String dtmfBuffer) {
		if (dialogServices instanceof WFDTMFDialogServicesAdapterImpl)
		{
			((WFDTMFDialogServicesAdapterImpl)dialogServices).setDtmfBuffer(dtmfBuffer);
		}
		else if (dialogServices instanceof WFMRCPDialogServicesAdapterImpl)
		{
			((WFMRCPDialogServicesAdapterImpl)dialogServices).setDtmfBuffer(dtmfBuffer);
		}
		
	}
	
	private void addAllParams() throws ApplicationException, DialogServicesException {
		// Every stored parameter set, in insertion order, is handed to the current delegate.
		for (DialogParameters param : ltDialogParameters) {
		    dialogServices.setParams(param);			
		}
	}
	
	private void selectDialogService(DialogParameters params) throws ApplicationException, 
		                                                                     DialogServicesException {
		
		boolean srgsFlag = grammarManager.isSRG();
		boolean rootGrammarTypeIsSRGS = grammarManager.isRootGrammarTypeIsSRGS();
		vbLog.trace("DialogServicesAdapterImpl :: selectDialogService srgsFlag:rootGrammarTypeIsSRGS +" + 
				srgsFlag + ":" + rootGrammarTypeIsSRGS);
		
        // MRCP is chosen when the root grammar type is SRGS and either isSRG holds or no grammars
        // are queued. Example: root SRGS true, isSRG false, 2 grammars queued gives CMT mode; the
        // same with 0 queued gives MRCP mode.
        if ((srgsFlag && rootGrammarTypeIsSRGS ) || (rootGrammarTypeIsSRGS && grammarManager.grammarQueueSize() == 0)) {
        	//we will run in mrcp mode		
			if(dialogServices instanceof WFMRCPDialogServicesAdapterImpl) {
				//already in mrcp mode , return
				vbLog.trace("DialogServicesAdapterImpl :: continuing with MRCP Mode");
				// Staying in MRCP only validates the session and returns before addAllParams, so
				// stored parameters are replayed only on a switch.
				dialogServicesMrcp.validateSession(params);
				return;
			} else {
			    //came from CMT mode
				//clearphase
				dialogServicesMrcp.clearDtmfBuffer();
				dialogServicesMrcp.clearInterruption();
				dialogServicesMrcp.clearPrompts();
				String dtmfBuffer = getDtmfBuffer();
				setDialogServices(dialogServicesMrcp);
				setDtmfBuffer(dtmfBuffer);
				// The MRCP source is set only when entering MRCP mode, not when staying in it.
				dialogServicesMrcp.setMrcpSource();
				vbLog.trace("DialogServicesAdapterImpl :: Switched to MRCP mode");		
			}
		} else {
			//we will run in CMT mode
			if(dialogServices instanceof WFDTMFDialogServicesAdapterImpl) {
				//already in CMT mode , return
				vbLog.trace("DialogServicesAdapterImpl :: continuing with CMT Mode");
				// Staying in CMT returns early as well, so neither the MRCP session check nor the
				// parameter replay runs.
				return;			
			} else {
			//came from mrcp mode		
    			//clearphase
				dialogServicesDtmf.clearDtmfBuffer();
				dialogServicesDtmf.clearInterruption();
				dialogServicesDtmf.clearPrompts();
				String dtmfBuffer = getDtmfBuffer();
				setDialogServices(dialogServicesDtmf);
				setDtmfBuffer(dtmfBuffer);
    			//switch to CMT mode
				if (dialogServicesMrcp != null)
					dialogServicesMrcp.validateSession(params);
				vbLog.trace("DialogServicesAdapterImpl :: Switched to CMT mode");
			}
		}
		
		//add all params
		addAllParams();
	}
	
	private void setDTMFDialogServiceAdapter(DialogParameters params) throws ApplicationException, 
		                                                                     DialogServicesException {
		// Forces DTMF mode with the same buffer carry as selectDialogService, without any grammar
		// test. If DTMF is already active, only the parameters are replayed.
		if (dialogServices instanceof WFMRCPDialogServicesAdapterImpl) {
            dialogServicesDtmf.clearDtmfBuffer();
            dialogServicesDtmf.clearInterruption();
            dialogServicesDtmf.clearPrompts();
            String dtmfBuffer = getDtmfBuffer();
            setDialogServices(dialogServicesDtmf);
            setDtmfBuffer(dtmfBuffer);
            if (dialogServicesMrcp != null)
            dialogServicesMrcp.validateSession(params);
		}
		//add all params
		addAllParams();
	}

	private void addAllPrompt(DialogParameters params) throws PromptException,DialogServicesException, ApplicationException {
		log("DialogServicesAdapterImpl addAllPrompt:(size: " +  ltPromptData.size() + " )");
		final String SWITTS_PARAMS = "switts";

		try {			
			// Each prompt is preceded by an abort check; an ApplicationException from it leaves
			// the remaining prompts queued.
			while (!ltPromptData.isEmpty()) {
				//Check for interrupt
				isAborted();

				PromptData promptData = ltPromptData.poll();
				DialogParameters dlgParams = promptData.getParams();
				// With null caller parameters, every prompt is forwarded with its own parameters
				// unchanged.
				if(params != null ) 	{
					Iterator<?> paramsItr = params.getKeyIterator();
					// With no key iterator, the polled prompt goes back to the head and the loop
					// ends, so nothing in the queue is appended.
					if(paramsItr == null){
						ltPromptData.addFirst(promptData);
						break;
					}
					// Example: keys switts.a="x" and swittsB (null value) give
					// switts.a="x";swittsB. With no matching keys, an empty string is still
					// written.
					StringBuffer vendorSpecific = new StringBuffer() ;       
					for(Iterator<?> i = paramsItr; i.hasNext(); ) 	{
						String key = (String)i.next();
						if (null != key && isSWITTSPARAMS(key) ) {
					 	    addVendorSpecificParam(vendorSpecific, key, params);
						}
					}
					// Pass the vendor-specific TTS parameters and session content to the prompt
					if(dlgParams != null) {
						// This overwrites entries in the prompt's own parameter object, which is
						// the same object the caller passed to appendPrompt.
						dlgParams.setStringParam("Vendor-Specific-Parameters", vendorSpecific.toString());
					    dlgParams.setStringParam("session_xml_content",params.getStringParam("session_xml_content"));
					}
				}
				dialogServices.appendPrompt(promptData.getPrompt(),dlgParams);
			}
		} catch (PromptException e) {
			// A prompt failure discards every prompt still queued before rethrowing.
			ltPromptData.clear();
			throw e;
		}
	}

	/**
	 * Appends key, or key="value" when the parameter is not null,
	 * to the semicolon-separated vendor-specific parameter list.
	 * @param vendorSpecific
	 * @param key
	 * @param params
	 * @throws IncorrectParameterTypeException
	 */
	private static void addVendorSpecificParam(StringBuffer vendorSpecific,
	        String key, DialogParameters params)
	        throws IncorrectParameterTypeException {
		// A separator is added only between entries, so the string has no leading or trailing
		// semicolon.
		if(vendorSpecific.length() != 0) {
		    vendorSpecific.append( ";");
		}
		vendorSpecific.append(key);
		if(!params.isNullParam(key)) {
			vendorSpecific.append("=\"").append(params.getStringParam(key)).append('"');
		}
	}

	/**
	 * @param key
	 * @return true if the key starts with "switts", ignoring case
	 */
	private static boolean isSWITTSPARAMS(String key) {
		final String SWITTS_PARAMS = "switts";
		final int SWI_INDEX = 6;
		// Keys shorter than six characters never match. Example: "SWITTS_voice" matches because
		// "SWITTS" equals "switts" ignoring case; "swit" does not.
		if(key != null && key.length() >= SWI_INDEX  ){
			if(key.substring(0, SWI_INDEX).equalsIgnoreCase(SWITTS_PARAMS)) {
				return true;
			}
		}
		return false;
	}
	
	private void activiteAllGrammar(DialogParameters params) throws ApplicationException, 
	                                                                UnsupportedGrammarException, 
	                                                                DialogServicesException {
		log("DialogServicesAdapterImpl activiteAllGrammar:(size: " +  grammarManager.grammarQueueSize() + " )");
		//activite universal  grammar if any
		activiteUniverselGrammar( params);
		activiteGrammars( params);
	}

	/**
	 * Activates all queued grammars on the current dialog services.
	 * @param params
	 * @throws IncorrectParameterTypeException
	 * @throws UnsupportedGrammarException
	 * @throws DialogServicesException
	 * @throws ApplicationException 
	 */
	private void activiteGrammars(DialogParameters params)
			throws IncorrectParameterTypeException,
			UnsupportedGrammarException, DialogServicesException,
			ApplicationException {
		Grammar grammar;
		while(!grammarManager.grammarQueueEmpty()){
			grammar = grammarManager.dequeueGrammar();

			//add the asr_server and session_xml_content into the grammar params
			String asrServer = params.getStringParam("asr_server");
			grammar.getParams().setStringParam("asr_server", asrServer);
			String sessionxmlContent = params.getStringParam("session_xml_content");
			grammar.getParams().setStringParam("session_xml_content", sessionxmlContent);
			

			if(grammar instanceof InLineGrammar) {
				log("DialogServicesAdapterImpl:Activite in-Line Grammer:" + grammar.getGrammarUnqId());
				dialogServices.activateGrammar(grammar.getGrammarUnqId(),
		                grammar.getGrammar(),
		                grammar.isModal(),
		                grammar.getParams());
			} else {
				log("DialogServicesAdapterImpl:Activite Build-in Grammer:" + grammar.getGrammarUnqId());
				//if rootgrammar is cisco regex type then we will not activate 
				//srgs build in grammer 
				if ( !grammarManager.isRootGrammarTypeIsSRGS() && grammarManager.isSRGBuildInMode( grammar.getMode())) {
                    continue;				  
				}
				dialogServices.activateBuiltInGrammar(grammar.getGrammarUnqId(),
					                    grammar.getType(),
					                	grammar.isModal(),
					                	grammar.getMode(),
					                	grammar.getParams());
			}
		}
	}
	
	/**
	 * Activates the universal grammars matching the root grammar type.
	 * @param params
	 * @throws UnsupportedGrammarException
	 * @throws DialogServicesException
	 * @throws ApplicationException 
	 */
	private void activiteUniverselGrammar(DialogParameters params)
			throws ApplicationException,
			     UnsupportedGrammarException, 
			     DialogServicesException {
		log("DialogServicesAdapterImpl :: activiteUniverselGrammar");
    	List<Grammar> ltUniverselGrammar = null;
		String asrServer = params.getStringParam("asr_server");
		String sessionxmlContent = params.getStringParam("session_xml_content");
		// Uses the same SRGS test as the first branch of the MRCP choice in selectDialogService,
		// so the universal list matches the mode in most cases.
		if(grammarManager.isSRG() 
				&& grammarManager.isRootGrammarTypeIsSRGS()) {
		    //activite universal srgs grammar
			log("DialogServicesAdapterImpl :: activiting srgs universel grammar");
			ltUniverselGrammar =grammarManager.getSrgsUniverslGrammarList() ;
		} else {
			//activite universal cisco regex grammar
			log("DialogServicesAdapterImpl :: activiting cisco regex universel grammar");
			ltUniverselGrammar = grammarManager.getCiscoRegexUniverslGrammarList();
		}
		for(Grammar  srgsUniverselGrammar : ltUniverselGrammar ) {
			
			// Universal grammars are rewritten with the current server and session values on every
			// call, because their parameter objects persist between calls.
			srgsUniverselGrammar.getParams().setStringParam("asr_server", asrServer);
			srgsUniverselGrammar.getParams().setStringParam("session_xml_content", sessionxmlContent);
			
			dialogServices.activateGrammar(srgsUniverselGrammar.getGrammarUnqId(),
					srgsUniverselGrammar.getGrammar(),
					srgsUniverselGrammar.isModal(),
					srgsUniverselGrammar.getParams());
		}
	}

	private void addUniverselGrammar(String grammarId,
			                         Recognizable grammar,
			                         boolean modal,
			                         DialogParameters params,
			                         String type) {
		log("DialogServicesAdapterImpl :: addUniverselGrammar");
		// The grammar type alone decides which universal list receives the grammar.
		if(grammarManager.isSRGSInLineType(type)) {
				//add srgs universel grammar
			    log("DialogServicesAdapterImpl :: add srgs universel grammar");
			    grammarManager.addSrgsUniverslGrammar(new InLineGrammar(grammarId , grammar ,modal, params, type));
		} else {
		    //add cisco regex universel grammar
			log("DialogServicesAdapterImpl :: add cisco regex universel grammar");
			grammarManager.addCiscoRegexUniverslGrammar(new InLineGrammar(grammarId , grammar ,modal, params, type));
		}
	}

	/**
	 * Traces only when the given level is enabled.
	 */
	private void logMessage(int level, String errorMessage) {
		if(vbLog.isEnabled(level)) {
			vbLog.trace(errorMessage);
		}
	}
	/**
	 * Same as logMessage, at the fixed XDEBUG1 level.
	 */
	private void log(String msg) {
		if(vbLog.isEnabled(VBLog.XDEBUG1)) {
			vbLog.trace(msg);
		}
	}

	/**
	 * No session to validate at this level.
	 */
	public void validateSession(DialogParameters params) {
	}
	public boolean isASRServerNotAvailable(){
		/* Note: The provider manager is only available from an MRCPDialogChannel.
		   Returns true if there is no provider manager, no ASR server,
		   or no ASR server that is alive. */
		ASRProviderManager pm = null;
		// The cast to Object lets the instanceof test compile even though the declared channel
		// type and MRCPDialogChannel are not statically related.
		if ((Object) mediaDialogChannel instanceof MRCPDialogChannel) {
			pm = ((MRCPDialogChannel) (Object) mediaDialogChannel).getProviderManager();
		}
		if(pm == null) {
			return true;
		}
		List<MRCPServer> ltAsrServer = pm.getServers();
		if(ltAsrServer == null ) {
			return true ;
		}
		if(ltAsrServer.size() <= 0) {
			return true;
		}
		// The first live server decides the result; an empty or all-dead list reports the server
		// as not available.
		for(MRCPServer mrcpServer : ltAsrServer) {
			if(mrcpServer.isAlive()){
				return false;
			}
		}
		return true;
     }
	
	@Override
	public void endTransferAudioAbortableOperation()
	{
		// Delegated to the active delegate.
		dialogServices.endTransferAudioAbortableOperation();

	}
	
	public TransferRecognitionEventHandler getTransferRecognitionEventHandler()
	{
		// This adapter keeps no handler of its own.
		return null;
		
	}
	
	@Override
	public void setTransferRecognitionEventHandler( TransferRecognitionEventHandler trRecEventHandler)
	{
	}
	
	public void setAdapterAndRecognitionEventHandler(TransferRecognitionEventHandler trRecEventHandle, DialogParameters params) throws ApplicationException, DialogServicesException {
		log("DialogServicesAdapterImpl :: setAdapterAndRecognitionEventHandler trRecEventHandle:" + trRecEventHandle);
		// A null handler changes nothing: no mode switch and no parameter replay. Otherwise DTMF
		// mode is forced first, and the active delegate must also implement DialogServicesAdapter
		// for the cast to succeed.
		if (trRecEventHandle == null) return;
		setDTMFDialogServiceAdapter(params);
		((DialogServicesAdapter)dialogServices).setTransferRecognitionEventHandler(trRecEventHandle);
	}
}
