/*
 * Checks that properties set at document, form and field level reach the fetch timeouts and the
 * dialog parameters, and that the universal grammars help, cancel and exit are active. The first
 * test runs the browser with the extra "/t file" arguments. It then reads the log file named in
 * ./VoiceBrowser.properties, looking for the field's dialog parameters as well as the printed
 * fetches.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Properties at document, dialog and item level, and the universals (J17, J20). */
public class PropertyJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void propertiesOfEachLevelReachFetchesAndTheDialogParameters() throws Exception {
		File dir = tmp.getRoot();
		ConsoleRun.write(dir, "c.xml", "<c/>");
		File doc = ConsoleRun.write(dir, "j17.vxml", ConsoleRun.vxml(
				"<property name=\"timeout\" value=\"4s\"/>"
				+ "<property name=\"termchar\" value=\"*\"/>"
				+ "<form><property name=\"fetchtimeout\" value=\"9s\"/><property name=\"bargein\" value=\"false\"/>"
				+ "<block><data name=\"d\" src=\"c.xml\"/></block>"
				+ "<field name=\"f\" type=\"digits\"><property name=\"fetchtimeout\" value=\"11s\"/>"
				+ "<property name=\"inputmodes\" value=\"dtmf\"/>"
				+ "<filled><data name=\"e\" src=\"c.xml\"/><goto next=\"c.vxml\"/></filled></field></form>"));
		ConsoleRun.write(dir, "c.vxml", ConsoleRun.vxml("<form><block><data name=\"d\" src=\"c.xml\"/></block></form>"));
		// the trace (the log file named in ./VoiceBrowser.properties) shows the dialog parameters
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("VoiceBrowser.properties")) {
			props.load(in);
		}
		// voicebrowser.log is used when the property is missing, and a relative name resolves
		// against the working directory.
		File log = new File(props.getProperty("com.cisco.voicebrowser.logfile", "voicebrowser.log")).getAbsoluteFile();
		// Creating the parent folders first lets the log be written even where its folder does not
		// yet exist.
		log.getParentFile().mkdirs();
		// The path is typed first, then "12" for the digits field, then an empty line.
		File in = ConsoleRun.write(dir, "input.txt", doc.getAbsolutePath() + "\n12\n\n");
		File out = new File(dir, "output.txt");
		new TextVoiceBrowserImpl().run(new String[] { "/i", in.getAbsolutePath(), "/o", out.getAbsolutePath(), "/t", "file" });
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		String c = "Fetch:    " + dir.toURI() + "c.xml\n";
		// The form's data fetch uses the form's 9s; inside the field, 11s overrides it for the
		// data and for the goto; in c.vxml no property applies, so 300000 ms.
		assertTrue(text, text.contains("Fetch timeout for GET 9000 ms\n" + c));
		assertTrue(text, text.contains("Enter>    12\nplayAndRecognize done.\nFetch timeout for GET 11000 ms\n" + c
				+ "Fetch timeout for GET 11000 ms\nFetch:    " + dir.toURI() + "c.vxml\nFetch timeout for GET 300000 ms\n" + c));
		boolean seen = false;
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
			// seen turns true once any single line holds all of these values: termchar "*",
			// bargein off, the 4s timeout as 4000, and DTMF as the only input mode.
			seen |= line.contains("VBProperties.getDSAProperties()") && line.contains(" term.char=*,")
					&& line.contains(" barge.in=false,") && line.contains(" no.input.timeout=4000,")
					&& line.contains(" dtmf.input.mode=true,") && line.contains(" voice.input.mode=false,");
		}
		assertTrue("dialog parameters of the field in " + log, seen);
	}

	@Test
	public void universalsHelpCancelAndExit() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "j20.vxml", ConsoleRun.vxml(
				"<property name=\"universals\" value=\"all\"/><form><field name=\"f\"><prompt>say yes</prompt>"
				+ "<grammar root=\"r\"><rule id=\"r\"><one-of><item>yes</item></one-of></rule></grammar>"
				+ "<help><log>help</log><reprompt/></help><catch event=\"cancel\"><log>cancel</log></catch>"
				+ "<filled><log expr=\"f\"/></filled></field></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "help", "cancel", "exit", "");
		// universals="all" adds document-level links for exit, help and cancel.
		assertTrue(out, out.contains("#[link1@document.grammar] grammar: exit\n"
				+ "          #[link2@document.grammar] grammar: help\n"
				+ "          #[link3@document.grammar] grammar: cancel\n"));
		// help runs the field's help handler, which logs and then reprompts.
		assertTrue(out, out.contains("Enter>    help\nplayAndRecognize done.\nLog:       help\nPlay:   TTS Prompt\n"));
		// cancel's handler only logs, and the field then listens again without playing a prompt.
		assertTrue(out, out.contains("Enter>    cancel\nplayAndRecognize done.\nLog:       cancel\nplayAndRecognize Listen:"));
		// exit has no handler in the document: the default one ends the session
		assertTrue(out, out.contains("Enter>    exit\nplayAndRecognize done.\nFinish"));
	}
}
