// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

/**
 * A grammar of the engine's repository, known by name.
 */
public class NameGrammar implements Recognizable {
	private final String name;

	public NameGrammar(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
