/*
 * Provides DTMF-only dialog services on one media channel. Prompts are added to a barge-in prompt
 * queue and played through the media manager. Keypresses injected from another thread are matched
 * against regex grammars, and recordings are captured into audio documents. During playback the
 * calling thread waits on interruptLock; streamFinishedPlaying (run on an executor thread) or
 * injectDTMF wakes it. Recognition then waits on the PlayState monitor for digits until a
 * terminator, a forced match or a timeout. Abort and interrupt calls only record a pending
 * exception and stop media; checkAbort and endAbortableOperation rethrow that exception in the
 * calling thread.
 */
package com.cisco.voicebrowser.wf;

import com.cisco.app.ApplicationException;
import com.cisco.app.ApplicationInterruption;
import com.cisco.audio.AudioFormat;
import com.cisco.audio.WrongAudioFormatException;
import com.cisco.dialogservices.BargeInPromptQueue;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.GrammarNotFoundException;
import com.cisco.dialogservices.IncorrectParameterTypeException;
import com.cisco.dialogservices.OperationAbortedException;
import com.cisco.dialogservices.RecNoActiveGrammarException;
import com.cisco.dialogservices.RecNoInputException;
import com.cisco.dialogservices.RecNoMatchException;
import com.cisco.dialogservices.StreamEventListener;
import com.cisco.dialogservices.UnsupportedGrammarException;
import com.cisco.dialogservices.impl.FileAudioDocumentImpl;
import com.cisco.executor.Executor;
import com.cisco.executor.ThreadedExecutor;
import com.cisco.grammar.CiscoRegexTextGrammar;
import com.cisco.grammar.GrammarException;
import com.cisco.grammar.GrammarMatchingException;
import com.cisco.grammar.Recognizable;
import com.cisco.grammar.RegexPattern;
import com.cisco.grammar.RegexResult;
import com.cisco.grammar.RegexTextGrammar;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptContext;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.SystemPrompt;
import com.cisco.prompt.TTSDomPrompt;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.TransferRecognitionEventHandler;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBDialogParameters;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.wf.dialog.MediaDialogChannel;
import com.cisco.wf.dialog.MediaManager;
import com.cisco.wf.mrcp.MRCPTTSCompletionCause;
import com.cisco.wfapi.WFException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/*****************************************************************************
 * DialogServices adapter providing DTMF input recognition with regex
 * grammars, and prompt playback and recording through the MediaManager.
 ****************************************************************************/
public class WFDTMFDialogServicesAdapterImpl implements DialogServicesAdapter {

	/**
	 * Stays null until setVBContext runs; every trace helper returns early while it is null.
	 */
	private VBLog log = null;
	// Table of supported grammar types.
	private static final int BOOLEAN = 1;
	private static final int DATE = 2;
	private static final int DIGITS = 3;
	private static final int CURRENCY = 4;
	private static final int NUMBER = 5;
	private static final int PHONE = 6;
	private static final int TIME = 7;
	/**
	 * getType returns this for "transcribe", but getBuiltInGrammarItem has no case for it, so no
	 * grammar item is built and activation silently does nothing.
	 */
	private static final int TRANSCRIBE = 8;
	/**
	 * Abort reason compared by endTransferAudioAbortableOperation; only an operation abort
	 * carrying exactly this message is cleared there.
	 */
	private static String TRANSFER_AUDIO = "transferAudio";

	// Pre-compiled grammars for built-in types.
	private GrammarElement booleanGrammarElement = null;
	/**
	 * The synchronized compile methods build these once and then share them across every built-in
	 * item of that type. The digits element is the exception: it is rebuilt on each call because
	 * its quantifier varies.
	 */
	private GrammarElement dateGrammarElement1 = null;
	private GrammarElement digitsGrammarElement1 = null;
	private GrammarElement currencyGrammarElement1 = null;
	private GrammarElement currencyGrammarElement2 = null;
	private GrammarElement currencyGrammarElement3 = null;
	private GrammarElement numberGrammarElement1 = null;
	private GrammarElement numberGrammarElement2 = null;
	private GrammarElement numberGrammarElement3 = null;
	private GrammarElement phoneGrammarElement1 = null;
	private GrammarElement phoneGrammarElement2 = null;
	private GrammarElement timeGrammarElement1 = null;

	// Post-processor.
	private static final PostProcessor postProcessBoolean = new PostProcessBoolean();
	/**
	 * Stateless converters that rewrite a matched digit string into the value reported for a
	 * built-in grammar. Each is shared by all instances.
	 */
	private static final PostProcessor postProcessNumber = new PostProcessNumber();
	private static final PostProcessor postProcessCurrency = new PostProcessCurrency();
	private static final PostProcessor postProcessPhone = new PostProcessPhone();
	private static final PostProcessor postProcessTime = new PostProcessTime();
	private static final PostProcessor postProcessDate = new PostProcessDate();

	// Parameters
	GrammarList modalGrammarList = new GrammarList();
	/**
	 * selectGrammars uses the modal list whenever it holds any item and falls back to the
	 * non-modal list. Within a list the newest grammar is tried first.
	 */
	GrammarList nonModalGrammarList = new GrammarList();
	/**
	 * Wraps the media manager's prompt queue. appendPrompt fills it, and every play path drains it
	 * and clears it afterwards.
	 */
	BargeInPromptQueue biPromptQueue = null;
	/**
	 * Shared with the prompts. It carries the TTS settings copied in by appendPrompt and the speak
	 * cause code checked after each playback.
	 */
	PromptContext promptContext = null;
	// Media Manager
	private TTSDomPrompt cleanupPrompt=null;
	/**
	 * Must be set through setVBContext before injectDTMF or abort(ApplicationException) run,
	 * because both dereference it without a null check.
	 */
	private VBContext ctx = null;
	private MediaDialogChannel dialogChannel = null;
	private MediaManager mediaManager = null;
	// AudioFormat used for audio recording
	private static AudioFormat audioFormat = null;
	// Parameters Setup
	private DialogParameters persistentDialogParameters = new DialogParameters();
	// States
	private final RecordState recordState = new RecordState();
	/**
	 * Serves both as a state holder and as a monitor. playAndRecognize and injectDTMF synchronize
	 * on it, waitDTMF waits on it, and receiveDTMF notifies it.
	 */
	private final PlayState playState = new PlayState();
	/**
	 * checkAbort sets this true and endAbortableOperation clears it. abortOperation records a new
	 * abort only while it is true, so a stop request between operations is not left pending for
	 * the next one.
	 */
	private boolean isAbortableOperation = false;
	/**
	 * Guards the abort state. It is also the monitor the caller waits on during prompt playback,
	 * which streamFinishedPlaying and injectDTMF notify.
	 */
	private final Object interruptLock = new Object();
    private final Object transferInterruptLock = new Object();

	/**
	 * The pending abort, written only under interruptLock. ApplicationExceptions are never cleared
	 * here; interruptions are cleared only by clearInterruption; operation aborts are cleared once
	 * endAbortableOperation has thrown them.
	 */
	private WFException abortException = null;

	// DTMF Buffer
	private final DTMFBuffer dtmfBuffer = new DTMFBuffer();
	
	//in-line DTMF input mode
	private boolean dtmfInputMode = true;

	// Callback for prompt play completion.
	private StreamEventListener streamEventListener = new StreamEventListenerImpl();
	/**
	 * When non-null, the adapter is in transfer mode. Recognition is kept on with no term chars,
	 * and each key either ends the bridged call on a grammar match or is forwarded to the other
	 * party.
	 */
	private TransferRecognitionEventHandler trRecEvntHandler = null;

	/*************************************************************************
	 * The dialog parameter keys used by this adapter.
	 ************************************************************************/
	// Playback
	private static final String TYPE_AHEAD_ATTR = "type.ahead.flush";
	// Recognition
	private static final String RECOGNITION_TIMEOUT_ATTR = "no.input.timeout";
	/**
	 * Timeouts are stored as Integer values and used as milliseconds for Object.wait. A zero means
	 * a default or an immediate return, depending on where it is read.
	 */
	private static final String INTERDIGIT_TIMEOUT_ATTR = "interdigit.timeout";
	private static final String TERM_TIMEOUT_ATTR = "term.timeout";
	private static final String TERM_CHAR_ATTR = "term.char";
	// Recording
	private static final String RECORD_TIMEOUT_ATTR = "record.timeout";
	/**
	 * record() reads these: a maximum recording time, whether a key ends the recording, and
	 * whether to play a beep first.
	 */
	private static final String RECORD_DTMF_TERMINATE_ATTR = "record.dtmf.term";
	private static final String RECORD_BEEP_ATTR = "record.beep";

	// Private Constructor - no-op.
	private WFDTMFDialogServicesAdapterImpl() {
	}

	/*************************************************************************
	 * Constructor, instantiate for each dialog channel.
	 ************************************************************************/

	public WFDTMFDialogServicesAdapterImpl(MediaDialogChannel mediaDialogChannel)
			throws ApplicationException {
		// One adapter per channel. The media manager and its prompt queue and context are taken
		// from the channel once and kept.
		dialogChannel = mediaDialogChannel;
		mediaManager = mediaDialogChannel.getMediaManager();

		// Setup BargeInPromptQueue.
		biPromptQueue = new BargeInPromptQueue(mediaManager.getPromptQueue(),
				null);
		// Each play path passes the queue's continueOnPromptErrors flag to startPlay, so with this
		// setting a failing prompt does not let playback go on.
		biPromptQueue.setContinueOnPromptErrors(false);
		promptContext = mediaManager.getPromptContext();
	}

	/************************************************************************************
	 * Merges the given parameters into the persistent dialog parameters.
	 ***********************************************************************************/
	@Override
	public void setParams(DialogParameters params)
			throws DialogServicesException {
		// Parameters accumulate across calls. A key set once stays in effect until it is set
		// again.
		xtrace("ENTERING setParams(): " + params);
		// The receiver's entries are merged into the argument (getParams uses the same call to
		// copy everything out), so the incoming values land in the persistent set.
		params.mergeParams(persistentDialogParameters);
        // Turning DTMF input mode off drops any type-ahead digits, so they cannot be consumed by a
        // later recognition.
        if(persistentDialogParameters.containsParam("dtmf.input.mode")) {
            dtmfInputMode = persistentDialogParameters.getBooleanParam("dtmf.input.mode");
            if(!dtmfInputMode) { 
                xtrace("Clearing DTMF buffer because we are disabling DTMF input mode.");
                this.dtmfBuffer.clear();
            }
        }
		xtrace2("After mergeParams, persistentDialogParameters = " + persistentDialogParameters.toString());
		xtrace("EXITING setParams()");
	}

	@Override
	public DialogParameters getParams(DialogParameters sourceParams)
			throws DialogServicesException {
		// With a null request every persistent entry is copied. Otherwise only the requested keys
		// are copied, each with whatever getParam returns for it.
		DialogParameters targetParams = new DialogParameters();
		if (sourceParams == null) {
			// There are no particular values wanted; return them ALL.
			persistentDialogParameters.mergeParams(targetParams);
		} else {
			Iterator sourceIter = sourceParams.getKeyIterator();
			while (sourceIter.hasNext()) {
				String key = (String) sourceIter.next();
				targetParams.setParam(key, persistentDialogParameters
						.getParam(key));
			}
		}
		return targetParams;
	}

	/**
	 * Returns char 0 when the key is absent. Callers treat 0 as "no terminating key". A value
	 * stored under another type fails the cast.
	 */
	private char getLocalCharParam(DialogParameters params, String key) {
		Object obj = getLocalParam(params, key);
		return (obj == null) ? 0 : ((Character) obj).charValue();
	}

	/**
	 * Expects an Integer and returns 0 when absent. For the record timeout a 0 makes Object.wait
	 * block until stop or abort; for the no-input and inter-digit timeouts, 0 becomes 3000 ms in
	 * getWaitTimeout.
	 */
	private long getLocalTimeParam(DialogParameters params, String key) {
		final Object obj = getLocalParam(params, key);
		return (obj == null) ? 0L : ((Integer) obj).longValue();
	}

	/**
	 * Absent means false, so barge-in, type-ahead flush, DTMF-terminated recording and the beep
	 * are all off unless set.
	 */
	private boolean getLocalBooleanParam(DialogParameters params, String key) {
		Object obj = getLocalParam(params, key);
		return (obj == null) ? false : ((Boolean) obj).booleanValue();
	}

	/**
	 * A per-call value wins only when the key is present in that call's parameters. Otherwise the
	 * persistent value is used, and a missing key in both yields null plus a warning trace.
	 */
	private Object getLocalParam(DialogParameters inputParams, String key) {
		if (inputParams != null && inputParams.containsParam(key)) {
            return inputParams.getParam(key);
		} else {
			Object obj = persistentDialogParameters.getParam(key);
			if (obj == null)
				trace("Warning: getLocalParam(" + '"' + key
						+ "\") returning null");
			return obj; // may be null
		}
	}

	/*****************************************************************************
	 * METHODS for grammar, type-ahead and barge-in activation and de-activation
	 ****************************************************************************/

	@Override
	public void activateGrammar(final String grammarId,
			final Recognizable grammar, final boolean modal,
			final DialogParameters params) throws UnsupportedGrammarException {
		// Only regex text grammars are accepted; any other Recognizable is rejected before
		// anything is stored.
		xtrace("ENTERING activateGrammar(), GrammarID is: " + grammarId
				+ ", grammar: " + grammar);
		RegexTextGrammar regexGrammar = null;
		// Verify grammar type.
		if (grammar instanceof CiscoRegexTextGrammar
				|| grammar instanceof RegexTextGrammar) {
			regexGrammar = (RegexTextGrammar) grammar;
		} else {
			throw new UnsupportedGrammarException("Grammar type not supported");
		}
		// Create a grammar item and set it to the proper list.
		final GrammarItem grammarItem = new GrammarItem(regexGrammar,
				grammarId, params);
		// appendGrammarItem ignores an id already in the list (compared without case), so
		// re-activating an existing id keeps the older grammar.
		if (modal)
			modalGrammarList.appendGrammarItem(grammarItem);
		else
			nonModalGrammarList.appendGrammarItem(grammarItem);
		xtrace("EXITING activateGrammar()");
	}

	@Override
	public void deactivateGrammar(final String grammarId)
            throws GrammarNotFoundException {
		xtrace("ENTERING deactivateGrammar(): " + grammarId);
		// Both lists are searched, and the grammar is removed from each that holds it. The
		// exception is raised only when neither list had the id.
		int nonModalResult = GrammarList.GRAMMAR_NOT_FOUND;
		int modalResult = GrammarList.GRAMMAR_NOT_FOUND;

		// Check for empty list - need to check if there are any elements

		if (nonModalGrammarList != null
				&& nonModalGrammarList.getGrammarItems().size() > 0) {
			nonModalResult = nonModalGrammarList.removeGrammarItem(grammarId);
		}
		if (modalGrammarList != null
				&& modalGrammarList.getGrammarItems().size() > 0) {
			modalResult = modalGrammarList.removeGrammarItem(grammarId);
		}

		if (nonModalResult == GrammarList.GRAMMAR_NOT_FOUND
				&& modalResult == GrammarList.GRAMMAR_NOT_FOUND) {
			trace("GrammarId " + grammarId + "not found.");
			throw new GrammarNotFoundException(
					"Unable to deactivate Grammar. GrammarId " + grammarId
							+ " not found");
		}
		xtrace("EXITING deactivateGrammar()");
	}

	@Override
	public void deactivateGrammars() {
		xtrace("ENTERING deactivateGrammars()");
		// Clears both lists. The next playAndRecognize then fails with RecNoActiveGrammarException
		// until a grammar is activated.
		if (nonModalGrammarList != null) {
			nonModalGrammarList.clear();
		}
		if (modalGrammarList != null) {
			modalGrammarList.clear();
		}
		xtrace("EXITING deactivateGrammars()");
	}

	@Override
	public void playAndBargeIn(DialogParameters params)
			throws ApplicationException, DialogServicesException {
		// Plays the queued prompts with barge-in but without recognition: playState starts with
		// null grammars, so processDTMFChars returns at once and keys stay in dtmfBuffer for the
		// next recognition.
		xtrace("ENTERING playAndBargeIn(): params: " + params);
		// Record State from params DTMF chars:
		long inputInterdigitTimeout = getLocalTimeParam(params,
				INTERDIGIT_TIMEOUT_ATTR);
		long termTimeout = getLocalTimeParam(params, TERM_TIMEOUT_ATTR);
		char termchar = getLocalCharParam(params, TERM_CHAR_ATTR);
		String termchars = "";
		boolean isFlushRequired = false;
		try {
			checkAbort();
			// A zero char means no terminator, and the empty string makes every indexOf check in
			// processDTMFChars fail.
			if (termchar != 0)
				termchars = String.valueOf(termchar);
			playState
					.start(mediaManager, null, termchars, inputInterdigitTimeout,
							termTimeout);

      // The lock is held from startPlay until wait releases it. streamFinishedPlaying therefore
      // cannot notify before this thread is waiting, and the wakeup cannot be lost.
      synchronized (interruptLock) {
			// Wrap the prompt queue in a barge-in prompt queue and listen for
			// completion.
			while (!biPromptQueue.isEmpty()) {
				// Records that something was handed to the player, so the finally block pauses 250
				// ms before returning.
				isFlushRequired = true;
				final boolean bargeIn = biPromptQueue.isFirstBargeIn();
				final boolean flushEnabled = biPromptQueue
						.isPromptQueueTypeAheadFlushEnabled();
				biPromptQueue.enqueueOnlyAndListen(bargeIn, streamEventListener);
				// injectDTMF feeds keys into playState only while recognizing. With barge-in off,
				// a key during playback takes the isPlaying branch and is discarded.
				playState.setRecognizing(bargeIn);
				// Check for prefetched DTMF
				if (!bargeIn || flushEnabled) {
					// Clear any pre-fetched DTMF input captured.
					trace("Bargein False : Clearing DTMF buffer for any digits collected so far.");
					// Non-barge-in prompts, and barge-in prompts that flush type-ahead, discard
					// digits pressed so far.
					dtmfBuffer.clear();
                } else {
                    // Barge in is on and we already have DTMF. Do not play the prompts.
                    if (dtmfBuffer.hasDigits()) {
                        trace("Bargein True : Clearing Prompt queue because DTMF buffer has digits.");
                        // Keys typed ahead of a barge-in prompt skip it and the rest of the queue;
                        // the queue is cleared below.
                        break;
                    }
                }	
				// Block and play until either end of prompt queue or
				// playback is interrupted
				playState.setPlaying(true);
				// Media playback starts here and runs until the queue ends or is stopped.
				mediaManager.startPlay(biPromptQueue.continueOnPromptErrors());
				// Releases interruptLock until streamFinishedPlaying or a barge-in key in
				// injectDTMF calls notify.
				interruptLock.wait();

				//tts got unavailable. throw an error
				if(biPromptQueue.isTtsUnavailable()){
					// The flag is reset before throwing so the next operation does not see a stale
					// TTS failure.
					biPromptQueue.setTtsUnavailable(false);
					throw new PromptException("TTS Server is Unavailable");
				}
				// Any PromptException from the cause-code check propagates out of this method.
				checkSpeakCompletedSuccessfully();
				// With null grammars the digit count stays 0 here. A barge-in key instead leaves
				// digits in the buffer, and the next pass ends through the hasDigits check.
				if (playState.isEndOfRecognition() || (playState.getDTMFCount() > 0))
					break;
				checkAbort(); // may throw exception if abort during playback
				xtrace("playAndBargeIn: Stopping Media Player");
				// The player is stopped before the next batch, so one pass's audio never overlaps
				// the next.
				mediaManager.stopPlay();
			}
			xtrace("Clearing prompt queue after prompts completed playing or were interrupted.");
			// Drops prompts left after an early break.
			biPromptQueue.clear();
      }
		} catch (InterruptedException e_interrupted) {
			// A thread interrupt during the wait is reported as a DialogServicesException.
			throw new DialogServicesException(e_interrupted.getMessage(),
					e_interrupted);
		} finally {
			// Runs on every exit. endAbortableOperation may throw a pending abort, and an
			// exception thrown from this block replaces whatever the try block threw.
			resetSpeakCompleteResult();
			biPromptQueue.clear();
			endAbortableOperation();
			try {
				// Wait for some time for the Flush command to execute.
				if (isFlushRequired)
				{
					xtrace("Waiting to cleanup the promptqueue in playAndBargeIn()");
				
				// Gives the queue flush 250 ms to take effect. An interrupt during the sleep is
				// ignored.
				Thread.sleep(250);
				}
			} catch (InterruptedException ie) {
			}
			xtrace("EXITING playAndBargeIn()");
		}
	}

	@Override
	public String playAndRecognize(final DialogParameters params,
			final FileAudioDocument fad) throws ApplicationException,
			DialogServicesException, RecNoMatchException, RecNoInputException {
		// Plays the queued prompts with barge-in, then collects keys until a grammar result is
		// final. It returns the result's string form, or throws RecNoInputException or
		// RecNoMatchException.
		xtrace("ENTERING playAndRecognize(): params: " + params);
		WFDTMFNlslmResult result;
		boolean hasPlayBargeIn = false;
		boolean isFlushRequired = false;
		try {
			checkAbort(); // for 'Stop'

			// Select on modal grammar and use if present,
			// otherwise choose non-modal
			final GrammarList grammars = selectGrammars();
			// Resets playState with the selected grammars, term char and timeouts, and returns the
			// no-input timeout used for the first digit.
			long noInputTimeout = startPlaybackState(params, grammars);

      // Held across startPlay and wait for the same lost-wakeup reason as in playAndBargeIn.
      synchronized (interruptLock) {
			// Wrap the VXML prompt queue in a barge-in prompt queue and listen
			while (!biPromptQueue.isEmpty()) {
				isFlushRequired = true;
				final boolean bargeIn = biPromptQueue.isFirstBargeIn();
				final boolean flushEnabled = biPromptQueue
						.isPromptQueueTypeAheadFlushEnabled();

				biPromptQueue.enqueueOnlyAndListen(bargeIn, streamEventListener);
				playState.setRecognizing(bargeIn);

				// Digits typed before a non-barge-in or flushing prompt are discarded rather than
				// matched.
				if (!bargeIn || flushEnabled) {
					// Clear any pre-fetched DTMF input captured.
					xtrace2("Bargein False : Clearing DTMF buffer for any digits collected so far.");
					dtmfBuffer.clear();
                } else {
                    // Barge in is on and we already have DTMF. Do not play the prompts.
                    if (dtmfBuffer.hasDigits()) {
                        xtrace2("Bargein True : Clearing all prompts with cisc-typeaheadflush=false because DTMF buffer has digits.");
                        // Type-ahead digits already exist, so prompts are skipped and the digits
                        // are matched after the loop.
                        break;
                    }
                }
				// Block .. play until either end of prompt queue
				// or playback is interrupted.
				playState.setPlaying(true);
				mediaManager.startPlay(biPromptQueue.continueOnPromptErrors());
				interruptLock.wait();
				// tts got unavailable. throw an error
				if (biPromptQueue.isTtsUnavailable()) {
					biPromptQueue.setTtsUnavailable(false);
					throw new PromptException("TTS Server is Unavailable");
				}
				checkSpeakCompletedSuccessfully();
				// Keys counted during a barge-in prompt were already run through the grammars by
				// injectDTMF, so receiveDTMF below is not repeated for them.
				if (bargeIn && playState.getDTMFCount() > 0) {
					hasPlayBargeIn = true;
					trace("playAndRecognize: Bargin occured; count="
							+ playState.getDTMFCount());
				}
				// A terminator or forced match ends recognition; any counted key also ends
				// playback of the remaining prompts.
				if (playState.isEndOfRecognition() || (playState.getDTMFCount() > 0))
					break;
				checkAbort(); // may throw exception if abort during playback
				xtrace2("playAndRecognize: Stopping Media Player");
				mediaManager.stopPlay();
			}
			xtrace2("Clearing prompt queue after prompts completed playing or were interrupted.");
			biPromptQueue.clear();
      }

			// Holding the playState monitor makes injectDTMF's own synchronized block wait until
			// waitDTMF releases the monitor in wait(), so no key slips between these checks and
			// the wait.
			synchronized (playState) {
                // A terminator or forced match during the prompts has already fixed the result, so
                // no waiting is needed.
                if (!playState.isEndOfRecognition()) {
                    // If barge in has occurred, no need to re-receive digit. Was done in
                    // prompt DTMF handler.
                    if (!hasPlayBargeIn && dtmfBuffer.hasDigits()) {
                        playState
                                .setSecureLogging(params
                                        .getBooleanParam("com.cisco.secureLogging"));
                        playState.receiveDTMF();
                    }
					trace("playAndRecognize(): Waiting for DTMF digits, inputNothingTimeout="
									+ noInputTimeout);
					// From here on, injectDTMF passes each key straight into playState and
					// notifies waitDTMF.
					playState.setRecognizing(true);
					playState
							.setSecureLogging(params
									.getBooleanParam("com.cisco.secureLogging"));
					// Returns on end of recognition or when a whole timeout window passes with no
					// new digit.
					playState.waitDTMF(noInputTimeout);
				}
			}

			checkAbort(); // Check to see if aborted (stopped) during playback
			// The result starts as no-input in start, and each findGrammar call replaces it with a
			// match or a no-match for the digits so far.
			result = playState.getNlsmlResult();
			// Don't print the Utternace if secure logging enabled
			if (!params.getBooleanParam("com.cisco.secureLogging")) {
				xtrace3("playAndRecognize(): getUtterance: '"
						+ result.getUtterance() + '\'');
			} else
				xtrace3("playAndRecognize(): getUtterance received in Secure mode: '");
			xtrace2("getGrammarID: '" + result.getGrammarID() + '\'');
			xtrace2("    isNoInput: " + result.isNoInput());
			xtrace2("    isNoMatch: " + result.isNoMatch());
			// check if we were no input or no match, by catching
			if (result.isNoInput())
				throw new RecNoInputException();
			else if (result.isNoMatch())
				throw new RecNoMatchException();
			// A match: the result object's string form is returned to the caller.
			return result.toString();
		} catch (InterruptedException e_interrupted) {
			throw new DialogServicesException(e_interrupted.getMessage(),
					e_interrupted);
		} finally {
			resetSpeakCompleteResult();
			biPromptQueue.clear();
			// In transfer mode this turns recognizing back on with empty term chars, so keys
			// pressed during the bridge keep reaching endBridgeCallonMatch.
			setPlayStateForTransfer();
			endAbortableOperation();

			try {
				// Wait for some time for the Flush command to execute.
				if (isFlushRequired)
				{
					xtrace2("Waiting to cleanup the promptqueue in playAndRecognize()");
				Thread.sleep(250);
				}
			} catch (InterruptedException ie) {
			}
			xtrace("EXITING playAndRecognize()");
		}
	}

	/**
	 * Zeroes the shared cause code so a later check does not fail on a previous prompt's outcome.
	 */
	private void resetSpeakCompleteResult() {
		if (promptContext != null) {
			promptContext.setSpeakCauseCode(0);
		}
	}

	/**
	 * Only a non-null prompt context is checked. Its cause code is validated, and a failure
	 * surfaces as a PromptException.
	 */
	private void checkSpeakCompletedSuccessfully() throws PromptException {
		if (promptContext != null) {
			int causeCode = promptContext.checkSpeakCauseCode();
			MRCPTTSCompletionCause.validateCauseCode(causeCode);
		}
	}

	/**
	 * Reads the term char and the three timeouts through the local-then-persistent lookup.
	 * playState is reset before the no-input timeout is returned.
	 */
	private long startPlaybackState(DialogParameters params,
			GrammarList grammars) {
		String termchars = "";
		char termchar = getLocalCharParam(params, TERM_CHAR_ATTR);
		if (termchar != 0)
			termchars = String.valueOf(termchar);
		long inputInterdigitTimeout = getLocalTimeParam(params,
				INTERDIGIT_TIMEOUT_ATTR);
		long noInputTimeout = getLocalTimeParam(params,
				RECOGNITION_TIMEOUT_ATTR);
		long termTimeout = getLocalTimeParam(params, TERM_TIMEOUT_ATTR);
		playState.start(mediaManager, grammars, termchars,
				inputInterdigitTimeout, termTimeout);
		setPlayStateForTransfer();
		return noInputTimeout;

	}

	/**
	 * In transfer mode no key terminates recognition. Every key is matched on its own and then
	 * handed to endBridgeCallonMatch.
	 */
	private void setPlayStateForTransfer() {
		if (this.trRecEvntHandler != null) {
			playState.setRecognizing(true);
			playState.setDTMFTermChars("");
		}
	}

	/**
	 * Modal grammars win whenever any are active. With both lists empty, recognition cannot start.
	 */
	private GrammarList selectGrammars() throws RecNoActiveGrammarException {
		GrammarList grammars = null;
		if (modalGrammarList.getGrammarItems().isEmpty()) {
			if (nonModalGrammarList.getGrammarItems().isEmpty()) {
				throw new RecNoActiveGrammarException();
			}
			grammars = nonModalGrammarList;
		} else {
			grammars = modalGrammarList;
		}
		return grammars;
	}

	/**
	 * Plays all queued prompts with no recognition. playState starts with recognizing off, so a
	 * key during playback is discarded by injectDTMF, and the finally block also clears the
	 * buffer.
	 */
	@Override
	public void play(DialogParameters params) throws ApplicationException,
			DialogServicesException {
		xtrace("ENTERING play(): params: " + params);
		boolean isFlushRequired = false;
		try {
			checkAbort();

      synchronized (interruptLock) {
        // Here the flag is true when nothing was queued; the finally block sleeps only when it is
        // false.
        isFlushRequired = biPromptQueue.isEmpty();
			playState.start(mediaManager);
			playState.setPlaying(true);
			// Registers the listener whose callback runs streamFinishedPlaying and wakes the wait
			// below.
			biPromptQueue.enqueueAndListen(streamEventListener); // relies upon
                                                                  // asynch
                                                                  // callback
			mediaManager.startPlay(biPromptQueue.continueOnPromptErrors());
			try {
				// An InterruptedException is swallowed, and execution continues to the cause-code
				// check.
				interruptLock.wait();
				
				//tts got unavailable. throw an error
				if(biPromptQueue.isTtsUnavailable()){
					biPromptQueue.setTtsUnavailable(false);
					throw new PromptException("TTS Server is Unavailable");
				}
			} catch (InterruptedException e_ing) {
			}
			checkSpeakCompletedSuccessfully();
      }
		} catch (PromptException ex_prompt) {
			
			//tts got unavailable. throw it back to vb engine
			if(ex_prompt.getMessage().contains("TTS Server is Unavailable"))
				throw ex_prompt;
			else
			throw new DialogServicesException(ex_prompt.toString(), ex_prompt);
		} catch (ApplicationException ex_app) {
			// ApplicationException and DialogServicesException pass through unchanged. A
			// PromptException is wrapped in DialogServicesException unless its message reports TTS
			// unavailable, in which case it is rethrown as is.
			throw ex_app;
		} catch (DialogServicesException ex_dlg) {
			throw ex_dlg;
		} finally {
			resetSpeakCompleteResult();
			// Keys pressed during plain playback are never kept as type-ahead.
			dtmfBuffer.clear();
			playState.setPlaying(false);
			biPromptQueue.clear();
			endAbortableOperation();
			try {
				// Wait for some time for the Flush command to execute.
				if (!isFlushRequired)
				{
					trace("Waiting to cleanup the promptqueue in play()");
					// if promptqueue was not empty, then sleep
					Thread.sleep(250);
				}
			} catch (InterruptedException imp) {
			}
			xtrace("EXITING play()");
		}
	}

	@Override
	public void startPlay(DialogParameters params)
			throws DialogServicesException {
		// Starts playback and returns at once. The asyncPlaying flag lets abortCurrentActivity
		// stop this playback later and drop the queued prompts.
		xtrace("ENTERING startPlay(): params: " + params);

		playState.start(mediaManager);
		playState.setAsyncPlaying(true);
		try {
			biPromptQueue.enqueuePrompts();
			mediaManager.startPlay(biPromptQueue.continueOnPromptErrors());
		} catch (PromptException ex_prompt) {
			// On a prompt failure the async state is undone and the queue emptied before the error
			// is reported.
			playState.setAsyncPlaying(false);
			mediaManager.stopPlay();
			biPromptQueue.clear();
			throw new DialogServicesException(ex_prompt.toString(), ex_prompt);
		} finally {
			xtrace("EXITING startPlay()");
		}
	}

	/**
	 * Runs on the listener's executor thread. It notifies only while the playing flag is set, so a
	 * late callback after a barge-in has already cleared the flag wakes nobody.
	 */
	public void streamFinishedPlaying() {
		synchronized (interruptLock) {
			xtrace("Entered streamFinishedPlaying()");
			if (playState.isPlaying()) {
				playState.setPlaying(false);
				interruptLock.notifyAll();
			}
			xtrace("Exiting streamFinishedPlaying()");
		}
	}

	@Override
	public void injectDTMF(final String dtmfDigits) {
        VBDialogParameters params = ctx.getStdParameters();
        try {
            // With secure logging on, or parameters unavailable, each character is masked because
            // the regex "." matches any char; "12#" is logged as "***".
            if (params != null && !params.getBooleanParam("com.cisco.secureLogging")) {
                xtrace2("Received DTMF : " + dtmfDigits);
            } else {
                xtrace2("Received DTMF : " + dtmfDigits.toString().replaceAll(".", "*"));
            }
        } catch (IncorrectParameterTypeException e) {
            e.printStackTrace();
        }
		// Serializes key handling with abort processing and with the play methods' waits on the
		// same lock.
		synchronized (interruptLock) 
	{
			xtrace2("ENTERING injectDTMF");
			// During a recording the keys never reach dtmfBuffer. Without DTMF termination they
			// are simply dropped.
			if (recordState.isRecording()) {
				synchronized (recordState) {
					// Recording may have ended meanwhile; then treat the digits
					// as regular input.
					if (recordState.isRecording()) {
						// The whole digit string is passed, but record() keeps only its first
						// character as the term char.
						if (recordState.isTerminatedByDtmf())
							recordState.stop(dtmfDigits);
						xtrace2("EXITING injectDTMF() record");
						// note: isPlaying may be true, but will be ignored! - by
						// design.
						return;
					}
				}
			}
            // Digits are buffered first. receiveDTMF then drains the buffer, and idle or
            // post-recognition keys remain there.
            dtmfBuffer.injectDTMF(dtmfDigits);
			synchronized (playState) {
                xtrace2("injectDTMF() playback barge in playState.isRecognizing():"
                        + playState.isRecognizing() + " playState.isEndOfRecognition():" + playState.isEndOfRecognition());
                // Recognizing is on for barge-in prompts, for the recognition wait and in transfer
                // mode.
                if (playState.isRecognizing()) {
                    // in line DTMF
                    final boolean playing = playState.isPlaying();
                    if (params != null) {
                        try {
                            playState.setSecureLogging(params
                                    .getBooleanParam("com.cisco.secureLogging"));
                        } catch (IncorrectParameterTypeException e) {
                            e.printStackTrace();
                        }
                    }
					// Drains the buffer through the grammars, may end recognition, stops playback,
					// and wakes a thread in waitDTMF.
					playState.receiveDTMF();
					endBridgeCallonMatch(dtmfDigits);

					// Once recognition has ended, later keys are no longer fed to playState and
					// stay buffered.
					if (playState.isEndOfRecognition())
						playState.setRecognizing(false);

					// Playing will be true if we're in barge in mode and have
					// prompts.

					if (playing) {
						// Wakes the play-method thread waiting on interruptLock so it can leave
						// its prompt loop.
						interruptLock.notify();
					}
					xtrace2("EXITING injectDTMF() playback barge in");
                    return;
                } else if (playState.isPlaying()) {
                    // this must be non-barge in. That is, a prompt queue must be
                    // in progress AND it was defined as non-barge in.
                    dtmfBuffer.clear();
                    // Barge-in off: keys pressed while prompts play are discarded.
                    xtrace2("EXITING injectDTMF()  playback non-barge in");
                    return;
                }
			}
			// Nothing was recognizing or playing, so the digits stay in dtmfBuffer as type-ahead
			// for the next recognition.
			xtrace2("EXITING injectDTMF()  idle");
        }
	}

	/**
	 * Acts only in transfer mode and only for non-empty digits. A grammar match ends the bridged
	 * call with the digits; otherwise the first digit is forwarded to the other party.
	 */
	private void endBridgeCallonMatch(final String dtmfDigits) {
		if (StringUtils.isEmpty(dtmfDigits))
			return;
		if (log.isDebugTraceEnabled())
			xtrace(" this.trRecEvntHandler :" + trRecEvntHandler
					+ " endBridgeCallonMatch playState._match : "
					+ playState.isMatch() + " playState._dtmfchars :"
					+ playState.getDtmfChars() + " _dtmftermchars: "
					+ playState.getDTMFTermChars());

		try {
			if (this.trRecEvntHandler == null) {
				return;
			}
			if (playState.isMatch())
				this.trRecEvntHandler.endCall(dtmfDigits);
            else
                sendDTMFToThirdParty(dtmfDigits);
        } finally {
            // Resetting the collected chars after each key means the next key is matched without
            // the earlier ones; the buffer is emptied too.
            if (this.trRecEvntHandler != null) {
				xtrace("endBridgeCallonMatch Clearing dtmfbuffer");
				playState.setDtmfChars(null);
               dtmfBuffer.clear();
            }
        }
	}

	/**
	 * Does nothing outside transfer mode, and nothing for a key outside the known set.
	 */
	private void sendDTMFToThirdParty(final String dtmfDigits) {
		if (this.trRecEvntHandler == null) {
			return;
		}
		int dtmf = convertDTMF(dtmfDigits);
		if (dtmf != -1)
			this.trRecEvntHandler.sendDTMFToThirdParty(dtmf);
	}

	/**
	 * Maps only the first character to its index in the key string: '0'..'9' give 0..9, '*' 10,
	 * '#' 11, 'A'..'D' 12..15, '$' 16. A blank input or unknown char gives -1.
	 */
	private int convertDTMF(final String digit) {
		int intputPos = -1;
		if (StringUtils.isNotBlank(digit)) {
			char input = digit.charAt(0);
			String dtmfArray1 = "0123456789*#ABCD$";
			intputPos = dtmfArray1.indexOf((int) input);
		}
		return intputPos;
	}

	@Override
	public FileAudioDocument record(DialogParameters params)
			throws ApplicationException, DialogServicesException {
		// Plays an optional beep and any queued prompts, then records until the timeout, a key (if
		// enabled) or an abort, and classifies the outcome on the returned document.
		trace("ENTERING record(): params: " + params);
		try {
			checkAbort();

			// Play optional beep prompt - as required.
			boolean beep = getLocalBooleanParam(params, RECORD_BEEP_ATTR);
			// The beep joins the same prompt queue, so it plays in the same pass as the
			// application's prompts.
			if (beep) {
				final Playable beepFile = new SystemPrompt("440beep.wav");
				beepFile.appendTo(biPromptQueue, mediaManager.getPromptContext());
			}
			// Play optional record prompts - as appended by the application.
			if (!biPromptQueue.isEmpty()) {
				try {
                    synchronized (interruptLock) {
			// Setup the state
			playState.start(mediaManager);
			playState.setPlaying(true);
			biPromptQueue.enqueueAndListen(streamEventListener);
			mediaManager.startPlay(biPromptQueue.continueOnPromptErrors());
			
			try {
				interruptLock.wait();
			} catch (InterruptedException imp) {
			}
                    }
                } catch (final PromptException ex_prompt) {
                    // A prompt failure is only traced; recording still proceeds unless checkAbort
                    // in the finally block throws.
                    trace("Unable to play prompts" + ex_prompt.getMessage());
                } finally {
                    playState.setPlaying(false);
                    biPromptQueue.clear();
                    checkAbort();
                }
            }
            // Discard any DTMF input collected before recording starts.
            dtmfBuffer.clear();

            // Keys pressed during the prompts were already discarded just above, so they cannot be
            // taken as a terminator.
            FileAudioDocumentImpl audioDoc = null;
            try {
                synchronized (this)
				{
					// The format is created once and shared by all later recordings.
					if (audioFormat == null) {
						audioFormat = new AudioFormat(7);
				}
				}
				audioDoc = new FileAudioDocumentImpl();
				audioDoc.initialize(audioFormat);
				// The recorder is initialized before record starts writing into the document.
				mediaManager.initRecording();

				try {
					mediaManager.record(audioDoc);
					final long maxRecordTime = getLocalTimeParam(params,
							RECORD_TIMEOUT_ATTR);
					boolean dtmfTerm = getLocalBooleanParam(params,
							RECORD_DTMF_TERMINATE_ATTR);
					// Blocks the caller for the maximum record time; 0 means until injectDTMF or
					// abort wakes it. The stop and abort paths in injectDTMF and
					// abortCurrentActivity end it early.
					recordState.start(maxRecordTime, dtmfTerm);
				} catch (InterruptedException ex_interrupted) {
					trace("Record interrupted: " + ex_interrupted.getMessage());
				} finally {
					// The recorder is always stopped and the document closed, even after an
					// interrupt; a close failure is ignored here.
					mediaManager.stopRecorder();
					try {
						audioDoc.close(true);
					} catch (IOException ioe_e) {
						// no-op
					}
				}

				// A pending abort takes precedence: the document is marked disconnected and, for
				// an ApplicationException, attached to it. Otherwise a term char marks DTMF
				// termination, and no term char means the time limit was reached.
				String termchar = recordState.getTermchar();
				trace("record(): Record termchar=" + termchar);
				if (abortException != null) {
					audioDoc.setDisconnected(true);
					if (abortException instanceof ApplicationException) {
						((ApplicationException) abortException)
								.put("com.cisco.dialogservices.DialogServices.recorded.doc",
										audioDoc);
					}
				} else if (termchar != null && termchar.length() > 0) {
					audioDoc.setTermChar(termchar.charAt(0));
				} else {
					audioDoc.setTimedOut(true);
				}
				return audioDoc;
			} catch (WrongAudioFormatException wafe) {
				throw new DialogServicesException(
						"can not create AudioDocImpl", wafe);
			} catch (IOException ioe) {
				throw new DialogServicesException("Can not close AudioDocImpl",
						ioe);
			}
		} finally {
			// If an abort is pending, endAbortableOperation throws it and that replaces the normal
			// return, so the caller gets the document only through the exception.
			dtmfBuffer.clear();
			trace("EXITING record()");
			endAbortableOperation();
		}
	}

	/***************************************************************************
	 * Prompt methods.
	 **************************************************************************/

	@Override
	public void appendPrompt(final Playable prompt,
			final DialogParameters params) throws DialogServicesException,
			PromptException {
			
		// A new prompt starts a fresh speak outcome.
		this.resetSpeakCompleteResult();
		
		xtrace("ENTERING appendPrompt(): " + prompt + ", params: " + params);

		  // Only the first TTS prompt ever appended is kept; cleanupTTS later asks it to release
		  // the call's TTS resources.
		  if (cleanupPrompt==null && prompt instanceof TTSDomPrompt ){
			  xtrace("MRCPV2TEST- Setting first playable to cleanupPrompt obj Id " + prompt+ "class"+prompt.getClass());
			  cleanupPrompt=(TTSDomPrompt)prompt;
		  }
		
		
		if (params != null) {
			// The flags are set on the queue before the prompt is appended. Missing keys read as
			// false.
			biPromptQueue.setBargeIn(getLocalBooleanParam(params,
					"barge.in"));
			biPromptQueue.setTypeAheadFlush(getLocalBooleanParam(params,
					TYPE_AHEAD_ATTR));
			xtrace2("set the dialog param tts-server to prompt context : "
                    + params.getParam("tts_server"));
            // TTS settings are copied into the shared prompt context for the prompts to use.
            promptContext.put("tts_server",
                    params.getParam("tts_server"));
			xtrace2("set the dialog param SESSION_XML_CONTENT to prompt context : "
                    + params.getParam("session_xml_content"));
            promptContext.put("session_xml_content",
                    params.getParam("session_xml_content"));
            // An empty or missing unique id leaves any earlier id in the context unchanged.
            if (null != params.getParam("tts_unique_id") && !params.getParam("tts_unique_id").equals("")){
                promptContext.put("tts_unique_id",
						   params.getParam("tts_unique_id"));
				}
            xtrace2("set the dialog param tts-server to prompt context : "
                    + params.getParam("tts_unique_id"));
		}
		prompt.appendTo(biPromptQueue, promptContext);
		xtrace("EXITING appendPrompt()");
	}

	@Override
	public void clearPrompts() {
		// Also zeroes the speak cause code, so discarded prompts leave no outcome behind.
		trace("ENTERING clearPrompts()");
		resetSpeakCompleteResult();
		biPromptQueue.clear();
		trace("EXITING clearPrompts()");
	}

	/***************************************************************************
	 * Methods for clean-up and task cancellation
	 **************************************************************************/

	/*
	 * abort method for an ApplicationException; cleans up TTS and aborts the
	 * current activity.
	 */
	@Override
	public void abort(final ApplicationException reason) {
		// Replaces any pending abort unconditionally, asks the kept TTS prompt to clean up for
		// this call, then stops playback or recording.
		synchronized (interruptLock) {
			xtrace("ENTERING abort()");
			abortException = reason;
			xtrace("Calling cleanupTTS from WFDTMFDialogServiceAdapter for callId "+ctx.getUniqueId());
		   // perform tts cleanup 
			cleanupTTS(ctx.getUniqueId());
			abortCurrentActivity();
			xtrace("EXITING abort()");
		}
	}

	/*
	 * abort method for ApplicationInterrupt and
	 * more generally for internal aborts.
	 */
	@Override
	public void interrupt(final ApplicationInterruption reason) {
		synchronized (interruptLock) {
			xtrace("ENTERING interrupt()");
			// An interruption replaces only nothing or an operation abort, so a pending
			// ApplicationException is never downgraded.
			if (abortException == null
					|| abortException instanceof OperationAbortedException)
				abortException = reason;
			abortCurrentActivity();
			xtrace("EXITING interrupt()");
		}
	}

	@Override
	public void clearInterruption() {
		// Only an interruption is cleared; aborts stay pending.
		synchronized (interruptLock) {
			trace("ENTERING clearInterruption()");
			if (abortException instanceof ApplicationInterruption)
				abortException = null;
			trace("EXITING clearInterruption()");
		}
	}

	/**
	 * Delegates to the channel, which may throw when the channel is aborted.
	 */
	public  void isAborted() throws ApplicationException {
		dialogChannel.isAbortedPublic();
	}

	/*
	 * abort method for application aborts such as UI Stop().
	 */
	@Override
	public  void abortOperation(final String reason) {
		// A new abort is recorded only while an operation is running and nothing else is pending.
		// Media is stopped in every case.
		synchronized (interruptLock) {
			trace("ENTERING abortOperation(" + reason + ')');
			if (isAbortableOperation && abortException == null) {
				isAbortableOperation = false;
				trace("abortOperation(): set this.abortException with reason="
						+ reason);
				abortException = new OperationAbortedException(reason);
			}
			abortCurrentActivity();
			trace("EXITING abortOperation()");
		}
	}
	
	@Override
	public void abort(String reason)
	{
		trace("Entering abort(reason)" + reason);
		if (StringUtils.isNotBlank(reason))
			abortOperation(reason);
		if (!playState.isPlaying() || !playState.isAsyncPlaying())
			stopPlayandClearPromptQueue();
		trace("EXITING abort(reason)" + reason);
	}

	@Override
	public void activateBuiltInGrammar(final String grammarId,
            final String type, final boolean modal, final String mode,
            final DialogParameters params) throws UnsupportedGrammarException,
            DialogServicesException, ApplicationException {
		// A null item comes back for "transcribe", and the call then returns without activating
		// anything.
		xtrace("ENTERING activateBuiltInGrammar(), grammarId: " + grammarId
				+ ", type: " + type);
		try {
			final GrammarItem grammarItem = getBuiltInGrammarItem(grammarId,
					type, params);
			// Throws UnsupportedGrammar Exception.
			if (grammarItem == null)
				return;
			// Duplicate ids are ignored by appendGrammarItem, as in activateGrammar.
			if (modal)
				modalGrammarList.appendGrammarItem(grammarItem);
            else
                nonModalGrammarList.appendGrammarItem(grammarItem);
        } catch (UnsupportedGrammarException e_unsupported) {
            throw e_unsupported;
        } catch (DialogServicesException e_dlgServices) {
            throw e_dlgServices;
        } finally {
            xtrace("EXITING activateBuiltInGrammar()");
        }
	}

	public boolean isASRSupported() {
		// This adapter only recognizes DTMF, never speech.
		return false;
	}

	public void setVBContext(final VBContext ctx) {
		// Tracing stays silent until a context supplies the log.
		this.ctx = ctx;
		if (this.ctx != null) {
			log = this.ctx.getVBLog();
		}
	}

	public synchronized void pushLocale(Locale locale) {
		// Without a contact on the channel the locale push is skipped.
		if (null != dialogChannel.getContact())
			dialogChannel.getContact().getContext().addOverride(locale);
	}

	public synchronized void popLocale() {
		// Does nothing when the channel has no contact.
		if (null != dialogChannel.getContact())
			dialogChannel.getContact().getContext().removeOverride();
	}

	public synchronized void clearDtmfBuffer() {
		// Drops type-ahead digits collected so far.
		dtmfBuffer.clear();
		trace("Cleared DTMF Buffer");
	}

	// Implementation specific NON-Interface methods.

	/***************************************************************************
	 * Grammar Compilation methods - DTMF only.
	 **************************************************************************/

	private GrammarItem getBuiltInGrammarItem(final String grammarId,
			final String type, final DialogParameters params)
            throws UnsupportedGrammarException, DialogServicesException {
        try {
            GrammarItem item = null;
            // Throws UnsupportedGrammarException for an unknown type before any item is built.
            final int builtInType = getType(type);

            switch (builtInType) {
                case BOOLEAN:
                    try {
                        item = new GrammarItem("boolean", params);
                        // Accepts "boolean" or a parameterized form such as "boolean?y=3;n=4". The
                        // char right after each marker is taken, and both markers are required
                        // together.
                        final int indexofYes = type.indexOf("y=");
                        final int indexofNo = type.indexOf("n=");
                        if (indexofYes == -1 && indexofNo == -1) {
                            compileBooleanGrammar();
                            item._grammarElements.addElement(booleanGrammarElement);
                        } else if (indexofYes == -1 || indexofNo == -1) {
                            throw new UnsupportedGrammarException(
                                    "Unable to create Built-in Boolean grammar.Parameter list incomplete. "
                                            + "Both 'y=' and 'n=' should be present");
                        } else {
						// For "boolean?y=3;n=4" this yields the class "[34]", with '3' reported as
						// true. A marker at the very end of the string makes charAt throw, which
						// is reported as unsupported.
						final char y = type.charAt(indexofYes + 2);
						final char n = type.charAt(indexofNo + 2);
						final GrammarElement booleanGrammarElement = new GrammarElement(
								"[" + y + n + ']', 1, new PostProcessBoolean(y,
										n));
						item._grammarElements.addElement(booleanGrammarElement);
					}
					
					} catch (final IndexOutOfBoundsException e_OutofBounds) {
						trace(e_OutofBounds.toString());
						throw new UnsupportedGrammarException(
								"Wrong parameterization format used. Unable to create built-in grammar for boolean from "
                                + type);
                    }
                    break;
                case DATE:
                    item = new GrammarItem("date", params);
                    compileDateGrammar();
                    item._grammarElements.addElement(dateGrammarElement1);
                    break;
                case DIGITS:
                    try {
                        item = new GrammarItem("digits", params);
                        // "?length=" includes the question mark, so it does not match inside
                        // "minlength=" or "maxlength=".
                        final int indexofLength = type.indexOf("?length=");
                        final int indexofMinLength = type.indexOf("minlength=");
                        final int indexofMaxLength = type.indexOf("maxlength=");
                        if (indexofLength == -1 && indexofMinLength == -1 && indexofMaxLength == -1) {
                            // Plain "digits" accepts one or more of digits, '#' and '*'.
                            compileDigitGrammarWithStar(item, null);
							
                        } else {
                            String length = null;
                            String minLength = null;
                            String maxLength = null;
                            String quantifier = null;
                            if (indexofLength != -1) {
                                // "digits?length=4" takes everything after the 8-char marker, "4",
                                // giving the quantifier "{4}". A non-numeric value fails regex
                                // compilation and becomes an UnsupportedGrammarException.
                                length = type.substring(indexofLength + 8);
                                quantifier = '{' + length + '}';
                            } else if (indexofMinLength == -1 || indexofMaxLength == -1) {
                                throw new UnsupportedGrammarException(
                                        "Unable to create Built-in Boolean grammar.Parameter list incomplete. Both 'minlength=' and 'maxlength=' should be present");
						} else if (indexofMinLength >= type.indexOf(";")) {
							throw new UnsupportedGrammarException(
									"Unable to create Built-in Boolean grammar." +
											"Incorrect format, correct format is digits?minlength=n;maxlength=m");
                        } else {
                            // "digits?minlength=2;maxlength=5" gives "2" (from after the 10-char
                            // marker up to ';') and "5", and then the quantifier "{2,5}".
                            minLength = type.substring(indexofMinLength + 10, type.indexOf(";"));
                            maxLength = type.substring(indexofMaxLength + 10);
                            // A minimum above the maximum is rejected. Non-numeric bounds throw
                            // NumberFormatException, caught below.
                            if (Integer.parseInt(minLength) > Integer.parseInt(maxLength)) {
                                throw new UnsupportedGrammarException(
                                        "Unable to create Built-in Boolean grammar.minlength cannot be less than maxlength");
						}  else {
							quantifier = '{' + minLength + ',' + maxLength + '}';}
						}
							compileDigitGrammarWithStar(item, quantifier);
						}
					
					} catch (final IndexOutOfBoundsException e_OutofBounds) {
						 trace(e_OutofBounds.toString());
                        throw new UnsupportedGrammarException(
                                "Wrong parameterization format used. Unable to create built-in grammar for digits from "
                                        + type);
                    } catch (final NumberFormatException e_NumberFormat) {
                        trace(e_NumberFormat.toString());
						throw new UnsupportedGrammarException(
								"Wrong parameterization format used. Unable to create built-in grammar for digits from "
                                        + type);
                    }
                    break;
                case CURRENCY:
                    item = new GrammarItem("currency", params);
                    compileCurrencyGrammar();
                    // Elements go in this order; GrammarItem.findGrammar reports the first element
                    // that matches.
                    item._grammarElements.addElement(currencyGrammarElement1);
                    item._grammarElements.addElement(currencyGrammarElement2);
                    item._grammarElements.addElement(currencyGrammarElement3);
                    break;
                case NUMBER:
                    item = new GrammarItem("number", params);
                    compileNumberGrammar();
                    item._grammarElements.addElement(numberGrammarElement1);
                    item._grammarElements.addElement(numberGrammarElement2);
                    item._grammarElements.addElement(numberGrammarElement3);
                    break;
                case PHONE:
                    item = new GrammarItem("phone", params);
                    compilePhoneGrammar();
                    item._grammarElements.addElement(phoneGrammarElement1);
                    item._grammarElements.addElement(phoneGrammarElement2);
                    break;
                case TIME:
                    item = new GrammarItem("time", params);
                    compileTimeGrammar();
                    item._grammarElements.addElement(timeGrammarElement1);
                    break;
                default:
                    /*
                     * Only TRANSCRIBE gets here; no DTMF grammar item is built
                     * for it.
                     */
                    break;
            }

            // Replaces the type name set by the constructor with the caller's id, which
            // deactivateGrammar later searches for.
            if (item != null)
                item.setGrammarUId(grammarId);

            return item;
        } catch (final UnsupportedGrammarException e) {
            trace(e.toString());
            throw e;
        } catch (final GrammarException e) {
            trace(e.toString());
            throw new UnsupportedGrammarException(
                    "Unable to compile built-in grammar for: " + type);
        }
	}

	/********************************************************************************
	 * Postprocessed expression compile routines for Built-in type
	 * grammars
	 *******************************************************************************/

	private synchronized void compileDigitGrammarWithStar(
            final GrammarItem item, final String quantifier)
            throws GrammarException {
        // Rebuilt on every call because the quantifier changes. Each item keeps its own element,
        // even though the field is overwritten.
        try {
            if (quantifier == null) {
                digitsGrammarElement1 = new GrammarElement("[#\\d\\*]+", 1);
            } else
				digitsGrammarElement1 = new GrammarElement("[#\\d\\*]"
						+ quantifier, 1);
            item._grammarElements.addElement(digitsGrammarElement1);
        } catch (final GrammarException e) {
			trace("Invalid Java Regular Expression syntax for BuiltIn Number grammar"
					+ e.getMessage());
			throw e;
		}
	}

	private synchronized void compileBooleanGrammar() throws GrammarException {
		try {
			// The default boolean grammar accepts one key, 1 or 2, and the post-processor reports
			// "1" as true.
			if (booleanGrammarElement == null)
				booleanGrammarElement = new GrammarElement("[1-2]", 1,
                        postProcessBoolean);
        } catch (final GrammarException e) {
			trace("Invalid Java Regular Expression syntax for BuiltIn Boolean grammar"
					+ e.getMessage());
			throw e;
		}
	}

	private synchronized void compileDateGrammar() throws GrammarException {
		try {
			// Eight digits: four for the year, month 01 to 12, day 01 to 31.
			if (dateGrammarElement1 == null)
				dateGrammarElement1 = new GrammarElement(
                        "[0-9]{4}(1[0-2]|0[1-9])(3[01]|[12][0-9]|0[1-9])", 1,
                        postProcessDate);
        } catch (final GrammarException e) {
			trace("Invalid Java Regular Expression syntax for BuiltIn Date grammar"
					+ e.getMessage());
			throw e;
		}
	}

	private synchronized void compileCurrencyGrammar() throws GrammarException {
		try {
			// The three currency forms: whole amount, amount with '*' and up to two fraction
			// digits, and '*' with one or two fraction digits.
			if (currencyGrammarElement1 == null) {
				currencyGrammarElement1 = new GrammarElement("\\d+", 1,
                        postProcessCurrency);
				currencyGrammarElement2 = new GrammarElement("\\d+\\*\\d{0,2}",
                        2, postProcessCurrency);
				currencyGrammarElement3 = new GrammarElement("\\*\\d{1,2}", 3,
                        postProcessCurrency);
			}
		} catch (final GrammarException e) {
			trace("Invalid Java Regular Expression syntax for BuiltIn Currency grammar"
					+ e.getMessage());
			throw e;
		}
	}

	private synchronized void compileNumberGrammar() throws GrammarException {
		try {
			// Like currency, but fraction digits are unlimited, and an amount followed by a bare
			// '*' is also accepted.
			if (numberGrammarElement1 == null) {
				numberGrammarElement1 = new GrammarElement("\\d+", 1,
                        postProcessNumber);
				numberGrammarElement2 = new GrammarElement("\\d+\\*\\d*", 2,
                        postProcessNumber);
				numberGrammarElement3 = new GrammarElement("\\*\\d+", 3,
                        postProcessNumber);
			}
		} catch (final GrammarException e) {
			trace("Invalid Java Regular Expression syntax for BuiltIn Number grammar"
					+ e.getMessage());
			throw e;
		}
	}

	private synchronized void compilePhoneGrammar() throws GrammarException {
		try {
			if (phoneGrammarElement1 == null) {
				// Plain digits carry no post-processor and are reported as typed. Digits with '*'
				// get the separator rewritten.
				phoneGrammarElement1 = new GrammarElement("\\d+", 1);
				phoneGrammarElement2 = new GrammarElement("\\d+\\*\\d+", 2,
                        postProcessPhone);
			}
		} catch (final GrammarException e) {
			trace("Invalid Java Regular Expression syntax for BuiltIn Phone grammar"
					+ e.getMessage());
			throw e;
		}
	}

	private synchronized void compileTimeGrammar() throws GrammarException {
		try {
			if (timeGrammarElement1 == null) {
				// Four digits as 24-hour hours and minutes; "0930" matches, "2400" does not.
				timeGrammarElement1 = new GrammarElement(
                        "(0[0-9]|1[0-9]|2[0-3])[0-5][0-9]", 1, postProcessTime);
			}
		} catch (final GrammarException e) {
			trace("Invalid Java Regular Expression syntax for BuiltIn Time grammar");
			throw e;
		}
	}

	/**
	 * boolean and digits match by prefix so that parameters may follow. The other types must match
	 * exactly, ignoring case. Lowercasing with Locale.ENGLISH keeps the comparison independent of
	 * the default locale.
	 */
	private int getType(final String type) throws UnsupportedGrammarException {
		// One of (ignore case)
		if (type.toLowerCase(Locale.ENGLISH).startsWith("boolean"))
			return BOOLEAN;
		if ("date".equalsIgnoreCase(type))
			return DATE;
		if (type.toLowerCase(Locale.ENGLISH).startsWith("digits"))
			return DIGITS;
		if ("currency".equalsIgnoreCase(type))
			return CURRENCY;
		if ("number".equalsIgnoreCase(type))
			return NUMBER;
		if ("phone".equalsIgnoreCase(type))
			return PHONE;
		if ("time".equalsIgnoreCase(type))
			return TIME;
		if ("transcribe".equalsIgnoreCase(type))
			return TRANSCRIBE;
		throw new UnsupportedGrammarException("Builtin type " + type
				+ " is not supported");
	}

	/***************************************************************************
	 * Internal methods for 'Abort' processing
	 **************************************************************************/

	private void checkAbort() throws ApplicationException,
			DialogServicesException {
		// Marks an abortable operation as running, then throws any abort already pending.
		synchronized (interruptLock) {
			isAbortableOperation = true;
			checkAbort0(false);
		}
	}

	private void endAbortableOperation() throws ApplicationException,
			DialogServicesException {
		// The final check at the end of an operation: a pending operation abort is thrown and
		// cleared here, and the operation is marked finished.
		synchronized (interruptLock) {
			checkAbort0(true);
			isAbortableOperation = false;
		}
	}

	/**
	 * Interruptions and ApplicationExceptions are rethrown as the same object every time and never
	 * cleared here. An operation abort is cleared only on the last check, so it keeps being thrown
	 * until the operation ends. Any other type is wrapped.
	 */
	private void checkAbort0(final boolean last) throws ApplicationException,
			DialogServicesException {
		if (abortException != null) {
			final WFException ex = abortException;
			isAbortableOperation = false;
			if (ex instanceof ApplicationException) {
				if (ex instanceof ApplicationInterruption) {
					xtrace("checkAbort() is interrupting");
					throw (ApplicationInterruption) ex;
				}
				xtrace("checkAbort() is aborting");
				throw (ApplicationException) ex;
			}
			if (ex instanceof OperationAbortedException) {
				xtrace("checkAbort() is aborting current operation");
				if (last)
					abortException = null; // don't clobber ApplicationExceptions
				                            // ever.
				throw (OperationAbortedException) ex;
			}
			trace("checkAbort() is aborting, unknown abort exception:", ex);
			throw new DialogServicesException(
					"checkAbort() is aborting, unknown abort exception:", ex);
		}
	}

	/*************************************************************************
	 * Lowest level method that performs the work for abort: stops playback
	 * and aborts a running recording.
	 ************************************************************************/

	private void abortCurrentActivity() {
		// Called with interruptLock held. It stops the player for synchronous or asynchronous
		// playback, and wakes a recording thread through RecordState.abort.
		xtrace("ENTERING abortCurrentActivity()");
		if (playState.isPlaying() || playState.isAsyncPlaying()) {
			mediaManager.stopPlay();
			
			// Asynchronous playback also drops the queued prompts.
			if (playState.isAsyncPlaying())
			{
				// Only asynchronous playback loses its queued prompts here; synchronous play
				// methods clear the queue themselves.
				playState.setAsyncPlaying(false);
				biPromptQueue.clear();
			}

		}
		if (recordState.isRecording()) {
			recordState.abort();
		}
		xtrace("EXITING abortCurrentActivity()");
	}

	/*************************************************************************
	 * Stops playback and clears the prompt queue.
	 ************************************************************************/

	private void stopPlayandClearPromptQueue() {
		// Null checks let this run from abort(String) regardless of how far setup got.
		if (mediaManager != null)
			mediaManager.stopPlay();
		if (biPromptQueue != null)
			biPromptQueue.clear();
	}

	/****************************************************************************
	 * Internals & trace
	 ****************************************************************************/

	private void trace(final String msg) {
		if (log == null) {
			return; // not yet initialized
		}
		// Every message goes through this check, so xtrace output needs both its own level and
		// debug tracing enabled.
		if (log.isDebugTraceEnabled()) {
			log.trace("WFDTMFDialogServicesAdapterImpl: " + msg);
		}
	}

	private void trace(final String msg, final Exception ex) {
		if (log == null) {
			return; // not yet initialized
		}
		if (log.isDebugTraceEnabled()) {
			log.trace("WFDTMFDialogServicesAdapterImpl: " + msg, ex);
		}
	}

	private void xtrace(final String msg) {
		if (log == null) {
			return; // not yet initialized
		}
		if (log.isEnabled(VBLog.XDEBUG1)) {
			trace(msg);
		}
	}

	private void xtrace2(final String msg) {
		if (log == null) {
			return; // not yet initialized
		}
		if (log.isEnabled(VBLog.XDEBUG2)) {
			trace(msg);
		}
	}

	private void xtrace3(final String msg) {
		if (log == null) {
			return; // not yet initialized
		}
		if (log.isEnabled(VBLog.XDEBUG3)) {
			trace(msg);
		}
	}

	/***************************************************************************
	 * Support and holder classes for states. Grammar and Grammar list supporting
	 * classes.
	 **************************************************************************/

    private class GrammarElement {
        /**
         * _canTerminate and _needMore describe only the most recent findGrammar call and are reset
         * at its start.
         */
        private RegexTextGrammar _grammar = null;
        private int _order = 0;
        private String _result = null;
        private PostProcessor _postProcessor = null;
        private boolean _canTerminate = false;
        private boolean _needMore = false;

        private GrammarElement() { // disallow default constructor...
        }

        public GrammarElement(final RegexTextGrammar regexTextGrammar,
                final int order) {
            _grammar = regexTextGrammar;
            _order = order;
        }

        public GrammarElement(final String grammarString, final int order)
                throws GrammarException {
            _grammar = new RegexTextGrammar(grammarString, "value");
            _order = order;
        }

        public GrammarElement(final String grammarString, final int order,
                final PostProcessor postProcessor) throws GrammarException {
            this(grammarString, order);
            _postProcessor = postProcessor;
        }

		/**
		 * On a full match the input, post-processed if a converter is set, becomes the result, and
		 * the matcher's hitEnd decides whether the input may still grow. On no match, hitEnd marks
		 * a prefix that could still match, such as "09" against the time grammar.
		 */
		public boolean findGrammar(final String input) {
			boolean retval = false;
            RegexResult regexResult = null;
            _canTerminate = false;
            _needMore = false;
            if (input == null)
				return false;
            RegexPattern regexPattern = null;
            String patternStr = null;
            try {
                if (_grammar != null) {
                    regexPattern = _grammar.getPattern();
                    patternStr = regexPattern.pattern();
                    regexResult = _grammar.matches(input, null);
					if (regexResult != null) {
						_result = input;
                        if (_postProcessor != null) {
                            _result = _postProcessor.postProcess(input);
                        }
                        // hitEnd after a successful match means the matcher read to the end, so a
                        // longer key sequence might match too and the match may end here or
                        // continue.
                        if (regexPattern.hitEnd()) {
                            // we know that a complete match is possible, but we
                            // can't tell whether the match
                            // could end at this point or whether we might
                            // possibly match a longer sequence,
                            // for example, if the matched element of the
                            // sequence is not the end of string.
                            _canTerminate = true;
                            xtrace("Input can terminate. Pattern: " + patternStr);
                        } else {
                            xtrace("Input must terminate. Pattern: " + patternStr);
                        }
                        retval = true;
                    }
                }
            } catch (final GrammarMatchingException ex_grMatching) {
                retval = false;
                // not a complete failure, just no match; may still have a shot
                // at matching.....
                if (regexPattern != null) {
                    if (regexPattern.hitEnd()) {
                        // The input ran out before the pattern failed, so more keys could still
                        // produce a match.
                        _needMore = true;
                        xtrace("Need more input. Pattern: " + patternStr);
                    } else {
						xtrace("Will no longer match. Pattern: " + patternStr
								+ " input:" + input);
                    }
                }
            } catch (final GrammarException ex_Grammar) {
                retval = false;
            }
            return retval;
        }

        public String getResult() {
            return _result;
        }

        public boolean canTerminate() {
            return _canTerminate;
        }

        public boolean needMore() {
            return _needMore;
        }
    }

    private class GrammarItem {

        /**
         * Elements are kept in the order they were added, and findGrammar scans them in that
         * order.
         */
        private final Vector _grammarElements = new Vector(5, 5);
        private String _grammarUId = null;
        private DialogParameters _dialogParams = null;
        private String _result = null;
        private boolean _canTerminate = false;
        private boolean _needMore = false;

        private GrammarItem() { // disallow default constructor....
        }

        public GrammarItem(final String grammarId,
                final DialogParameters params) {
            // With a null id, neither id nor parameters are stored.
            if (grammarId != null) {
                setGrammarUId(grammarId);
                setDialogParams(params);
            }
        }

        public GrammarItem(final RegexTextGrammar grammar,
                final String grammarId, final DialogParameters params)
                throws UnsupportedGrammarException {
            GrammarElement element;
            try {
                if (grammarId != null && grammar != null) {
                    element = new GrammarElement(grammar, 1);
                    setGrammarUId(grammarId);
                    setDialogParams(params);
                    _grammarElements.addElement(element);
                }
            } catch (final Exception e) {
                throw new UnsupportedGrammarException(e.toString());
            }
        }

        /**
         * The item matches if any element matches. The result comes from the first matching
         * element, and the scan stops at the first matching element that can terminate. For number
         * input "12*", \d+ fails and \d+\*\d* matches, giving "12.".
         */
        public boolean findGrammar(final String input) {
            boolean matched = false;
            _canTerminate = false;
            _needMore = false;
            _result = null;
            if (input == null)
				return false;
            final Enumeration e = _grammarElements.elements();
			while (e.hasMoreElements()) {
				final GrammarElement element = (GrammarElement) e
                        .nextElement();
				if (!element.findGrammar(input)) {
                    // Only elements scanned before the loop stops can set needMore.
                    if (element.needMore())
						_needMore = true;
				} else {
                    matched = true;
					if (_result == null)
						_result = element.getResult();
					if (element.canTerminate()) {
						_canTerminate = true;
                        // Stop at the first element that can terminate.
                        break;
                    }
                }
            }
            return matched;
        }

        public boolean canTerminate() {
            return _canTerminate;
        }

        public boolean needMore() {
            return _needMore;
        }

        public String getResult() {
            return _result;
        }

        public final void setGrammarUId(final String grammarId) {
            _grammarUId = grammarId;
        }

        public String getGrammarUId() {
            return _grammarUId;
        }

        public final void setDialogParams(final DialogParameters dialogParams) {
            _dialogParams = dialogParams;
        }

        public DialogParameters getDialogParams() {
            return _dialogParams;
        }
    }

    /**
     * The three methods that change the list are synchronized on the list. findGrammar's flags are
     * read by PlayState while it holds the playState monitor.
     */
    private static class GrammarList {
        public static final int GRAMMAR_NOT_FOUND = -1;
        private LinkedList _grammarItems = new LinkedList();
        private boolean _canTerminate = false;
        private boolean _needMore = false;

        public GrammarList() {
        }

		/**
		 * Ids are compared without case, so "Main" and "main" are the same grammar.
		 */
		private int find(final String Id) {
			final ListIterator list = getGrammarItems().listIterator(0);
            int index = 0;
			while (list.hasNext()) {
				final GrammarItem item = (GrammarItem) list.next();
				if (item.getGrammarUId().equalsIgnoreCase(Id)) {
                    return index;
                }
                index++;
            }
            return GRAMMAR_NOT_FOUND;
        }

		/**
		 * The newest grammar is tried first. A duplicate id is ignored without any signal to the
		 * caller.
		 */
		public synchronized void appendGrammarItem(final GrammarItem item) {
			if (find(item.getGrammarUId()) == GRAMMAR_NOT_FOUND)
                // Grammar id is unique, it is compiled and can be added
                // Always add new grammars to the front of the list
                getGrammarItems().addFirst(item);
        }

        /**
         * Returns the removed index, or GRAMMAR_NOT_FOUND when nothing matched.
         */
        public synchronized int removeGrammarItem(final String grammarItemId) {
            final int index = find(grammarItemId);
			if (index != GRAMMAR_NOT_FOUND)
				getGrammarItems().remove(index);
            return index;
		}

		public synchronized void clear() {
			getGrammarItems().clear();
		}

		/**
		 * The first matching item wins, with newer grammars first, and the scan stops when that
		 * item can terminate. needMore is set when any item scanned before the stop could still
		 * match with more keys.
		 */
		public GrammarItem findGrammar(final String input) {
			GrammarItem result = null;
            _canTerminate = false;
            _needMore = false;
            if (input == null)
				return (GrammarItem) null;
            final ListIterator list = getGrammarItems().listIterator(0);
			while (list.hasNext()) {
				final GrammarItem item = (GrammarItem) list.next();
				if (!item.findGrammar(input)) {
                    if (item.needMore())
						_needMore = true;
				} else {
					if (result == null)
						result = item;// set result to first matching item
										// in list
					if (result.canTerminate()) {
						_canTerminate = true;
                        // Stop as soon as the first match can terminate
                        break;
                    }
                }
            }
            return result;
        }

        public boolean canTerminate() {
            return _canTerminate;
        }

        public boolean needMore() {
            return _needMore;
        }

		public void setGrammarItems(final LinkedList grammarItems) {
			_grammarItems = grammarItems;
		}

        public LinkedList getGrammarItems() {
            return _grammarItems;
        }
    }

    /**
     * All accessors are synchronized on this object, the same monitor that waitDTMF waits on and
     * receiveDTMF notifies.
     */
    private class PlayState {
        // Parameters
		private String _dtmftermchars = null; // CAN be NULL!
        /**
         * Milliseconds allowed between keys after the first one; 0 becomes 3000 in getWaitTimeout.
         */
        private long _interdigittimeout = 0;
        private long _termtimeout = 0;
        // States
        private boolean _playing = false;
        private boolean _asyncplaying = false;
        private boolean _recognizing = false;
        private boolean _waiting = false;
        private boolean _endofrecognition = false;
        // Objects
        private MediaManager _player = null;
        /**
         * _dtmfchars holds the digits matched so far. _dtmfcount counts only non-terminator keys,
         * and waitDTMF watches it for progress.
         */
        private StringBuffer _dtmfchars = null; // content & length - for
                                                // matching.
        private int _dtmfcount = 0; // total digits received.
        /**
         * The same result object is reused. start resets it to no-input, and each match attempt
         * overwrites it.
         */
        private WFDTMFNlslmResult _nlslmresult = new WFDTMFNlslmResult();
        private GrammarList _grammars = null;
        private boolean _match = false;
        private boolean _issecurelogging = false;

        public PlayState() {
        }

        public synchronized GrammarList getGrammarList() {
            return _grammars;
        }

        public synchronized String getDTMFTermChars() {
            return _dtmftermchars;
        }

        public synchronized void setDTMFTermChars(final String termChars) {
            _dtmftermchars = termChars;
        }

        public synchronized boolean isMatch() {
            return _match;
        }

        public synchronized boolean isEndOfRecognition() {
            return _endofrecognition;
        }

        public synchronized boolean isPlaying() {
            return _playing;
        }

        public synchronized boolean isAsyncPlaying() {
            return _asyncplaying;
        }

        public synchronized boolean isRecognizing() {
            return _recognizing;
        }

        public synchronized boolean isWaiting() {
            return _waiting;
        }

        public synchronized int getDTMFCount() {
            return _dtmfcount;
        }

        public synchronized String getDtmfChars() {

            if (_dtmfchars == null)
                return null;
            return _dtmfchars.toString();
        }

        public synchronized void setDtmfChars(StringBuffer dtmfChars) {
            _dtmfchars = dtmfChars;
        }

        public synchronized WFDTMFNlslmResult getNlsmlResult() {
            return _nlslmresult;
        }

        /**
         * Plain playback: no grammars, no term chars, zero timeouts.
         */
        public synchronized void start(final MediaManager player) {
            this.start(player, null, "", 0, 0);
        }

        /**
         * Must be called before each operation. It clears the collected digits, the count, every
         * flag and the previous result.
         */
        public synchronized void start(final MediaManager player,
                final GrammarList grammars, final String dtmftermchars,
                final long interdigittimeout, final long termtimeout) {
            _player = player;
            _grammars = grammars;
            _dtmftermchars = dtmftermchars;
            _interdigittimeout = interdigittimeout;
            _termtimeout = termtimeout;
            _dtmfchars = null;
            _dtmfcount = 0;
            _playing = false;
            _asyncplaying = false;
            _recognizing = false;
            _waiting = false;
            _endofrecognition = false;
            _nlslmresult.setNoInput();
            _match = false;
        }

        public synchronized void setPlaying(final boolean playing) {
            _playing = playing;
        }

        public synchronized void setAsyncPlaying(final boolean asyncPlaying) {
            _asyncplaying = asyncPlaying;
        }

        public synchronized void setRecognizing(final boolean recognizing) {
            _recognizing = recognizing;
        }

        public synchronized void setSecureLogging(final boolean isSecureLogging) {
            _issecurelogging = isSecureLogging;
        }

        /**
         * Each wait(time) is one timeout window. A digit in the window changes _dtmfcount, so the
         * loop waits again with the inter-digit timeout. A window with no new digit ends the loop.
         * A terminator wakes it without counting, and the unchanged count then ends it with
         * _endofrecognition set.
         */
        public synchronized void waitDTMF(final long timeout)
                throws InterruptedException {
            xtrace("ENTERING PlayState.waitDTMF()");
            // end playing before waiting
            _playing = false;
            _waiting = true;
            int lastcount = 0;
            long time;
            try {
                do {
                    xtrace("waitDTMF(): top of loop: _match: " + _match);
                    xtrace("            _endofrecognition: "
                            + _endofrecognition);
                    if (_endofrecognition)
						break; // no DTMF gets in
					xtrace("            _grammars.canTerminate(): "
                            + _grammars.canTerminate());
                    xtrace("            _grammars.needMore()"
                            + _grammars.needMore());
                    // A match that can neither terminate nor take more input
                    // waits only for the term timeout.
					if (_match && !_grammars.canTerminate()
							&& !_grammars.needMore()) {
                        time = _termtimeout;
                        if (time == 0) {
                            trace("PlayState.waitDTMF(): Pattern must terminate. Termtimeout is 0.");
                            return;
                        }
                    } else
                        time = getWaitTimeout(timeout);
                    lastcount = _dtmfcount;
                    xtrace("waitDTMF(): before wait(): time: " + time);
                    wait(time);
                } while (lastcount != _dtmfcount);

                // Otherwise the last window timed out. With no digit at all the result stays
                // no-input; otherwise it is the match or no-match for the digits collected.
                if (_endofrecognition) {
                    xtrace("PlayState.waitDTMF(): End of recognition.");
                    return;
                }
				trace("PlayState.waitDTMF(): timeout occurred dtmfcount="
						+ _dtmfcount);
				if (!_issecurelogging)
					xtrace3("PlayState.waitDTMF():logDtmfChars dtmfChars="
							+ _dtmfchars);
				return;
			} finally {
				// Recognizing is cleared on every exit, so keys after the wait stay in the buffer
				// instead of changing the result.
				_waiting = false;
				_recognizing = false;
				xtrace("EXITING PlayState.waitDTMF()");
			}
		}

		/**
		 * The first digit gets the no-input timeout and later digits the inter-digit timeout; zero
		 * falls back to 3000 ms. With no-input 5000 and inter-digit 0, the first window is 5000 ms
		 * and each following one 3000 ms.
		 */
		private long getWaitTimeout(long timeout) {
			long time;
			// Match .. get the time to next digit.
			time = (_dtmfcount == 0) ? timeout : _interdigittimeout;
			if (time == 0) {
				time = 3000;
			}
			if (!_issecurelogging)
				xtrace3("PlayState.waitDTMF():(): setting timeout to _interdigittimeout _dtmfchars :"
						+ _dtmfchars);

			return time;
		}

        private synchronized void endPlayback() {
            xtrace("ENTERING PlayState.endPlayback()");
            // The player is stopped only while a synchronous playback is marked as playing.
            if (_playing) {
                if (_player != null)
                    _player.stopPlay();
                _playing = false;
            }
            xtrace("EXITING PlayState.endPlayback()");
        }

        /**
         * Called with this monitor held, either from injectDTMF's synchronized block or from
         * playAndRecognize's block around waitDTMF.
         */
        public synchronized void receiveDTMF() {
            xtrace("ENTERING PlayState.receiveDTMF()");
            processDTMFChars(); // might set _endofrecognition to 'true' if
                                // buffer has a termchar

            if (_playing)
                endPlayback();
            this.notify(); // wake a thread waiting in waitDTMF()
            xtrace("EXITING PlayState.receiveDTMF()");
        }

        /**
         * Drains dtmfBuffer one key at a time. With term chars "#" and buffer "12#3", '1' and '2'
         * are collected and counted, '#' ends recognition with "12" matched, and '3' stays
         * buffered. With null grammars nothing is read.
         */
        private void processDTMFChars() {
            xtrace2("ENTERING PlayState.processDTMFChar()");
            if (_grammars == null)
				return;
			while (dtmfBuffer.hasDigits()) {
				final char dtmfChar = dtmfBuffer.readChar();
                if (!_issecurelogging)
					xtrace3("PlayState.processDTMFChars() got: " + dtmfChar);
				else
					xtrace3("PlayState.processDTMFChars() got: *");
				if (_dtmftermchars.indexOf(dtmfChar) != -1) {
                    // Have terminator and optional char; this is EOS!
					xtrace("PlayState.processDTMFChars() got termchar "
							+ dtmfChar);
					// A terminator is not counted and not appended after digits. When no digits
					// came before it, the terminator itself is matched as the input.
					_endofrecognition = true;
                    // If there are digits before the termchar, try to find a match
                    synchronized (this) {
						if (_dtmfchars == null) {
							_dtmfchars = new StringBuffer(10);
						}
						if (_dtmfchars.length() == 0)
							_dtmfchars.append(dtmfChar);
					}
					_match = findGrammar(_dtmfchars.toString());
					// Stops at the terminator so keys after it remain in the buffer.
					break; // important to break!!
				}
                // This is when we truly got a 'real' digit.
                // Collect DTMF input into Grammar element.
                synchronized (this)
				{
					if (_dtmfchars == null) {
						_dtmfchars = new StringBuffer(10);
					}
					_dtmfchars.append(dtmfChar);
				}
				_dtmfcount++;
				_match = findGrammar(_dtmfchars.toString());
				// A match that cannot grow ends recognition immediately, with or without term
				// chars. Later keys stay buffered.
				if (_match && !_grammars.canTerminate()
						&& !_grammars.needMore()) {
                    xtrace2("processDTMFChars(): Must Match: _dtmftermchars: \""
							+ _dtmftermchars + "\", length: "
							+ _dtmftermchars.length());
					if (_dtmftermchars.length() == 0) {
						_endofrecognition = true;
                        break; // we matched and there're no more chances!
                    }
					if (!_grammars.needMore()) {
						_endofrecognition = true;
                        break; // we should match w/ whatever is coming in.
                    }
                }
            }
            xtrace2("EXITING PlayState.processDTMFChar()");
        }

        /**
         * A match stores the winning item's id and its post-processed value; otherwise the digits
         * are recorded as a no-match.
         */
        private boolean findGrammar(final String dtmfChars) {
            if (_grammars != null) {
                final GrammarItem result = _grammars.findGrammar(dtmfChars);
                if (result != null) {
                    _nlslmresult.setResult(result.getGrammarUId(), result
                            .getResult());
				return true;
			}
            }
            _nlslmresult.setNoMatch(dtmfChars);
			return false;
		}
	}

	/**
	 * Its monitor is where record() blocks. injectDTMF and abortCurrentActivity wake it through
	 * stop and abort.
	 */
	private class RecordState {
		// States
		private boolean aborted = false;
		private boolean terminateByDtmf = false;
		private boolean recording = false;
		private String termChar = null;

		public RecordState() {
		}

		/**
		 * recording is true only while the caller waits, so stop and abort do nothing before or
		 * after a recording. Each start clears the previous term char and abort flag.
		 */
		public synchronized void start(final long maxtime,
				final boolean terminatebydtmf) throws InterruptedException {
			trace("ENTERING RecState.start()");
			try {
				aborted = false;
				terminateByDtmf = terminatebydtmf;
				termChar = null;
				recording = true;
				wait(maxtime);
            } finally {
                recording = false;
				trace("EXITING RecState.start()");
			}
		}

		/**
		 * Only the first key string of a recording is kept; later keys still notify but do not
		 * replace it.
		 */
		public synchronized void stop(final String termchar) {
			trace("ENTERING RecState.stop()");
			if (recording) {
				if (this.termChar == null) {
					this.termChar = termchar;
				}
				this.notifyAll();
			}
			trace("EXITING RecState.stop()");
		}

		/**
		 * Wakes the recording thread early. record() learns of the abort through abortException,
		 * not through this flag.
		 */
		public synchronized void abort() {
			if (recording) {
				aborted = true;
				this.notifyAll();
			}
		}

        public synchronized boolean isAborted() {
            return aborted;
        }

        public synchronized boolean isRecording() {
            return recording;
        }

        public synchronized boolean isTerminatedByDtmf() {
            return terminateByDtmf;
        }

        public synchronized String getTermchar() {
            return termChar;
        }
    }

    private interface PostProcessor {
        public String postProcess(final String result);
	}

	/**
	 * The result is "true" only when the first key equals the true char; any other key gives
	 * "false". By default '1' is true, and with y='3' the input "3" gives "true".
	 */
	private static class PostProcessBoolean implements PostProcessor {
		private final char trueValue;

		public PostProcessBoolean() {
			this('1', '2');
        }

		public PostProcessBoolean(final char trueValue, final char falseValue) {
			this.trueValue = trueValue;
		}

		@Override
		public String postProcess(final String result) {
			String out = "false";
			if (trueValue == result.charAt(0)) {
				out = "true";
            }
            return out;
        }
    }

    private static class PostProcessNumber implements PostProcessor {
        @Override
        public String postProcess(final String result) {
            // Remove leading zeros, except a leading zero directly followed by
            // an asterisk, and replace any asterisk with a period.
            String temp = result;

            // Drops leading zeros but keeps a zero just before '*' or a lone zero: "007" gives
            // "7", "000" gives "0", "0*5" gives "0.5", and "*5" gives ".5".
            while (temp.charAt(0) == '0' && temp.length() != 1
					&& temp.charAt(1) != '*') {
                temp = temp.substring(1);
            }
			return temp.replace('*', '.');
		}
	}

	private static class PostProcessCurrency implements PostProcessor {
        @Override
        public String postProcess(final String result) {
            // Pads to two fraction digits: "12" gives "12.00", "12*" gives "12.00", "12*5" gives
            // "12.50", and "*5" gives ".50".
            final int index = result.indexOf('*');
			final StringBuffer temp = new StringBuffer(result);
            // Add ".00" if no cents/fraction were included.
			if (index == -1) {
				temp.append(".00");
			} else {
                // Make sure we have two fraction digits after a period.
				final int digits = temp.length() - index - 1;
				if (digits == 0) {
					temp.append("00");
				} else if (digits == 1) {
					temp.append("0");
                }
            }
            return temp.toString().replace('*', '.');
        }
    }

	private static class PostProcessPhone implements PostProcessor {
		@Override
		public String postProcess(final String result) {
			// The '*' separator is rewritten as 'x': "123*45" gives "123x45".
			return result.replace('*', 'x');
		}
	}

	private static class PostProcessTime implements PostProcessor {
		@Override
		public String postProcess(final String result) {
			return result; // no post-processing
		}
	}

	private static class PostProcessDate implements PostProcessor {
		@Override
		public String postProcess(final String result) {
			String temp = result;

            // A two-digit value gets six '?' in front and a four-digit value four. Any other
            // length, including the eight digits the date grammar matches, is returned unchanged.
            if (temp.length() == 2) {
                temp = "??????" + temp;
			} else if (temp.length() == 4) {
				temp = "????" + temp;
            }
            return temp;
        }
    }

    /**
     * A FIFO of pressed keys shared between the injecting thread and the consumers; every method
     * is synchronized on the buffer.
     */
    private static final class DTMFBuffer {

		private StringBuffer buffer = new StringBuffer(10);

		public DTMFBuffer() {
		}

		public synchronized boolean hasDigits() {
			return buffer.length() > 0;
		}

		public synchronized void clear() {
			buffer = new StringBuffer(10);
		}

		public synchronized void injectDTMF(final String digits) {
			buffer.append(digits);
		}

		public synchronized String read() {
			final String temp = buffer.toString();
			buffer = new StringBuffer(10);
			return temp;
		}

		/**
		 * Returns char 0 on an empty buffer, so callers check hasDigits first.
		 */
		public synchronized char readChar() {
            char ch = 0;
            if (buffer.length() > 0) {
				ch = buffer.charAt(0);
				buffer.deleteCharAt(0);
			}
			return ch;
		}

		@Override
		public synchronized String toString() {
			return buffer.toString();
        }
    }

    private class StreamEventListenerImpl implements StreamEventListener {

        Executor executor = null;

		public StreamEventListenerImpl() {

            // Each adapter gets its own executor for completion callbacks.
            executor = new ThreadedExecutor("DTMF_Stream_Event_Listener",
                    "SS_VB");
		}

		public void streamFinishedPlaying() {
			try {
				// The callback only hands the work to the executor, so the thread reporting
				// completion does not block on interruptLock, which the playing caller holds until
				// it waits.
				executor.execute("Stream Finished Playing Callback Thread",
						new Runnable() {
							@Override
							public void run() {
								WFDTMFDialogServicesAdapterImpl.this
										.streamFinishedPlaying();
							}
                        });
            } catch (final InterruptedException ex) {
				trace("Interrupted in streamFinishedPlaying() callback"
                        + ex.getMessage());
            }
        }
    }

    public void activateGrammar(String grammarId, Recognizable grammar,
            boolean modal, DialogParameters params, String type,
            boolean isUniversel) throws UnsupportedGrammarException,
            DialogServicesException, ApplicationException {
    }

    public synchronized String getDtmfBuffer() {
        return dtmfBuffer.toString();
    }

    /**
     * Appends to what is already buffered rather than replacing it.
     */
    public synchronized void setDtmfBuffer(String dtmfBuffer) {
        this.dtmfBuffer.injectDTMF(dtmfBuffer);
    }

    public void validateSession(DialogParameters params) {
    }

    public boolean cleanupTTS(String callId) {
        // Returns false when no TTS prompt was ever appended; otherwise the kept prompt's answer
        // is returned.
        if (cleanupPrompt!=null){
        return cleanupPrompt.cleanupTTS(callId);
        }else{
        	return false;
        }
    }

    public boolean isASRServerNotAvailable() {
        return false;
    }
    
    @Override
    public void endTransferAudioAbortableOperation () {
    	  // Only an operation abort whose message is exactly the transfer-audio reason is cleared.
    	  // Other aborts, or one with a null message, stay pending.
    	  if (abortException == null) {
    		  return; 
    	  } else if (abortException instanceof OperationAbortedException) {
    			  if (abortException.getMessage() == null) {
    				  return; 
    			  } 
    			  if (abortException.getMessage().equals(TRANSFER_AUDIO)) {
    				  xtrace("endTransferAudioAbortableOperation is cleared");
					abortException = null;
    		  }	  
               }
    	  }

    public TransferRecognitionEventHandler getTransferRecognitionEventHandler() {
    	return this.trRecEvntHandler;
    }
    
	@Override
	public void setTransferRecognitionEventHandler(
			TransferRecognitionEventHandler trRecEvntHandler) {
		// A non-null handler switches on transfer mode for the next recognition, and null switches
		// it off.
		this.trRecEvntHandler  = trRecEvntHandler;	
	}

	public void playAndRecognizeForTransfer(
			DialogParameters params) throws ApplicationException,
			DialogServicesException {
	}

	public void setAdapterAndRecognitionEventHandler(
			TransferRecognitionEventHandler transferRecognitionEventHandler, DialogParameters params) throws ApplicationException, DialogServicesException {
	}
}
