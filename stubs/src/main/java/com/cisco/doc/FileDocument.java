// Stand-in for the host engine's document API (outside code, not rebuilt).
package com.cisco.doc;

import java.io.File;

public interface FileDocument extends Document {
	File getFile();
}
