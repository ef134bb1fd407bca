/*
 * String constants for a prompt REST client: a synthesizer path, header and session-id names, two
 * codec names (ULAW and ALAW), an SSML type name, and property keys for input type, language,
 * codec, voice and gender. Because this is an interface, implementing classes can use these
 * constants without qualifying them.
 */
package com.cisco.prompt.rest.client;

public interface Constants
{
	public static final String SYNTHESIZER = "/synthesizer";
	public static final String CONTENT_TYPE = "Content-type";
	public static final String SESSION_ID = "session-id";
	public static final String ULAW = "ULAW";
	public static final String ALAW = "ALAW";
	public static final int INDEX = 56;
	public static final String INPUT_TYPE="com.cisco.inputType";
	public static final String LANGUAGE="com.cisco.language";
	public static final String PAYLOAD="payload";
	public static final String AUDIO_ENCODING_TYPE="com.cisco.codec";
	public static final String VOICE_CONFIG="voiceConfig";
	public static final String AUDIO_OUTPUT_CONFIG="audioOutputConfig";
	public static final String SSML="SSML";
	public static final String VOICE_NAME="com.cisco.voiceName";
	public static final String GENDER="com.cisco.gender";
}
