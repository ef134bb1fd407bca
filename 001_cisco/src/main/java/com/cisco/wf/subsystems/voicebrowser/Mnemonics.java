package com.cisco.wf.subsystems.voicebrowser;

/**
 * Message mnemonics of the voice browser subsystem's log catalog. The catalog names its messages
 * inline, so this holds nothing; the severities it uses come from Constants.
 */
public interface Mnemonics {
}
