/*
 * Pairs a queued prompt with the parameters it was appended with; addAllPrompt can still modify
 * those parameters in place.
 */
package com.cisco.voicebrowser.wf;

import com.cisco.dialogservices.DialogParameters;
import com.cisco.prompt.Playable;

/**
 * Data wrapper for the Prompts played
 *
 */

class PromptData {

	
	 private Playable prompt;
	 private DialogParameters params;
	 
	public PromptData(Playable prompt, DialogParameters params) {
		this.prompt = prompt;
		this.params = params;
	}
	
	public Playable getPrompt(){
		return prompt;
	}
	
	public DialogParameters getParams(){
		return params;
	}
}
