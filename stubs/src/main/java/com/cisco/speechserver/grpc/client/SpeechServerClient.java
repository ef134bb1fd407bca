// Stand-in for the host engine's gRPC speech server client API (outside code, not rebuilt).
package com.cisco.speechserver.grpc.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of a speech server. This stand-in contacts no server: synthesize() answers with a
 * 56-byte WAV header followed by the request's bytes as 8 kHz mono G.711 samples, so callers can
 * check what was asked for.
 */
public class SpeechServerClient {
	private static final int HEADER_SIZE = 56;

	private final String host;
	private final int port;
	private final Map<String, String> config;

	public SpeechServerClient(String host, int port, Map<String, String> config) {
		this.host = host;
		this.port = port;
		this.config = config == null ? new HashMap<String, String>() : new HashMap<String, String>(config);
	}

	/**
	 * Returns a WAV file: RIFF header, 16-byte fmt chunk (format 7 for ULAW, 6 for ALAW), fact
	 * chunk and data chunk header (56 bytes together), then the UTF-8 bytes of the request. A
	 * request that is not an SSML document (&lt;speak&gt;) is refused as the server would refuse
	 * it, with the server's "parse-failure".
	 */
	public byte[] synthesize(String ssml) throws IOException {
		if (host == null || host.length() == 0) {
			throw new IOException("No speech server host");
		}
		if (ssml == null || !ssml.trim().startsWith("<speak")) {
			throw new IOException("parse-failure: not an SSML document at " + host + ":" + port);
		}
		byte[] body = ssml.getBytes(StandardCharsets.UTF_8);
		short formatTag = (short) ("ALAW".equals(config.get("com.cisco.codec")) ? 6 : 7);
		ByteBuffer audio = ByteBuffer.allocate(HEADER_SIZE + body.length).order(ByteOrder.LITTLE_ENDIAN);
		audio.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(HEADER_SIZE - 8 + body.length);
		audio.put("WAVE".getBytes(StandardCharsets.US_ASCII));
		audio.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		audio.putShort(formatTag).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		audio.put("fact".getBytes(StandardCharsets.US_ASCII)).putInt(4).putInt(body.length);
		audio.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(body.length);
		audio.put(body);
		return audio.array();
	}
}
