package com.cisco.voicebrowser.text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Drives the console browser as its start does: the typed lines go in through /i, the printed
 * lines come back from /o.
 */
public final class ConsoleRun {
	private ConsoleRun() {
	}

	/** Wraps a document body in the VoiceXML 2.0 envelope. */
	public static String vxml(String body) {
		return vxml("", body);
	}

	/** Wraps a document body in the VoiceXML 2.0 envelope with extra attributes on vxml. */
	public static String vxml(String attrs, String body) {
		return "<?xml version=\"1.0\"?>\n<vxml version=\"2.0\" xmlns=\"http://www.w3.org/2001/vxml\" " + attrs + ">\n"
				+ body + "\n</vxml>\n";
	}

	public static File write(File dir, String name, String content) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Types the lines (a URI first, then the answers) and returns what the browser printed. */
	public static String run(File dir, String... lines) throws Exception {
		File in = write(dir, "input.txt", String.join("\n", lines) + "\n");
		File out = new File(dir, "output.txt");
		new TextVoiceBrowserImpl().run(new String[] { "/i", in.getAbsolutePath(), "/o", out.getAbsolutePath() });
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
