/*
 * Defines the script-visible DOMException class, whose instances carry only a numeric code read
 * through the code property. The constructor function gets read-only constants for six DOM error
 * codes, so scripts can write checks like e.code == DOMException.NOT_FOUND_ERR. The wrappers raise
 * these objects by evaluating "throw new DOMException(n)", which reaches jsConstructor with n.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.DOMException;

public class DOMExceptionConstants extends ScriptableObjectImpl {

    private static final long serialVersionUID = -7722503289483220079L;

    public static final String CLASS_NAME = "DOMException";

    private static final String INDEX_SIZE_ERR = "INDEX_SIZE_ERR";

    private static final String DOMSTRING_SIZE_ERR = "DOMSTRING_SIZE_ERR";

    private static final String NO_MODIFICATION_ALLOWED_ERR = "NO_MODIFICATION_ALLOWED_ERR";

    private static final String NOT_FOUND_ERR = "NOT_FOUND_ERR";

    private static final String NOT_SUPPORTED_ERR = "NOT_SUPPORTED_ERR";

    private static final String INVALID_STATE_ERR = "INVALID_STATE_ERR";

    /**
     * Stays 0 unless a constructor sets it, and 0 matches none of the six constants.
     */
    private int code;

    public DOMExceptionConstants() {
    }

    public DOMExceptionConstants(int code) {
        this.code = code;
    }

    /**
     * Rhino converts the script argument to int before this runs.
     */
    public void jsConstructor(int code) {
        this.code = code;
    }

    public int jsGet_code() {
        return this.code;
    }

    /**
     * Rhino calls this static hook once the class is defined. The values come from
     * org.w3c.dom.DOMException, so NOT_FOUND_ERR is 8 in scripts as in Java, and READONLY stops
     * scripts from reassigning it. Codes without a named constant here, such as
     * HIERARCHY_REQUEST_ERR, still pass through the code property unchanged.
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
        ctor.defineProperty(INDEX_SIZE_ERR, new Integer(DOMException.INDEX_SIZE_ERR), ScriptableObject.READONLY);
        ctor.defineProperty(DOMSTRING_SIZE_ERR, new Integer(DOMException.DOMSTRING_SIZE_ERR), ScriptableObject.READONLY);
        ctor.defineProperty(NO_MODIFICATION_ALLOWED_ERR, new Integer(DOMException.NO_MODIFICATION_ALLOWED_ERR), ScriptableObject.READONLY);
        ctor.defineProperty(NOT_FOUND_ERR, new Integer(DOMException.NOT_FOUND_ERR), ScriptableObject.READONLY);
        ctor.defineProperty(NOT_SUPPORTED_ERR, new Integer(DOMException.NOT_SUPPORTED_ERR), ScriptableObject.READONLY);
        ctor.defineProperty(INVALID_STATE_ERR, new Integer(DOMException.INVALID_STATE_ERR), ScriptableObject.READONLY);
    }

}
