// Stand-in for the host engine's executor API (outside code, not rebuilt).
package com.cisco.executor;

/**
 * Runs each task on a new thread of the given name.
 */
public class ThreadedExecutor implements Executor {
	private final String name;

	public ThreadedExecutor(String name, String facility) {
		this.name = name;
	}

	public void execute(String threadName, Runnable task) throws InterruptedException {
		new Thread(task, threadName != null ? threadName : name).start();
	}
}
