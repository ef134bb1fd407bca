/*
 * Builds a script object whose one property, gtd, is a constructor function backed by GtdNew's
 * gtdCtor method, with a new GtdNew as its prototype. The object is then sealed so scripts cannot
 * add or remove properties. If the method lookup fails, a stack trace is printed and the object is
 * left without gtd and unsealed.
 */
package com.cisco.voicebrowser.script.gtd;

import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;

public class ObjClassObj extends ScriptableObjectImpl {

	private static final long serialVersionUID = -235067658440121871L;
	private static final String GTD_CTOR_NAME = "gtdCtor";
	private static final String GTD = "gtd";
	/**
	 * The (Context, Object[], Function, boolean) signature is the form Rhino's FunctionObject
	 * accepts for a variable-argument constructor.
	 */
	private static final Class[] gtdCtorParms = { Context.class, Object[].class, Function.class, Boolean.TYPE };

	public ObjClassObj() {
		super();
		try {
			Method ctorMember = GtdNew.class.getDeclaredMethod(GTD_CTOR_NAME, gtdCtorParms);
			GtdNew proto = new GtdNew();
			FunctionObject func = new FunctionObject(GTD, ctorMember, this);
			func.addAsConstructor(this, proto);
			definePermanentProperty(GTD, func);
			sealObject();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getClassName() {
		return "objclass";
	}

}
