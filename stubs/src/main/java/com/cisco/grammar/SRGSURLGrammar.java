// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

import java.net.URL;

/**
 * An SRGS grammar fetched from a URL.
 */
public class SRGSURLGrammar implements Recognizable {
	private final URL url;

	public SRGSURLGrammar(String name, URL url) {
		this.url = url;
	}

	public String toString() {
		return String.valueOf(url);
	}
}
