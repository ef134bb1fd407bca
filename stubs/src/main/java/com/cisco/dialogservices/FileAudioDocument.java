// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices;

import com.cisco.doc.FileDocument;
import com.cisco.doc.NameDocument;

/**
 * A recorded or recognised utterance kept in a file.
 */
public interface FileAudioDocument extends FileDocument, NameDocument {
	Float getConfidence();

	char getTermChar();

	String getUtterance();

	boolean isTimedOut();
}
