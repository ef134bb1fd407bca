// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices;

public class OperationAbortedException extends DialogServicesException {
	public OperationAbortedException(String message) {
		super(message);
	}
}
