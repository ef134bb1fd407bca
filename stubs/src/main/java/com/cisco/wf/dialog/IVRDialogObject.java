// Stand-in for the host engine's IVR dialog API (outside code, not rebuilt).
package com.cisco.wf.dialog;

/**
 * A dialog object a media channel runs; the channel hands it the caller's DTMF digits.
 */
public interface IVRDialogObject {
	boolean receiveDTMF(String digit);
}
