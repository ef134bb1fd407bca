// Stand-in for the host engine's configuration API (outside code, not rebuilt).
package com.cisco.config;

import com.cisco.util.Properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the configuration records; getProperties reads a properties file of the configuration
 * service.
 */
public class Config {
	public static Properties getProperties(String file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}
}
