package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The console recognition demo of TextDialogServicesImpl, run as its command. */
public class RecognitionDemoTest {
	@Test
	public void asksThreeTimesAndReportsTheEnd() throws Exception {
		new File("target").mkdirs(); // the trace goes to the log file set in VoiceBrowser.properties
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("fine\n\n.\nnever read\n".getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(buf, true));
		try {
			TextDialogServicesImpl.main(new String[0]);
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		// no grammar is active in the demo, so every answer ends as no match, no input or too much speech
		assertEquals("Enter>    Enter>    Enter>    ***> No input, count: 4\n", buf.toString("UTF-8"));
	}
}
