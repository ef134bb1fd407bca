// Stand-in for the host engine's document API (outside code, not rebuilt).
package com.cisco.doc;

import java.io.IOException;
import java.io.InputStream;

public interface Document {
	InputStream getInputStream() throws IOException;
}
