// Stand-in for the host engine's text formatting API (outside code, not rebuilt).
package com.cisco.text;

import java.util.Locale;

public class LocaleFormat {
	/**
	 * The RFC 1766 tag of the locale, e.g. "en-US".
	 */
	public static String parseRFC1766Locale(Locale locale) {
		return locale.toLanguageTag();
	}
}
