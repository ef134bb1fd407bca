/*
 * Runs the main methods of several small command classes with scripted lines on System.in,
 * captures what they print on System.out, and checks that text. run() swaps both standard streams
 * and puts them back in its finally block, even when main throws. Files the commands read are
 * written into a fresh temporary folder for each test. The PropConfig test opens
 * VoiceBrowser.properties by relative path, so the tests must run in the folder that holds that
 * file.
 */
package com.cisco.voicebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cisco.voicebrowser.core.Config;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.voicebrowser.util.FileUtil;

/** The small commands of the first commit, run in the module folder as the README starts them. */
public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A main that may throw checked exceptions, so each test can pass a lambda that calls a
	 * class's static main.
	 */
	interface Main {
		void run() throws Exception;
	}

	/** Runs a main with the typed lines on System.in and returns what it printed on System.out. */
	static String run(String input, Main main) throws Exception {
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		// Everything printed goes into buf, and that is decoded as UTF-8 after main returns.
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void configSelfTestShowsGoodBadDefaultAndMissingValues() throws Exception {
		// The expected output holds the header lines, good values such as int1=123, the
		// NumberFormatException for int0 printed after bool0, and the NullPointerException for the
		// missing double2 as the last line.
		String out = run("", () -> Config.main(new String[0]));
		assertTrue(out, out.startsWith("Creating test config\nDump config\n"));
		assertTrue(out, out.contains("\n  int1   =123\n"));
		assertTrue(out, out.contains("\n  bool0  =false\njava.lang.NumberFormatException: Error parsing integer parameter int0\n"));
		assertTrue(out, out.contains("\n  float2 =7.7\n"));
		assertTrue(out, out.endsWith("java.lang.NullPointerException: Parameter not defined: double2\n"));
	}

	@Test
	public void fileUtilResolvesTheChildUnderTheParentAndMakesItsFolders() throws Exception {
		// The canonical form of the root is used because the command prints canonical paths, which
		// resolve any symbolic links in the temporary folder's location.
		String parent = tmp.getRoot().getCanonicalPath();
		String out = run("", () -> FileUtil.main(new String[] { parent, "a/b/c.txt" }));
		assertTrue(out, out.startsWith("Parent: " + parent + "\nChild : a/b/c.txt\n"));
		assertTrue(out, out.contains("getCanonicalPath() = " + parent + "/a/b/c.txt\n"));
		// Besides the printed result, the a/b folders must really exist afterwards.
		assertTrue(out, out.endsWith("mkParentDirs: true\n"));
		assertTrue(new File(parent, "a/b").isDirectory());
	}

	@Test
	public void propConfigPrintsTheSettingsOfTheConfigurationService() throws Exception {
		String out = run("", () -> PropConfig.main(new String[0]));
		assertTrue(out, out.startsWith("PropConfig: VoiceBrowser.properties\n  "));
		Properties shipped = new Properties();
		try (InputStream in = new FileInputStream("VoiceBrowser.properties")) {
			shipped.load(in);
		}
		// Each property in the shipped file must appear in the output as an indented name=value
		// line.
		for (String name : shipped.stringPropertyNames()) {
			assertTrue(out, out.contains("\n  " + name + "=" + shipped.getProperty(name) + "\n"));
		}
	}

	@Test
	public void fetchConsolePrintsEachDocumentAndResolvesAgainstTheLastOne() throws Exception {
		File a = new File(tmp.getRoot(), "a.txt");
		Files.write(a.toPath(), "alpha\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(tmp.getRoot(), "b.txt").toPath(), "beta\n".getBytes(StandardCharsets.UTF_8));
		// The input is a file URI for a.txt, then the relative name b.txt, then an empty line. The
		// first prompt shows an empty base, and the second shows a.txt's URL, so b.txt is found
		// beside a.txt.
		String out = run(a.toURI() + "\nb.txt\n\n", () -> com.cisco.voicebrowser.browser.Test.main(new String[0]));
		assertTrue(out, out.contains("\n\n>>> [] URI: "));
		assertTrue(out, out.contains("\nalpha\n"));
		assertTrue(out, out.contains("\n\n>>> [" + a.toURI().toURL() + "] URI: "));
		assertTrue(out, out.contains("\nbeta\n"));
	}

	@Test
	public void scriptShellRunsTheShellFunctionsInTheScopes() throws Exception {
		File lib = new File(tmp.getRoot(), "lib.js");
		Files.write(lib.toPath(), "var y = 7;\n".getBytes(StandardCharsets.UTF_8));
		// load() defines y = 7, so inside the application scope a = y - 2 = 5, a * 2 gives 10.0
		// and application.a + "!" gives "5!".
		String out = run("print('sum', 1 + 2)\nload('" + lib.getPath() + "')\nenterScope('application')\nvar a = y - 2\n"
				+ "evalBool('a == 5')\nevalNumber('a * 2')\nevalString('application.a + \"!\"')\nexitScope('application')\n"
				+ "evalString('typeof a')\nquit()\nprint('after')\n",
				() -> com.cisco.voicebrowser.script.Test.main(new String[0]));
		assertTrue(out, out.contains("\nsum 3\n"));
		assertTrue(out, out.contains("\nenterScope: application\n"));
		// After exitScope, typeof a is undefined: the variable made in the application scope
		// cannot be seen outside it.
		assertTrue(out, out.contains("\nevalBool(a == 5) = true\nevalNumber(a * 2) = 10.0\nevalString(application.a + \"!\") = 5!\n"
				+ "exitScope: application\nevalString(typeof a) = undefined\n"));
		// quit() ends the shell, so the print('after') line after it never runs.
		assertEquals(out, -1, out.indexOf("after"));
	}
}
