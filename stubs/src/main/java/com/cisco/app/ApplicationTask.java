// Stand-in for the host engine's application task API (outside code, not rebuilt).
package com.cisco.app;

import com.cisco.wfapi.WFTask;

public class ApplicationTask {
	private final WFTask task;

	public ApplicationTask(WFTask task) {
		this.task = task;
	}

	/**
	 * No host task runs outside the engine, so there is no current task.
	 */
	public static ApplicationTask currentTask() {
		return null;
	}

	public WFTask getTask() {
		return task;
	}

	/**
	 * Runs the action on the calling thread.
	 */
	public Object doInterruptible(InterruptibleAction action) throws ApplicationException {
		return action.run();
	}
}
