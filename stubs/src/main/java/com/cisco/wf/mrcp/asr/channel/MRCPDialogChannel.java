// Stand-in for the host engine's MRCP ASR API (outside code, not rebuilt).
package com.cisco.wf.mrcp.asr.channel;

import com.cisco.wf.dialog.MediaDialogChannel;
import com.cisco.wf.subsystems.mrcp.asr.ASRProviderManager;

/**
 * A media channel with MRCP speech recognition and synthesis.
 */
public interface MRCPDialogChannel extends MediaDialogChannel {
	MRCPSpeechChannel getMRCPSpeechChannel();

	ASRProviderManager getProviderManager();
}
