// Stand-in for the host engine's dialog API (outside code, not rebuilt).
package com.cisco.dialog;

public interface VoiceBrowserDialog extends DialogObject {
	interface Result extends DialogObject.Result {
	}
}
