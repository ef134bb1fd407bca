package com.cisco.voicebrowser;

import com.cisco.call.TransferEvent;
import com.cisco.call.TransferEventListener;

/**
 * The Class TransferEventImpl.
 */
public class TransferEventImpl implements TransferEventListener {

   /* Instance of TransferImpl Object */
   private TransferImpl ti = null;
    	
    /**
     * Instantiates a new transfer event impl object.
     *
     * TransferImpl  Instance of TransferImpl object is used to pass on the
     * incoming event to the object.
     */
    public TransferEventImpl(final TransferImpl ti) {
    	// Every callback dereferences ti, so it must not be null. Each call is passed straight to
    	// the matching TransferImpl method.
    	this.ti = ti;
    }
    
    /**
     * This method is invoked by call control to notify that call is connected.
     */
    public void connected() {
      ti.callConnected();
    }
    
    /**
     * This method is invoked by call control when Agent picks the customer call.
     */
    public void stopAudioPlay() {
    	ti.stopTransferAudio();
    }
    
    /**
     * This method is invoked by call control to notify
     * the result of recognized data.
     *
     * @param event Enum TransferEvent has end call event types.
     * @param duration Duration is length of the call in milliseconds.
     * @param utterance Utterance is input data caught as dtmf during call transfer.
     */
    @Override
    public void disconnected(final TransferEvent event, final Long duration,
                                final String utterance) {
       // The utterance may be null. TransferImpl then leaves its stored utterance and input mode
       // unchanged.
       ti.callDisconnected(event, duration, utterance);
   }
}
