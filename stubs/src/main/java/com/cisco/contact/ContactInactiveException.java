// Stand-in for the host engine's contact API (outside code, not rebuilt).
package com.cisco.contact;

import com.cisco.app.ApplicationException;

public class ContactInactiveException extends ApplicationException {
	private final Contact contact;

	public ContactInactiveException(Contact contact) {
		this.contact = contact;
	}

	public Contact getContact() {
		return contact;
	}
}
