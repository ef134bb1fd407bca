// Stand-in for the host engine's logging API (outside code, not rebuilt).
package com.cisco.log;

/**
 * Log severity levels; a larger number is more verbose.
 */
public interface LogLevels {
	int ERROR = 3;
	int NOTIFY = 5;
	int INFO = 6;
	int DEBUG = 7;
	int XDEBUG2 = 9;
}
