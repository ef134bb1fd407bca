// Stand-in for the host engine's prompt API (outside code, not rebuilt).
package com.cisco.prompt;

import com.cisco.audio.AudioFormat;

/**
 * What a gRPC speech server needs to synthesize one prompt: the SSML payload, the server host,
 * the voice and the audio format.
 */
public class GRPCTTSPrompt {
	private final String callId;
	private final String host;
	private final String payload;
	private final String language;
	private final String genderType;
	private final String voiceName;
	private final AudioFormat audioFormat;
	private final boolean cacheTTSPrompt;

	public GRPCTTSPrompt(String callId, String host, String payload, String language,
			String genderType, String voiceName, AudioFormat audioFormat, boolean cacheTTSPrompt) {
		this.callId = callId;
		this.host = host;
		this.payload = payload;
		this.language = language;
		this.genderType = genderType;
		this.voiceName = voiceName;
		this.audioFormat = audioFormat;
		this.cacheTTSPrompt = cacheTTSPrompt;
	}

	public String getCallId() {
		return callId;
	}

	public String getHost() {
		return host;
	}

	public String getPayload() {
		return payload;
	}

	public String getLanguage() {
		return language;
	}

	public String getGenderType() {
		return genderType;
	}

	public String getVoiceName() {
		return voiceName;
	}

	public AudioFormat getAudioFormat() {
		return audioFormat;
	}

	public boolean isCacheTTSPrompt() {
		return cacheTTSPrompt;
	}
}
