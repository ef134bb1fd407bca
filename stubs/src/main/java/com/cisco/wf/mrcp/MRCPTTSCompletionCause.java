// Stand-in for the host engine's MRCP API (outside code, not rebuilt).
package com.cisco.wf.mrcp;

import com.cisco.prompt.PromptException;

/**
 * Completion causes of an MRCP SPEAK request (RFC 6787).
 */
public class MRCPTTSCompletionCause {
	private static final String[] NAMES = { "normal", "barge-in", "parse-failure", "uri-failure",
			"error", "language-unsupported", "lexicon-load-failure", "cancelled" };

	/**
	 * Returns for a successful cause (normal, barge-in, cancelled); otherwise throws a
	 * PromptException whose message is the cause name.
	 */
	public static void validateCauseCode(int causeCode) throws PromptException {
		if (causeCode == 0 || causeCode == 1 || causeCode == 7) {
			return;
		}
		throw new PromptException(causeCode > 0 && causeCode < NAMES.length ? NAMES[causeCode] : "error");
	}
}
