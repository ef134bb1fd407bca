// Stand-in for the host engine's document API (outside code, not rebuilt).
package com.cisco.doc;

public interface URLDocument extends Document {
	String getURL();
}
