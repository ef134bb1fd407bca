// Stand-in for the host engine's crtp: URL connection API (outside code, not rebuilt).
package com.cisco.net;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connection for crtp: URLs, which name objects (documents, prompts, grammars) of the engine's
 * repository.
 */
public abstract class CrtpURLConnection extends HttpURLConnection {
	protected CrtpURLConnection(URL url) {
		super(url);
	}

	/**
	 * The named object fetched: a NameDocument, NamePrompt or NameGrammar.
	 */
	public abstract Object getNameObject();
}
