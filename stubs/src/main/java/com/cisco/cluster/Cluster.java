// Stand-in for the host engine's cluster API (outside code, not rebuilt).
package com.cisco.cluster;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A single local node whose context is a plain map.
 */
public class Cluster {
	private static final Cluster CLUSTER = new Cluster();

	private final Map<String, Object> context = Collections.synchronizedMap(new HashMap<String, Object>());

	public static Cluster getCluster() {
		return CLUSTER;
	}

	public Cluster getLocalService() {
		return this;
	}

	public Map<String, Object> getContext() {
		return context;
	}
}
