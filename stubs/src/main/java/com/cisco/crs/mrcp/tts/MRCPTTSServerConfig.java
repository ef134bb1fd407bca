// Stand-in for the host engine's MRCP TTS configuration API (outside code, not rebuilt).
package com.cisco.crs.mrcp.tts;

import com.cisco.config.Config;
import com.cisco.config.ConfigException;
import com.cisco.config.ConfigNotFoundException;

import java.io.IOException;

/**
 * The configuration record of one MRCP TTS server. The engine's configuration service provisions
 * the records; outside the engine, setAllMRCPTTSServers stands for it.
 */
public class MRCPTTSServerConfig extends Config {
	private static Config[] servers = null;

	/**
	 * Provisions the MRCP TTS servers; null means none is configured.
	 */
	public static synchronized void setAllMRCPTTSServers(Config[] configs) {
		servers = configs == null ? null : configs.clone();
	}

	/**
	 * The provisioned MRCP TTS servers; throws ConfigNotFoundException when none is configured.
	 */
	public static synchronized Config[] getAllMRCPTTSServers() throws ConfigException, ClassNotFoundException, IOException {
		if (servers == null) {
			throw new ConfigNotFoundException("no MRCP TTS server configured");
		}
		return servers.clone();
	}
}
