/*
 * Holds an inline grammar: an id, the already-built Recognizable object, a modal flag, dialog
 * parameters and a content type, all fixed at construction and read through the Grammar interface.
 */
package com.cisco.voicebrowser.grammar;

import com.cisco.dialogservices.DialogParameters;
import com.cisco.grammar.Recognizable;

/**
 *  InLineGrammar encapsulates the inline grammar info
 */
public class InLineGrammar implements Grammar {
	private String grammarId;
	private Recognizable grammar;
	
	private boolean modal;
	private DialogParameters params;
	private String type;

	public InLineGrammar(String grammarId, Recognizable grammar, boolean modal, DialogParameters params, String type) {
		this.grammarId = grammarId;
		this.grammar = grammar;
		this.modal = modal;
		this.params = params;
		this.type = type;
	}
	
	public String getGrammarUnqId() {
		return grammarId;
	}
	
	public Recognizable getGrammar() {
		return grammar;
	}
	
	public boolean isModal() {
		return modal;
	}

	public DialogParameters getParams() {
		return params;
	}
	
	public String getType() {
		return type;
	}

	
	public String toString() {
		return "InLineGrammar [grammarId=" + grammarId + ", grammar=" + grammar +", modal=" + modal + ", params=" + params +", type=" + type + "]";
	}

	/**
	 * Inline grammars carry no mode, so GrammarManager.isSRG recognizes them only by a type of
	 * application/srgs+xml.
	 */
	public String getMode() {
		return null;
	}

}
