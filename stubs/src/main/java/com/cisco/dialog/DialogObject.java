// Stand-in for the host engine's dialog API (outside code, not rebuilt).
package com.cisco.dialog;

import com.cisco.app.ApplicationException;

public interface DialogObject {
	interface Result {
	}

	Result invoke() throws InterruptedException, ApplicationException;
}
