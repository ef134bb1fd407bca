// Stand-in for the host engine's audio API (outside code, not rebuilt).
package com.cisco.audio;

public class WrongAudioFormatException extends Exception {
}
