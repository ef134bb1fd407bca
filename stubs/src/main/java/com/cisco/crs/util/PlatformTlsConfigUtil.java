// Stand-in for the host engine's platform TLS configuration API (outside code, not rebuilt).
package com.cisco.crs.util;

import java.io.IOException;

public class PlatformTlsConfigUtil {
	/**
	 * There is no platform TLS configuration outside the host engine, so none is configured (null).
	 */
	public static String[] getClientSupportedTLSVersions() throws IOException {
		return null;
	}
}
