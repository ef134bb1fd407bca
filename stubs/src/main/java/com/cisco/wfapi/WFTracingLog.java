// Stand-in for the host engine's workflow tracing API (outside code, not rebuilt).
package com.cisco.wfapi;

import com.cisco.services.alarm.ParameterList;

/**
 * Trace and alarm log of one facility.
 */
public interface WFTracingLog {
	boolean isDebugTraceEnabled();

	void trace(String message);

	void trace(String message, Throwable th);

	void sendAlarm(int id, String message, ParameterList paramList);

	void sendAlarm(String name, ParameterList paramList);

	ParameterList createNewParameterList();

	boolean isEnabled(int level);
}
