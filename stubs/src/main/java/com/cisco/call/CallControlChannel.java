// Stand-in for the host engine's call API (outside code, not rebuilt).
package com.cisco.call;

import com.cisco.app.ApplicationException;
import com.cisco.channel.ChannelExecutionException;
import com.cisco.contact.ContactControlChannel;

public interface CallControlChannel extends ContactControlChannel {
	void blindTransfer(String destination) throws ChannelExecutionException, ApplicationException;

	void disconnect() throws ApplicationException;

	boolean isActive();

	void sendDTMFToThirdParty(int digit);
}
