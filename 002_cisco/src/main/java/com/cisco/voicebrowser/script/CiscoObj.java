/*
 * Builds a sealed script object with a read-only "asravailable" flag taken from the adapter's ASR
 * support. The two-argument constructor also adds one read-only property per entry of the
 * parameter map. sealObject is called last, after every property is defined.
 */
package com.cisco.voicebrowser.script;

import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.core.DialogServicesAdapter;

import java.util.Iterator;
import java.util.Map;

public class CiscoObj extends ScriptableObjectImpl {
    private static final long serialVersionUID = -235067658440121871L;
    DialogServicesAdapter dialogServicesAdapter;

    /**
     * A null map yields only "asravailable". Map keys are treated as String property names.
     */
    public CiscoObj(DialogServicesAdapter dialogServicesAdapter, Map parameters) throws VBExecutionException {
        this.dialogServicesAdapter = dialogServicesAdapter;
        this.defineReadOnlyProperty("asravailable", Boolean.valueOf(this.dialogServicesAdapter.isASRSupported()));
        if(parameters != null) {
            Iterator it = parameters.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry)it.next();
                this.defineReadOnlyProperty(entry.getKey(), entry.getValue());
            }
        }

        this.sealObject();
    }

    public CiscoObj(DialogServicesAdapter dialogServicesAdapter) throws VBExecutionException {
        this.dialogServicesAdapter = dialogServicesAdapter;
        this.defineReadOnlyProperty("asravailable", Boolean.valueOf(this.dialogServicesAdapter.isASRSupported()));
        this.sealObject();
    }
}
