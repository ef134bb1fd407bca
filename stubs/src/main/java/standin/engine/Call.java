// Stand-in for the host engine's telephony (outside code, not rebuilt): an inbound call with its context and call channel.
package standin.engine;

import com.cisco.app.ApplicationTask;
import com.cisco.call.CallContact;
import com.cisco.contact.ContactContext;

import java.io.PrintStream;
import java.util.Locale;

/**
 * An inbound call from the calling number (ANI) to the called number (DNIS). Its call channel
 * (getChannel of CallControlChannel or ContactControlChannel) carries out transfers and the
 * disconnect.
 */
public class Call implements CallContact, ContactContext {
	/** A state of the call, known by its name. */
	static class CallState implements State {
		private final String name;

		CallState(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/** The state of a call that was transferred away. */
	static class TransferredTo extends CallState implements Transferred {
		TransferredTo(String destination) {
			super("transferred to " + destination);
		}
	}

	private static final State TALKING = new CallState("talking");

	private final String ani;
	private final String dnis;
	private final CallChannel channel;
	private final Locale locale;
	private volatile State state = TALKING;
	private volatile boolean active = true;
	private Locale override;

	/**
	 * @param out where the call channel reports what it does, or null
	 */
	public Call(String ani, String dnis, PrintStream out) {
		this.ani = ani;
		this.dnis = dnis;
		this.locale = Locale.US;
		this.channel = new CallChannel(this, out);
	}

	public String getCallingNumber() {
		return ani;
	}

	public String getCalledNumber() {
		return dnis;
	}

	public String getUserToUserInfo() {
		return null;
	}

	public boolean isInbound() {
		return true;
	}

	public boolean isActive() {
		return active;
	}

	public State getState() {
		return state;
	}

	/**
	 * The call leaves the engine (transferred, disconnected or dropped).
	 */
	void end(State state) {
		this.state = state;
		this.active = false;
	}

	/**
	 * The call channel of this call, for any of the channel types it implements.
	 */
	public Object getChannel(Class type) {
		return type.isInstance(channel) ? channel : null;
	}

	public ContactContext getContext() {
		return this;
	}

	/**
	 * No engine task runs the call.
	 */
	public ApplicationTask getTask() {
		return null;
	}

	public synchronized Locale getLocale() {
		return override != null ? override : locale;
	}

	public synchronized void addOverride(Locale locale) {
		override = locale;
	}

	public synchronized void removeOverride() {
		override = null;
	}

	/**
	 * The caller has not hung up while the call is still talking.
	 */
	public boolean getRemoteDisconnected() {
		return false;
	}
}
