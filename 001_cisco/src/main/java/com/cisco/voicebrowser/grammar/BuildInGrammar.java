/*
 * Holds the descriptive data of a built-in grammar, set once in the constructor and read back
 * through the Grammar interface; it carries an input mode but no recognizable object.
 */
package com.cisco.voicebrowser.grammar;

import com.cisco.dialogservices.DialogParameters;
import com.cisco.grammar.Recognizable;

/**
 * BuildInGrammar encapsulates the build in grammar's info
 */
public class BuildInGrammar implements Grammar {
	private String grammarId;
	private String type;
	
	private boolean modal;
	private String mode;
	private DialogParameters params;

	public BuildInGrammar(String grammarId,String type, boolean modal, String mode, DialogParameters params) {
		this.grammarId = grammarId;
		this.type = type;
		this.modal = modal;
		this.mode = mode;
		this.params = params;
	}
	
	public String getGrammarUnqId() {
		return grammarId;
	}
	
	public String getType() {
		return type;
	}

	public boolean isModal() {
		return modal;
	}
	
	/**
	 * GrammarManager.isSRG treats a mode of grammar, speech or transcribe, in any letter case, as
	 * a speech grammar.
	 */
	public String getMode() {
		return mode;
	}

	public DialogParameters getParams() {
		return params;
	}
	
	public String toString() {
		return "BuildInGrammar [grammarId=" + grammarId + ", type=" + type + ", modal=" + modal +", mode=" + mode + ", params=" + params + "]";
	}

	/**
	 * Always null for built-in grammars, so callers get no parsed grammar from this type.
	 */
	public Recognizable getGrammar() {
		return null;
	}
}
