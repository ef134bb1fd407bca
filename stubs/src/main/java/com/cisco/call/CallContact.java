// Stand-in for the host engine's call API (outside code, not rebuilt).
package com.cisco.call;

import com.cisco.contact.Contact;

public interface CallContact extends Contact {
	interface Transferred extends Contact.State {
	}

	String getCalledNumber();

	String getCallingNumber();

	String getUserToUserInfo();

	boolean isActive();

	boolean isInbound();
}
