/*
 * Synthesizes the prompt's payload on a speech server over gRPC and returns the raw audio bytes.
 * synthesize builds a config map from the prompt with codec, input type "SSML", language, gender
 * and voice name. It then opens a SpeechServerClient on the prompt's host at the fixed port 55555.
 * Any failure is logged with the call id and rethrown unchanged.
 */
package com.cisco.prompt.http.tts.impl;

import com.cisco.audio.AudioFormat;
import com.cisco.log.Log;
import com.cisco.log.LogLevels;
import com.cisco.prompt.GRPCTTSPrompt;
import com.cisco.speechserver.grpc.client.SpeechServerClient;

import java.util.HashMap;
import java.util.Map;

public class GRPCTTSClient {
	private GRPCTTSPrompt prompt;
	private Log log;
	
	public GRPCTTSClient(GRPCTTSPrompt grpcTTSPrompt, Log log) {
		this.prompt = grpcTTSPrompt;
		this.log = log;
	}
	
	public byte[] synthesize() throws Exception{
		log.debug("[CALLID="+prompt.getCallId()+"] GRPCTTSClient: Start synthesize TTS gRPCClient");
		
		byte[] data = null;
		
		try {				
			Map<String,String> config = getConfigMap(prompt);
			
			logDebug2("GRPCTTSClient: config=" + config, prompt.getCallId() );
			
			// A new client is created for each synthesis; the port is a constant rather than a
			// value from the prompt.
			SpeechServerClient client = new SpeechServerClient(prompt.getHost(), 55555, config );
			// The result may be null; the size log below counts null as 0, and the null is
			// returned as it is.
			data = client.synthesize(prompt.getPayload());
			
			logDebug2("GRPCTTSClient: received audio of size "+ (data == null ? 0 : data.length), prompt.getCallId() );
			return data;
			
		} catch (Exception ex) {
			logError("GRPCTTSClient: Exception during synthesize: " + ex.getMessage(), prompt.getCallId(), ex);
			throw ex;
		} 
	}
	
	/**
	 * Format tag 6 maps to "ALAW"; every other tag, including unknown ones, gives "ULAW".
	 */
	private String getCodec() {
		String codec = "ULAW";
		AudioFormat audioFormat = prompt.getAudioFormat();
		if (6 == audioFormat.getFormatTag()){
			codec = "ALAW";
		}
		return codec;
	}

	/**
	 * Language, gender and voice name are copied unchanged, so a null from the prompt becomes a
	 * null value in the HashMap.
	 */
	private Map<String, String> getConfigMap( GRPCTTSPrompt prompt ) {
		Map<String, String> config = new HashMap<String, String>();
		config.put( "com.cisco.codec", getCodec() );
		config.put( "com.cisco.inputType", "SSML" );
		config.put( "com.cisco.language", prompt.getLanguage() );
		config.put( "com.cisco.gender", prompt.getGenderType() );
		config.put( "com.cisco.voiceName", prompt.getVoiceName() );
		return config;
	}

	/**
	 * Writes at debug level, prefixed with the call id, only when XDEBUG2 is enabled.
	 */
	private void logDebug2( String text, String callID ){
		if ( (log!=null) && log.isEnabled( LogLevels.XDEBUG2)) {
			log.debug( "[CALLID=" + callID + "] " + text);
		}
	}
	/**
	 * Gated on the ERROR level and passes the throwable along with the message.
	 */
	private void logError( String text, String callID, Throwable t){
		if ( (log!=null) && log.isEnabled( LogLevels.ERROR)) {
			log.debug( "[CALLID=" + callID + "] " + text,t);
		}
	}
}
