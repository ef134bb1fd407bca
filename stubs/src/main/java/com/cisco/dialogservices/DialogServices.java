// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices;

import com.cisco.app.ApplicationException;
import com.cisco.app.ApplicationInterruption;
import com.cisco.grammar.Recognizable;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptException;

public interface DialogServices {
	void setParams(DialogParameters params) throws DialogServicesException, ApplicationException;

	DialogParameters getParams(DialogParameters params) throws DialogServicesException, ApplicationException;

	void activateGrammar(String grammarId, Recognizable grammar, boolean modal, DialogParameters params)
			throws UnsupportedGrammarException, DialogServicesException, ApplicationException;

	void activateBuiltInGrammar(String grammarId, String type, boolean modal, String mode, DialogParameters params)
			throws UnsupportedGrammarException, DialogServicesException, ApplicationException;

	void deactivateGrammar(String grammarId) throws GrammarNotFoundException;

	void deactivateGrammars();

	void play(DialogParameters params) throws ApplicationException, DialogServicesException;

	void playAndBargeIn(DialogParameters params) throws ApplicationException, DialogServicesException;

	void startPlay(DialogParameters params) throws ApplicationException, DialogServicesException;

	String playAndRecognize(DialogParameters params, FileAudioDocument document)
			throws ApplicationException, DialogServicesException;

	FileAudioDocument record(DialogParameters params) throws ApplicationException, DialogServicesException;

	void appendPrompt(Playable prompt, DialogParameters params) throws DialogServicesException, PromptException;

	void clearPrompts();

	void injectDTMF(String digits);

	void abortOperation(String reason);

	void abort(String reason);

	void abort(ApplicationException reason);

	void interrupt(ApplicationInterruption interruption);

	void endTransferAudioAbortableOperation();
}
