package com.cisco.voicebrowser;

/**
 * 
 * Useful as a root cause exception when
 * the call was aborted.
 * 
 */
public class VBAbortException extends VBExecutionException {


    /**
     * Root cause for an aborted call. Message and cause are passed unchanged to
     * VBExecutionException.
     */
    public VBAbortException() {
    }

    public VBAbortException(String message) {
	super(message);
    }

    public VBAbortException(String message, Throwable rootCause) {
	super(message, rootCause);
    }

    public VBAbortException(Throwable rootCause) {
	super(rootCause);
    }

}
