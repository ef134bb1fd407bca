package com.cisco.wf.subsystems.voicebrowser.remote;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote management of the HTTP cache and the fetch timeout: runs the engine's part
 * hostexample.RemoteCacheExample (registry, subsystem, sessions on documents of an http server on
 * this machine, client calls through the registry) in a child JVM, because the cache settings are
 * read once per JVM from the working folder: the child's folder has a VoiceBrowser.properties with
 * the HTTP cache on.
 */
public class RemoteSubsystemVBTest {

	private static String out;

	@BeforeClass
	public static void runExample() throws Exception {
		// the engine's properties file the example provides; whatever of it did not exist is removed
		List<File> fresh = new ArrayList<File>();
		for (File f = new File("/opt/cisco/uccx/properties/VoiceBrowser.properties"); !f.exists(); f = f.getParentFile()) {
			fresh.add(f);
		}
		Path dir = Files.createTempDirectory("remotecache");
		try {
			Files.write(dir.resolve("VoiceBrowser.properties"), Arrays.asList("com.cisco.voicebrowser.temp=" + dir.resolve("temp"),
					"com.cisco.voicebrowser.dom.cache.enabled=true", "com.cisco.voicebrowser.dom.cache.capacity=64",
					"com.cisco.voicebrowser.dom.cache.trace.enabled=false", "com.cisco.voicebrowser.browser.cache.enabled=true",
					"com.cisco.voicebrowser.browser.cache.size=1024"));
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"hostexample.RemoteCacheExample").directory(dir.toFile()).redirectErrorStream(true)
					.redirectOutput(dir.resolve("out.txt").toFile()).start();
			if (!p.waitFor(60, TimeUnit.SECONDS)) {
				p.destroyForcibly().waitFor();
			}
			out = new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8);
		} finally {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
			for (File f : fresh) {
				f.delete();
			}
		}
	}

	/** Job 1: the client lists the fetched documents with their sizes, the totals and the count. */
	@Test
	public void listsTheFetchedDocuments() {
		assertTrue(out, out.matches("(?s).*cache entry http://127\\.0\\.0\\.1:\\d+/a\\.vxml 1196 bytes\n.*"));
		assertTrue(out, out.matches("(?s).*cache entry http://127\\.0\\.0\\.1:\\d+/b\\.vxml 134 bytes\n.*"));
		assertTrue(out, out.contains("cache entries 2, used 1 KB of 1024 KB, max file size 512000\n"));
	}

	/** Job 2: a fresh entry is answered from the cache, a stale one is fetched from the server again. */
	@Test
	public void staleEntriesAreFetchedAgain() {
		assertTrue(out, out.contains("2. session b, served {a.vxml=1, b.vxml=1}\n"));
		assertTrue(out, out.contains("setCacheEntryStale b.vxml true, entry stale true\n"));
		assertTrue(out, out.contains("session b, served {a.vxml=1, b.vxml=2}\n"));
		assertTrue(out, out.contains("setCacheEntriesStale true\n"));
		assertTrue(out, out.contains("session b, served {a.vxml=2, b.vxml=3}\n"));
	}

	/** Job 3: the next session fetches with the new timeout; a value that does not parse is refused. */
	@Test
	public void fetchTimeoutIsSetAndABadValueRefused() {
		assertTrue(out, out.contains("3. getFetchTimeout 300\n"));
		assertTrue(out, out.contains("setFetchTimeout 1 Success, getFetchTimeout 1\n"));
		assertTrue(out, out.contains("session error.badfetch (late.vxml takes 2 s)\n"));
		assertTrue(out, out.contains("setFetchTimeout soon Failure, getFetchTimeout 1\n"));
	}

	/** Job 4: setTraceLevel reloads the engine's properties file, the reset rewrites its cache keys. */
	@Test
	public void propertiesFileIsReloadedAndReset() {
		assertTrue(out, out.contains("4. cache size 1024 KB;"));
		assertTrue(out, out.contains("setTraceLevel: cache size 2048 KB\n"));
		assertTrue(out, out.contains("resetBrowserCacheProperties Success\n"));
		assertTrue(out, out.contains("com.cisco.voicebrowser.browser.cache.size=512000\n"));
		assertTrue(out, out.contains("com.cisco.voicebrowser.browser.cache.trace.enabled=false\n"));
	}
}
