/*
 * Maps the voice browser's dialog-services calls onto an MRCP speech channel taken from a media
 * dialog channel. The constructor extracts the speech channel, turns off continuing after prompt
 * errors and caches the prompt context. setVBContext then supplies the log and tags that context
 * with the call's unique id; it must run with a non-null context before
 * abort(ApplicationException) or cleanupTTS, because both trace through that log. Most methods
 * pass straight through to the speech channel. The adapter itself keeps only the first TTS prompt
 * appended, for TTS cleanup on abort, and a flag that lets the MRCP local source be set once.
 */
package com.cisco.voicebrowser.wf;

import com.cisco.app.ApplicationException;
import com.cisco.app.ApplicationInterruption;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.GrammarNotFoundException;
import com.cisco.grammar.Recognizable;
import com.cisco.grammar.UnsupportedGrammarException;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptContext;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.TTSDomPrompt;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.TransferRecognitionEventHandler;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBException;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.wf.dialog.MediaDialogChannel;
import com.cisco.wf.mrcp.asr.channel.MRCPDialogChannel;
import com.cisco.wf.mrcp.asr.channel.MRCPSpeechChannel;

import java.util.Locale;

/**
 * Implementatin of DialogServicesAdapter for WF channel
 */

public class WFMRCPDialogServicesAdapterImpl implements DialogServicesAdapter
{

    private MRCPSpeechChannel mrcpSpeechChannel = null;
    private MediaDialogChannel mediaChannel = null;
    /**
     * The first TTSDomPrompt passed to appendPrompt; it is kept for the adapter's lifetime, since
     * clearPrompts does not reset it.
     */
    private TTSDomPrompt cleanupPrompt = null;
    private VBContext ctx = null;
    private VBLog log = null;
    /**
     * Set by setMrcpSource and never cleared here, so the local source is set at most once per
     * adapter.
     */
    private boolean isStreamStarted = false;
    private PromptContext promptContext = null;

    private WFMRCPDialogServicesAdapterImpl()
    {
    }

    /**
     * The media channel must also be an MRCPDialogChannel, otherwise the cast throws
     * ClassCastException.
     */
    public WFMRCPDialogServicesAdapterImpl(MediaDialogChannel mDiaglog) throws VBException, ApplicationException
    {

        mrcpSpeechChannel = ((MRCPDialogChannel)(Object) mDiaglog).
                            getMRCPSpeechChannel();
        mediaChannel = mDiaglog;
        // Prompt errors stop the operation instead of being skipped.
        mrcpSpeechChannel.setContinueOnPromptErrors(false);
        promptContext = mediaChannel.getMediaManager().getPromptContext();
    }

    public boolean isASRSupported()
    {
        return mediaChannel.isASRSupported();
    }

    /**
     * A null context leaves log unset and the prompt context untouched.
     */
    public void setVBContext(VBContext ctx)
    {
        this.ctx = ctx;
        if (this.ctx != null)
        {
            log = this.ctx.getVBLog();
            promptContext.put("tts_unique_id", this.ctx.getUniqueId());
        }
    }

    /**
     * Adds the locale as an override on the contact's context, which popLocale undoes with
     * removeOverride; both do nothing when the channel has no contact.
     */
    public synchronized void pushLocale(Locale locale) {

        if (null != mediaChannel.getContact()) {
            mediaChannel.getContact().getContext().addOverride(locale);
        }

    }
     public synchronized void popLocale() {
         
        if (null != mediaChannel.getContact()) {
            mediaChannel.getContact().getContext().removeOverride();
        }

    }

    public void deactivateGrammars()
    {
        mrcpSpeechChannel.deactivateGrammars();
    }

    public void setParams(DialogParameters params) throws
        DialogServicesException, ApplicationException
    {
        mrcpSpeechChannel.setParams(params);
    }

    public DialogParameters getParams(DialogParameters params)throws
        DialogServicesException, ApplicationException
    {
        return mrcpSpeechChannel.getParams(params);
    }

    public String playAndRecognize(DialogParameters params, FileAudioDocument
                                   faDoc)throws
        ApplicationException, DialogServicesException
    {
        return mrcpSpeechChannel.playAndRecognize(params, faDoc);

    }
    public void playAndBargeIn(DialogParameters params) throws
        ApplicationException, DialogServicesException
    {
        mrcpSpeechChannel.playAndBargeIn(params);
    }

    public void activateGrammar(String grammarId, Recognizable grammar,
                                boolean qualifier, DialogParameters params)throws
        UnsupportedGrammarException, DialogServicesException,
        ApplicationException
    {
        mrcpSpeechChannel.activateGrammar(grammarId, grammar, qualifier, params);
        
    }

    public void activateBuiltInGrammar(String grammarId, String type, boolean modal,
            String mode,DialogParameters params)throws
        UnsupportedGrammarException, DialogServicesException,
        ApplicationException {
        mrcpSpeechChannel.activateBuiltInGrammar(grammarId, type, modal, mode, params);
    }

    public void deactivateGrammar(String grammarId) throws
        GrammarNotFoundException
    {
        mrcpSpeechChannel.deactivateGrammar(grammarId);
    }

    public void injectDTMF(String dtmfDigits)
    {
        mrcpSpeechChannel.injectDTMF(dtmfDigits);
    }

    public FileAudioDocument record(DialogParameters params)throws
        ApplicationException, DialogServicesException
    {
        return mrcpSpeechChannel.record(params);
    }

    public void play(DialogParameters params)throws
        ApplicationException, DialogServicesException
    {
        mrcpSpeechChannel.play(params);
    }

    public void startPlay(DialogParameters params) throws
        DialogServicesException, ApplicationException
    {
        mrcpSpeechChannel.startPlay(params);
    }

    public void abortOperation(String abortHint)
    {
        mrcpSpeechChannel.abortOperation(abortHint);
    }

    /**
     * TTS cleanup runs, with a null call id, before the channel is aborted; abort(String) below
     * skips that cleanup.
     */
    public void abort(ApplicationException ae)
    {
        // cleanupTTS
        log.trace("Calling cleanupTTS from WFMRCPDialogServiceAdapter::abort");
        cleanupTTS(null);
        mrcpSpeechChannel.abort(ae);
    }
    
    public void abort(String abortHint)
    {
        mrcpSpeechChannel.abort(abortHint);
    }
    

    public void interrupt(ApplicationInterruption ai)
    {
        /**
         * ai is an argument of interrupt function i.e. what kind of interruption should be
         * thrown.
         */
        mrcpSpeechChannel.interrupt(ai);

    }

    public void clearInterruption()
    {
        mrcpSpeechChannel.clearInterruption();
    }

    /**
     * Returns normally when the channel has not been aborted; otherwise the exception from
     * isAbortedPublic propagates.
     */
    public void isAborted() throws ApplicationException
    {
        // Throws if the channel was aborted
        mediaChannel.isAbortedPublic();
    }

    /**
     * The prompt is appended first, and only the first TTSDomPrompt ever appended is remembered
     * for cleanupTTS.
     */
    public void appendPrompt(Playable prompt, DialogParameters params) throws
        DialogServicesException, PromptException
    {
        // will add prompt to buffer i.e. will append prompt
        mrcpSpeechChannel.appendPrompt(prompt, params);
        if(cleanupPrompt == null && prompt instanceof TTSDomPrompt)
        {
            Log.debug("MRCPV2TEST- Setting first playable to cleanupPrompt obj Id " + 
                prompt+ "class"+prompt.getClass());
            cleanupPrompt = (TTSDomPrompt)prompt;
        }
    }

    public void clearPrompts()
    {
        mrcpSpeechChannel.clearPrompts();
    }

    public void clearDtmfBuffer()
    {
        mrcpSpeechChannel.clearDtmfBuffer();
    }
    /**
     * This six-argument form does nothing; the four-argument activateGrammar is the one that
     * reaches the channel.
     */
    public void activateGrammar(String grammarId, Recognizable grammar, boolean modal, DialogParameters params, String type, boolean isUniversel) throws com.cisco.dialogservices.UnsupportedGrammarException, DialogServicesException, ApplicationException {
     
    }
    public String getDtmfBuffer(){
        return mrcpSpeechChannel.getDtmfBuffer();
    }
    public void setDtmfBuffer(String dtmfBuffer){
        mrcpSpeechChannel.setDtmfBuffer(dtmfBuffer);
    }
    /**
     * Validate the session for an existing session for pooler feature.
     */
    public void validateSession(DialogParameters params){
        mrcpSpeechChannel.validateSession(params);
    }
    
    /**
     * Sets the MRCP local source, once per stream.
     */
    public void setMrcpSource() throws ApplicationException {
        // If setMrcpLocalSource throws, the flag stays false, so the next call tries again.
        if(!isStreamStarted) {
            mrcpSpeechChannel.setMrcpLocalSource();
            isStreamStarted = true;
        }
    }    
    
    /**
     * Returns false when no TTS prompt has been appended; otherwise it returns that prompt's
     * cleanupTTS result for the given call id.
     */
    public boolean cleanupTTS(String callId) {
         log.trace("MRCPV2TEST - In WFMRCPDialogServiceAdapterImpl:: cleanupTTS");
        if(cleanupPrompt != null) {
            return cleanupPrompt.cleanupTTS(callId);
        }
        return false;
    }

    public boolean isASRServerNotAvailable()
    {
        // ASR availability is not checked here
        return false;
    }

    public void endTransferAudioAbortableOperation() 
    {
        mrcpSpeechChannel.endTransferAudioAbortableOperation();
    }

    /**
     * The transfer-recognition hooks keep no handler: the getter returns null and the setters
     * ignore their arguments.
     */
    public TransferRecognitionEventHandler getTransferRecognitionEventHandler() {
        return null;
    }
    public void setTransferRecognitionEventHandler(TransferRecognitionEventHandler transferRecognition){
    }
    /**
     * Only writes a debug line; nothing is played or recognized.
     */
    public void playAndRecognizeForTransfer(DialogParameters p)throws ApplicationException,
   DialogServicesException {
     Log.debug("WFMRCPDialogServicesAdapterImpl playAndRecognizeForTransfer");
    }
    
    public void setAdapterAndRecognitionEventHandler(TransferRecognitionEventHandler transferRecognitionEventHandler,
            DialogParameters dm)throws ApplicationException,
    DialogServicesException{
       
    }

}
