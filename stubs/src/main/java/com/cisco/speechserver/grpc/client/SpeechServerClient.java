// Stand-in for the host engine's gRPC speech server client API (outside code, not rebuilt).
package com.cisco.speechserver.grpc.client;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of a speech server. This stand-in contacts no server: synthesize() answers with a
 * 56-byte header followed by the request's bytes, so callers can check what was asked for.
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
	 * Returns a header of 56 bytes ("SSAUDIO", the codec name, the data length) followed by the
	 * UTF-8 bytes of the request. Throws for an empty request or a host that does not resolve.
	 */
	public byte[] synthesize(String ssml) throws IOException {
		if (ssml == null || ssml.trim().length() == 0) {
			throw new IOException("Empty synthesis request");
		}
		if (host == null || host.length() == 0) {
			throw new IOException("No speech server host");
		}
		InetAddress.getByName(host);
		byte[] body = ssml.getBytes(StandardCharsets.UTF_8);
		String codec = config.get("com.cisco.codec");
		byte[] header = ("SSAUDIO " + (codec == null ? "ULAW" : codec) + " " + body.length)
				.getBytes(StandardCharsets.US_ASCII);
		byte[] audio = new byte[HEADER_SIZE + body.length];
		System.arraycopy(header, 0, audio, 0, Math.min(header.length, HEADER_SIZE));
		System.arraycopy(body, 0, audio, HEADER_SIZE, body.length);
		return audio;
	}
}
