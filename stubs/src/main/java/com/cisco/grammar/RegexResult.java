// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

/**
 * The result of a successful regex grammar match.
 */
public class RegexResult {
	RegexResult() {
	}
}
