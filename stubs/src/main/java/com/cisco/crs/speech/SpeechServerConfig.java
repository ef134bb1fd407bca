// Stand-in for the host engine's speech server configuration API (outside code, not rebuilt).
package com.cisco.crs.speech;

import com.cisco.config.Config;
import com.cisco.config.ConfigException;

import java.io.IOException;

public class SpeechServerConfig extends Config {
	private String serverUrl;

	/**
	 * No speech server is provisioned outside the host engine.
	 */
	public static Config[] getAllSpeechServers() throws ConfigException, ClassNotFoundException, IOException {
		return new Config[0];
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
