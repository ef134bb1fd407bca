/*
 * Common read-only view of a grammar, implemented by inline and built-in grammars so
 * GrammarManager can store and search both alike.
 */
package com.cisco.voicebrowser.grammar;

import com.cisco.dialogservices.DialogParameters;
import com.cisco.grammar.Recognizable;

/**
 * Interface for all grammars
 */
public interface Grammar {

	public String getGrammarUnqId();

	public String getType();
	
	public boolean isModal();
	
	public DialogParameters getParams();
	
	public String getMode();

	public Recognizable getGrammar();
}
