package com.cisco.voicebrowser;

/**
 * 
 * Useful as a root cause exception when
 * the call was disconnected or the 
 * contact has become inactive.
 * 
 */
public class VBCallDroppedException extends VBExecutionException {


    /**
     * Root cause for a dropped call or inactive contact. Message and cause are passed unchanged to
     * VBExecutionException.
     */
    public VBCallDroppedException() {
    }

    public VBCallDroppedException(String message) {
	super(message);
    }

    public VBCallDroppedException(String message, Throwable rootCause) {
	super(message, rootCause);
    }

    public VBCallDroppedException(Throwable rootCause) {
	super(rootCause);
    }

}
