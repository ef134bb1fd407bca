/*
 * Holds the result of a recording form item: the captured audio document, plus result values
 * written onto this script object with put so scripts can read duration, size, termchar, maxtime,
 * utterance and confidence.
 */
package com.cisco.voicebrowser.script;

import com.cisco.dialogservices.FileAudioDocument;

public class RecordVar extends FormVar {
	private static final long serialVersionUID = -5876757007081259002L;
	
    private FileAudioDocument doc;

    public RecordVar(ScopeObj dlgScope, String name) {
        super(dlgScope, name);
    }
    
	public FileAudioDocument getFileAudioDocument() {
		return doc;
	}

	public void setFileAudioDocument(FileAudioDocument doc) {
		this.doc = doc;
		// Setting a null document marks the variable undefined again.
		setDefined(this.doc != null);
	}
	
	public void setDuration(long msec) {
		put("duration", this, Long.valueOf(msec));
	}
	
	public void setSize(long bytes) {
		put("size", this, Long.valueOf(bytes));
	}
	
	public void setTermchar(char value) {
		// The NUL character counts as no termchar: 0 stores undefined, while '#' stores the
		// one-character string "#".
		if(value == 0) {
			put("termchar", this, JsScript.undefinedObj);
		} else {
			put("termchar", this, String.valueOf(value));
		}
	}
	
	public void setTermcharToUndefined() {
		put("termchar", this, JsScript.undefinedObj);
	}
	
	public void setMaxtime(boolean value) {
		put("maxtime", this, Boolean.valueOf(value));
	}

	public void setUtterance(String value) {
		put("utterance", this, value);
	}

	public void setConfidence(float value) {
		put("confidence", this, Float.valueOf(value));
	}

}
