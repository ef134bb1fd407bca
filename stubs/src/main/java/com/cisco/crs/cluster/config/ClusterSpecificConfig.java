// Stand-in for the host engine's cluster configuration API (outside code, not rebuilt).
package com.cisco.crs.cluster.config;

import com.cisco.config.Config;
import com.cisco.config.ConfigException;
import com.cisco.config.ConfigNotFoundException;

import java.io.IOException;

public class ClusterSpecificConfig extends Config {
	private String codec;
	private String mrcp;

	/**
	 * There is no cluster outside the host engine, so there is no cluster-specific record.
	 */
	public static ClusterSpecificConfig getClusterSpecificConfig()
			throws ConfigException, ClassNotFoundException, IOException {
		throw new ConfigNotFoundException("no cluster-specific configuration outside the host engine");
	}

	public String getCodec() {
		return codec;
	}

	public String getMrcp() {
		return mrcp;
	}
}
