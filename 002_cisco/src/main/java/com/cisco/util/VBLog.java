/*
 * Declares the logging contract the voice browser code uses: trace messages with an optional
 * throwable, alarms carrying a ParameterList, factories for those lists, and enabled checks by
 * integer level.
 */
package com.cisco.util;

import com.cisco.services.alarm.ParameterList;

/*
 * Interface for VoiceBrowser logger.
 */
public interface VBLog {
	int XDEBUG1 = 8;
	int XDEBUG2 = 9;
	int XDEBUG3 = 10;
	int XDEBUG4 = 11;
	int XDEBUG5 = 12;

	boolean isDebugTraceEnabled();

	void trace(String message);

	void trace(String message, Throwable th);

	void sendAlarm(int id, String message,
			ParameterList paramList);

	void sendAlarm(String name,
			ParameterList paramList);

	ParameterList createNewParameterList();

	ParameterList createNewParameterList(
			String paramName, String paramValue);

	boolean isEnabled(int level);
}
