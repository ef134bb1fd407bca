/*
 * Keeps the shared speech server URL list in VBSpeechConfigUtil in step with configuration events.
 * A newly created speech server config adds its URL if it has one. A deletion rebuilds the whole
 * list from stored configuration. Modify and refresh events leave the list unchanged.
 */
package com.cisco.prompt.http.tts.impl;

import com.cisco.config.Config;
import com.cisco.config.ConfigEvent;
import com.cisco.config.ConfigException;
import com.cisco.config.ConfigListener;
import com.cisco.crs.speech.SpeechServerConfig;
import com.cisco.wf.cache.trace._Trace_;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class SpeechServerConfigListener implements ConfigListener {

	@Override
	public void configCreated(ConfigEvent configEvent) {
		try {
			// A null event, a null config or a config of another type leaves the list unchanged.
			if( configEvent == null )
				return;
			Config config = configEvent.getConfig();
			if( config == null )
				return;
			SpeechServerConfig speechServerConfig = null;
			if( config instanceof SpeechServerConfig ) {
				speechServerConfig = (SpeechServerConfig) config;
			}
			if( speechServerConfig == null )
				return;
			String url = speechServerConfig.getServerUrl();
			// Null or empty URLs are skipped, and addSpeechServer ignores a URL that is already
			// listed.
			if( !StringUtils.isEmpty(url) ) {
				VBSpeechConfigUtil.addSpeechServer(url);
			}
		} catch (ConfigException | ClassNotFoundException | IOException e) {
			// Configuration read failures are traced, and the list is left as it was.
			_Trace_.error("SpeechServerConfigListener.configCreated: speech server list unchanged: " + e);
		} 
	}

	@Override
	public void configDeleted(ConfigEvent configEvent) {
		// Rebuilds from every stored speech server config rather than removing only the deleted
		// entry.
		VBSpeechConfigUtil.updateSpeechServerList();
	}

	@Override
	public void configModified(ConfigEvent configEvent) {
	}

	@Override
	public void configRefresh(ConfigEvent configEvent) {
	}

	@Override
	public void configRefreshAll(ConfigEvent configEvent) {
	}
}
