// Stand-in for the host engine's document API (outside code, not rebuilt).
package com.cisco.doc;

import java.io.IOException;
import java.io.Reader;

public interface NameDocument extends Document {
	String getName();

	String getContentType();

	Reader getReader() throws IOException;

	long getContentLength();

	long getLastModified();
}
