// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices;

public class IncorrectParameterTypeException extends DialogServicesException {
	public IncorrectParameterTypeException(String message) {
		super(message);
	}
}
