// Stand-in for the host engine's call API (outside code, not rebuilt).
package com.cisco.call;

public interface TransferEventListener {
	void connected();

	void stopAudioPlay();

	void disconnected(TransferEvent event, Long duration, String utterance);
}
