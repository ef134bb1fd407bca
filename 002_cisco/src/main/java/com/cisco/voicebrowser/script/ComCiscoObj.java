/*
 * Builds the sealed "cisco" script object. It has "signal" only when the parameters are a Map and
 * always has "objclass".
 */
package com.cisco.voicebrowser.script;

import com.cisco.voicebrowser.script.gtd.ObjClassObj;

import java.util.Map;

public class ComCiscoObj extends ScriptableObjectImpl {
    private static final long serialVersionUID = -235067658440121871L;

    public ComCiscoObj(Object parameters) {
        if(parameters instanceof Map) {
            Map parms = (Map)parameters;
            this.defineReadOnlyProperty("signal", new SignalObj(parms));
        }

        this.defineReadOnlyProperty("objclass", new ObjClassObj());
        this.sealObject();
    }

    /**
     * Class name seen by scripts.
     */
    public String getClassName() {
        return "cisco";
    }
}
