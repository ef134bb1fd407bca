/*
 * Registers a TTS provider under a given name and turns gRPC TTS prompts into playable
 * asynchronous prompts. Only the GRPCTTSPrompt overload produces a prompt; the generic TTSPrompt
 * resolve returns null and cleanupTTS returns false.
 */
package com.cisco.prompt.http.tts.impl;

import com.cisco.log.Log;
import com.cisco.prompt.GRPCTTSPrompt;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptContext;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.PromptQueue;
import com.cisco.prompt.TTSDuplicateProviderException;
import com.cisco.prompt.TTSPrompt;
import com.cisco.prompt.TTSPromptProvider;

import java.util.Locale;

public class GRPCTTSPromptProvider extends TTSPromptProvider {

	public GRPCTTSPromptProvider( String providerName ) {
		try {
			// A duplicate-name exception is swallowed, so the constructor returns normally even
			// when the name is already registered.
			register( providerName );
		} catch (TTSDuplicateProviderException e) {
		}
	}

	@Override
	public Playable resolve( TTSPrompt ttsPrompt, Locale locale, PromptContext context, PromptQueue queue ) throws PromptException {
		return null;
	}
	
	
	/**
	 * Builds a new GRPCTTSAsyncPrompt on each call; synthesis runs later, when that prompt
	 * resolves.
	 */
	public Playable resolve( GRPCTTSPrompt grpcTTSPrompt, Log application) {
		GRPCTTSAsyncPrompt httpTTSPrompt = new GRPCTTSAsyncPrompt(grpcTTSPrompt, application );
		return httpTTSPrompt;
	}
	

	@Override
	public boolean cleanupTTS( String cleanuptString ) {
		return false;
	}
}
