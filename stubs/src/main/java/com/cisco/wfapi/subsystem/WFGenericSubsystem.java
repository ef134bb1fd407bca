// Stand-in for the host engine's subsystem API (outside code, not rebuilt).
package com.cisco.wfapi.subsystem;

import com.cisco.wfapi.WFSubsystemContainer;

/**
 * Base of a subsystem: keeps its container and its state (0 until the first setState).
 */
public abstract class WFGenericSubsystem implements WFSubsystem {
	private WFSubsystemContainer container;
	private volatile int state;

	public WFGenericSubsystem() {
	}

	/**
	 * Called by the engine before init().
	 */
	public void setContainer(WFSubsystemContainer container) {
		this.container = container;
	}

	public WFSubsystemContainer getContainer() {
		return container;
	}

	public int getState() {
		return state;
	}

	protected void setState(int state) {
		this.state = state;
	}
}
