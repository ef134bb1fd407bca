// Stand-in for the host engine's manager API (outside code, not rebuilt).
package com.cisco.manager;

/**
 * A component the engine manager starts, keeps alive and stops.
 */
public interface Startable {
	void start(StartableController controller, String[] args) throws ManagerException;

	void stop() throws ManagerException;

	void keepAlive() throws ManagerException;
}
