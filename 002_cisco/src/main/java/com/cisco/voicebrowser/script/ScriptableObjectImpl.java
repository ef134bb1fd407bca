package com.cisco.voicebrowser.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

///////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Provide a base class that extends the Script Executor ScriptableObject class.
//  This class simply implements some utility methods that all extended classes will
//  inherit.
//
///////////////////////////////////////////////////////////////////////////////////////////////////////
public class ScriptableObjectImpl extends ScriptableObject {
    private static final long serialVersionUID = -6530753295134163996L;

    /**
     * This is the text after the last dot of Class.toString(). For example "class
     * com.cisco.voicebrowser.script.ScopeObj" gives "ScopeObj", and a nested class keeps its
     * "Outer$Inner" form.
     */
    private String
        sClassName = this.getClass().toString().substring(
            this.getClass().toString().lastIndexOf(".")+1
        );

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  InterfaceName   : getClassName
    //  Parameters      : none
    //
    //  Description :
    //          Mandatory method for identifying the class name.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public String       getClassName  ()
    {
        return sClassName;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  InterfaceName   : defineReadOnlyProperty
    //  Parameters      :
    //      sName   -   Property name.
    //      oValue  -   Property value.
    //
    //  Description :
    //          This method defines a 'read-only' property.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void        defineReadOnlyProperty
    (
        String          sName,
        Object          oValue
    )
    {   // Set the initial value.
        // A Java null is stored as JavaScript undefined, so scripts see undefined rather than
        // null.
        Object sScriptValue = null == oValue ?
            Context.getUndefinedValue()      : oValue;
        // Call the base class method.
        super.defineProperty(sName, sScriptValue, ScriptableObject.READONLY);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  InterfaceName   : definePermanentProperty
    //  Parameters      :
    //      sName   -   Property name.
    //      oValue  -   Property value.
    //
    //  Description :
    //          This method defines a 'permanent' property.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void        definePermanentProperty
    (
        String      sName,
        Object      oValue
    )
    {   // Set the initial value.
        Object sScriptValue = null == oValue ?
            Context.getUndefinedValue()      : oValue;
        // Call the base class method.
        super.defineProperty(sName, sScriptValue, ScriptableObject.PERMANENT);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  InterfaceName   : getDefaultValue
    //  Parameters      : none
    //
    //  Description :
    //          Returns the default value to be output when the script engine attempts to convert this
    //      class instance to a 'String' object.
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public Object      getDefaultValue
    (
        Class       sHint
    )
    {   String sDefaultValue = "[object " + sClassName + "]";
        // The hint is ignored; every conversion yields "[object " + simple class name + "]".
        return  sDefaultValue;
    }
	
	/**
	 * Gets value of property with given name.
	 * For compound properties gets value of last object in chain.
	 * 
	 * @param	name	name of the property whose value to return.
	 * @return	value of the property
	 * @see ScriptableObject
	 */
	public Object get(String name) {
		// Walks a dotted path such as "a.b": "a" is looked up here and "b" is looked up in the
		// result.
		Object object = this;
		String property = name;
		int strStrt = 0;
		int strEnds = property.indexOf('.');
		// if name doesn't contain a dotted expression call the default implementation of get
		if (-1 == strEnds) {
			return super.get(property, this);
		}
		// object chain is specified, make sure each object exists before calling 'get' on it
		while (object instanceof Scriptable && strStrt <= name.length()) {
			property = name.substring(strStrt, strEnds);
			object = (((Scriptable) object).has(property, (Scriptable) object)) ? ((Scriptable) object).get(
					property, (Scriptable) object)
					: Scriptable.NOT_FOUND;
			strStrt = strEnds + 1;
			// The next segment ends at the following dot, or at the end of the name when no dot is
			// left.
			strEnds = (-1 != name.indexOf('.', strStrt)) ? name.indexOf('.', strStrt) : name.length();
		}
		return object;
	}
    
	/**
	 * Used by inherited classes to set default value of property to undefined.
	 */
	public void setUndefinedProperty(String propertyName) {
		// DONTENUM keeps the undefined placeholder out of for-in enumeration; the property stays
		// writable.
		super.defineProperty(propertyName, Context.getUndefinedValue(), ScriptableObject.DONTENUM);
	}

}
