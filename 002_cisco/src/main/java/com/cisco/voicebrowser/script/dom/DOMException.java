/*
 * A DOMException object that Rhino scripts can see: a host class holding one integer code, which
 * scripts read through the jsGet_ accessor as the property code. Named constants are put on the
 * constructor function, so a script can compare e.code with DOMException.NOT_FOUND_ERR and the
 * others, using the DOM standard's numbering.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DOMException extends ScriptableObjectImpl 
{
    private static final long serialVersionUID = -7722503289483220079L;
    
    public static final String CLASS_NAME = "DOMException";
    
    private static final String INDEX_SIZE_ERR            = "INDEX_SIZE_ERR";
    private static final String DOMSTRING_SIZE_ERR        = "DOMSTRING_SIZE_ERR";  
    private static final String NO_MODIFICATION_ALLOWED_ERR = "NO_MODIFICATION_ALLOWED_ERR"; 
    private static final String NOT_FOUND_ERR             = "NOT_FOUND_ERR";  
    private static final String NOT_SUPPORTED_ERR         = "NOT_SUPPORTED_ERR"; 
    private static final String INVALID_STATE_ERR         = "INVALID_STATE_ERR";
    
    /**
     * Stays 0 when the no-argument constructor is used and nothing else sets it.
     */
    private int code;
    
    public DOMException()
    {		
    }
    
    public DOMException( int code )
    {		
        this.code = code;
    }
    
    /**
     * Rhino calls this when a script runs new DOMException(code); the Java constructors are for
     * instances created from Java.
     */
    public void jsConstructor(int code) 
    {
        this.code = code;
    }
    
    public int jsGet_code()
    {
        return this.code;
    }
    
    /**
     * Rhino's defineClass calls this after building the constructor. The constants go on the
     * constructor itself, not on the prototype, and READONLY stops scripts from reassigning them.
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) 
    {
        ctor.defineProperty(INDEX_SIZE_ERR, 1, ScriptableObject.READONLY);
        ctor.defineProperty(DOMSTRING_SIZE_ERR, 2, ScriptableObject.READONLY);
        ctor.defineProperty(NO_MODIFICATION_ALLOWED_ERR, 7, ScriptableObject.READONLY);
        ctor.defineProperty(NOT_FOUND_ERR, 8, ScriptableObject.READONLY);
        ctor.defineProperty(NOT_SUPPORTED_ERR, 9, ScriptableObject.READONLY);
        ctor.defineProperty(INVALID_STATE_ERR, 11, ScriptableObject.READONLY);
    }
}
