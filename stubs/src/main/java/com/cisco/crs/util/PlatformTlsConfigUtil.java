// Stand-in for the host engine's platform TLS configuration API (outside code, not rebuilt).
package com.cisco.crs.util;

import java.io.IOException;

public class PlatformTlsConfigUtil {
	public static String[] getClientSupportedTLSVersions() throws IOException {
		return new String[] {"TLSv1.2"};
	}
}
