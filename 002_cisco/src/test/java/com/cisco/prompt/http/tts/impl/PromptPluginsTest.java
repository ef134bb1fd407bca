/*
 * Builds the engine's container from a temporary properties file that turns the HTTP cache on,
 * then creates the gRPC TTS provider named "grpc". Each play() looks that provider up by name,
 * resolves a GRPCTTSPrompt and plays it. The tests check the audio that is returned, the file the
 * TTSCache keeps for a (text, call id) pair, and the error written into the prompt context. A
 * separate test sends created, deleted and refresh events to the speech-server and MRCP TTS config
 * listeners and reads the outcome through VBSpeechConfigUtil. The container, the provider registry
 * and the TTSCache are set up once in engine() and shared by all tests.
 */
package com.cisco.prompt.http.tts.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cisco.audio.AudioFormat;
import com.cisco.config.Config;
import com.cisco.config.ConfigEvent;
import com.cisco.crs.mrcp.tts.MRCPTTSServerConfig;
import com.cisco.crs.speech.SpeechServerConfig;
import com.cisco.log.Log;
import com.cisco.prompt.AsynchronousPrompt;
import com.cisco.prompt.GRPCTTSPrompt;
import com.cisco.prompt.TTSPromptProvider;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.voicebrowser.text.TextVBLogImpl;
import com.cisco.voicebrowser.util.BasicPromptContext;
import com.cisco.wf.cache.http.TTSCache;

/** The gRPC TTS provider, its TTS cache and the speech-server config listeners, driven as the engine does. */
public class PromptPluginsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A Log that reports every level as disabled and drops all debug messages, so provider calls
	 * write nothing.
	 */
	static final Log LOG = new Log() {
		public boolean isEnabled(int level) { return false; }
		public void debug(String message) { }
		public void debug(String message, Throwable th) { }
	};

	/** The engine's container; its configuration turns the HTTP cache on (the shipped properties leave it off). */
	static class EngineContainer extends Container {
		/**
		 * Loads the properties file standalone and stores the result in the inherited cfg field,
		 * together with a text log that has debug tracing turned off. It also stores itself in the
		 * inherited container field, so code that reads that field finds this instance.
		 */
		EngineContainer(File properties) throws Exception {
			PropConfig config = new PropConfig();
			config.loadStandalone(properties.getPath());
			cfg = config;
			cLog = new TextVBLogImpl();
			((TextVBLogImpl) cLog).setDebugTraceEnabled(false);
			container = this;
		}
		public void destroy() { }
	}

	@BeforeClass
	public static void engine() throws Exception {
		File props = tmp.newFile("VoiceBrowser.properties");
		try (FileWriter w = new FileWriter(props)) {
			// Two lines: the browser cache switched on, with a size of 1024.
			w.write("com.cisco.voicebrowser.browser.cache.enabled=true\ncom.cisco.voicebrowser.browser.cache.size=1024\n");
		}
		// The new container is not kept: only its side effects on the inherited fields are needed.
		new EngineContainer(props);
		// The provider is created under the name "grpc"; play() later gets it back through
		// TTSPromptProvider.lookup("grpc"), so it must exist before any test runs.
		new GRPCTTSPromptProvider("grpc");
	}

	static byte[] play(String ssml, boolean cache, BasicPromptContext context) throws Exception {
		// The final argument is the cache flag, which decides whether a TTSCache entry should come
		// from this play.
		GRPCTTSPrompt prompt = new GRPCTTSPrompt("call-1", "localhost", ssml, "en-US", "female", "v1", new AudioFormat(7), cache);
		GRPCTTSPromptProvider provider = (GRPCTTSPromptProvider) TTSPromptProvider.lookup("grpc");
		return ((AsynchronousPrompt) provider.resolve(prompt, LOG)).play(context).toByteArray();
	}

	@Test
	public void synthesisStreamsTheAudioWithoutItsHeader() throws Exception {
		String ssml = "<speak>hello world</speak>";
		// The test expects the played bytes to equal the UTF-8 bytes of the SSML text. With
		// caching off, no TTSCache entry exists afterwards for this text and call.
		assertArrayEquals(ssml.getBytes(StandardCharsets.UTF_8), play(ssml, false, new BasicPromptContext()));
		assertNull(TTSCache.get(ssml, "call-1"));
	}

	@Test
	public void secondPlayComesFromTheTTSCache() throws Exception {
		String ssml = "<speak>cached prompt</speak>";
		assertNull(TTSCache.get(ssml, "call-1"));
		byte[] audio = play(ssml, true, new BasicPromptContext());
		// The first play with caching on creates the entry, and get() returns the path of the
		// cached file.
		String path = TTSCache.get(ssml, "call-1");
		byte[] file = Files.readAllBytes(new File(path).toPath());
		assertEquals("RIFF", new String(file, 0, 4, StandardCharsets.US_ASCII));
		// The cached file starts with "RIFF", and from offset 56 on it equals the played audio, so
		// the file is the audio behind a 56-byte header.
		assertArrayEquals(audio, Arrays.copyOfRange(file, 56, file.length));
	}

	@Test
	public void speechServerErrorGoesToThePromptContext() throws Exception {
		BasicPromptContext context = new BasicPromptContext();
		// Text without speak markup is expected to produce no audio and an error entry that names
		// host localhost and the message parse-failure.
		assertEquals(0, play("hello without markup", true, context).length);
		assertTrue(context.toString(), context.toString().contains(
				"speechServerError=HOST:localhost Error message:parse-failure"));
	}

	@Test
	public void configListenersFollowTheConfigurationEvents() throws Exception {
		SpeechServerConfigListener servers = new SpeechServerConfigListener();
		SpeechServerConfig first = new SpeechServerConfig("http://localhost:55555");
		SpeechServerConfig second = new SpeechServerConfig("http://127.0.0.1:55555");
		SpeechServerConfig.setAllSpeechServers(new Config[] { first, second });
		servers.configCreated(new ConfigEvent(first));
		servers.configCreated(new ConfigEvent(second));
		// Both servers are registered through configCreated, and the host of the first URL is
		// reported.
		assertEquals("localhost", VBSpeechConfigUtil.getFirstSpeechServerHost());
		SpeechServerConfig.setAllSpeechServers(new Config[] { second });
		servers.configDeleted(new ConfigEvent(first));
		// Once the first server is removed from the list and configDeleted is sent, the remaining
		// server's URL becomes the first.
		assertEquals("http://127.0.0.1:55555", VBSpeechConfigUtil.getFirstSpeechServerUrl());

		MRCPTTSConfigListener mrcp = new MRCPTTSConfigListener();
		MRCPTTSServerConfig.setAllMRCPTTSServers(new Config[] { new MRCPTTSServerConfig() });
		mrcp.configRefresh(new ConfigEvent(null));
		// A refresh event while one MRCP TTS server is configured marks MRCP TTS as configured;
		// after the list is set to null, the next refresh clears the flag.
		assertTrue(VBSpeechConfigUtil.getIsMRCPTTSConfigured());
		MRCPTTSServerConfig.setAllMRCPTTSServers(null);
		mrcp.configRefresh(new ConfigEvent(null));
		assertFalse(VBSpeechConfigUtil.getIsMRCPTTSConfigured());
	}
}
