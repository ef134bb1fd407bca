// Stand-in for the host engine's subsystem API (outside code, not rebuilt).
package com.cisco.wfapi.subsystem;

import com.cisco.wfapi.WFException;

public class WFSubsystemException extends WFException {
	public WFSubsystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
