package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.call.TransferEvent;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.core.DialogServicesAdapter;

/**
 * The Class TransferRecognitionEventHandler.
 *
 * This class represents:
 * 1.the adapter between transfer and Dialog services.
 * 2.Sets transfer's playandRecognize as the current Dialog.
 *
 */
public class TransferRecognitionEventHandler {

  /* callHandler is the call control handling the transfer */
  private CallControl callHandler = null;
  /* log is instance of VBLog */
  private VBLog log = null;
  /* ctx is instance of VBContext */
  private VBContext ctx = null;
	/**
	 * Instantiates a new transfer recognition event handler.
	 *
	 * @param callHandler the call handler
   * @param ctx the ctx
	 */
	public TransferRecognitionEventHandler(final CallControl callHandler,
                   VBContext ctx, final boolean isGrammarActivated) {
    	// Only the call handler and context are kept. The grammar flag is not stored.
    	this.callHandler = callHandler;
    	this.ctx = ctx;
    	this.log = ctx.getVBLog();
    }

	/**
	 * Sets the DTMF dialog adapter.
	 *
	 * it registers this handler with the Dialog Services
   * for transfer's playAndRecognize.
	 * @throws ApplicationException the application exception
	 * @throws DialogServicesException the dialog services exception
	 */
	public void  setDTMFDialogAdapter() throws ApplicationException,
                                               DialogServicesException {
      // Without a dialog services adapter, registration is silently skipped.
      DialogServicesAdapter dsa = ctx.getDialogServicesAdapter();
      if (dsa == null) {
    	return;
      }
      DialogParameters params = ctx.getStdParameters();
      // Registers this handler with the standard dialog parameters so dialog services can reach it
      // during the transfer's play and recognize.
      dsa.setAdapterAndRecognitionEventHandler(this, params);
	}

	/**
	 * endCall disconnects the bridged transfer as a near end disconnect,
   * passing on the received utterance.
	 * @param utterance the received utterance
         */
	public void endCall(final String utterance) {
   	// Ends the bridged transfer as a near-end disconnect and carries the utterance along. A
   	// failure is only logged, so callers never see it.
   	log.trace("TransferRecognitionEventHandler endCall");
	  if ( callHandler == null ) {
        return;
      }
	  try {
		callHandler.disconnectBridgeTransfer(TransferEvent.TRANSFER_NEAR_END_DISCONNECT, utterance);
   	} catch (ApplicationException e) {
         log.trace("TransferRecognitionEventHandler endCall failed: " + e);
    }
	}

	/**
	 * sendDTMFToThirdParty This forwards all DTMF to third party.
	 * @param dtmf to be forwarded
	 */
	public void  sendDTMFToThirdParty(final int dtmf) {
      // With no call handler the digit is dropped.
      if (callHandler == null) {
        return;
      }
      this.callHandler.sendDTMFToThirdParty(dtmf);
   }
 }
