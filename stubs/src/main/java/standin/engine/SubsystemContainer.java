// Stand-in for the host engine's subsystem container (outside code, not rebuilt): hands a subsystem its tracing logs.
package standin.engine;

import com.cisco.wfapi.WFSubsystemContainer;
import com.cisco.wfapi.WFTracingLog;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The container a subsystem is loaded into. Each facility has one TracingLog; all of them write
 * to the same stream at the same level.
 */
public class SubsystemContainer implements WFSubsystemContainer {
	private final PrintStream out;
	private final int level;
	private final Map<String, TracingLog> logs = new HashMap<String, TracingLog>();

	public SubsystemContainer(PrintStream out, int level) {
		this.out = out;
		this.level = level;
	}

	public synchronized WFTracingLog addTracingService(String facility) {
		TracingLog log = logs.get(facility);
		if (log == null) {
			log = new TracingLog(facility, out, level);
			logs.put(facility, log);
		}
		return log;
	}
}
