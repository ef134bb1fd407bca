// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The compiled pattern of a regex grammar. hitEnd() tells, as Matcher.hitEnd() does, whether
 * the last match attempt read up to the end of the input: after a match, more input could give a
 * longer match; after a failure, more input could still give a match.
 */
public class RegexPattern {
	private final Pattern pattern;
	private Matcher last;

	RegexPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public String pattern() {
		return pattern.pattern();
	}

	public synchronized boolean hitEnd() {
		return last != null && last.hitEnd();
	}

	/**
	 * A matcher for the input, remembered for hitEnd().
	 */
	synchronized Matcher matcher(String input) {
		last = pattern.matcher(input);
		return last;
	}
}
