/*
 * Script object type whose only member reports the class name "InstanceSlot".
 */
package com.cisco.voicebrowser.script;

public class InstanceSlot extends ScriptableObjectImpl {
    private static final long serialVersionUID = 1L;

    public String getClassName() {
        return "InstanceSlot";
    }
}
