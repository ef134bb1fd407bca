// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices;

import com.cisco.wfapi.WFException;

public class DialogServicesException extends WFException {
	public DialogServicesException() {
	}

	public DialogServicesException(String message) {
		super(message);
	}

	public DialogServicesException(String message, Throwable cause) {
		super(message, cause);
	}
}
