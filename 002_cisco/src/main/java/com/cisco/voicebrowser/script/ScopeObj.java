package com.cisco.voicebrowser.script;

import org.mozilla.javascript.Scriptable;

////////////////////////////////////////////////////////////////////////////////////
//
// This class is a model for a JavaScript scope object, one per scope level
// of the scope chain.
//
////////////////////////////////////////////////////////////////////////////////////
public class ScopeObj extends ScriptableObjectImpl{
	private static final long serialVersionUID = -9023832791277560083L;
	private String name;
    /**
     * Defaults to true. Only the session scope consults it, and it blocks new names, not updates
     * to existing ones.
     */
    private boolean createNewVariable = true;
    private boolean hasRoot = false;

    public ScopeObj(String name){
        this.name = name;
    }

    @Override
    public Object getDefaultValue(Class typeHint) {
        return "[object " + name + "]";
    }

    /**
    *   The flag to control if a new scope variable can be created.
    *   @param b
    */
    public void setCreateNewVariableFlag(boolean b){
        createNewVariable = b;
    }

    public void setHasRootFlag(boolean b){
        hasRoot = b;
    }
    /**
    *   Put the variable into JavaScript object.
    *   There are two points need to pay attention here:
    *   1. May disallow to generate new var
    *   2. May need to copy the var to parent scope
    */
	@Override
    public void put(String name, Scriptable start, Object value) {
        // The check runs before the write, so a refused session-scope variable is never stored.
        if (this.name != null &&
            this.name.equalsIgnoreCase(JsScript.SCOPE_NAME[JsScript.SESSION_SCOPE]) &&
            !has(name, start) &&
            !createNewVariable) {
            throw new RuntimeException("variable " + name + " has not been declared");
        }
        super.put(name, start, value);
        // Document-scope writes are also made in the parent scope unless hasRoot is set. The
        // parent receives the same value object, not a copy made here.
        if (this.name != null &&
            this.name.equalsIgnoreCase(JsScript.SCOPE_NAME[JsScript.DOCUMENT_SCOPE]) &&
            !hasRoot){
            Scriptable parentScope = getParentScope();
            if(parentScope != null){
               parentScope.put(name, parentScope, value);
            }
       }
    }
}
