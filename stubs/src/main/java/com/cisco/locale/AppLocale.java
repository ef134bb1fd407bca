// Stand-in for the host engine's application locale API (outside code, not rebuilt).
package com.cisco.locale;

import java.util.Locale;
import java.util.Properties;

/**
 * Application locale properties; "default.locale" is the JVM's default locale.
 */
public class AppLocale {
	private final Properties properties = new Properties();

	public AppLocale() {
		properties.setProperty("default.locale", Locale.getDefault().toString());
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
