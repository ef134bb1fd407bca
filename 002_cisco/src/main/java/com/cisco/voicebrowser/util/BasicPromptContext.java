package com.cisco.voicebrowser.util;

import com.cisco.prompt.PromptContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A prompt context for the console browser: named values for the prompts (tts_server,
 * tts_unique_id, ...), the speak completion cause code and the speech server error of the last
 * prompt. Prompts are resolved on other threads, so every member is thread-safe.
 */
public class BasicPromptContext implements PromptContext {

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());
    private volatile String speechServerErrorResponse = null;
    private volatile int speakCauseCode = 0;

    public BasicPromptContext() {
    }

    /**
     * Stores a named value (null is allowed).
     *
     * @return the value the name had before, or null
     */
    public Object put(String name, Object value) {
        return values.put(name, value);
    }

    /**
     * @return false: the console context never asks HTTP prompts to stop fetching
     */
    public boolean getHttpPromptCleanUpRequired() {
        return false;
    }

    public void setSpeechServerErrorResponse(String response) {
        this.speechServerErrorResponse = response;
    }

    public void setSpeakCauseCode(int causeCode) {
        this.speakCauseCode = causeCode;
    }

    /**
     * @return the cause code last set, 0 when none
     */
    public int checkSpeakCauseCode() {
        return speakCauseCode;
    }

    public String toString() {
        return "BasicPromptContext" + values + (speechServerErrorResponse != null
            ? " speechServerError=" + speechServerErrorResponse : "");
    }
}
