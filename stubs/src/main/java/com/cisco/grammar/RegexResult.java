// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

import java.util.regex.MatchResult;

/**
 * The result of a successful regex grammar match: the matched input in the grammar's slot.
 */
public class RegexResult {
	private final String slot;
	private final MatchResult match;

	RegexResult(String slot, MatchResult match) {
		this.slot = slot;
		this.match = match;
	}

	public String toString() {
		return slot + "=" + match.group();
	}
}
