// Stand-in for the host engine's dialog services log (outside code, not rebuilt).
package com.cisco.jasmin.impl.ds.log;

import java.util.logging.Logger;

public class Log {
	private static final Logger LOGGER = Logger.getLogger("com.cisco.jasmin.impl.ds.log");

	public static void debug(String message) {
		LOGGER.fine(message);
	}
}
