// Stand-in for the host engine's contact API (outside code, not rebuilt): the type of Contact.getContext().
package com.cisco.contact;

import java.util.Locale;

public interface ContactContext {
	void addOverride(Locale locale);

	Locale getLocale();

	boolean getRemoteDisconnected();

	void removeOverride();
}
