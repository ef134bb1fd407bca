// Stand-in for the host engine's configuration API (outside code, not rebuilt).
package com.cisco.config;

public class ConfigException extends Exception {
	public ConfigException(String message) {
		super(message);
	}
}
