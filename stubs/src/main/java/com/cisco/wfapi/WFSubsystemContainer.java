// Stand-in for the host engine's workflow API (outside code, not rebuilt).
package com.cisco.wfapi;

/**
 * The engine container that hosts subsystems.
 */
public interface WFSubsystemContainer {
	/**
	 * Returns a tracing log for the given facility.
	 */
	WFTracingLog addTracingService(String facility);
}
