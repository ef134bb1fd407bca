// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

public class UnsupportedGrammarException extends GrammarException {
	public UnsupportedGrammarException(String message) {
		super(message);
	}
}
