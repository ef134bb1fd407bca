// Stand-in for the host engine's document API (outside code, not rebuilt): a document named by a URL, relative ones against the working folder.
package standin.engine;

import com.cisco.doc.URLDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlDocument implements URLDocument {
	private final String url;

	public UrlDocument(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public InputStream getInputStream() throws IOException {
		return new URL(new File(".").toURI().toURL(), url).openStream();
	}
}
