/*
 * Form variable for a subdialog result; it keeps its own defined flag, which also drives its
 * string conversion, and lets callers store returned name/value pairs as properties on itself.
 */
package com.cisco.voicebrowser.script;

////////////////////////////////
//
//  Subdialog Variable Class
//
//////////////////////////////// 
public class SubdialogVar extends FormVar {
	private static final long serialVersionUID = 7235910731861239819L;
	
    boolean defined = false;
    /**
     * constructor
     */
    public SubdialogVar(ScopeObj dlgScope, String name) {
        super(dlgScope, name);
    }


    public Object getDefaultValue(Class typeHint) {
        // Scripts that convert this variable to a string see "defined" or "not defined" rather
        // than a property value.
        return isDefined() ? "defined" : "not defined";
    }


    public boolean isDefined() {
        return defined;
    }

    public void setDefined(boolean defined) {
        this.defined = defined;
    }
    
    public void setNameValue(String name, Object value) {
    	this.put(name, this, value);
    }
}
