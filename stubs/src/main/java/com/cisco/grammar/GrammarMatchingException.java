// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

/**
 * The input does not match the grammar (yet).
 */
public class GrammarMatchingException extends GrammarException {
	public GrammarMatchingException(String message) {
		super(message);
	}
}
