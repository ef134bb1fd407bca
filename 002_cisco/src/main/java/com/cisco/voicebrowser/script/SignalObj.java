/*
 * Wraps a parameter map as a script object that exposes a read-only gtdlist property built from
 * it, then seals itself so no property can be added or changed.
 */
package com.cisco.voicebrowser.script;

import com.cisco.voicebrowser.script.gtd.GtdList;

import java.util.Map;

public class SignalObj extends ScriptableObjectImpl
{
    private static final long serialVersionUID = -235067658440121871L;

    public SignalObj(Map<String, Object> parameters)
    {
        GtdList gtdList = new GtdList();
        gtdList.initialize(parameters);
        defineReadOnlyProperty("gtdlist", gtdList);
        sealObject();
    }
}
