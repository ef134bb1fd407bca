// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A grammar given as a Java regular expression that the whole input must match.
 */
public class RegexTextGrammar implements Recognizable {
	private final RegexPattern pattern;

	public RegexTextGrammar(String regex, String slot) throws GrammarException {
		try {
			this.pattern = new RegexPattern(Pattern.compile(regex));
		} catch (PatternSyntaxException e) {
			throw new GrammarException("Invalid regular expression: " + e.getMessage(), e);
		}
	}

	public RegexPattern getPattern() {
		return pattern;
	}

	/**
	 * Returns the result when the whole input matches. When it does not, throws
	 * GrammarMatchingException if the input is a prefix that more input could complete
	 * (getPattern().hitEnd() is then true), else returns null.
	 */
	public RegexResult matches(String input, Object context) throws GrammarMatchingException {
		Matcher m = pattern.matcher(input);
		if (m.matches()) {
			return new RegexResult();
		}
		if (m.hitEnd()) {
			throw new GrammarMatchingException("Incomplete input: " + input);
		}
		return null;
	}

	public String toString() {
		return pattern.pattern();
	}
}
