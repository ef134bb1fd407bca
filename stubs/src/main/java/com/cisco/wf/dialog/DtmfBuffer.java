// Stand-in for the host engine's IVR dialog API (outside code, not rebuilt).
package com.cisco.wf.dialog;

import com.cisco.app.ApplicationException;

/**
 * The digits a media channel has received (name not known; type of
 * MediaDialogChannel.getDtmfBuffer()).
 */
public interface DtmfBuffer {
	void handleApplicationException(ApplicationException reason);

	void clearInterruption();
}
