/*
 * Represents the last recognition result to scripts. It holds top-level fields such as utterance
 * and confidence, and it exposes an array of LastResultInterpretation objects through numeric
 * indexes. getLastResultObj builds an array of empty interpretations in the current JavaScript
 * scope and passes it, along with the count, to the JavaScript constructor, which records the
 * count as size and as the length property. Indexed reads are then served from that array, bounded
 * by size.
 */
package com.cisco.voicebrowser.script;

import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBExecutionException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class LastResultObj extends ScriptableObjectImpl
{    
    private static final long serialVersionUID = -9004500745576603353L;
    /**
     * Array of interpretation objects that indexed reads in get delegate to.
     */
    ScriptableObject lastResultInterpretations;
    int size;

  /**
   * The default constructor will be used by the Rhino Context
   */
    public LastResultObj()
    {
    }

    /**
     * Returns null when the context or current scope is missing. Both class names must already be
     * defined in that scope, as JsScript.loadLastResultObjects does.
     */
    public LastResultObj getLastResultObj(int length, VBContext ctx)
    {
        LastResultObj lastResultObj = null;
        
        Context con = ctx.getJSContext();
        ScopeObj scope = ctx.getJSCurrentScope();

        if (con != null && scope != null)
        {
            ScriptableObject lriArray = (ScriptableObject)con.newArray(
                scope,
                length);
            // add INTERPRETATIONS

            for (int loop = 0; loop < length; loop++)
            {
                lriArray.put(
                    loop,
                    lriArray,
                    con.newObject(
                        scope,
                        JsScript.LAST_RESULT_INTERPRETATION));
            }
            // Arguments for jsConstructor, in its parameter order: the count, then the
            // interpretation array.
            Object[] args = { length, lriArray };
            Scriptable o =
                con.newObject(scope, JsScript.LAST_RESULT_OBJ, args);
            lastResultObj = (LastResultObj)o;

        }

        return lastResultObj;
    }

    /**
     * Rhino calls this when scripts or newObject construct a LastResultObj. The length property
     * lets JavaScript code loop over the entries.
     */
    public void jsConstructor(
        int length,
        ScriptableObject inpInterps)
        throws VBExecutionException
    {
        if (inpInterps != null)
        {  
          lastResultInterpretations = inpInterps;
        }
        
        // size bounds the indexed reads in get. The two-argument constructor sets it the same way.
        size = length;
        
        put("length", this, Integer.valueOf(length));
    }
    
    public LastResultObj(int length, ScriptableObject l)
      throws VBExecutionException
    {
        if (l != null)
        {
            lastResultInterpretations = l;
        }
        size = length;
        
        put("length", this, Integer.valueOf(length));
    }

    public void setInterpretation(Object interpretation)
    {
        put("interpretation", this, interpretation);
    }

    public void setConfidence(String confidence)
    {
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

    public void setRecording(String recording)
    {
        put("recording", this, recording);
    }

    public void setRecordingSize(long size)
    {
        put("recordingsize", this, Long.valueOf(size));
    }

    public void setRecordingDuration(long duration)
    {
        put("recordingduration", this, Long.valueOf(duration));
    }

    public String getClassName()
    {
        return JsScript.LAST_RESULT_OBJ;
    }

    @Override
	public Object get(int index, Scriptable start)
	{
    	// Reads at indexes below size return the stored interpretation; otherwise NOT_FOUND makes
    	// Rhino treat the index as absent. For example, with size 2, index 2 gives NOT_FOUND
    	// without the array being consulted, and an empty slot also gives NOT_FOUND.
    	if ((index < size) && null != lastResultInterpretations.get(index, start))
    		return lastResultInterpretations.get(index, start);
    	else
	    	return NOT_FOUND;
	}
    
}
