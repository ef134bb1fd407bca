/*
 * Tests how prompts are chosen and played. count and cond pick a field's prompt on each visit, a
 * missing audio file falls back to its content spoken as TTS, SSML inside a prompt plays as one
 * TTS prompt, and an audio expr is evaluated as a script expression that names a field.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Prompts, audio with its fallback, SSML, count and cond selection (J14). */
public class PromptJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void promptsAreChosenByCountAndCondAndAudioFallsBack() throws Exception {
		File dir = tmp.getRoot();
		// Only the existence of these files matters to the assertions; the fetch of each succeeds
		// and its URI is printed.
		ConsoleRun.write(dir, "one.wav", "RIFF");
		ConsoleRun.write(dir, "two.wav", "RIFF");
		File doc = ConsoleRun.write(dir, "j14.vxml", ConsoleRun.vxml(
				"<form><block><audio src=\"missing.wav\">gone <value expr=\"1+1\"/></audio></block>"
				+ "<field name=\"f\"><grammar root=\"r\"><rule id=\"r\">yes</rule></grammar>"
				+ "<prompt count=\"1\"><audio src=\"one.wav\"/></prompt>"
				+ "<prompt count=\"2\"><audio src=\"two.wav\"/></prompt>"
				+ "<prompt count=\"3\" cond=\"false\"><audio src=\"one.wav\"/></prompt>"
				+ "<nomatch><reprompt/></nomatch><filled>"
				+ "<prompt><p><s>Hi</s></p><break time=\"1s\"/><say-as interpret-as=\"vxml:digits\">12</say-as></prompt>"
				+ "</filled></field></form>"));
		// The two "x" answers cause two nomatches with reprompts, so the field is visited with
		// counts 1, 2 and 3; "yes" then fills it.
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "x", "x", "yes", "");
		String base = dir.toURI().toString();
		String one = "Play:     " + base + "one.wav\nplayAndRecognize";
		String two = "Play:     " + base + "two.wav\nplayAndRecognize";
		int first = out.indexOf(one);
		int second = out.indexOf(two);
		// At count 3 the count-3 prompt is ruled out by cond="false", so the count-2 prompt plays
		// again: one.wav once and two.wav twice.
		int third = out.indexOf(two, second + 1);
		assertTrue(out, first > 0 && second > first && third > second && out.indexOf(one, first + 1) < 0);
		assertTrue(out, out.contains("Enter>    yes\nplayAndRecognize done.\nPlay:   TTS Prompt\n"));
		// the fallback outside a prompt, before any prompt, is spoken as SSML of its own
		assertTrue(out, out.contains("missing.wav\nPlay:   TTS Prompt\n"));
	}

	@Test
	public void audioExprNamingAFieldPlaysItsValue() throws Exception {
		File dir = tmp.getRoot();
		ConsoleRun.write(dir, "one.wav", "RIFF");
		File doc = ConsoleRun.write(dir, "expr.vxml", ConsoleRun.vxml("<form><block><assign name=\"clip\" expr=\"'one.wav'\"/></block>"
				+ "<field name=\"clip\" type=\"digits\"/>"
				+ "<block><prompt>before <audio expr=\"clip\">fallback</audio> after</prompt></block></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		assertTrue(out, out.contains("Play:     " + dir.toURI() + "one.wav\n"));
	}
}
