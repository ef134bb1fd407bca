/*
 * Exception for execution failures; each of its four constructors (no arguments, message, message
 * with root cause, root cause alone) only forwards to VBException.
 */
package com.cisco.voicebrowser;

public class VBExecutionException extends VBException{

    public VBExecutionException(){
        super();
    }
    
    public VBExecutionException(String message){
        super(message);
    }
    
    public VBExecutionException(String message, Throwable rootCause){
        super(message, rootCause);
    }
    
    public VBExecutionException(Throwable rootCause){
        super(rootCause);
    }
	
	private static final long serialVersionUID = 7958136255185294071L;
}
