// Stand-in for the host engine's speech server configuration API (outside code, not rebuilt).
package com.cisco.crs.speech;

import com.cisco.config.Config;
import com.cisco.config.ConfigException;
import com.cisco.config.ConfigNotFoundException;

import java.io.IOException;

/**
 * The configuration record of one speech server. The engine's configuration service provisions
 * the records; outside the engine, setAllSpeechServers stands for it.
 */
public class SpeechServerConfig extends Config {
	private static Config[] servers = null;

	private final String serverUrl;

	public SpeechServerConfig(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Provisions the speech servers; null means none is configured.
	 */
	public static synchronized void setAllSpeechServers(Config[] configs) {
		servers = configs == null ? null : configs.clone();
	}

	/**
	 * The provisioned speech servers; throws ConfigNotFoundException when none is configured.
	 */
	public static synchronized Config[] getAllSpeechServers() throws ConfigException, ClassNotFoundException, IOException {
		if (servers == null) {
			throw new ConfigNotFoundException("no speech server configured");
		}
		return servers.clone();
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
