/*
 * Script "com" object whose read-only "cisco" property holds a ComCiscoObj built from the given
 * parameters.
 */
package com.cisco.voicebrowser.script;

public class ComObj extends ScriptableObjectImpl {
    private static final long serialVersionUID = -235067658440121871L;

    public ComObj() {
    }

    public ComObj(Object parameters) {
        this.defineReadOnlyProperty("cisco", new ComCiscoObj(parameters));
        this.sealObject();
    }

    /**
     * Rhino's jsConstructor hook for construction from script, defining the same property as the
     * one-argument constructor.
     */
    public void jsConstructor(Object parameters) {
        this.defineReadOnlyProperty("cisco", new ComCiscoObj(parameters));
        this.sealObject();
    }

    public String getClassName() {
        return "com";
    }
}
