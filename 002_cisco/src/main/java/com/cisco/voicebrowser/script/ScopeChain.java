package com.cisco.voicebrowser.script;

////////////////////////////////////////////////////////////////////////////////////
//
//     The class is used by ECMAScript interpreter to keep track of the scope chain.
//
////////////////////////////////////////////////////////////////////////////////////
public class ScopeChain {
	private ScopeObj currentScope;
	/**
	 * Slots are indexed by the JsScript scope constants, so every constant must be below 5.
	 */
	private ScopeObj scopeObj[] = new ScopeObj[5];
	
	public ScopeChain(ScopeObj sessionScope) {
        // session level global scope always exists
        scopeObj[JsScript.SESSION_SCOPE] = sessionScope;
        currentScope = sessionScope;
	}
	
	public void enterScope(int scope, ScopeObj newScope) {
		scopeObj[scope] = newScope;
		currentScope = newScope;
	}
	
	/**
	 * Falls back to the next lower slot, so the current scope is null if that level was never
	 * entered.
	 */
	public void exitScope(int scope) {
		// remove above scope from scope chain
		currentScope = scopeObj[scope-1];
		scopeObj[scope] = null;
	}
	
	public ScopeObj getScopeObj(int scope) {
		return scopeObj[scope];
	}
	
	public ScopeObj getCurrentScope() {
		return currentScope;
	}
}
