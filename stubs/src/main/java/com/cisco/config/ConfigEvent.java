// Stand-in for the host engine's configuration API (outside code, not rebuilt).
package com.cisco.config;

import java.io.IOException;

public class ConfigEvent {
	private final Config config;

	public ConfigEvent(Config config) {
		this.config = config;
	}

	public Config getConfig() throws ConfigException, ClassNotFoundException, IOException {
		return config;
	}
}
