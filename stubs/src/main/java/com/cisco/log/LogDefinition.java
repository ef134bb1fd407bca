// Stand-in for the host engine's logging API (outside code, not rebuilt).
package com.cisco.log;

/**
 * One message of a log catalog: name, severity, description, recommended action and either its
 * parameters or a further text.
 */
public class LogDefinition {
	private final String name;
	private final int severity;
	private final String description;
	private final String action;
	private final LogParameter[] parameters;
	private final String text;

	public LogDefinition(String name, int severity, String description, String action,
			LogParameter[] parameters) {
		this.name = name;
		this.severity = severity;
		this.description = description;
		this.action = action;
		this.parameters = parameters;
		this.text = null;
	}

	public LogDefinition(String name, int severity, String description, String action, String text) {
		this.name = name;
		this.severity = severity;
		this.description = description;
		this.action = action;
		this.parameters = null;
		this.text = text;
	}

	public String toString() {
		return name;
	}
}
