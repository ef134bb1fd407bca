/*
 * Starts an in-process HTTP server on a free loopback port, plays an HttpStreamingPrompt against
 * its URLs and checks both the returned bytes and what the prompt writes into a
 * BasicPromptContext. One path serves a known 20000-byte body in full, a second announces that
 * length but sends only half, and a third has no handler. All tests share the server: start()
 * creates it once before them and stop() ends it after them, and url() builds each address from
 * the port the server was given.
 */
package com.cisco.prompt.http.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cisco.voicebrowser.text.TextVBLogImpl;
import com.cisco.voicebrowser.util.BasicPromptContext;
import com.sun.net.httpserver.HttpServer;

/** HttpStreamingPrompt against an http server on this machine. */
public class HttpStreamingPromptTest {
	static HttpServer server;
	static final byte[] AUDIO = new byte[20000];

	@BeforeClass
	public static void start() throws Exception {
		// The body is filled with a repeating 0..255 ramp, so a byte missing or out of place
		// inside a block changes the array that is compared.
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// Port 0 lets the system choose a free port, which url() reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/audio/hello.ulaw", exchange -> {
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.createContext("/audio/cut.ulaw", exchange -> {
			// The handler promises AUDIO.length (20000) bytes but writes only the first 10000 and
			// then closes the exchange, so the client sees a body that ends early.
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO, 0, AUDIO.length / 2);
			exchange.getResponseBody().flush();
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static byte[] play(String url, BasicPromptContext context) throws Exception {
		TextVBLogImpl log = new TextVBLogImpl();
		log.setDebugTraceEnabled(false);
		// The prompt is played into the given context, and toByteArray() returns every byte it
		// produced.
		return new HttpStreamingPrompt(url, log).play(context).toByteArray();
	}

	@Test
	public void streamsTheAudioFile() throws Exception {
		BasicPromptContext context = new BasicPromptContext();
		assertArrayEquals(AUDIO, play(url("/audio/hello.ulaw"), context));
		// A complete play leaves the context with no entries.
		assertEquals("BasicPromptContext{}", context.toString());
	}

	@Test
	public void missingUrlIsReportedToThePromptContext() throws Exception {
		BasicPromptContext context = new BasicPromptContext();
		// No context matches this path, so the server answers with an error status; the test
		// expects no audio and a speechServerError entry that names the URL.
		assertEquals(0, play(url("/audio/missing.ulaw"), context).length);
		assertTrue(context.toString(), context.toString().contains(
				"speechServerError=URL:" + url("/audio/missing.ulaw") + " Error message:"));
	}

	@Test
	public void bodyCutShortIsReportedToThePromptContext() throws Exception {
		BasicPromptContext context = new BasicPromptContext();
		play(url("/audio/cut.ulaw"), context);
		// Only the error entry is checked here, since the number of bytes that arrive before the
		// cut is not fixed.
		assertTrue(context.toString(), context.toString().contains("speechServerError=URL:" + url("/audio/cut.ulaw")));
	}
}
