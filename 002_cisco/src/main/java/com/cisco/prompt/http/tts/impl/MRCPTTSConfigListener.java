/*
 * Handles configuration events for MRCP TTS servers. Only a refresh does any work: it has
 * VBSpeechConfigUtil recompute whether any MRCP TTS server is configured. Create, delete and
 * modify events are only printed or logged, and refresh-all does nothing.
 */
package com.cisco.prompt.http.tts.impl;

import com.cisco.config.ConfigEvent;
import com.cisco.config.ConfigListener;
import com.cisco.wf.cache.trace._Trace_;

public class MRCPTTSConfigListener implements ConfigListener {

	@Override
	public void configCreated(ConfigEvent configEvent) {
		System.out.println("MRCPTTSConfigListener::configCreated::");
		logDebug( "SpeechServerConfigListener:configCreated - dynamic group creations are not supported." );
	}

	@Override
	public void configDeleted(ConfigEvent configEvent) {
		System.out.println("MRCPTTSConfigListener::configCreated::");
		logDebug( "SpeechServerConfigListener:configDeleted - dynamic group deletion are not supported.");
	}

	@Override
	public void configModified(ConfigEvent configEvent) {
		logDebug( "SpeechServerConfigListener:configModified - dynamic group modification are not supported.");
	}

	@Override
	public void configRefresh(ConfigEvent configEvent) {
		// Reads the MRCP TTS server list again and sets the shared flag that
		// getIsMRCPTTSConfigured returns.
		VBSpeechConfigUtil.updateMRCPTTSConfig();
	}

	@Override
	public void configRefreshAll(ConfigEvent configEvent) {

	}

	/**
	 * Writes to the trace only when debug output is enabled there.
	 */
	private void logDebug(String msg) {
		if (_Trace_.isDebugEnabled()) {
			_Trace_.debug(msg);
		}
	}

}
