// Stand-in for the host engine's logging API (outside code, not rebuilt).
package com.cisco.log;

import java.util.Locale;

/**
 * A catalog of log messages of one product facility, given as a list.
 */
public abstract class ListLogCatalog {
	public ListLogCatalog(String product, String facility, Locale locale) {
	}

	protected abstract LogDefinition[] getContents();
}
