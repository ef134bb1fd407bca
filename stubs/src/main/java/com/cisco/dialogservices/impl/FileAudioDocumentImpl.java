// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices.impl;

import com.cisco.audio.AudioFormat;
import com.cisco.audio.WrongAudioFormatException;
import com.cisco.dialogservices.FileAudioDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A recording kept in a temporary file, which initialize creates.
 */
public class FileAudioDocumentImpl implements FileAudioDocument {
	private File file;
	private char termChar;
	private boolean timedOut;

	public FileAudioDocumentImpl() throws WrongAudioFormatException {
	}

	public synchronized void initialize(AudioFormat format) throws IOException {
		file = File.createTempFile("recording", ".au");
		file.deleteOnExit();
	}

	/**
	 * Ends the recording; the flag says whether it is complete (the file is kept either way).
	 */
	public synchronized void close(boolean complete) throws IOException {
	}

	public void setTermChar(char termChar) {
		this.termChar = termChar;
	}

	public char getTermChar() {
		return termChar;
	}

	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public void setDisconnected(boolean disconnected) {
	}

	/**
	 * A recording has no recognised text.
	 */
	public String getUtterance() {
		return null;
	}

	public Float getConfidence() {
		return null;
	}

	public File getFile() {
		return file;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public Reader getReader() {
		return null;
	}

	public String getContentType() {
		return null;
	}

	public String getName() {
		return file != null ? file.getName() : null;
	}

	public long getContentLength() {
		return file != null && file.exists() ? file.length() : -1;
	}

	public long getLastModified() {
		return file != null ? file.lastModified() : 0;
	}
}
