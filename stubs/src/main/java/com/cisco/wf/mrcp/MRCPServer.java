// Stand-in for the host engine's MRCP API (outside code, not rebuilt).
package com.cisco.wf.mrcp;

/**
 * An MRCP speech server known to the engine.
 */
public class MRCPServer {
	private final boolean alive;

	public MRCPServer(boolean alive) {
		this.alive = alive;
	}

	public boolean isAlive() {
		return alive;
	}
}
