// Stand-in for the host engine's MRCP TTS configuration API (outside code, not rebuilt).
package com.cisco.crs.mrcp.tts;

import com.cisco.config.Config;
import com.cisco.config.ConfigException;

import java.io.IOException;

public class MRCPTTSServerConfig extends Config {
	/**
	 * No MRCP TTS server is provisioned outside the host engine.
	 */
	public static Config[] getAllMRCPTTSServers() throws ConfigException, ClassNotFoundException, IOException {
		return new Config[0];
	}
}
