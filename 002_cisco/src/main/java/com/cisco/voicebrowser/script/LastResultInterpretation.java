/*
 * Holds one recognition interpretation as a script object; its setters store interpretation,
 * confidence, utterance and inputmode as plain properties that JavaScript reads by name.
 */
package com.cisco.voicebrowser.script;

public class LastResultInterpretation extends ScriptableObjectImpl
{    
    private static final long serialVersionUID = 6850803311037264180L;
    
    /**
     * The default constructor will be used by the Rhino Context
     */
    public LastResultInterpretation()
    {
    }
    
    public void setInterpretation(Object interpretation)
    {
        put("interpretation", this, interpretation );
    }
    
    public void setConfidence(String confidence)
    {
        // The string is parsed into a Double, so "0.85" is stored as 0.85; non-numeric text throws
        // NumberFormatException and a null throws NullPointerException.
        put("confidence", this, Double.valueOf(Double.parseDouble(confidence)));
    }
    
    public void setUtterance(String utterance)
    {
        put("utterance", this, utterance);
    }
    
    public void setInputmode(String inputmode)
    {
        put("inputmode", this, inputmode);
    }
    
    public String getClassName()
    {
    	return "LastResultInterpretation";
    }
}
