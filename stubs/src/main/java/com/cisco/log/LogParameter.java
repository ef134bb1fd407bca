// Stand-in for the host engine's logging API (outside code, not rebuilt).
package com.cisco.log;

/**
 * A named parameter that log messages of a catalog carry.
 */
public class LogParameter {
	public static final LogParameter MODULE_NAME = new LogParameter("module_name",
			"The name of the module", "String", "The name of the module");

	public LogParameter(String name, String description, String type, String longDescription) {
	}
}
