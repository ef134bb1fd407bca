// Stand-in for the host engine's contact API (outside code, not rebuilt).
package com.cisco.contact;

import com.cisco.app.ApplicationTask;

public interface Contact {
	interface State {
	}

	Object getChannel(Class type);

	ContactContext getContext();

	State getState();

	ApplicationTask getTask();
}
