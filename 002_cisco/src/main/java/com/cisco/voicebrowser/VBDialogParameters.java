/*
 * Converts string-valued dialog settings into typed parameters and stores them through the
 * inherited setters. Static key sets classify known names as millisecond times, second counts,
 * integers, booleans, floats or single characters. setTypedParam checks these sets in that order
 * and stores any other key as a string. The "inputmodes" key is handled on its own and becomes two
 * boolean flags. The copying constructor replays the parent's entries through setParam, so the new
 * object starts with the parent's values.
 */
package com.cisco.voicebrowser;

import com.cisco.dialogservices.DialogParameters;
import com.cisco.voicebrowser.util.VBUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class VBDialogParameters extends DialogParameters {
    /**
     * Key-name sets that decide how setTypedParam parses a value. They are filled once in the
     * static block and only read afterwards.
     */
    private static Set intParameters, millisecParameters, secParameters, boolParameters,
                       floatParameters, charParameters;

    static {
        intParameters = null;
        intParameters = new HashSet(1);
        intParameters.add("nbest.limit");

        millisecParameters = null;
        millisecParameters = new HashSet(8);
        millisecParameters.add("complete.timeout");
        millisecParameters.add("fetch.timeout");
        millisecParameters.add("incomplete.timeout");
        millisecParameters.add("interdigit.timeout");
        millisecParameters.add("no.input.timeout");
        millisecParameters.add("term.timeout");
        millisecParameters.add("record.timeout");
        millisecParameters.add("max.speech.timeout");

        secParameters = null;
        secParameters = new HashSet(3);
        secParameters.add("grammar.max.age");
        secParameters.add("grammar.max.stale");
        secParameters.add("grammar.min.fresh");

        boolParameters = null;
        boolParameters = new HashSet(5);
        boolParameters.add("barge.in");
        boolParameters.add("record.beep");
        boolParameters.add("record.dtmf.term");
        boolParameters.add("type.ahead.flush");
        boolParameters.add("com.cisco.secureLogging");

        floatParameters = null;
        floatParameters = new HashSet(4);
        floatParameters.add("confidence.level");
        floatParameters.add("grammar.weight");
        floatParameters.add("sensitivity");
        floatParameters.add("speed.vs.accuracy");

        charParameters = null;
        charParameters = new HashSet(1);
        charParameters.add("term.char");
    }

    /**
     * Entries are copied with the untyped setParam, so the parent's values are stored as they are
     * and do not pass through the checks in setTypedParam.
     */
    public VBDialogParameters(DialogParameters parent) {
        // Copy the parent's setup into me
        Iterator iter = parent.getParameterIterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            setParam((String)entry.getKey(), entry.getValue());    
        }
    }

    public VBDialogParameters() { }
    
    /*
     * Parses a space-separated list of "dtmf" and/or "voice" and sets the
     * corresponding input mode flags.
     */
    private void setInputModes(String values) throws VBExecutionException {
        // These are counters rather than flags so that a repeated token can be caught: "dtmf dtmf"
        // makes dtmfMode 2 and is rejected below.
        int dtmfMode = 0, voiceMode = 0;
        
        // Null or empty input sets both counters to 1, but the setBooleanParam calls are only in
        // the else branch, so no flag is stored on this path.
        if ((values == null) || (values.length() == 0)) {
            dtmfMode = voiceMode = 1;
        } else {
            values = values.toLowerCase();
            // The default StringTokenizer delimiters split on spaces, tabs and line breaks. After
            // the toLowerCase call, the error messages show the lowercased text.
            StringTokenizer st = new StringTokenizer(values);
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if ("dtmf".equalsIgnoreCase(s)) {
                    ++dtmfMode;
                } else if ("voice".equalsIgnoreCase(s)) {
                    ++voiceMode;
                } else {
                    throw new VBExecutionException("Illegal inputmodes format: " + values);
                }
                
                /* You can only declare dtmf/voice once */
                if (dtmfMode > 1 || voiceMode > 1) {
                    throw new VBExecutionException("Illegal inputmodes format: " + values);                    
                }
            }
            // For example, "voice" stores dtmf.input.mode false and voice.input.mode true.
            setBooleanParam("dtmf.input.mode", dtmfMode != 0);
            setBooleanParam("voice.input.mode", voiceMode != 0);        
        }
    }

    /** Set the value of a parameter of an object. 
     *
     * @param key the name of the parameter
     * @param value the new value of the parameter
     *
     * @throws VBExecutionException if the value is of the wrong type
     * for the key.
     */
    public void setTypedParam(String key, String value) 
            throws VBExecutionException {
        // "inputmodes" is tested before the empty-value check, so an empty inputmodes value goes
        // to setInputModes and not to setEmptyParam.
        if ("inputmodes".equals(key)) {
            setInputModes(value);
        
        /* Empty values are always OK */
        } else if (value != null && value.length() > 0) {
            // The outer catch turns a NumberFormatException from Integer.parseInt or
            // Float.parseFloat into a VBExecutionException that names the key and the value.
            try {
                if (millisecParameters.contains(key)) {
                    try {
                        // The cast truncates the parsed result to int. A NumberFormatException
                        // here is caught by the inner handler first, so it gets the time-specific
                        // message.
                        int i = (int)VBUtils.parseCSS2Time(value);
                        setIntParam(key, i);
                    } catch (NumberFormatException nfe) {
                        throw new VBExecutionException("Illegal time designator " +
                                                     value + ", key=" + key, nfe);
                    }

                } else if (secParameters.contains(key) ||
                           intParameters.contains(key)) {
                    // Strip a leading plus sign (+) before parsing.
                    if (value.charAt(0) == '+') {
                        value = value.substring(1);
                    }
                    // Second-count and integer keys share this path. For example,
                    // "grammar.max.age" with "+30" stores 30, while "1.5" throws
                    // NumberFormatException and is wrapped by the outer catch.
                    setIntParam(key, Integer.parseInt(value));

                } else if (boolParameters.contains(key)) {
                    // The match ignores case, so "TRUE" is accepted, while "yes" or "1" is
                    // rejected.
                    if ("true".equalsIgnoreCase(value)) {
                        setBooleanParam(key, true);
                    } else if ("false".equalsIgnoreCase(value)) {
                        setBooleanParam(key, false);
                    } else {
                        throw new VBExecutionException("Illegal boolean value '" +
                                value + "', key=" + key);
                    }

                } else if (floatParameters.contains(key)) {
                    if (value.charAt(0) == '+') {
                        value = value.substring(1);
                    }
                    setFloatParam(key, Float.parseFloat(value));
                }
                else if (charParameters.contains(key)) {
                    // Only the first character is kept, so "#9" stores '#'.
                    setCharParam(key, value.charAt(0));
                }
                else {
                    // This must be a string parameter.
                    setStringParam(key, value);
                }
            } catch (NumberFormatException nfe) {
                throw new VBExecutionException("Illegal number format for: " +
                                     "key=" + key + ", value=" + value, nfe);
            }
        } else {
            // This branch is reached by a null or empty value for any key other than inputmodes.
            setEmptyParam(key);
        }
    }
}
