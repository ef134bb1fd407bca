package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start of the console browser: header, options, a missing document, the end. */
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One run per JVM: the container is a singleton that keeps the options of an earlier run. */
	@Test
	public void optionsHeaderMissingDocumentAndEmptyLine() throws Exception {
		File io = tmp.newFolder("io");
		File docs = tmp.newFolder("docs");
		ConsoleRun.write(docs, "hi.vxml", ConsoleRun.vxml("<form><block><log>hi</log></block></form>"));
		ConsoleRun.write(io, "in.txt", "# a comment\nhi.vxml\nnone.vxml\n\nhi.vxml\n");
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			new TextVoiceBrowserImpl().run(new String[] { "/baseIO", io.getPath(), "/i", "in.txt", "/r", "rec.txt",
					"/t", "Console", "/baseURI", docs.toURI().toString() });
		} finally {
			System.setOut(stdout);
		}
		String out = buf.toString("UTF-8");
		assertTrue(out, out.contains("\n# Cisco voice browser ["));
		assertTrue(out, out.contains("\n# baseURI: " + docs.toURI() + "\n"));
		assertTrue(out, out.contains("\n# baseIO : " + io.getPath() + "\n"));
		assertTrue(out, out.contains("\nURI>      hi.vxml\n"));
		assertTrue(out, out.contains("\nFetch:    " + docs.toURI() + "hi.vxml\n"));
		assertTrue(out, out.contains("\nLog:       hi\n"));
		assertTrue(out, out.contains("\nEvent:    error.badfetch.http.404: "));
		// /t console: the trace, with its time stamps, comes on the console too
		assertTrue(out, out.contains(" : Container: setState --> INITIALIZED\n"));
		// the empty line ends the program: the last document is never invoked
		assertEquals(out, 1, out.split("\nInvoke:   hi.vxml", -1).length - 1);
		String rec = new String(Files.readAllBytes(new File(io, "rec.txt").toPath()), StandardCharsets.UTF_8);
		assertEquals("hi.vxml\nnone.vxml\n\n", rec);
	}

	@Test
	public void helpOptionPrintsUsageAndExits() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				TextVoiceBrowserImpl.class.getName(), "/?").redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, out.startsWith("Usage: java " + TextVoiceBrowserImpl.class.getName() + " [options]"));
		assertEquals(255, p.exitValue());
	}
}
