/*
 * Form field variable: its value goes into the dialog scope under the field name, while
 * recognition details are stored as properties on this object.
 */
package com.cisco.voicebrowser.script;

public class FieldVar extends FormVar {
    private static final long serialVersionUID = 8760594499781353824L;

    public FieldVar(ScopeObj dlgScope, String name) {
        super(dlgScope, name);
    }

    public void setValue(Object value) {
        this.dlgScope.put(this.name, this.dlgScope, value);
    }

    public void setInterpretation(Object value) {
        this.put("interpretation", this, value);
    }

    /**
     * Parses the string into a Double, so "0.85" is stored as 0.85. Text that is not a number
     * throws NumberFormatException.
     */
    public void setConfidence(String value) {
        this.put("confidence", this, Double.valueOf(Double.parseDouble(value)));
    }

    public void setUtterance(String value) {
        this.put("utterance", this, value);
    }

    public void setInputmode(String value) {
        this.put("inputmode", this, value);
    }

    public void setRecording(String value) {
        this.put("recording", this, value);
    }

    /**
     * Stored boxed as a Long, as is the duration below.
     */
    public void setRecordingSize(long value) {
        this.put("recordingsize", this, Long.valueOf(value));
    }

    public void setRecordingDuration(long value) {
        this.put("recordingduration", this, Long.valueOf(value));
    }
}
