// Stand-in for the host engine's MRCP ASR subsystem API (outside code, not rebuilt).
package com.cisco.wf.subsystems.mrcp.asr;

import com.cisco.wf.mrcp.MRCPServer;

import java.util.List;

/**
 * The ASR servers of a provider.
 */
public class ASRProviderManager {
	private final List<MRCPServer> servers;

	public ASRProviderManager(List<MRCPServer> servers) {
		this.servers = servers;
	}

	public List<MRCPServer> getServers() {
		return servers;
	}
}
