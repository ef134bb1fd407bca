package com.cisco.voicebrowser;

import com.cisco.call.TransferEvent;
import com.cisco.util.VBLog;

/**
 * TransferImpl wraps an instance of TransferPlayAndRecognizeImpl class.
 *
 * transfer elements uses this to communicate with Dialog services.(i.e tai in the code indicates TransferPlayAndRecognizeImpl).
 * It has variables like isDisconnected, event which are set by call control
 * by calling callback functions TransferEventImpl class.
 * Finally, this object is used as monitor for processing the transfer element.
 *
 */
public class TransferImpl {

  /*
   * isDisconnected Boolean which indicates call is hanged up by either side.
   * called in two places:
   *    1.waitForTransferResult(), which is monitor for processing the transfer.
   *    2.callDisconnected methods of TransferEventImpl, these methods are invoked
   *      call control to notify disconnection.
   */
  private boolean isDisconnected = false;
  /* Event is an instance of TransferEvent class */
  private TransferEvent event = TransferEvent.TRANSFER_UNKNOWN;
  /* Instance of TransferPlayAndRecognizeImpl object */
  private TransferPlayAndRecognizeImpl tai = null;
  /* Instance of VBLog */
  private VBLog log = null;
  /* duration - holds the duration of the call */
  private Long duration = 0L;
  /* utterance - holds the utterance */
  private String utterance = null;
  /* inputmode - holds the inputmode, set to dtmf when an utterance was received.*/
  private String inputmode = null;
  /**
   * getDuration - gives the duration of the call.
   *
   * @return duration - the duration of a call.
   */
  public Long getDuration() {
    return duration;
  }
  /**
   * setDuration - sets the duration of the call.
   *
   * @param duration - the duration of the transfered call.
   */
  public void setDuration(Long duration) {
    this.duration = duration;
  }
  /**
   * Instantiates a new transfer impl object.
   *
   * @param tai the TransferPlayAndRecognizeImpl object.
   * @param log the Logger object.
   */
  public TransferImpl(final TransferPlayAndRecognizeImpl tai, VBLog log) {
    this.tai = tai;
    this.log = log;
  }

/**
 * synchronized isDisconnected()
 *
 * @return - returns the isDisconnected value.
 */
public synchronized boolean isDisconnected() {
	  return isDisconnected;
  }

/**
 * synchronized setDisconnected(boolean isDisconnected)
 *
 * @param isDisconnected - the disconnected value.
 */
public synchronized void setDisconnected(final boolean isDisconnected) {
    this.isDisconnected = isDisconnected;
    // With no play-and-recognize object, only this flag is recorded.
    if (tai == null) {
       	return;
    }
    tai.setDisconnected(isDisconnected);
  }

  /**
   * synchronized setEvent(TransferEvent state)
   *
   * @param  state the state
   */
  public synchronized void setEvent(final TransferEvent state) {
    this.event = state;
  }
  /**
   * Gets the event.
   *
   * @return event TransferEvent enum indicating which side hangedup.
   */
  public synchronized TransferEvent getEvent() {
    return this.event;
  }
  /**
   * callConnected - method is called when the call is connected to third party.
   * and indicates this to TransferPlayAndRecognizeImpl.
   */

  public synchronized void callConnected() {
  	log.trace("TransferImpl:callConnected");
  	if (tai == null) {
  	  return;
  	}
  	tai.setConnected(true);
  }
  /**
   * stopTransferAudio - this method is to stop the current transfer audio
   * when the agent picks up the call.
   */
  public synchronized void stopTransferAudio() {
  	log.trace("TransferImpl:stopTransferAudio");
  	if (tai == null) {
  	  return;
  	}
  	tai.stopPlay();
  }
  /**
   * synchronized callDisconnected(...)
   *
   * @param event of type TransferEvent
   * @param duration of type Long
   * @param utterance of type String
   */
  public synchronized void callDisconnected(final TransferEvent event,
                              final Long duration, final String utterance) {
    // The result fields are written before the disconnected flag and notifyAll, under the same
    // monitor. A woken waitForTransferResult therefore sees the event, duration and utterance of
    // this disconnect.
    setDuration(duration); // duration is set even when it is zero
    if (utterance != null) { // utterance is set only when it is not null
      setUtterance(utterance);
      setInputmode();
    }
    setEvent(event);
    // This also passes the flag to tai, which ends its playAudio loop.
    setDisconnected(true);
    notifyAll();

  }
  /**
   * synchronized waitForTransferResult()
   * This implementation is monitor for processing the transfer element
   * This will wait for the call to get disconnected.
   * @return TransferEvent event enum indicating which side hangedup.
   */
  public synchronized TransferEvent waitForTransferResult() {
  	log.trace("TransferImpl:waitForTransferResult");
    try {
      // The loop guards against spurious wakeups. The 60000 ms timeout only re-checks the flag, so
      // there is no overall limit.
      while (!isDisconnected) {
        wait(60000);
      }
    } catch (InterruptedException e) {
      // An interrupt ends the wait early. The returned event may then still be TRANSFER_UNKNOWN.
      log.trace("Transfer wait is interrupted");
      Thread.currentThread().interrupt();
    }
    return getEvent();
  }
  /**
   * getUtterance()
   *
   * @return utterance- the utterance of a callDisconnected event.
   */
  public String getUtterance() {
  	return utterance;
  }
  /**
   * setUtterance(...)
   *
   * @param utterance of a callDisconnected event
   * which is set into utterance property.
   */
  public void setUtterance(final String utterance) {
  	this.utterance = utterance;
  }
  /**
   * getInputmode()
   *
   * @return strings - which has mode of the input
   */
  public String getInputmode() {
    return inputmode;
  }
  /**
   * setInputmode()
   * sets the string value of the of the inputmode.
   */
  public void setInputmode() {
	// The input mode becomes "dtmf" only when an utterance was recorded, and it is never cleared
	// here.
	if (utterance != null) {
	  inputmode = "dtmf";
    }
  }
}
