/*
 * Tests the builtin call hand-off object with its dummy, probe and call-center services, an
 * unknown classid, and fields filled from one NLSML answer, by mixed initiative or through a
 * dotted slot. object builds the object element with an app-uri param naming the service, and
 * probe adds server, protocol, port and timeout params to it. The NLSML answers are typed behind
 * the "nlsml:" prefix, as a recognizer's result would arrive.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The call hand-off object and mixed initiative (J18, J19). */
public class ObjectJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String object(String name, String service, String params) {
		// params is raw XML placed after the app-uri param; an empty string leaves only the
		// service.
		return "<object name=\"" + name + "\" classid=\"builtin://com.cisco.callhandoff\">"
				+ "<param name=\"app-uri\" value=\"builtin://" + service + "\"/>" + params + "</object>";
	}

	private static String probe(String name, int port) {
		return object(name, "probe", "<param name=\"server\" value=\"127.0.0.1\"/><param name=\"protocol\" value=\"http\"/>"
				+ "<param name=\"port\" value=\"" + port + "\"/><param name=\"timeout\" value=\"5000\"/>");
	}

	@Test
	public void callHandoffObjectsDummyProbeAndCallCenter() throws Exception {
		File dir = tmp.getRoot();
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket at once leaves a port that
		// nothing listens on, for the probe that should report DOWN.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request is answered 200 with no body, so the probe on this port should report UP.
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		String out;
		try {
			File doc = ConsoleRun.write(dir, "j18.vxml", ConsoleRun.vxml("<form>" + object("d", "dummyobj", "")
					+ probe("up", server.getAddress().getPort()) + probe("down", closedPort)
					+ object("cc", "cvp_cc", "<param name=\"arg-string\" value=\"type=wait\"/>")
					+ "<block><log expr=\"d['return'] + ' ' + up.status + ' ' + down.status + ' ' + cc['return']\"/></block>"
					+ "<object name=\"x\" classid=\"builtin://other\"/></form>"));
			out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		} finally {
			// The server is stopped even if the run throws.
			server.stop(0);
		}
		assertTrue(out, out.contains("playAndBargeIn Listen:   \nplayAndBargeIn done.\n"));
		// "return" is read with brackets since it is a script keyword; the dummy and call-center
		// objects return their service names and the probes their status.
		assertTrue(out, out.contains("Log:       dummyobj UP DOWN cvp_cc\n"));
		// An unknown classid raises error.unsupported.objectname, which names that classid.
		assertTrue(out, out.contains("Event:    error.unsupported.objectname: classid=other\n"));
	}

	@Test
	public void initialWithFormGrammarFillsSeveralFields() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "j19.vxml", ConsoleRun.vxml("<form id=\"trip\"><grammar src=\"trip.grxml\"/>"
				+ "<initial name=\"start\"><prompt>From where to where?</prompt></initial>"
				+ "<field name=\"from\"><prompt>From?</prompt></field><field name=\"to\"><prompt>To?</prompt></field>"
				+ "<filled><log expr=\"from + '-' + to\"/></filled></form>"));
		// The answer names the form-level grammar, and its instance holds both from and to, so one
		// recognition fills both fields.
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "nlsml:<result grammar=\"form1@dialog.grammar\">"
				+ "<interpretation confidence=\"90\"><input mode=\"speech\">boston to denver</input>"
				+ "<instance><from>boston</from><to>denver</to></instance></interpretation></result>", "");
		assertTrue(out, out.contains("#[form1@dialog.grammar] src: trip.grxml\n"));
		// one recognition fills both fields: neither field prompts
		assertTrue(out, out.contains("playAndRecognize done.\nLog:       boston-denver\nFinish"));
	}

	@Test
	public void dottedSlotTakesAnObjectFromATypedResultWithLeadingSpaces() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "slot.vxml", ConsoleRun.vxml("<form><field name=\"f\" slot=\"a.b\">"
				+ "<grammar src=\"g.grxml\"/><filled><log expr=\"'c=' + f.c\"/></filled></field></form>"));
		// The spaces before "nlsml:" are still accepted; slot="a.b" takes the object under a and b
		// in the instance, so f.c is "deep".
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "  nlsml:<result grammar=\"field1@field.grammar\">"
				+ "<interpretation confidence=\"90\"><input mode=\"speech\">deep</input>"
				+ "<instance><a><b><c>deep</c></b></a></instance></interpretation></result>", "");
		assertTrue(out, out.contains("Log:       c=deep\nFinish"));
	}
}
