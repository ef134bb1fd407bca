// Stand-in for the host engine's logging API (outside code, not rebuilt).
package com.cisco.log;

public interface Log {
	boolean isEnabled(int level);

	void debug(String message);

	void debug(String message, Throwable th);
}
