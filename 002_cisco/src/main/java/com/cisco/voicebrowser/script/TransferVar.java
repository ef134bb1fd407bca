/*
 * Form variable for a call transfer result. The value is kept in a field and mirrored into the
 * dialog scope under this variable's name, while duration, utterance, input mode and a com object
 * built from a message are stored as properties on the variable itself.
 */
package com.cisco.voicebrowser.script;

import java.util.HashMap;
import java.util.Map;

////////////////////////////////
//
//  Transfer Variable Class
//
////////////////////////////////
public class TransferVar extends FormVar {
	private static final long serialVersionUID = -6714093322085329560L;
	
    private String value = null;

    /**
     * constructor
     */
    public TransferVar(ScopeObj dlgScope, String name) {
        super(dlgScope, name);
    }
    
	public void setValue(String value) {
		this.value = value;
		// The dialog-scope copy lets scripts read the value by the variable's plain name.
		dlgScope.put(this.name, dlgScope, value);
	}
    
	public String getValue() {
		return value;
	}

	public void setDuration(float sec) {
		put("duration", this, Float.valueOf(sec));
	}

    public void setUtterance(String utterance) {
		// String.valueOf turns a null utterance into the text "null" rather than storing null.
		put("utterance", this, String.valueOf(utterance));
	}

	public void setInputMode(String inputmode) {
		put("inputmode", this, String.valueOf(inputmode));
	}

	public void setGtdMessage(String gtd) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("GTD_BODY", gtd);
	    ComObj comObject = new ComObj( parameters );
	    this.put( "com", this, comObject );
	}

}
