// Stand-in for the host engine's I/O API (outside code, not rebuilt).
package com.cisco.io;

public class IOException extends java.io.IOException {
	public IOException(String message, Throwable cause) {
		super(message, cause);
	}
}
