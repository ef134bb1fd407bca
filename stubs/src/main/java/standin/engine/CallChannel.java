// Stand-in for the host engine's telephony (outside code, not rebuilt): the call control channel of a Call.
package standin.engine;

import com.cisco.app.ApplicationException;
import com.cisco.call.CallControlChannel;
import com.cisco.channel.ChannelExecutionException;
import com.cisco.contact.Contact;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries out a blind transfer (the call goes to the destination and leaves the engine) and a
 * disconnect, and reports each on the stream. A destination can be set to refuse the transfer
 * with a channel failure reason.
 */
public class CallChannel implements CallControlChannel {
	private final Call call;
	private final PrintStream out;
	private final Map<String, Integer> refusals = new HashMap<String, Integer>();

	CallChannel(Call call, PrintStream out) {
		this.call = call;
		this.out = out;
	}

	/**
	 * Transfers to the destination fail with the reason (e.g. 4 busy, 6 no such number).
	 */
	public synchronized void refuse(String destination, int reason) {
		refusals.put(destination, Integer.valueOf(reason));
	}

	public Contact getContact() {
		return call;
	}

	public boolean isActive() {
		return call.isActive();
	}

	public void blindTransfer(String destination) throws ChannelExecutionException, ApplicationException {
		Integer reason;
		synchronized (this) {
			reason = refusals.get(destination);
		}
		if (reason != null) {
			report("transfer to " + destination + " failed, reason " + reason);
			throw new ChannelExecutionException("transfer to " + destination + " failed", reason.intValue());
		}
		report("transferred to " + destination);
		call.end(new Call.TransferredTo(destination));
	}

	public void disconnect() throws ApplicationException {
		report("disconnected");
		call.end(new Call.CallState("disconnected"));
	}

	public void sendDTMFToThirdParty(int digit) {
		report("DTMF " + digit + " to the third party");
	}

	private void report(String line) {
		if (out != null) {
			out.println("call " + call.getCallingNumber() + " -> " + call.getCalledNumber() + ": " + line);
		}
	}
}
