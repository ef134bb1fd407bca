// Stand-in for the host engine's IVR dialog API (outside code, not rebuilt).
package com.cisco.wf.dialog;

import com.cisco.app.ApplicationException;
import com.cisco.contact.Contact;

/**
 * The media channel of a call: prompts, recording and DTMF.
 */
public interface MediaDialogChannel {
	Contact getContact();

	MediaManager getMediaManager();

	boolean isASRSupported();

	/**
	 * Throws the reason if the channel was aborted.
	 */
	void isAbortedPublic() throws ApplicationException;

	void clearDtmfBuffer();

	DtmfBuffer getDtmfBuffer();

	void setDialogObject(IVRDialogObject dialogObject);

	void clearDialogObject(IVRDialogObject dialogObject);
}
