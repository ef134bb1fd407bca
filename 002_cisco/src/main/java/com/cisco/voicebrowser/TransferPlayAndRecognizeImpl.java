package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.contact.ContactInactiveException;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.OperationAbortedException;
import com.cisco.dialogservices.RecognitionException;
import com.cisco.prompt.FilePrompt;
import com.cisco.prompt.NamePrompt;
import com.cisco.prompt.UndefinedPromptException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.core.DialogServicesAdapter;

import java.io.File;
import java.net.URL;

/**
 * The Class TransferPlayAndRecognizeImpl.
 *
 * This class is invoked by transfer element to play the audio.
 * When a playAndRecognize event is received during transfer element processing,
 *  this gets activated and initiates playAndRecognize at dialog services layer.
 * It uses two wrapper classes:
 *   TransferImpl & TransferEventImpl
 * It acts as a monitor for handling transfer.
 */
public class TransferPlayAndRecognizeImpl  {

  /** The ctx. */
  private VBContext ctx = null;

  /** The uri ctx. */
  private URL uriCtx = null;

  /** The log. */
  private VBLog log = null;

  /**
   * audioClipFile is instance of File class,
   * which has the transfer audio to be played.
   */
  private File audioClipFile = null;


  /** The audioClipNamePrompt - is instance of NamePrompt class
   *  it is used to fetch the name associated with the prompt.
   */
  private NamePrompt audioClipNamePrompt = null;
  /* Instance of DialogServicesAdapter */
  private DialogServicesAdapter dialogServicesAdapter = null;
  /* audioURI - has the transfer audio uri to be played */
  private String audioURI = null;
  /* timeOut is the fetch timeout used for the transfer audio request. */
  private int timeOut = 0;
  /*
   * isPromptcleared is set to true, if the transfer audio is aborted due to
   * call gets connected or interruption happens by DTMF
   */
  private boolean isPromptcleared = false;
  /*
   * isConnected is set to true, if the customer is connected to
   * third party.
   */
  private boolean isConnected = false;
  /*
   * isDisconnected is set to true, when caller transfer leg is disconnected.
   */
  private boolean isDisconnected = false;
  /*
   * isVBEvent is set to true, when there is an event during playandRecognize
   * processing.
   */
  private boolean isVBEvent = false;
  /*
   * If isGrammarActivated is true, when playAndRecognize is initiated by the
   * transfer, else it only plays the transfer audio.
   */
  private boolean isGrammarActivated = false;


  /**
   * Instantiates a new transfer play and recognize implementation.
   *
   * @param ctx the ctx
   * @param AudioURI the audio uri
   * @param isGrammarActivated the is grammar activated
   */
  public TransferPlayAndRecognizeImpl(final VBContext ctx,
                                      final String AudioURI,
                                      final boolean isGrammarActivated) {
    this.ctx = ctx;
    this.audioURI = AudioURI;
    this.log = ctx.getVBLog();
    this.dialogServicesAdapter = ctx.getDialogServicesAdapter();
    this.uriCtx = ctx.getURI();
    this.isGrammarActivated = isGrammarActivated;
  }

  /**
   * Invoke the audio.
   *
   * @throws VBExecutionException the VB execution exception
   */
  public void invokeTheAudio() throws VBExecutionException {
    // An empty audioURI fetches nothing and leaves the earlier file and prompt as they are.
    // audioURI must be non-null here.
    try {
      if (audioURI.length() > 0) {
        // Create the request object
        URIRequest audioReq = new URIRequest(uriCtx, audioURI);
        audioReq.setTimeout(timeOut);
        URIDocument doc = ctx.getBrowser().fetch(audioReq);

        // A fetched document supplies either a file or a name prompt. Whichever is used, the other
        // is cleared so addPrompts plays only one source.
        if (doc.getNameObject() == null) {
          audioClipFile = doc.getFetchedFile();
          audioClipNamePrompt = null; // if after previous leg of transfer,
          // nameObject is null.
        } else {
          if ( doc.getFetchedFile() == null ) {
            audioClipNamePrompt = (NamePrompt) (doc.getNameObject());
            // A file kept from an earlier transfer leg is deleted here so it is not left on disk
            // once the name prompt replaces it.
            if (null != audioClipFile) {
              // in previous leg of transfer,
              // audioClipFile was maintained
              // but now in new leg we don't have metaFile.
     		   final boolean deletionResult = audioClipFile.delete();
     		   if (false == deletionResult && log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("invokeTheAudio: audio clip file deletion failed");
              }
            }
            audioClipFile = null;
          }
        }
        //clean up the URI.
        if ( doc.getURI() != null ) {
          // The resolved URI replaces the requested one and is used as the prompt label in
          // addPrompts.
          audioURI = doc.getURI().toString();
        } else {
         audioURI = null;
        }
      }
    } catch (VBEvent e) {
    	// if transfer audio timed out or got exception
    	audioClipFile = null;
      audioClipNamePrompt = null;
      log.trace("TransferPlayAndRecognizeImpl:Error fetching transfer audio="
                                      + audioURI + e.getMessage());
    }
  }
 /**
  * playAndRecognizeForTransfer:Initiates playAndRecognize at dialog services.
  *
  * @throws VBExecutionException the VB execution exception
  */
  private void playAndRecognizeForTransfer() throws VBExecutionException {
    try {
      VBDialogParameters params = ctx.getStdParameters();
      // keep the input timeouts minimal while transfer audio plays
      params.setIntParam("no.input.timeout", 1);
      params.setIntParam("interdigit.timeout", 1);

    	// Without an active grammar the audio is only played with barge-in, and nothing is
    	// recognised.
    	if (isGrammarActivated) {
    	  dialogServicesAdapter.playAndRecognizeForTransfer(params);
    	} else {
    	  dialogServicesAdapter.playAndBargeIn(params);
     	}
    } catch (ContactInactiveException e) {
      throw new VBEvent("Channel is not alive.",
                        "connection.disconnect.hangup");
    } catch (ApplicationException e) {
      log.trace("TransferPlayAndRecognizeImpl:playAndRecognizeForTransfer "
                + "ApplicationException " + e.getMessage());
      handleException(e);
      // OperationAbortedException: happens due to DTMF received.
      // or Agent answered the customer.
    } catch (DialogServicesException dse)  {
      if (dse instanceof OperationAbortedException) {
        log.trace("TransferPlayAndRecognizeImpl:playAndRecognizeForTransfer"
                       + " is interrupted by DTMF " + dse.getMessage());
      } else if (!(dse instanceof RecognitionException)) {
        log.trace("TransferPlayAndRecognizeImpl:playAndRecognizeForTransfer failed " + dse);
        // ends the audio loop; the transfer itself goes on
        setConnected(true);
      }
    }
  }

  /**
   * handleException:Handling the exception.
   *
   * @param e the ApplicationException object.
   * @throws VBEvent the vB event
   * @throws VBExecutionException the VB execution exception
   */
  private void handleException(final ApplicationException e)
                 throws VBEvent, VBExecutionException {
    // UndefinedPromptException means the prompt was already cleared, so the transfer is treated as
    // connected and the play loop ends. Otherwise an interruptible context becomes a hangup event,
    // and anything else is wrapped.
    if (e instanceof UndefinedPromptException) {
      log.trace("TransferPlayAndRecognizeImpl: Prompt is cleared due to"
                      + " interrupted by DTMF or Agent picked the call");
      setConnected(true);
    } else if (ctx.isInterruptible()) {
      ctx.getDialogServicesAdapter().clearInterruption();
      ctx.setInterruptible(false);
      throw new VBEvent("Channel is not alive.",
                        "connection.disconnect.hangup");
    } else {
      throw new VBExecutionException(e.getMessage(), e);
    }
  }

  /**
   * addPrompts:Adds the prompt.
   *
   * @throws VBExecutionException the VB execution exception
   */
  private void addPrompts() throws VBExecutionException {
	// nothing to add when no transfer audio is available.
    if ((audioClipFile == null) && (audioClipNamePrompt ==  null)) {
    	// A file takes precedence over a name prompt when both are set.
    	return;
    }
    VBDialogParameters params = ctx.getStdParameters();

    if (audioClipFile != null) {
      FilePrompt fp = new FilePrompt(audioClipFile);
      ctx.getMediaHandler().appendPrompt(fp, audioURI, params);
    } else if (audioClipNamePrompt != null) {
      ctx.getMediaHandler().appendPrompt(audioClipNamePrompt, audioURI, params);
    }
  }

  /**
   * audioTerminate: terminates the audio.
   * This function will be called when call is connected
   * or interruption by DTMF.
   */
  private void audioTerminate() {
    try {
	   if (log.isEnabled(VBLog.XDEBUG1)) {
         log.trace("TransferPlayAndRecognizeImpl:Transfer audio call abort");
        }
        // The finally block runs the file deletion and clears the name prompt even if the abort
        // throws.
        dialogServicesAdapter.abortOperation("transferAudio");
     } finally {
       if ( audioClipFile != null ) {
        //  clean up temporary audio file (used for TRANSFER)
    	final boolean deletionResult = audioClipFile.delete();
    	if (false == deletionResult && log.isEnabled(VBLog.XDEBUG1)) {
            log.trace("audioTerminate: audio clip file deletion failed");
        }
       }
       audioClipFile = null;
       audioClipNamePrompt = null;
     }
  }
  /**
   * isConnected: It returns the isConnected boolean.
   *
   * @return isConnected
   */
  public synchronized boolean isConnected() {
    return  isConnected;
  }
  /**
   * setDisconnected: This method is to Change the state
   * of isDisconnected boolean.
   *
   * @param isDisconnected the new disconnected
   */
  public synchronized void  setDisconnected(final boolean isDisconnected) {
    this.isDisconnected = isDisconnected;
  }

  /**
   * isDisconnected:Indicates if the call is disconnected.
   *
   * @return isDisconnected boolean value.
   */
  public synchronized boolean isDisconnected() {
   return  isDisconnected;
  }
  /**
   * setConnected: This method is to Change the state of isConnected boolean.
   * This method is called by transferImpl when agent picking the customer call.
   * Otherwise during service called by DTMF.
   * @param isConnected the new connected
   */
  public synchronized void  setConnected(final boolean isConnected) {
	  this.isConnected = isConnected;
  }

  /**
   * stopPlay: This method acts as intermediate for terminating the Transfer audio.
   * It calls audioTerminate method for terminating audio.
   * stopped the audio if already not stopped with isPromptcleared flag.
   */
  public synchronized void  stopPlay() {
   // isPromptcleared is never reset, so the audio is aborted and the file deleted at most once.
   // Later calls only log.
   if (!isPromptcleared) {
       audioTerminate();
       isPromptcleared = true;
    }
   log.trace("TransferPlayAndRecognizeImpl:stopped Transfer audio");
  }

  /**
   * playAudio method to play the Transfer audio.
   *
   * @throws VBExecutionException the VB execution exception
   * @throws ApplicationException the application exception
   */
  public void playAudio() throws VBExecutionException, ApplicationException {
    // without transfer audio, run a single play and recognize cycle
    if ((audioClipFile == null) && (audioClipNamePrompt == null)) {
    	// With no transfer audio, there is exactly one play-and-recognize cycle and no loop.
    	playAndRecognizeForTransfer();
    	return;
    }
    try {
      // The prompt is appended again on every pass, so the audio repeats until the call connects
      // or disconnects. Both flags are set from other threads, so they are read through the
      // synchronized getters.
      while (!isConnected() && !isDisconnected()) {
        addPrompts();
        playAndRecognizeForTransfer();
      }
    } finally {
      // Queued prompts are cleared even when an event or exception leaves the loop.
      dialogServicesAdapter.clearPrompts();
    }
  }
  /**
   * isVBEvent method will give a boolean
   * to indicate the VBEvent  happens
   * @return boolean - true or false.
   **/
  public synchronized boolean isVBEvent() {
	 return this.isVBEvent;
  }
  /**
   * setVBEvent: A Boolean value contains true Or false,
   * indicates whether VBEvent happns or not
   * @param isEvent - a boolean value
   **/
  public synchronized void setVBEvent(final boolean isEvent) {
	 this.isVBEvent = isEvent;
   }
 }
