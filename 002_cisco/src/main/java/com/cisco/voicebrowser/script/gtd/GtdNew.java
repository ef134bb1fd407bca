package com.cisco.voicebrowser.script.gtd;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * new gtd implementation:
 * <ul>
 * <li>message_type : string</li>
 * <li>cgn: 
 * <ul>
 * <li>noa: int (2 digits)</li>
 * <li>cni: string</li>
 * <li>npi: int</li>
 * <li>pi: string</li>
 * <li>si:integer</li>
 * <li>#: array of int</li>
 * </ul>
 * </li>
 * <li>dis: 
 * <ul>
 * <li>info: string</li>
 * </ul>
 * </li>
 * <li>uus:
 * <ul>
 * <li>pd: int</li>
 * <li>dat: array of int</li>
 * </ul>
 * </li>
 * <li>ATP: array of chars</li>
 * <li>...</li>
 * </ul>
 *
 */
public class GtdNew extends GtdObject {
	private static final long serialVersionUID = -6530753295134163996L;
	public static final String CLASS_NAME = "gtd";
    
    public GtdNew() {
    }
    
    /**
     * Copies every parameter. message_type is shared as it is; every other parameter must be a
     * GtdParameterList and is copied into a new list. A null source gives an empty object.
     */
    public GtdNew(GtdObject obj) {
        if (obj == null) {
            return;
        }
        for (String parm : obj.getParameterList()) {
            if ("message_type".equals(parm)) {
                this.definePermanentProperty(parm, obj.get(parm));
                this.addParameter(parm);
            } else {
                GtdParameterList gtdParmList = (GtdParameterList) obj.get(parm);
                GtdParameterList newList = new GtdParameterList(gtdParmList);
                this.definePermanentProperty(parm, newList);
                this.addParameter(parm);
            }
        }
    }    
    
    public static GtdNew gtdCtor(Context cx, Object args[], Function ctorObj, boolean inNewExpr) {
        // A missing first argument, or one that is not a GtdObject, gives an empty gtd. Further
        // arguments are ignored.
        if ((args == null) || (args.length == 0) || !(args[0] instanceof GtdObject)) {
            return new GtdNew();
        } else {
            return new GtdNew((GtdObject) args[0]);
        }
    }
    
    @Override
    public String getClassName() {
        return CLASS_NAME;
    }
    
    @Override
    public Object get(String name, Scriptable start) {

        Object retValue = super.get(name, start);
        if (retValue != Scriptable.NOT_FOUND) {
            return retValue;
        }

        // Parameter names are case-sensitive: reading "CGN" creates its list, while "cgn" returns
        // NOT_FOUND.
        EGtdParameter parmType = EGtdParameter.getValue(name);
        if (parmType == EGtdParameter.UNKNOWN) {
            return retValue;
        }

        // a known parameter accessed for the first time gets a new, empty parameter list
        GtdParmListNew parmList = new GtdParmListNew(parmType);
        // Once the property is defined, the next read finds it through super.get, so each name
        // gets only one list.
        this.definePermanentProperty(name, parmList);
        this.addParameter(name);
        return parmList;
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        super.put(name, start, value);
        // Only message_type is recorded as a parameter here; other names stored by assignment are
        // not added.
        if ("message_type".equals(name)) {
            this.addParameter(name);
        }
    }
    
    @Override
    public Object getDefaultValue(Class typeHint) {
        return this.toString();
    }  

}
