// Stand-in for the host engine's configuration API (outside code, not rebuilt).
package com.cisco.config;

public class ConfigNotFoundException extends ConfigException {
	public ConfigNotFoundException(String message) {
		super(message);
	}
}
