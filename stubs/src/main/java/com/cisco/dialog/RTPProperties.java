// Stand-in for the host engine's RTP API (outside code, not rebuilt).
package com.cisco.dialog;

public class RTPProperties {
	public static class Payload {
		/**
		 * Payload code of a codec name, in the numbering of RTPPort.getRTPPayload(): 11 for
		 * G.729, else 4.
		 */
		public static int fromString(String codec) {
			return codec != null && codec.contains("729") ? 11 : 4;
		}
	}
}
