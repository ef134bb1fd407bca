// Stand-in for the host engine's tracing service (outside code, not rebuilt): a WFTracingLog that writes to a stream and keeps its alarms.
package standin.engine;

import com.cisco.services.alarm.ParameterList;
import com.cisco.wfapi.WFTracingLog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Trace and alarm log of one facility. Traces up to the given level go to the stream (none when
 * it is null); every alarm is also kept, as "name(severity)", for the engine to read back.
 */
public class TracingLog implements WFTracingLog {
	/** The level from which debug tracing is on. */
	public static final int DEBUG = 7;

	private final String facility;
	private final PrintStream out;
	private final int level;
	private final List<String> alarms = new ArrayList<String>();

	public TracingLog(String facility, PrintStream out, int level) {
		this.facility = facility;
		this.out = out;
		this.level = level;
	}

	public boolean isDebugTraceEnabled() {
		return level >= DEBUG;
	}

	public boolean isEnabled(int level) {
		return level <= this.level;
	}

	public void trace(String message) {
		if (out != null) {
			synchronized (out) {
				out.println(facility + ": " + message);
			}
		}
	}

	public void trace(String message, Throwable th) {
		if (out != null) {
			synchronized (out) {
				out.println(facility + ": " + message);
				th.printStackTrace(out);
			}
		}
	}

	public void sendAlarm(int id, String message, ParameterList paramList) {
		synchronized (alarms) {
			alarms.add(message + "(" + id + ")");
		}
		trace("ALARM " + message + "(" + id + ") " + paramList);
	}

	public void sendAlarm(String name, ParameterList paramList) {
		synchronized (alarms) {
			alarms.add(name);
		}
		trace("ALARM " + name + " " + paramList);
	}

	public ParameterList createNewParameterList() {
		return new ParameterList();
	}

	/**
	 * The alarms sent so far, oldest first.
	 */
	public List<String> getAlarms() {
		synchronized (alarms) {
			return new ArrayList<String>(alarms);
		}
	}
}
