/*
 * Plays text-to-speech audio from a gRPC synthesis call as a single chunk of an asynchronous
 * prompt. resolve creates a GRPCTTSClient for the wrapped prompt, removes the first 56 bytes from
 * the result and adds the remainder to the stream. When the browser's cache is enabled and the
 * prompt is cacheable, the complete bytes are stored in TTSCache under the prompt's payload.
 * Failures are recorded on the context together with the host instead of being thrown.
 */
package com.cisco.prompt.http.tts.impl;

import com.cisco.log.Log;
import com.cisco.log.LogLevels;
import com.cisco.prompt.AsynchronousPrompt;
import com.cisco.prompt.GRPCTTSPrompt;
import com.cisco.prompt.PromptContext;
import com.cisco.voicebrowser.browser.Browser;
import com.cisco.wf.cache.http.TTSCache;

import java.util.Arrays;

public class GRPCTTSAsyncPrompt extends AsynchronousPrompt {
	
	private GRPCTTSPrompt grpcTTSPrompt;
	private Log log;

	public GRPCTTSAsyncPrompt(GRPCTTSPrompt grpcTTSPrompt, Log log) {
		// The audio format comes from the wrapped prompt, which GRPCTTSClient also uses to choose
		// the codec.
		super(grpcTTSPrompt.getAudioFormat());
		this.grpcTTSPrompt = grpcTTSPrompt;
		this.log = log;
	}

	@Override
	protected void resolve( PromptContext context, Stream stream ) {
		// When cleanup is requested, no synthesis call is made.
		if ( context.getHttpPromptCleanUpRequired() ) {
			logDebug("GRPCTTSAsyncPrompt: cleanup requested for http tts prompts");
			return;
		}
		
		GRPCTTSClient st = new GRPCTTSClient(grpcTTSPrompt, log);
		try {
			byte[] content = st.synthesize();
			byte[] data = removeHeader(content);
			stream.add(data);
			
			// Cache prompt if caching is enabled and the prompt is marked cacheable
			if( Browser.getCacheConnector().isCacheEnabled() &&  grpcTTSPrompt.isCacheTTSPrompt() ) {
				logDebug("Caching enabled, cache the prompt");
				// The cached bytes still include the first 56 bytes that were removed before
				// streaming.
				TTSCache.put(grpcTTSPrompt.getPayload(), content);
			}
			
		} catch (Exception e) {
			logDebug("GRPCTTSAsyncPrompt: synthesize exception:"+e.getMessage());
			context.setSpeechServerErrorResponse("HOST:"+ grpcTTSPrompt.getHost() + " Error message:" + e.getMessage());
		}  
	}
	
	private void logDebug( String text ){
		if (log!=null && log.isEnabled(LogLevels.DEBUG) ) {
			log.debug( text );
        }
	}
	
	/**
	 * Input shorter than 56 bytes makes copyOfRange throw, and null input throws as well; resolve
	 * reports both as synthesis errors.
	 */
	private  byte[] removeHeader(byte[] data) {
		byte[] croppedData = Arrays.copyOfRange(data, 56, data.length);
		return croppedData;
	}
}
