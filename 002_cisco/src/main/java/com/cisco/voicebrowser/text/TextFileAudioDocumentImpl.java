/*
 * Wraps a file chosen by the text dialog service's record methods as an audio document; only
 * getFile, getContentLength and getLastModified consult the file, while the other members return
 * fixed null, false or zero values and ignore appended data.
 */
package com.cisco.voicebrowser.text;

import com.cisco.audio.AudioFormat;
import com.cisco.dialogservices.FileAudioDocument;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

public class TextFileAudioDocumentImpl implements FileAudioDocument
{
    File file;
  
    public TextFileAudioDocumentImpl(File file) {
	this.file = file;
    }

    public char getTermChar() {
	return (char)0;
    }

    public boolean isDisconnected() {
	return false;
    }

    public boolean isTimedOut() {
	return false;
    }

    public String getUtterance() {
	return null;
    }

    public Float getConfidence() {
	return null;
    }

    public void initialize(AudioFormat format) {
    }

    public void append(byte[] data, int offset, int size) {
    }

    public void close() {
    }

    public AudioFormat getAudioFormat() {
	return null;
    }

    public File getFile() {
	return file;
    }

    public InputStream getInputStream() {
	return null;
    }

    public Reader  getReader() {
	return null;
    }

    public String getContentType() {
	return null;
    }

    public String getName() {
	return null;
    }

    public long getContentLength() {
	// Gives -1 when no file is set or the file does not exist.
	return file != null && file.exists() ?
	    file.length() : -1;
    }

    public long getLastModified() {
	// Gives 0 when no file is set; File.lastModified also returns 0 for a missing file.
	return file != null ?
	    file.lastModified() : 0;
    }
}
