// Stand-in for the host engine's configuration API (outside code, not rebuilt).
package com.cisco.config;

public interface ConfigListener {
	void configCreated(ConfigEvent configEvent);

	void configDeleted(ConfigEvent configEvent);

	void configModified(ConfigEvent configEvent);

	void configRefresh(ConfigEvent configEvent);

	void configRefreshAll(ConfigEvent configEvent);
}
