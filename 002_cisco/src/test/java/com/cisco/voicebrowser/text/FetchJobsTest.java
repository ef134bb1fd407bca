/*
 * Tests data documents, failed fetches, the DOM cache, the HTTP cache and cookies by driving the
 * console browser, in-process through ConsoleRun.run or, for the HTTP cache, in a child JVM. serve
 * starts a loopback HttpServer over a folder and records each request's method, path, Cookie and
 * If-Modified-Since headers in requests. Tests can therefore check what the browser sent as well
 * as what it printed. stopServer stops the server after every test that started one.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Data documents, fetching over file: and http: with the HTTP cache, cookies (J11, J15, J16). */
public class FetchJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/** "METHOD path Cookie: value If-Modified-Since: value", one per request the server got. */
	private final List<String> requests = new ArrayList<String>();

	@After
	public void stopServer() {
		// Only tests that called serve have a server; in the others the field stays null.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Serves the files of dir on 127.0.0.1; names containing "setck", "dsck", "delck" or "secck" add a
	 * Set-Cookie header (a plain one, one with Discard, one that expired, a secure one).
	 */
	private String serve(final File dir) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the base URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			// The conditional header is read first because it decides, further down, between a
			// full body and a 304.
			String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + path + " Cookie: " + ex.getRequestHeaders().getFirst("Cookie")
						+ " If-Modified-Since: " + ims);
			}
			// Dropping the leading slash maps "/c.xml" to the file c.xml in dir.
			File f = new File(dir, path.substring(1));
			// Every response carries the same fixed Last-Modified, so a client that revalidates
			// must send back exactly that date as If-Modified-Since.
			ex.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
			// Cookies depend only on substrings of the path, so a name such as "dsck-secck.vxml"
			// sets two cookies in one response.
			if (path.contains("setck")) {
				ex.getResponseHeaders().add("Set-Cookie", "sid=s42; Path=/");
			}
			if (path.contains("dsck")) {
				ex.getResponseHeaders().add("Set-Cookie", "sid=d7; Path=/; Discard");
			}
			if (path.contains("delck")) {
				ex.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Expires=Thu, 01-Jan-1970 00:00:00 GMT");
			}
			if (path.contains("secck")) {
				ex.getResponseHeaders().add("Set-Cookie", "sec=1; Path=/; Secure");
			}
			// A missing file gets 404 with no body (-1); any If-Modified-Since is answered 304
			// without comparing dates; otherwise the whole file is sent with its length.
			if (!f.isFile()) {
				ex.sendResponseHeaders(404, -1);
			} else if (ims != null) {
				ex.sendResponseHeaders(304, -1);
			} else {
				byte[] body = Files.readAllBytes(f.toPath());
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
			// close ends the exchange on every branch, including the 404 and 304 ones where no
			// body stream was opened.
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void dataDocumentIsReadableFromScript() throws Exception {
		File dir = tmp.getRoot();
		// Two name elements make item(1) pick the second one, "Bob", so the log should read "42
		// Bob".
		ConsoleRun.write(dir, "c.xml", "<c id=\"42\"><name>Ann</name><name>Bob</name></c>");
		File doc = ConsoleRun.write(dir, "j11.vxml", ConsoleRun.vxml("<form><block><data name=\"d\" src=\"c.xml\"/>"
				+ "<log expr=\"d.documentElement.getAttribute('id') + ' '"
				+ " + d.getElementsByTagName('name').item(1).firstChild.data\"/></block></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		// The relative src resolves against the document's file URI; 300000 ms is the timeout
		// printed when no fetchtimeout property applies.
		assertTrue(out, out.contains("Fetch timeout for GET 300000 ms\nFetch:    " + dir.toURI() + "c.xml\n"
				+ "Log:       42 Bob\nFinish"));
	}

	/** The shipped properties have the HTTP cache off: missing files still end in error.badfetch. */
	@Test
	public void missingScriptDataAndAudioGiveBadfetch() throws Exception {
		File dir = tmp.getRoot();
		File s = ConsoleRun.write(dir, "s.vxml", ConsoleRun.vxml("<form><block><script src=\"no.js\"/></block></form>"));
		File d = ConsoleRun.write(dir, "d.vxml", ConsoleRun.vxml("<form><block><data name=\"x\" src=\"no.xml\"/></block></form>"));
		File a = ConsoleRun.write(dir, "a.vxml", ConsoleRun.vxml(
				"<form><block><prompt><audio src=\"no.wav\"/></prompt></block></form>"));
		// The three document paths are typed one after another, and the output is checked for the
		// failed fetch of each.
		String out = ConsoleRun.run(dir, s.getAbsolutePath(), d.getAbsolutePath(), a.getAbsolutePath(), "");
		assertTrue(out, out.contains("\nEvent:    error.badfetch: Error fetching req: " + dir.toURI() + "no.js\n"));
		assertTrue(out, out.contains("\nEvent:    error.badfetch: Error fetching req: " + dir.toURI() + "no.xml\n"));
		// The audio failure is checked only up to its event name, error.badfetch.http, because the
		// message after it is not fixed by this test.
		assertTrue(out, out.contains("\nEvent:    error.badfetch.http: "));
	}

	/** The shipped properties have the DOM cache on: an unchanged, unexpired document is not parsed again. */
	@Test
	public void domCacheReusesTheParsedDocumentUntilTheFileChanges() throws Exception {
		File dir = tmp.getRoot();
		// An expiry date far in the future keeps the parsed document valid, so only the file's
		// modification time decides whether it is reused.
		String meta = "<meta http-equiv=\"expires\" content=\"Thu, 01 Jan 2099 00:00:00 GMT\"/>";
		File doc = ConsoleRun.write(dir, "dc.vxml", ConsoleRun.vxml(meta + "<form><block><log>one</log></block></form>"));
		long stamp = doc.lastModified();
		ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		ConsoleRun.write(dir, "dc.vxml", ConsoleRun.vxml(meta + "<form><block><log>two</log></block></form>"));
		// Restoring the old modification time makes the rewritten file look unchanged, so the
		// second run still logs "one" from the cached parse.
		doc.setLastModified(stamp);
		String same = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		// A time 2000 ms later makes the file look changed, so the third run parses it again and
		// logs "two".
		doc.setLastModified(stamp + 2000);
		String changed = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		assertTrue(same, same.contains("Log:       one\nFinish"));
		assertTrue(changed, changed.contains("Log:       two\nFinish"));
	}

	/**
	 * The HTTP cache is set up once per JVM from ./VoiceBrowser.properties, so this runs the
	 * browser in a child JVM whose working directory holds properties with the cache on.
	 */
	@Test
	public void httpCacheKeepsDataUntilMaxageAndRevalidatesIt() throws Exception {
		File dir = tmp.getRoot();
		File docs = tmp.newFolder("docs");
		ConsoleRun.write(docs, "c.xml", "<c id=\"42\"/>");
		ConsoleRun.write(docs, "h.vxml", ConsoleRun.vxml("<form><block><data name=\"d\" src=\"c.xml\"/>"
				+ "<data name=\"e\" src=\"c.xml\"/><data name=\"f\" src=\"c.xml\" maxage=\"0\"/>"
				+ "<log expr=\"f.documentElement.getAttribute('id')\"/></block></form>"));
		String base = serve(docs);
		// The shipped properties are copied, and the cache keys are appended after them in the
		// child's own VoiceBrowser.properties.
		String props = new String(Files.readAllBytes(new File("VoiceBrowser.properties").toPath()), StandardCharsets.UTF_8);
		ConsoleRun.write(dir, "VoiceBrowser.properties", props + "\ncom.cisco.voicebrowser.logfile=voicebrowser.log\n"
				+ "com.cisco.voicebrowser.browser.cache.enabled=true\ncom.cisco.voicebrowser.browser.cache.size=1024\n"
				+ "com.cisco.voicebrowser.browser.cache.conditional_fetch=false\n");
		// The child reads the document URL from in.txt, followed by an empty line.
		ConsoleRun.write(dir, "in.txt", base + "h.vxml\n\n");
		// The child uses the test's own JVM and classpath, with the temporary folder as its
		// working directory so that it picks up the properties written there. Its stdout and
		// stderr go to a file, so the child never blocks on a full pipe.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TextVoiceBrowserImpl.class.getName(), "/i", "in.txt", "/o", "out.txt")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "stdout.txt")).start();
		// After 60 seconds the child is killed, and the assertions run on whatever out.txt holds
		// by then.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("Log:       42\nFinish"));
		List<String> data = new ArrayList<String>();
		for (String r : requests) {
			// Only the requests for c.xml are counted; the fetch of h.vxml itself is left out.
			if (r.startsWith("GET /c.xml")) {
				data.add(r);
			}
		}
		// the second fetch comes from the cache; maxage="0" sends a conditional fetch, answered 304
		assertEquals(out + requests, 2, data.size());
		// With three data elements but two requests, e was served from the cache; the first
		// request is unconditional and the second, caused by maxage="0", carries the server's
		// Last-Modified date.
		assertTrue(data.toString(), data.get(0).endsWith("If-Modified-Since: null"));
		assertTrue(data.toString(), data.get(1).endsWith("If-Modified-Since: Mon, 01 Jan 2024 00:00:00 GMT"));
	}

	@Test
	public void cookiesFromScriptAndFromTheServer() throws Exception {
		File docs = tmp.getRoot();
		// The script's own cookie is read back as "abc" and as empty after deleteCookie; the
		// server also sets sid=s42, because the page name contains "setck".
		ConsoleRun.write(docs, "setck.vxml", ConsoleRun.vxml("<form><block><script>"
				+ "browser.setCookie('own', 'abc', 'http://127.0.0.1/');</script>"
				+ "<log expr=\"'own=' + browser.getCookie('own')\"/><script>browser.deleteCookie('own');</script>"
				+ "<log expr=\"'deleted=' + browser.getCookie('own')\"/><goto next=\"b.vxml\"/></block></form>"));
		ConsoleRun.write(docs, "b.vxml", ConsoleRun.vxml("<form><block><log expr=\"'sid=' + browser.getCookie('sid')\"/>"
				+ "</block></form>"));
		String base = serve(docs);
		String out = ConsoleRun.run(docs, base + "setck.vxml", "");
		assertTrue(out, out.contains("Log:       own=abc\nLog:       deleted=\n"));
		assertTrue(out, out.contains("Fetch:    " + base + "b.vxml\nLog:       sid=s42\nFinish"));
		// The sid cookie from the first response goes with the request for b.vxml.
		assertTrue(requests.toString(), requests.contains("GET /b.vxml Cookie: sid=s42 If-Modified-Since: null"));
	}

	/** The secure cookie set with the first page is never sent over plain http. */
	@Test
	public void serverCookiesAreKeptForTheSessionAndDeletedByAPastExpiry() throws Exception {
		File docs = tmp.getRoot();
		// Its name makes the server send sid=d7 with Discard and the Secure cookie sec=1 in the
		// same response.
		ConsoleRun.write(docs, "dsck-secck.vxml", ConsoleRun.vxml("<form><block><goto next=\"delck.vxml\"/></block></form>"));
		ConsoleRun.write(docs, "delck.vxml", ConsoleRun.vxml("<form><block><goto next=\"b.vxml\"/></block></form>"));
		ConsoleRun.write(docs, "b.vxml", ConsoleRun.vxml("<form><block><log>b</log></block></form>"));
		String base = serve(docs);
		String out = ConsoleRun.run(docs, base + "dsck-secck.vxml", "");
		assertTrue(out, out.contains("Log:       b\nFinish"));
		// The request for delck.vxml carries sid=d7, which Discard still keeps for the session,
		// and does not carry sec=1, since the request is plain http.
		assertTrue(requests.toString(), requests.contains("GET /delck.vxml Cookie: sid=d7 If-Modified-Since: null"));
		// The response for delck.vxml expired sid, so b.vxml is requested with no Cookie header at
		// all.
		assertTrue(requests.toString(), requests.contains("GET /b.vxml Cookie: null If-Modified-Since: null"));
	}

}
