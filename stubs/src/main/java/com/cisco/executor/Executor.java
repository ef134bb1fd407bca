// Stand-in for the host engine's executor API (outside code, not rebuilt).
package com.cisco.executor;

public interface Executor {
	void execute(String threadName, Runnable task) throws InterruptedException;
}
