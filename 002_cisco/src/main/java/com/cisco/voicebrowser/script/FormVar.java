/*
 * Form variable whose defined state is kept in the dialog scope under its name. The shadow name is
 * the name followed by "$".
 */
package com.cisco.voicebrowser.script;

import org.mozilla.javascript.Context;

public class FormVar extends ScriptableObjectImpl {
    private static final long serialVersionUID = 7882403635441872331L;
    protected String name;
    protected String shadowName;
    protected ScopeObj dlgScope;

    public FormVar(ScopeObj dlgScope, String name) {
        this.dlgScope = dlgScope;
        this.name = name;
        this.shadowName = name + "$";
        // Creating a FormVar sets any existing scope value of that name to undefined.
        this.setDefined(false);
    }

    public String getName() {
        return this.name;
    }

    public String getShadowName() {
        return this.shadowName;
    }

    /**
     * Any scope value other than not-found or undefined counts as defined, such as the placeholder
     * string stored by setDefined(true).
     */
    public boolean isDefined() {
        Object value = this.dlgScope.get(this.name, this.dlgScope);
        return value != NOT_FOUND && value != Context.getUndefinedValue();
    }

    public void setDefined(boolean defined) {
        this.dlgScope.put(this.name, this.dlgScope, defined?"\"_defined\"":Context.getUndefinedValue());
    }

    /**
     * Same as the constructor's reset to undefined.
     */
    public void clear() {
        this.setDefined(false);
    }
}
