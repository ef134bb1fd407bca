// Stand-in for the host engine's MRCP ASR API (outside code, not rebuilt).
package com.cisco.wf.mrcp.asr.channel;

import com.cisco.app.ApplicationException;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServices;

/**
 * The dialog services of an MRCP channel.
 */
public interface MRCPSpeechChannel extends DialogServices {
	void clearInterruption();

	void clearDtmfBuffer();

	String getDtmfBuffer();

	void setDtmfBuffer(String dtmfBuffer);

	void setContinueOnPromptErrors(boolean continueOnPromptErrors);

	void setMrcpLocalSource() throws ApplicationException;

	void validateSession(DialogParameters params);
}
