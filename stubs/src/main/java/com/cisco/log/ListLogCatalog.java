// Stand-in for the host engine's logging API (outside code, not rebuilt).
package com.cisco.log;

import java.util.Locale;

/**
 * A catalog of log messages of one product facility, given as a list.
 */
public abstract class ListLogCatalog {
	private final String product;
	private final String facility;
	private final Locale locale;

	public ListLogCatalog(String product, String facility, Locale locale) {
		this.product = product;
		this.facility = facility;
		this.locale = locale;
	}

	protected abstract LogDefinition[] getContents();
}
