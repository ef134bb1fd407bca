/*
 * Starts a loopback HTTP server that answers each request with "doc " followed by the requested
 * path. It then runs the HttpCache_Test_ command in a child JVM inside a temporary folder, with
 * both of its host properties pointing at that server. The test waits up to 60 seconds for it to
 * end. It then checks the exit code, the store statistics in the trace, and several of the .http
 * files the command writes, whose bodies name the URL fetched into them.
 */
package com.cisco.wf.cache.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The HTTP cache load test command, pointed at a server on this machine, in its own JVM and folder. */
public class HttpCacheLoadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fetchesEveryUrlIntoItsOwnFile() throws Exception {
		// A plain socket server: the command's paths hold '[' and ']', which com.sun.net.httpserver refuses.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread serving = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					// The request line is "METHOD path VERSION", so element 1 is the path.
					String path = in.readLine().split(" ")[1];
					// Skips the request headers up to the blank line that ends them.
					while (!in.readLine().isEmpty()) {
					}
					byte[] body = ("doc " + path).getBytes(StandardCharsets.UTF_8);
					OutputStream out = s.getOutputStream();
					// Content-Length and Connection: close let the client read exactly the body,
					// and the socket is closed after each reply.
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
					out.write(body);
				} catch (Exception e) {
					// Once server.close() runs, accept fails and the thread returns; other
					// failures drop that one request and serving goes on.
					if (server.isClosed()) {
						return;
					}
				}
			}
		});
		serving.start();
		try {
			File wd = tmp.getRoot();
			// The child runs in the temporary folder, so it reads its own copy of the properties
			// file there.
			Files.copy(new File("VoiceBrowser.properties").toPath(), new File(wd, "VoiceBrowser.properties").toPath());
			String host = "127.0.0.1:" + server.getLocalPort();
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
					"-Dcisco.wf.cache.test.host=" + host, "-Dcisco.wf.cache.test.host2=" + host,
					HttpCache_Test_.class.getName()).directory(wd).redirectErrorStream(true)
					.redirectOutput(new File(wd, "out.txt")).start();
			boolean ended = p.waitFor(60, TimeUnit.SECONDS);
			// Kills the child if it is still running after the wait, so it cannot outlive the
			// test.
			p.destroyForcibly();
			String out = read(new File(wd, "out.txt"));
			assertTrue(out, ended);
			assertEquals(out, 0, p.exitValue());
			// trace level 5 with the command's filter: the store statistics after every request
			assertTrue(out, out.contains("TACC **** STATS *****"));
			assertEquals(out, "doc /vxml/voicexml.dtd", read(new File(wd, "HttpCache_Test_-1-0.http")));
			// This path holds brackets, parentheses, an apostrophe and an exclamation mark, and it
			// is served unchanged.
			assertEquals("doc /audio/(Erasure)_Oh_L'amour_[Pop!_-_20_Hits].wav", read(new File(wd, "HttpCache_Test_-1-2.http")));
			assertEquals("doc /VoiceBrowser/musicdemo/song2.jsp?performer=madonna&song=rain",
					read(new File(wd, "HttpCache_Test_-1-16.http")));
			assertEquals("doc /vxml/voicexml.dtd", read(new File(wd, "HttpCache_Test_-1-33.http")));
		} finally {
			// Closing the server also stops the serving thread, through its isClosed check.
			server.close();
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
