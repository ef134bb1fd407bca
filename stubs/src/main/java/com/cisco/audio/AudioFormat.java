// Stand-in for the host engine's audio API (outside code, not rebuilt).
package com.cisco.audio;

public class AudioFormat {
	private final int formatTag;

	public AudioFormat(int formatTag) {
		this.formatTag = formatTag;
	}

	public int getFormatTag() {
		return formatTag;
	}
}
