// Stand-in for the host engine's telephony API version (outside code, not rebuilt).
package com.cisco.jtapi.extensions;

public class CiscoJtapiVersion {
	public CiscoJtapiVersion() {
	}

	/**
	 * No telephony library is present outside the host engine, so the version is unknown.
	 */
	@Override
	public String toString() {
		return "unknown";
	}
}
