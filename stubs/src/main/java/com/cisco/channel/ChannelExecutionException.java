// Stand-in for the host engine's channel API (outside code, not rebuilt).
package com.cisco.channel;

public class ChannelExecutionException extends Exception {
	private final int reason;

	public ChannelExecutionException(String message, int reason) {
		super(message);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
