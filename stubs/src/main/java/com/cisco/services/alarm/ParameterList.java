// Stand-in for the host engine's alarm service API (outside code, not rebuilt).
package com.cisco.services.alarm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named alarm parameters, kept in the order they were added.
 */
public class ParameterList {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public ParameterList() {
	}

	public ParameterList(String name, String value) {
		addParameter(name, value);
	}

	public void addParameter(String name, String value) {
		params.put(name, value);
	}

	public String toString() {
		return params.toString();
	}
}
