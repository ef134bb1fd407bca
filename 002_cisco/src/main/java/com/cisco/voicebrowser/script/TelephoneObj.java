package com.cisco.voicebrowser.script;

import com.cisco.voicebrowser.VBExecutionException;

import java.util.Map;

///////////////////////////////////////////////////////////////////////////////////////////////////////
//	TelephoneObj 
//
//  Objective: 
//		Represents a telephone object
//
///////////////////////////////////////////////////////////////////////////////////////////////////////
public class TelephoneObj extends ScriptableObjectImpl
{
    private static final long serialVersionUID = -235067658440121871L;

    /**
     * Constructor
     * 
     * @param oSessionEnv - this parameter defines the context and environment of a user session
     */
    public TelephoneObj(Map<String, Object> oSessionEnv) throws VBExecutionException
    {   if (null != oSessionEnv) {
            // A missing CALL_ANI entry gives ani the value undefined.
            defineReadOnlyProperty("ani", oSessionEnv.get("CALL_ANI"));
        }
    	
        sealObject();
    }
}
