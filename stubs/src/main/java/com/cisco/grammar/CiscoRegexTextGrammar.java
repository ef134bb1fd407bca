// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

/**
 * The engine's own flavour of regex text grammar (inline grammars in DTMF mode): its text is a
 * list of alternatives separated by white space, each a regular expression.
 */
public class CiscoRegexTextGrammar extends RegexTextGrammar {
	public CiscoRegexTextGrammar(String regex, String slot) throws GrammarException {
		super(regex.trim().matches("\\S*") ? regex
				: "(?:" + String.join(")|(?:", regex.trim().split("\\s+")) + ")", slot);
	}
}
