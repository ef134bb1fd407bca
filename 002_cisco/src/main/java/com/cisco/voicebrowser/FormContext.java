/*
 * Keeps the variables of one form in two places. A Hashtable maps each name to its FormVar, and
 * the Rhino scope dlgScope holds the values that scripts see. defineVarByExpr evaluates the
 * initial expression and fills both according to the item kind. The lookup methods read the table
 * or the scope, depending on what they need. Definition errors are raised as error.semantic
 * events.
 */
package com.cisco.voicebrowser;

import com.cisco.voicebrowser.script.FieldVar;
import com.cisco.voicebrowser.script.FormVar;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.ObjectVar;
import com.cisco.voicebrowser.script.RecordVar;
import com.cisco.voicebrowser.script.ScopeObj;
import com.cisco.voicebrowser.script.SubdialogVar;
import com.cisco.voicebrowser.script.TransferVar;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;

public class FormContext
{
    /**
     * Item kinds passed to defineVarByExpr; any other value makes it throw
     * IllegalArgumentException.
     */
    public static final int FIELD = 1;
    public static final int RECORD = 2;
    public static final int TRANSFER = 3;
    public static final int OBJECT = 4;
    public static final int SUBDIALOG = 5;
    public static final int BLOCK = 6;
    public static final int INITIAL = 7;

    private VBContext ctx;
    private JsScript script;
    private ScopeObj dlgScope;
    /**
     * Filled only by defineVarByExpr. isVarDefined, getFormVar and clearVar look names up here,
     * while values are read from dlgScope.
     */
    Hashtable formVars = new Hashtable();

    public FormContext(VBContext ctx, ScopeObj dlgScope)
    {
        this.ctx = ctx;
        this.script = ctx.getScript();
        this.dlgScope = dlgScope;
    }

    /**
     * Returns false for names that were never defined through defineVarByExpr; otherwise it defers
     * to the FormVar's own state.
     */
    public boolean isVarDefined(String name)
    {
        FormVar fv = (FormVar) formVars.get(name);
        if (fv == null) return false;
        return fv.isDefined();
    }

    /**
     * Reads the value from the scope, not from the FormVar table, and converts it with Rhino's
     * toString rules. A name missing from the scope raises error.semantic.
     */
    public String getVarStringValue(String name) throws VBExecutionException
    {
        Object value = dlgScope.get(name, dlgScope);
        if (value == dlgScope.NOT_FOUND)
        {
            throw new VBEvent("Form variable not defined: "+name, "error.semantic");
        }
        try
        {
            String s = Context.toString(value);
            return s;
        }
        catch (Exception e)
        {
            throw new VBExecutionException("Error: getVarStringValue("+name+")", e);
        }
    }

    /**
     * Checks in this order: a duplicate name in the scope, then an invalid identifier, then
     * evaluation of expr. An unknown type throws only after evaluation but before anything is
     * stored, so the table and the scope stay unchanged.
     */
    public void defineVarByExpr(int type, String name, String expr, int lineno) throws VBExecutionException
    {
        if (dlgScope.has(name, dlgScope))
        {
            throw new VBEvent("Form variable already defined: "+name, "error.semantic");         
        }
        if (! JsScript.isIdentifier(name))
        {
            throw new VBEvent("Invalid identifier: "+name, "error.semantic");
        }
        // A null or empty expression leaves the value as JavaScript undefined.
        Object value = Context.getUndefinedValue();
        if (expr != null && expr.length() > 0)
        {
            value = script.eval(expr, lineno);
        }
        FormVar fv = null;
        switch (type)
        {
            case FIELD:
            fv = new FieldVar(dlgScope, name);
            break;

            case RECORD:
            fv = new RecordVar(dlgScope, name);
            break;

            case TRANSFER:
            fv = new TransferVar(dlgScope, name);
            break;

            case OBJECT:
            fv = new ObjectVar(dlgScope, name);
            break;

            case SUBDIALOG:
            fv = new SubdialogVar(dlgScope, name);
            break;

            case BLOCK:
            fv = new FormVar(dlgScope, name);
            break;

            case INITIAL:
            fv = new FormVar(dlgScope, name);
            break;

            default:
            throw new IllegalArgumentException("Unknown form variable type: "+type);
        }
        formVars.put(name, fv);
        // What goes into the scope depends on the kind. Field, record and transfer items store the
        // value under the name and the FormVar under its shadow name. An object item stores the
        // FormVar itself. A subdialog stores the value if one was given, otherwise the FormVar.
        // Block and initial items store only the value.
        switch (type)
        {
            case FIELD:
            case RECORD:
            case TRANSFER:
            {
                dlgScope.put(name, dlgScope, value); // the form item var
                dlgScope.put(fv.getShadowName(), dlgScope, fv);
            }
            break;

            case OBJECT:
            {
                dlgScope.put(name, dlgScope, fv);
                ((ObjectVar)fv).setDefined(value != Context.getUndefinedValue());
            }
            break;

            case SUBDIALOG:
            {
                if (value != Context.getUndefinedValue())
                {
                    ((SubdialogVar)fv).setDefined(true);
                    dlgScope.put(name, dlgScope, value);
                }
                else
                {
                    dlgScope.put(name, dlgScope,fv);
                    ((SubdialogVar)fv).setDefined(false);
                }
            }
            break;

            case BLOCK:
            case INITIAL:
            {
                dlgScope.put(name, dlgScope, value);
            }
        }
    }

    /**
     * Throws error.semantic for an unknown name. A subdialog's FormVar is put back under its name,
     * replacing any value stored there.
     */
    public void clearVar(String name) throws VBExecutionException
    {
        FormVar fv = getFormVar(name);
        fv.clear();
        if (fv instanceof SubdialogVar)
        {
            dlgScope.put(name, dlgScope, fv);
        }
    }

    public Hashtable getFormVars()
    {
        return formVars;
    }

    public FormVar getFormVar(String name) throws VBEvent
    {
        FormVar fv = (FormVar) formVars.get(name);
        if (fv == null)
        {
            throw new VBEvent("Form item not defined: "+name, "error.semantic");
        }
        return fv;
    }

    /**
     * Unlike getFormVar, returns null for an unknown name instead of throwing.
     */
    public FormVar tryGetFormVar(String name) throws VBEvent
    {
        FormVar fv = (FormVar) formVars.get(name);
        return fv;
    }

    /**
     * Overwrites whatever is stored under the item's name in the scope.
     */
    public void setOptionValueProperty(String itemName, String optionValue)
    {
        dlgScope.put(itemName, dlgScope, optionValue);
    }
    public String getOptionValueProperty(String itemName)
    {
        Object value = dlgScope.get(itemName, dlgScope);
        // Both null and a missing name give null; any other value is cast to String.
        if (value != null && value != dlgScope.NOT_FOUND) return (String) value;
        return null;
    }

    /**
     * Lists the form variables with their values.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer("Form context: ");
        Enumeration e = getFormVars().elements();
        while(e.hasMoreElements())
        {
            FormVar fv = (FormVar)e.nextElement();
            String name = fv.getName();
            buf.append("\n  ").append(name).append("=");
            // A variable that fails to read appends the exception text in its place, so one
            // failure does not stop the listing.
            try
            {
                buf.append(getVarStringValue(name));
            }
            catch(VBExecutionException ex)
            {
                buf.append(ex);
            }
        }

        return buf.toString();
    }

}
