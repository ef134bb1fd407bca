// Stand-in for the host engine's contact API (outside code, not rebuilt).
package com.cisco.contact;

public interface ContactControlChannel {
	Contact getContact();
}
