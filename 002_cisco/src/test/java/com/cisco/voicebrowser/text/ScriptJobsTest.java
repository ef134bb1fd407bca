/*
 * Runs VoiceXML documents that exercise the ECMAScript scope, exit, disconnect and log. Each test
 * writes its documents into a temporary folder and runs them with ConsoleRun, ending the input
 * with an empty line. It then checks the console transcript.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ECMAScript, exit and log (J7, J12, J13). */
public class ScriptJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scriptsVariablesConditionsAndSessionObjects() throws Exception {
		File dir = tmp.getRoot();
		// lib.js is written next to the document so that the relative src of the second script
		// resolves to it.
		ConsoleRun.write(dir, "lib.js", "function tw(x) { return 2 * x; }\n");
		File doc = ConsoleRun.write(dir, "j7.vxml", ConsoleRun.vxml(
				"<script>function sq(x){return x*x;}</script><script src=\"lib.js\"/><var name=\"n\" expr=\"3\"/>"
				+ "<form><var name=\"z\" expr=\"5\"/><block>"
				+ "<if cond=\"sq(n)==8\"><log>eight</log><elseif cond=\"sq(n)==9\"/><log>nine</log><else/><log>other</log></if>"
				+ "<assign name=\"n\" expr=\"n+1\"/><log>n=<value expr=\"tw(n)\"/></log>"
				+ "<clear namelist=\"z\"/><log expr=\"typeof z\"/>"
				+ "<log expr=\"session.connection.remote.uri\"/></block></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		// sq(3) is 9, so only the elseif branch logs "nine". n then becomes 4 and tw(4) gives 8.
		// After clear, z is undefined. The expected text starts at the line that ends with the
		// lib.js fetch.
		assertTrue(out, out.contains("lib.js\nLog:       nine\nLog:       n=8\nLog:       undefined\n"
				+ "Log:       text voice browser remote uri\nFinish"));
	}

	@Test
	public void exitReturnsItsNamelistAndDisconnectEndsTheSession() throws Exception {
		File dir = tmp.getRoot();
		File names = ConsoleRun.write(dir, "names.vxml", ConsoleRun.vxml(
				"<form><block><var name=\"a\" expr=\"'one'\"/><var name=\"b\" expr=\"'two'\"/><exit namelist=\"a b\"/></block></form>"));
		File expr = ConsoleRun.write(dir, "expr.vxml", ConsoleRun.vxml(
				"<form><block><exit expr=\"'done'\"/><log>after exit</log></block></form>"));
		File hangup = ConsoleRun.write(dir, "hangup.vxml", ConsoleRun.vxml(
				"<form><block>bye<disconnect/><log>after disconnect</log></block></form>"));
		// The three documents are given as successive input lines, so they run one after another
		// in one session.
		String out = ConsoleRun.run(dir, names.getAbsolutePath(), expr.getAbsolutePath(), hangup.getAbsolutePath(), "");
		// An exit with a namelist reports each name with its value, one per line.
		assertTrue(out, out.contains("Finish:   Return value: \n  a=one\n  b=two\n"));
		assertTrue(out, out.contains("expr.vxml\nFinish\n"));
		assertTrue(out, out.contains("hangup.vxml\nPlay:     bye \nFinish\n"));
		// Neither log after exit or disconnect may appear, since both end the document at once.
		assertTrue(out, !out.contains("after"));
	}

	@Test
	public void logPrintsLabelExpressionAndContent() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "j13.vxml", ConsoleRun.vxml(
				"<form><block><log label=\"t\" expr=\"'x'\">!<value expr=\"1+1\"/></log></block></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		// The output is the label, a colon, then the expr value followed by the content, where 1+1
		// gives 2.
		assertTrue(out, out.contains("Log:       t: x!2\nFinish"));
	}
}
