// Stand-in for the host engine's logging API (outside code, not rebuilt).
package com.cisco.log;

/**
 * One message of a log catalog: name, severity, description, recommended action and either its
 * parameters or a further text.
 */
public class LogDefinition {
	public LogDefinition(String name, int severity, String description, String action,
			LogParameter[] parameters) {
	}

	public LogDefinition(String name, int severity, String description, String action, String text) {
	}
}
