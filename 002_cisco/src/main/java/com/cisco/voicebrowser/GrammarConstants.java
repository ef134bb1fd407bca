/*
 * Shared string constants for grammar handling: MIME types for regex and SRGS grammars, input mode
 * names in both orders, and prefixes for static and builtin grammar URIs.
 */
package com.cisco.voicebrowser;

public interface GrammarConstants {

    String REGEX_GRAMMAR = "application/grammar+regex";
    String SRGS_GRAMMAR = "application/srgs+xml";

    String DTMF_VOICE = "dtmf voice";
    String VOICE_DTMF = "voice dtmf";
    String VOICE = "voice";
    String GRAMMAR = "grammar";
    String TRANSCRIBE = "transcribe";
    String SPEECH = "speech";
    String DTMF = "dtmf";
    String STATIC_STRING = "static";

    String STATIC_GRAMMAR_STRING = "static:";
    String BUILTIN_GRAMMAR = "builtin:grammar/";
    String BUILTIN_DTMF = "builtin:dtmf/";
    String BUILTIN_SPEECH = "builtin:speech/";
}
