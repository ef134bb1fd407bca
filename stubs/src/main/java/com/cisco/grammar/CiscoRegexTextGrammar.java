// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

/**
 * The engine's own flavour of regex text grammar (inline grammars in DTMF mode).
 */
public class CiscoRegexTextGrammar extends RegexTextGrammar {
	public CiscoRegexTextGrammar(String regex, String slot) throws GrammarException {
		super(regex, slot);
	}
}
