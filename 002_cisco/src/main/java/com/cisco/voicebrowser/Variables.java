package com.cisco.voicebrowser;

import java.util.Hashtable;

/**
 * This class manages different visibilities(scopes) of variables.
 * Five nested scopes are provided: session, application, document,
 * dialog and field.
 */

public class Variables
{
    private Hashtable sessionVariables;
    private Hashtable applicationVariables;
    private Hashtable documentVariables;
    private Hashtable dialogVariables;
    private Hashtable fieldVariables;

    public final static int SESSION_SCOPE     = 0;
    public final static int APPLICATION_SCOPE = 1;
    public final static int DOCUMENT_SCOPE    = 2;
    public final static int DIALOG_SCOPE      = 3;
    public final static int FIELD_SCOPE       = 4;
    public final static int INVALID_SCOPE     = -1;
    private int currentScope                 =  SESSION_SCOPE;

    public Variables()
    {
	sessionVariables     = new Hashtable();
	applicationVariables = new Hashtable();
	documentVariables    = new Hashtable();
	dialogVariables      = new Hashtable();
	fieldVariables       = new Hashtable();
    }

    /**
     * set current scope
     */

    public void setScope(int scope)
    {
	// Values other than the five scope constants, including INVALID_SCOPE, are ignored and leave
	// the scope and all tables unchanged.
	if ((scope == SESSION_SCOPE)     ||
	    (scope == APPLICATION_SCOPE) ||
	    (scope == DOCUMENT_SCOPE)    ||
	    (scope == DIALOG_SCOPE)      ||
	    (scope == FIELD_SCOPE))
	{
	    //
	    //  when switching to a less nested scope, create a new
	    //  variables table instance for every scope that is left.
	    //  When switching to a more nested scope there is no
	    //  need to call new.
	    //
	    int prevScope = currentScope;

	    currentScope = scope;
	    // Going outward, every scope left behind gets an empty table and the new scope keeps its
	    // own. Going from FIELD_SCOPE (4) to DOCUMENT_SCOPE (2) empties the field and dialog
	    // tables and keeps the document table.
	    for (; prevScope > currentScope; --prevScope)
	    {
		switch (prevScope)
		{
		case SESSION_SCOPE:
		    sessionVariables = new Hashtable();
		    break;
		case APPLICATION_SCOPE:
		    applicationVariables = new Hashtable();
		    break;
		case DOCUMENT_SCOPE:
		    documentVariables = new Hashtable();
		    break;
		case DIALOG_SCOPE:
		    dialogVariables = new Hashtable();
		    break;
		case FIELD_SCOPE:
		    fieldVariables = new Hashtable();
		    break;
		}
	    }
	}
    }

    /**
     * get current scope
     */

    public int getScope()
    {
	return currentScope;
    }

    /**
     * set a variable in the current scope
     */

    public void setVariable(String key, Object value)
    {
	// Hashtable rejects a null key or value with a NullPointerException. In INVALID_SCOPE the
	// value is dropped without notice.
	switch (currentScope)
	{
	case SESSION_SCOPE:
	    sessionVariables.put(key, value);
	    break;
	case APPLICATION_SCOPE:
	    applicationVariables.put(key, value);
	    break;
	case DOCUMENT_SCOPE:
	    documentVariables.put(key, value);
	    break;
	case DIALOG_SCOPE:
	    dialogVariables.put(key, value);
	    break;
	case FIELD_SCOPE:
	    fieldVariables.put(key, value);
	    break;
	default:
	    break;
	}
    }

    /**
     * look up a variable, starting at the current scope and
     * continuing outward to the session scope
     */

    public Object getVariable(String key)
    {
	int nextScope = currentScope;
	Object value = null;

	// Stops at the first scope that holds the key, so an inner binding hides an outer one. Returns
	// null when no scope has the key or the current scope is INVALID_SCOPE.
	while ((nextScope != INVALID_SCOPE) &&
	       (value == null))
	{
	    switch (nextScope)
	    {
	    case SESSION_SCOPE:
		value = sessionVariables.get(key);
		nextScope = INVALID_SCOPE;
		break;
	    case APPLICATION_SCOPE:
		value = applicationVariables.get(key);
		nextScope = SESSION_SCOPE;
		break;
	    case DOCUMENT_SCOPE:
		value = documentVariables.get(key);
		nextScope = APPLICATION_SCOPE;
		break;
	    case DIALOG_SCOPE:
		value = dialogVariables.get(key);
		nextScope = DOCUMENT_SCOPE;
		break;
	    case FIELD_SCOPE:
		value = fieldVariables.get(key);
		nextScope = DIALOG_SCOPE;
		break;
	    default:
		break;
	    }
	}
	return value;
    }

    /**
     * reset the current scope
     */

    public void resetScope()
    {
	// Empties only the current table and moves one scope outward. Resetting SESSION_SCOPE leaves
	// INVALID_SCOPE, where setVariable stores nothing until setScope is called again.
	switch (currentScope)
	{
	case SESSION_SCOPE:
	    currentScope = INVALID_SCOPE;
	    sessionVariables = new Hashtable();
	    break;
	case APPLICATION_SCOPE:
	    currentScope = SESSION_SCOPE;
	    applicationVariables = new Hashtable();
	    break;
	case DOCUMENT_SCOPE:
	    currentScope = APPLICATION_SCOPE;
	    documentVariables = new Hashtable();
	    break;
	case DIALOG_SCOPE:
	    currentScope = DOCUMENT_SCOPE;
	    dialogVariables = new Hashtable();
	    break;
	case FIELD_SCOPE:
	    currentScope = DIALOG_SCOPE;
	    fieldVariables = new Hashtable();
	    break;
	default:
	    break;
	}
    }
}
