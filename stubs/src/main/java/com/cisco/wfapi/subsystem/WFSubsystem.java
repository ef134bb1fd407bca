// Stand-in for the host engine's subsystem API (outside code, not rebuilt).
package com.cisco.wfapi.subsystem;

/**
 * A subsystem loaded and driven by the engine container.
 */
public interface WFSubsystem {
	void init() throws WFSubsystemException;

	void destroy();

	String getInfo();

	int getState();

	/**
	 * Names of the subsystem states.
	 */
	class STATE {
		private static final String[] NAMES = { "NOT_INITIALIZED", "INITIALIZING", "IN_SERVICE",
				"FAILED", "SHUTTING_DOWN", "SHUTDOWN" };

		public static String toString(int state) {
			if (state >= 0 && state < NAMES.length) {
				return NAMES[state];
			}
			return "UNKNOWN(" + state + ")";
		}
	}
}
