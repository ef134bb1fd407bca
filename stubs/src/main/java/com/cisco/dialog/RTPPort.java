// Stand-in for the host engine's RTP API (outside code, not rebuilt).
package com.cisco.dialog;

public class RTPPort {
	/**
	 * The system codec payload; 4 as in the project's BasicPromptQueue (11 and 12 would be G.729).
	 */
	public static int[] getRTPPayload() {
		return new int[] {4};
	}
}
