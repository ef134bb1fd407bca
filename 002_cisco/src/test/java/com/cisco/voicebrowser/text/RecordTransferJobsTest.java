/*
 * Runs small VoiceXML documents through the console browser to check the record and transfer
 * items. Each test writes a document into its own temporary folder with ConsoleRun, then runs it
 * with the given input lines. It passes if the transcript holds the expected lines in that order.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Recording and blind transfer (J9, J10). */
public class RecordTransferJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordTakesTheTypedFileWithItsShadowVariablesAndReplaysIt() throws Exception {
		File dir = tmp.getRoot();
		// one second of 8 kHz 8-bit mono silence: 8000 bytes of samples and a 44-byte header
		byte[] pcm = new byte[8000];
		// 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence; the format below
		// is 8000 Hz, 8 bits, mono, unsigned, little-endian.
		Arrays.fill(pcm, (byte) 0x80);
		File wav = new File(dir, "hello.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000f, 8, 1, false, false),
				pcm.length), AudioFileFormat.Type.WAVE, wav);
		File doc = ConsoleRun.write(dir, "j9.vxml", ConsoleRun.vxml(
				"<form><record name=\"msg\"><prompt>Speak</prompt><filled>"
				+ "<log expr=\"'size ' + msg$.size + ' duration ' + msg$.duration + ' maxtime ' + msg$.maxtime\"/>"
				+ "<value expr=\"msg\"/><audio expr=\"msg\"/></filled></record></form>"));
		// The WAV path is the second input line, the answer given at the record prompt; the
		// trailing empty line ends the input.
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), wav.getAbsolutePath(), "");
		// size 8044 is the 8000 sample bytes plus the 44-byte header; duration 1000 is 8000
		// one-byte samples at 8000 a second, in milliseconds. Both value and audio of msg play the
		// recorded file, hence the two Play lines.
		assertTrue(out, out.contains("Play:   TTS Prompt\nRecord:   " + wav.getAbsolutePath() + "\n"
				+ "Log:       size 8044 duration 1000 maxtime false\n"
				+ "Play:     File:hello.wav\nPlay:     File:hello.wav\nFinish"));
	}

	@Test
	public void blindTransferPutsItsResultInTheFormItem() throws Exception {
		File dir = tmp.getRoot();
		// no <exit/> on the first pass: the filled item is not selected again, the form goes on to
		// the block (a second pass, the item left empty, ends the session)
		File doc = ConsoleRun.write(dir, "j10.vxml", ConsoleRun.vxml("<form><var name=\"n\" expr=\"0\"/>"
				+ "<transfer name=\"t\" dest=\"tel:+15551234\"><filled><assign name=\"n\" expr=\"n + 1\"/>"
				+ "<log expr=\"'result ' + t\"/><if cond=\"n == 2\"><exit/></if></filled></transfer>"
				+ "<block><log expr=\"'after ' + t\"/></block></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		// On the first pass n becomes 1, so the filled block does not exit, and the block then
		// logs the same result again.
		assertTrue(out, out.contains("Log:       result success\nLog:       after success\nFinish"));
	}

	@Test
	public void transferErrorsGoToTheItemsOwnHandlers() throws Exception {
		File dir = tmp.getRoot();
		// The transfer has no dest, and the test expects error.semantic from it to reach the
		// item's own catch rather than the form's wider error handler.
		File doc = ConsoleRun.write(dir, "tr.vxml", ConsoleRun.vxml("<form><catch event=\"error\"><log expr=\"'form ' + _event\"/>"
				+ "<exit/></catch><transfer name=\"t\"><catch event=\"error.semantic\"><log expr=\"'item ' + _event\"/><exit/>"
				+ "</catch></transfer></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		assertTrue(out, out.contains("Log:       item error.semantic\n"));
	}
}
