/*
 * Runs VoiceXML documents through the console browser and checks the printed trace for which
 * handler ran at each nomatch and noinput count, and for how events thrown inside handlers are
 * passed on. Each test writes one document into the temporary folder and types its path and
 * answers through ConsoleRun.run. It then looks for exact pieces of output, so the spacing of the
 * trace lines matters to every assertion.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Event handlers, their counts and the default handlers (J8). */
public class EventJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void handlersByCountThrowAndDefaults() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "j8.vxml", ConsoleRun.vxml(
				"<form><field name=\"f\"><grammar root=\"r\"><rule id=\"r\"><one-of><item>yes</item></one-of></rule></grammar>"
				+ "<prompt>say yes</prompt><nomatch>Sorry<reprompt/></nomatch>"
				+ "<nomatch count=\"2\"><log>nomatch 2</log><throw event=\"help\"/></nomatch>"
				+ "<noinput count=\"2\"><throw event=\"my.ev\" message=\"silence\"/></noinput>"
				+ "<catch event=\"my.ev\"><log expr=\"_event+' '+_message\"/><throw event=\"error.mine\" message=\"boom\"/></catch>"
				+ "</field></form>"));
		// The two "x" lines match nothing in the grammar and the empty lines are silence, so the
		// nomatch and noinput counts each reach 2.
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "x", "x", "", "", "");
		// This is what each prompt or reprompt of the field prints before waiting for a line; a
		// reprompt is recognized by finding it right after a handler's output.
		String ask = "Play:   TTS Prompt\nplayAndRecognize Listen:   \n";
		// nomatch 1: own handler; nomatch 2: help, answered by the default reprompt
		assertTrue(out, out.contains("Enter>    x\nplayAndRecognize done.\nPlay:     Sorry \n" + ask));
		assertTrue(out, out.contains("Enter>    x\nplayAndRecognize done.\nLog:       nomatch 2\n" + ask));
		// noinput 1: default reprompt; noinput 2: my.ev, whose handler throws an error nobody catches
		assertTrue(out, out.contains("Enter>    \nplayAndRecognize done.\n" + ask));
		assertTrue(out, out.contains("Log:       my.ev silence\nEvent:    error.mine: boom\n"));
	}

	@Test
	public void eventsThrownInHandlersAreCaughtAfterAHandlerLeftByGoto() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "chain.vxml", ConsoleRun.vxml(
				"<form id=\"a\"><catch event=\"e1\"><throw event=\"e2\"/></catch>"
				+ "<catch event=\"e2\"><goto next=\"#b\"/></catch><block><throw event=\"e1\"/></block></form>"
				+ "<form id=\"b\"><catch event=\"e3\"><throw event=\"e4\"/></catch>"
				+ "<catch event=\"e4\"><log expr=\"'e4 caught'\"/><exit/></catch><block><throw event=\"e3\"/></block></form>"));
		// e1's handler throws e2, and e2's handler goes to form b; there e3's handler throws e4,
		// and the log shows that e4 is still caught after a handler that left by goto.
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		assertTrue(out, out.contains("Log:       e4 caught\n"));
	}
}
