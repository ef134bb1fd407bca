package hostexample;

import com.cisco.audio.AudioFormat;
import com.cisco.config.Config;
import com.cisco.config.ConfigEvent;
import com.cisco.crs.mrcp.tts.MRCPTTSServerConfig;
import com.cisco.crs.speech.SpeechServerConfig;
import com.cisco.log.Log;
import com.cisco.prompt.AsynchronousPrompt;
import com.cisco.prompt.FilePrompt;
import com.cisco.prompt.GRPCTTSPrompt;
import com.cisco.prompt.PromptContext;
import com.cisco.prompt.TTSPromptProvider;
import com.cisco.prompt.http.streaming.HttpStreamingPrompt;
import com.cisco.prompt.http.tts.impl.GRPCTTSPromptProvider;
import com.cisco.prompt.http.tts.impl.MRCPTTSConfigListener;
import com.cisco.prompt.http.tts.impl.SpeechServerConfigListener;
import com.cisco.prompt.http.tts.impl.VBSpeechConfigUtil;
import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.voicebrowser.text.TextVBLogImpl;
import com.cisco.wf.cache.http.TTSCache;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The engine's part for the prompt plug-ins: it registers the gRPC TTS provider, sends
 * configuration events to the speech-server listeners, plays a TTS prompt twice (the second time
 * from the TTS cache), and streams an audio file from an http server on this machine.
 */
public class PromptPluginsExample {

	/** The engine's log handed to the TTS prompts. */
	static final Log LOG = new Log() {
		public boolean isEnabled(int level) { return false; }
		public void debug(String message) { }
		public void debug(String message, Throwable th) { }
	};

	/** The engine's prompt context of one call: keeps the speech-server error of the last prompt. */
	static class CallPromptContext implements PromptContext {
		String speechServerError;
		int speakCauseCode;
		public Object put(String key, Object value) { return null; }
		public boolean getHttpPromptCleanUpRequired() { return false; }
		public void setSpeechServerErrorResponse(String response) { speechServerError = response; }
		public void setSpeakCauseCode(int causeCode) { speakCauseCode = causeCode; }
		public int checkSpeakCauseCode() { return speakCauseCode; }
	}

	/**
	 * A container with the HTTP cache on, for when the example runs on its own (no container of
	 * the host example is installed).
	 */
	static class ExampleContainer extends Container {
		static void installIfNone() throws Exception {
			if (container != null) {
				return;
			}
			File properties = File.createTempFile("prompt-plugins", ".properties");
			properties.deleteOnExit();
			Files.write(properties.toPath(), ("com.cisco.voicebrowser.browser.cache.enabled=true\n"
					+ "com.cisco.voicebrowser.browser.cache.size=1024\n").getBytes(StandardCharsets.ISO_8859_1));
			ExampleContainer ct = new ExampleContainer();
			ct.cfg = new PropConfig();
			((PropConfig) ct.cfg).loadStandalone(properties.getPath());
			TextVBLogImpl log = new TextVBLogImpl();
			log.setDebugTraceEnabled(false);
			ct.cLog = log;
			container = ct;
		}

		public void destroy() {
		}
	}

	public static void main(String[] args) throws Exception {
		run(System.out);
	}

	/**
	 * Runs the engine's part and prints what happened. Uses the installed Container (its
	 * configuration decides whether the HTTP cache, and so the TTS cache, is on) or installs one
	 * with the cache on.
	 */
	public static void run(PrintStream out) throws Exception {
		ExampleContainer.installIfNone();
		out.println("prompt plug-ins: HTTP cache " + (Browser.getCacheConnector().isCacheEnabled() ? "on" : "off"));

		// configuration service: two speech servers and one MRCP TTS server
		SpeechServerConfigListener serverListener = new SpeechServerConfigListener();
		MRCPTTSConfigListener mrcpListener = new MRCPTTSConfigListener();
		SpeechServerConfig first = new SpeechServerConfig("http://localhost:55555");
		SpeechServerConfig second = new SpeechServerConfig("http://127.0.0.1:55555");
		SpeechServerConfig.setAllSpeechServers(new Config[] { first, second });
		serverListener.configCreated(new ConfigEvent(first));
		serverListener.configCreated(new ConfigEvent(second));
		out.println("config: speech servers created, first is " + VBSpeechConfigUtil.getFirstSpeechServerUrl());
		SpeechServerConfig.setAllSpeechServers(new Config[] { second });
		serverListener.configDeleted(new ConfigEvent(first));
		out.println("config: " + first.getServerUrl() + " deleted, first is " + VBSpeechConfigUtil.getFirstSpeechServerUrl());
		MRCPTTSServerConfig.setAllMRCPTTSServers(new Config[] { new MRCPTTSServerConfig() });
		mrcpListener.configRefresh(new ConfigEvent(null));
		out.println("config: MRCP TTS server provisioned, MRCP TTS configured = " + VBSpeechConfigUtil.getIsMRCPTTSConfigured());
		MRCPTTSServerConfig.setAllMRCPTTSServers(null);
		mrcpListener.configRefresh(new ConfigEvent(null));
		out.println("config: MRCP TTS server removed, MRCP TTS configured = " + VBSpeechConfigUtil.getIsMRCPTTSConfigured());

		// prompt framework: the gRPC TTS provider registers itself by name
		new GRPCTTSPromptProvider("grpc");
		String host = VBSpeechConfigUtil.getFirstSpeechServerHost();
		String ssml = "<speak>Welcome to the voice browser.</speak>";
		for (int play = 1; play <= 2; play++) {
			playTTS(out, play, host, ssml);
		}
		playTTS(out, 3, host, "Welcome without markup");

		// an audio file (1 s of a 440 Hz tone, 8 kHz mu-law) on an http server of this machine
		byte[] tone = tone();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/audio/tone.ulaw", exchange -> {
			exchange.sendResponseHeaders(200, tone.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(tone);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			stream(out, base + "/audio/tone.ulaw", tone.length);
			stream(out, base + "/audio/missing.ulaw", 0);
		} finally {
			server.stop(0);
		}
	}

	/** Plays one TTS prompt as the engine does: from the TTS cache when it has it, else through the provider. */
	static void playTTS(PrintStream out, int play, String host, String ssml) throws Exception {
		String callId = "call-1";
		String cached = TTSCache.get(ssml, callId);
		if (cached != null) {
			FilePrompt prompt = new FilePrompt(new File(cached));
			byte[] file = Files.readAllBytes(new File(cached).toPath());
			out.println("TTS play " + play + ": from TTSCache " + prompt + " (" + file.length + " bytes, "
					+ new String(file, 0, 4, StandardCharsets.US_ASCII) + " header, audio \""
					+ new String(file, 56, file.length - 56, StandardCharsets.UTF_8) + "\")");
			return;
		}
		GRPCTTSPrompt prompt = new GRPCTTSPrompt(callId, host, ssml, "en-US", "female", "", new AudioFormat(7), true);
		GRPCTTSPromptProvider provider = (GRPCTTSPromptProvider) TTSPromptProvider.lookup("grpc");
		CallPromptContext context = new CallPromptContext();
		byte[] audio = ((AsynchronousPrompt) provider.resolve(prompt, LOG)).play(context).toByteArray();
		if (context.speechServerError != null) {
			out.println("TTS play " + play + ": speech server error: " + context.speechServerError);
		} else {
			out.println("TTS play " + play + ": synthesized by " + host + ", " + audio.length + " bytes of audio \""
					+ new String(audio, StandardCharsets.UTF_8) + "\"");
		}
	}

	static void stream(PrintStream out, String url, int expected) throws Exception {
		TextVBLogImpl log = new TextVBLogImpl();
		log.setDebugTraceEnabled(false);
		CallPromptContext context = new CallPromptContext();
		byte[] audio = new HttpStreamingPrompt(url, log).play(context).toByteArray();
		out.println("stream " + url + ": " + audio.length + " of " + expected + " bytes"
				+ (context.speechServerError != null ? ", error: " + context.speechServerError : ""));
	}

	/** 1 s of a 440 Hz tone, 8 kHz mono mu-law. */
	static byte[] tone() throws Exception {
		byte[] pcm = new byte[16000];
		for (int i = 0; i < 8000; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000f, 16, 1, true, false);
		AudioInputStream ulaw = AudioSystem.getAudioInputStream(javax.sound.sampled.AudioFormat.Encoding.ULAW,
				new AudioInputStream(new ByteArrayInputStream(pcm), format, 8000));
		return ulaw.readAllBytes();
	}
}
