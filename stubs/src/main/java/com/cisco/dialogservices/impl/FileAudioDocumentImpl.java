// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices.impl;

import com.cisco.audio.AudioFormat;
import com.cisco.audio.WrongAudioFormatException;
import com.cisco.dialogservices.FileAudioDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * A recording kept in a temporary file: initialize creates the file, append writes audio to it
 * and close ends the writing.
 */
public class FileAudioDocumentImpl implements FileAudioDocument {
	private File file;
	private OutputStream out;
	private AudioFormat format;
	private char termChar;
	private boolean timedOut;
	private boolean disconnected;

	public FileAudioDocumentImpl() throws WrongAudioFormatException {
	}

	public synchronized void initialize(AudioFormat format) throws IOException {
		this.format = format;
		file = File.createTempFile("recording", ".au");
		file.deleteOnExit();
		out = new FileOutputStream(file);
	}

	public synchronized void append(byte[] data, int offset, int size) throws IOException {
		if (out == null) {
			throw new IOException("recording is not open");
		}
		out.write(data, offset, size);
	}

	/**
	 * Ends the writing; the flag says whether the recording is complete (the file is kept either
	 * way).
	 */
	public synchronized void close(boolean complete) throws IOException {
		if (out != null) {
			try {
				out.close();
			} finally {
				out = null;
			}
		}
	}

	public AudioFormat getAudioFormat() {
		return format;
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
		this.disconnected = disconnected;
	}

	public boolean isDisconnected() {
		return disconnected;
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
