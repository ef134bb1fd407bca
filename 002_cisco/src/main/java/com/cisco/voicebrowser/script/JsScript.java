/*
 * Wraps a Rhino JavaScript context and a chain of nested scopes (session, application, document,
 * dialog, anonymous) in which voice-browser scripts are evaluated. createGlobalScope must run
 * first. It enters the context, builds the session scope with the standard objects, a log
 * function, a browser cookie object and the DOM and last-result classes, and then starts a
 * ScopeChain on it. enterScope and exitScope add and remove the deeper levels, each new scope
 * parented on the level just above it, and the eval methods run source in whichever scope is
 * current. pushScopeChain and popScopeChain save and restore whole chains, and exitGlobalScope
 * drops the scopes and leaves the context.
 */
package com.cisco.voicebrowser.script;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBEvent;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.voicebrowser.script.dom.Attr;
import com.cisco.voicebrowser.script.dom.CharacterData;
import com.cisco.voicebrowser.script.dom.DOMExceptionConstants;
import com.cisco.voicebrowser.script.dom.Document;
import com.cisco.voicebrowser.script.dom.Element;
import com.cisco.voicebrowser.script.dom.NamedNodeMap;
import com.cisco.voicebrowser.script.dom.Node;
import com.cisco.voicebrowser.script.dom.NodeList;
import com.cisco.voicebrowser.script.dom.ProcessingInstruction;
import com.cisco.voicebrowser.script.gtd.GtdObject;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import org.mozilla.javascript.ClassDefinitionException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NotAFunctionException;
import org.mozilla.javascript.PropertyException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JsScript
{
    /**
     * The five level indices below also index SCOPE_NAME and the ScopeChain slots, and their order
     * matters because enterScope treats index - 1 as the parent level.
     */
    public static final int NUM_SCOPE = 5;
    public static final int SESSION = 0;
    public static final int APPLICATION = 1;
    public static final int DOCUMENT = 2;
    public static final int DIALOG = 3;
    public static final int ANONYMOUS = 4;
    public static final int SESSION_SCOPE = SESSION, APPLICATION_SCOPE = APPLICATION, DOCUMENT_SCOPE = DOCUMENT, DIALOG_SCOPE = DIALOG, ANONYMOUS_SCOPE = ANONYMOUS;

    /**
     * Indexed by the scope constants. Each name becomes the ScopeObj's name and, for every level
     * but anonymous, a variable in that scope that refers to the scope itself.
     */
    public static final String[] SCOPE_NAME =
    {
        "session",
        "application",
        "document",
        "dialog",
        "anonymous"
    };

    public static final String DEFINED = "\"_defined\"";
    public static final String LAST_RESULT_OBJ = "LastResultObj";
    public static final String LAST_RESULT_INTERPRETATION = "LastResultInterpretation";
    public static final String INSTANCE_SLOT = "InstanceSlot";

    /**
     * Shared by all instances. -999 is below Rhino's lowest valid level of -1, so it marks the
     * level as not yet read, and the first createContext loads it from configuration once.
     */
    private static int optimizationLevel = -999;
    public static final Object undefinedObj = Context.getUndefinedValue();
    public static final String UNDEFINED = "undefined";
    /**
     * Names that isIdentifier rejects. Only the keys are looked up, so every entry maps to the
     * same placeholder object.
     */
    private static Hashtable<String, Object> ecmaReservedWord;
    static
    {
        ecmaReservedWord = new Hashtable<String, Object>();
        Object obj = new Object();
        ecmaReservedWord.put("break", obj);
        ecmaReservedWord.put("else", obj);
        ecmaReservedWord.put("new", obj);
        ecmaReservedWord.put("var", obj);
        ecmaReservedWord.put("case", obj);
        ecmaReservedWord.put("finally", obj);
        ecmaReservedWord.put("return", obj);
        ecmaReservedWord.put("void", obj);
        ecmaReservedWord.put("catch", obj);
        ecmaReservedWord.put("for", obj);
        ecmaReservedWord.put("switch", obj);
        ecmaReservedWord.put("while", obj);
        ecmaReservedWord.put("continue", obj);
        ecmaReservedWord.put("function", obj);
        ecmaReservedWord.put("this", obj);
        ecmaReservedWord.put("with", obj);
        ecmaReservedWord.put("default", obj);
        ecmaReservedWord.put("if", obj);
        ecmaReservedWord.put("throw", obj);
        ecmaReservedWord.put("delete", obj);
        ecmaReservedWord.put("in", obj);
        ecmaReservedWord.put("try", obj);
        ecmaReservedWord.put("do", obj);
        ecmaReservedWord.put("instanceof", obj);
        ecmaReservedWord.put("typeof", obj);
        ecmaReservedWord.put("undefined", obj);
        ecmaReservedWord.put("abstract", obj);
        ecmaReservedWord.put("enum", obj);
        ecmaReservedWord.put("int", obj);
        ecmaReservedWord.put("short", obj);
        ecmaReservedWord.put("boolean", obj);
        ecmaReservedWord.put("export", obj);
        ecmaReservedWord.put("interface", obj);
        ecmaReservedWord.put("static", obj);
        ecmaReservedWord.put("byte", obj);
        ecmaReservedWord.put("extends", obj);
        ecmaReservedWord.put("long", obj);
        ecmaReservedWord.put("super", obj);
        ecmaReservedWord.put("char", obj);
        ecmaReservedWord.put("final", obj);
        ecmaReservedWord.put("native", obj);
        ecmaReservedWord.put("synchronized", obj);
        ecmaReservedWord.put("class", obj);
        ecmaReservedWord.put("float", obj);
        ecmaReservedWord.put("package", obj);
        ecmaReservedWord.put("throws", obj);
        ecmaReservedWord.put("const", obj);
        ecmaReservedWord.put("goto", obj);
        ecmaReservedWord.put("private", obj);
        ecmaReservedWord.put("transient", obj);
        ecmaReservedWord.put("debugger", obj);
        ecmaReservedWord.put("implements", obj);
        ecmaReservedWord.put("protected", obj);
        ecmaReservedWord.put("volatile", obj);
        ecmaReservedWord.put("double", obj);
        ecmaReservedWord.put("import", obj);
        ecmaReservedWord.put("public", obj);
        ecmaReservedWord.put("true", obj);
        ecmaReservedWord.put("false", obj);
    }

    private VBLog cLog = null;


    private Context ctx;
    private ScopeObj globalScope;
    private ScopeObj sessionScope;
    /**
     * Used as the source name by the String evaluations; the Reader overload of eval takes its own
     * name instead.
     */
    private String sourceName = ""; // for informational purpose only
    /**
     * Passed as the security domain to every evaluateString and evaluateReader call in this class.
     */
    private Object securityDomain = null;

    /**
     * Current chain of scopes. It is replaced by pushScopeChain and popScopeChain and set to null
     * by exitGlobalScope, so scope and eval methods work only between createGlobalScope and
     * exitGlobalScope.
     */
    ScopeChain sc;
    Stack<ScopeChain> scStack = new Stack<ScopeChain>();  // saved scope chains, see pushScopeChain()
    /**
     * Handed to the CookieHandler constructor in createGlobalScope; it stays null when the
     * one-argument constructor is used.
     */
    Browser brwsr;

    /************************************************************************
     * JsScript Constructors
     ************************************************************************/
    public JsScript(VBLog log)
    {
        cLog = log;
    }

    public JsScript(VBLog log, Browser b)
    {
        cLog = log;
        brwsr = b;
    }
    /************************************************************************
     * JsScript JavaScript class initialization
     ************************************************************************/

    /**
     * Create the context of script processing. Context keeps the optimizer level.
     */
    private Context createContext() throws VBExecutionException
    {
        Context ctx;

        // JavaScript initialization
        ctx = new Context();
        // Context.enter binds the context to the calling thread, and exitGlobalScope's
        // Context.exit is the matching call, so evaluation is expected on the same thread.
        ctx = Context.enter(ctx);

        // This block runs only until the level has been read once; after that, every new context
        // reuses the cached static value.
        if (optimizationLevel < -1)
        {
            PropConfig cfg =
                (PropConfig) Container
                    .getInstance()
                    .getConfig();

            // set optimizationLevel to default = 0
            optimizationLevel = 0;

            // Zero was assigned just before, so a malformed configured value leaves the default in
            // place, and the 0 argument covers a missing key.
            try
            {
                optimizationLevel = cfg.getIntegerParameter(
                        "com.cisco.voicebrowser.script.optimizationlevel", 0);
            }
            catch (NumberFormatException e)
            {
                logXdebug5( "JsScript.createContent() NumberFormatException",
                        e);
            }

            // Values below -1 are not valid Rhino levels, so a configured -5, for example, becomes
            // 0, while -1 (interpreted mode) is kept.
            if (optimizationLevel < -1)
                optimizationLevel = 0;

            if (cLog.isEnabled(VBLog.XDEBUG1))
            {
                cLog.trace(
                    "JsScript - optimization level: " + optimizationLevel);
            }
        }

        // Applied to every new context, including those created after the level was cached.
        ctx.setOptimizationLevel(optimizationLevel);
        return ctx;
    }

    Context getContext()
    {
        return ctx;
    }

    ScopeObj getGlobalScope()
    {
        return globalScope;
    }

    public Context getJSContext()
    {
        return ctx;
    }

    public ScopeObj getCurrentScope()
    {
        return sc.getCurrentScope();
    }

    /**
     * Creates the context and the session (global) scope with the standard
     * objects, the log function, the "browser" cookie handler and the
     * last result and DOM classes.
     */
    public void createGlobalScope() throws VBExecutionException
    {
        ctx = createContext();
        // The session scope is the global scope. It receives the standard objects, and it is later
        // stored as sessionScope and used as the base of the scope chain.
        globalScope = new ScopeObj(SCOPE_NAME[SESSION]);
        ctx.initStandardObjects(globalScope);

        try
        {
            String[] logNames = { "log" };
            // Exposes the static log method of this class as a global JavaScript function named
            // log, hidden from enumeration.
            globalScope.defineFunctionProperties(
                logNames,
                JsScript.class,
                ScriptableObjectImpl.DONTENUM);

            // Register CookieHandler class
            ScopeObj so = globalScope;
            ScopeObj.defineClass(globalScope, CookieHandler.class);
            Object args[] = { brwsr };
            // newObject calls the CookieHandler constructor registered just above with brwsr as
            // its single argument, and the result is bound to the global name browser.
            Scriptable cookieHandler = ctx.newObject(globalScope, "CookieHandler", args);
            globalScope.put("browser", globalScope, cookieHandler);
            // These classes must be defined on the global scope before scripts,
            // createObjectInScope or LastResultObj can construct them by name.
            loadLastResultObjects();
            initializeDomObjects();
        }
        catch (PropertyException e)
        {
            // At XDEBUG5 the full throwable is logged; otherwise only the message text is logged
            // before wrapping.
            logXdebug5(
                "JsScript: Cannot create system functions",
                e);
            throw new VBExecutionException(
                "JsScript: Cannot create system functions",
                e);
        }
        catch(Exception e)
        {
            // Any other reflection or class-definition failure is wrapped in the same way, without
            // the debug log.
            throw new VBExecutionException(
                "JsScript: Cannot create system functions",
                e);            
        }

        // sessionScope and globalScope name the same object, and the put makes session a
        // self-referencing variable, so scripts can write session.x.
        sessionScope = globalScope;
        sessionScope.put(SCOPE_NAME[SESSION], sessionScope, sessionScope);

        // Only the session level is filled at first, so enterScope(APPLICATION) has to run before
        // any deeper level can be entered.
        sc = new ScopeChain(globalScope);
    }
    
    /**
     * Registers the DOM wrapper classes and re-links the prototypes of Document, Element, Attr,
     * CharacterData and ProcessingInstruction to Node's prototype, so those objects inherit node
     * members in JavaScript. Node has to be defined before its prototype can be fetched for the
     * links.
     */
    private void initializeDomObjects() throws IllegalAccessException, InstantiationException, InvocationTargetException, ClassDefinitionException, PropertyException
    {
        ScriptableObject.defineClass(globalScope, NamedNodeMap.class);
        ScriptableObject.defineClass(globalScope, DOMExceptionConstants.class);
        ScriptableObject.defineClass(globalScope, NodeList.class);
        
        // Node
        ScriptableObject.defineClass(globalScope, Node.class);
        Scriptable nodeProto = ScriptableObject.getClassPrototype(globalScope, "Node");
        
        // Document
        ScriptableObject.defineClass(globalScope, Document.class);
        Scriptable documentProto = ScriptableObject.getClassPrototype(globalScope, "Document");
        documentProto.setPrototype(nodeProto);
        
        // Element
        ScriptableObject.defineClass(globalScope, Element.class);
        Scriptable elementProto = ScriptableObject.getClassPrototype(globalScope, "Element");
        elementProto.setPrototype(nodeProto);

        ScriptableObject.defineClass(globalScope, Attr.class);
        Scriptable attrProto = ScriptableObject.getClassPrototype(globalScope, "Attr");
        attrProto.setPrototype(nodeProto);
        
        ScriptableObject.defineClass(globalScope, CharacterData.class);
        Scriptable charProto = ScriptableObject.getClassPrototype(globalScope, "CharacterData");
        charProto.setPrototype(nodeProto);
        
        // ProcessingInstruction
        ScriptableObject.defineClass(globalScope, ProcessingInstruction.class);
        Scriptable procProto = ScriptableObject.getClassPrototype(globalScope, "ProcessingInstruction");
        procProto.setPrototype(nodeProto);
    }

    /**
     * Defines the three result classes under their class names. LastResultObj later constructs the
     * first two through JsScript.LAST_RESULT_OBJ and LAST_RESULT_INTERPRETATION.
     */
    private void loadLastResultObjects() throws IllegalAccessException, InstantiationException, InvocationTargetException, ClassDefinitionException, PropertyException
    {
        ScriptableObject.defineClass(globalScope, LastResultObj.class);
        ScriptableObject.defineClass(globalScope, LastResultInterpretation.class);
        ScriptableObject.defineClass(globalScope, InstanceSlot.class);
    }

    /************************************************************************
     * JsScript Scope behavior
     ************************************************************************/
    /**
     * After each new ScopeObj, the scope name are accessible from the variable name directly. 
     * (ex.APPLICATION scope object is named "application" in JavaScript.)
     */ 
    public ScopeObj enterScope(int scope)
    {
        // Only APPLICATION through ANONYMOUS can be entered, and the level above must already
        // exist. Entering DIALOG (3), for example, needs slot 2, the document scope, to be
        // non-null.
        if (scope < APPLICATION || scope > ANONYMOUS)
            throw new IndexOutOfBoundsException("scope: " + scope);
        if (sc.getScopeObj(scope - 1) == null)
            throw new NullPointerException("enterScope: Internal error scopeObj["
                    + (scope - 1)
                    + "] is null.");

        if (cLog.isEnabled(VBLog.XDEBUG1))
        {
            cLog.trace(
                "enterScope: "
                    + SCOPE_NAME[scope]);
        }

        // Every call creates a fresh, empty scope, so variables from an earlier scope at the same
        // level are not carried over.
        ScopeObj newScope = new ScopeObj(SCOPE_NAME[scope]);
        newScope.setParentScope(sc.getScopeObj(scope - 1));
        // The anonymous scope gets no self-named variable, so scripts cannot reach it by name.
        if (scope < ANONYMOUS)
            newScope.put(SCOPE_NAME[scope], newScope, newScope);
        sc.enterScope(scope, newScope);
        return newScope;
    }

    /**
     * Unlike enterScope, bad input only logs a warning and returns. A level can be exited only
     * when the level below it is empty, so scopes come off innermost first: exiting DOCUMENT while
     * DIALOG is still set does nothing, and ANONYMOUS has no lower level to check.
     */
    public void exitScope(int scope)
    {
        if (scope < APPLICATION || scope > ANONYMOUS)
        {
            cLog.trace("WARNING: JsScript.exitScope IndexOutOfBoundsException: "
                    + scope);
            return;
        }
        if (scope < ANONYMOUS && sc.getScopeObj(scope + 1) != null)
        {
            cLog.trace("WARNING: JsScript.exitScope Internal error scopeObj["
                    + (scope + 1)
                    + "] in not null.");
            return;
        }

        if (cLog.isEnabled(VBLog.XDEBUG1))
        {
            cLog.trace(
                "exitScope: "
                    + SCOPE_NAME[scope]);
        }

        sc.exitScope(scope);
    }

    public void exitGlobalScope()
    {
        // After this, any scope or eval call on this instance dereferences the null chain until
        // createGlobalScope runs again.
        globalScope = null;
        sc = null;
        Context.exit();
    }

    /**
     * Saves the current scope chain and starts a new one on the global scope;
     * popScopeChain() restores the saved chain.
     */
    public void pushScopeChain()
    {
        scStack.push(sc);
        // The new chain shares the same global session scope, so session variables stay visible
        // while the saved application and deeper scopes do not.
        sc = new ScopeChain(globalScope);
    }

    public void popScopeChain()
    {
        // Each call must pair with an earlier pushScopeChain; popping an empty Stack throws
        // EmptyStackException.
        sc = scStack.pop();
    }

    /************************************************************************
     * JsScript methods of evaluation
     ************************************************************************/
    /**
     * Evaluates the source in the current scope of the scope chain.
     */
    public Object eval(String source, int lineno) throws VBExecutionException
    {
        try
        {
            ScopeObj scope = sc.getCurrentScope();
            return ctx.evaluateString(
                scope,
                source,
                sourceName,
                lineno,
                securityDomain);
        }
        catch (EcmaError e)
        {
            // Script errors come back as a VBEvent named error.semantic, thrown through the
            // VBExecutionException clause. For an EcmaError the message includes the offending
            // source.
            throw new VBEvent("Error in eval(): " + source, e, "error.semantic");
        }
        catch (JavaScriptException e)
        {
            throw new VBEvent("Error in eval()", e, "error.semantic");
        }
    }

    /**
     * Unlike eval, this lets Rhino's JavaScriptException reach the caller instead of converting it
     * to an error.semantic event.
     */
    public Object evaluate(String source, int lineno) throws JavaScriptException 
    {
        ScopeObj scope = sc.getCurrentScope();
        return ctx.evaluateString( scope, source, sourceName, lineno, securityDomain);
    }
    
    /**
     * Evaluates the reader's content in the current scope of the scope chain.
     */
    public Object eval(Reader in, String sourceName)
        throws IOException, VBExecutionException
    {

        try
        {
            ScopeObj scope = sc.getCurrentScope();
            // Line numbering starts at 1, and for this call the sourceName argument takes the
            // place of the field.
            return ctx.evaluateReader(
                scope,
                in,
                sourceName,
                1,
                securityDomain);
        }
        catch (EcmaError e)
        {
            // Same event name as the String overload, but with an empty message.
            throw new VBEvent("", e, "error.semantic");
        }
        catch (JavaScriptException e)
        {
            throw new VBEvent("Error in eval()", e, "error.semantic");
        }
    }

    public boolean evalBool(String source, int lineno) throws VBExecutionException
    {
        Object result = eval(source, lineno);
        // Strings are parsed with Boolean.valueOf before JavaScript truthiness applies. The result
        // "false" gives false, "yes" also gives false, and "TRUE" gives true because the match
        // ignores case, whereas JavaScript would treat any non-empty string as true.
        if (result instanceof String)
            result = Boolean.valueOf((String)result);
        return Context.toBoolean(result);
    }

    public double evalNumber(String source, int lineno)
        throws VBExecutionException
    {
        Object result = eval(source, lineno);
        // Uses JavaScript number conversion, so a result of "abc" gives NaN and true gives 1.
        return Context.toNumber(result);
    }

    public String evalString(String source, int lineno)
        throws VBExecutionException
    {
        Object result = eval(source, lineno);
        return Context.toString(result);
    }

    public boolean isVarDefined(String source) throws VBExecutionException 
    {     
        // The source is evaluated with line -1 and compared by identity with the undefined value.
        // A null or any other result counts as defined, and an evaluation error surfaces as the
        // error.semantic VBEvent rather than as false.
        Object o =  eval (source, -1);
        if (o == getUndefinedValue())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void declareVar( String name, Object initValue)
    {
        // The value goes straight into the current scope's properties without parsing, and a Java
        // null becomes undefined, so JavaScript null cannot be stored this way.
        Object value = (initValue != null) ? initValue : Context.getUndefinedValue();
        ScopeObj scope = sc.getCurrentScope();
        scope.put(name, scope, value);
    }

    public void declareVarByExpr(String name, String expr, int lineno)
        throws VBExecutionException
    {
        String statement;
        // The expression is parenthesised so it parses as one value. For example, name x with expr
        // 1,2 gives var x=(1,2); so x becomes 2, and an empty or null expr declares x with no
        // value.
        if (expr != null && expr.length() > 0)
        {
            statement = "var " + name + "=(" + expr + ");";
        }
        else
        {
            statement = "var " + name + ";";
        }

        eval(statement, lineno);
    }

    public void assignVarByExpr(String name, String expr, int lineno)
        throws VBExecutionException
    {
        if (expr != null && expr.length() > 0)
        {
            // No var is emitted, so JavaScript name lookup from the current scope decides where
            // the value lands. An empty or null expr is rejected instead of being evaluated.
            String statement = name + "=(" + expr + ");";
            eval(statement, lineno);
        }
        else
        {
            throw new IllegalArgumentException("expr not defined.");
        }
    }

    /************************************************************************
     * JsScript others wrappers
     ************************************************************************/

    /**
     * Retrieve uninitialized value in JavaScript
     */
    public static Object getUndefinedValue()
    {
        return Context.getUndefinedValue();
    }

    public void setConnectionObj(ConnectionObj connectionObj)
    {
        // Read-only on the session scope, so every nested scope can read connection while script
        // assignments do not replace it. The cisco and telephone setters below work the same way.
        sessionScope.defineProperty("connection", connectionObj, ScriptableObjectImpl.READONLY);
    }

    public void setCiscoObj(CiscoObj ciscoObj)
    {
        sessionScope.defineProperty("cisco", ciscoObj, ScriptableObjectImpl.READONLY);
    }

    public void setTelephoneObj(TelephoneObj teld)
    {
        sessionScope.defineProperty("telephone", teld, ScriptableObjectImpl.READONLY);
    }

    public void setObjectInScope(String className, String objName, Object parameters)
        throws VBExecutionException
    {
        // The new object is bound in the current scope of the chain, not in the session scope.
        ScopeObj scope = sc.getCurrentScope();
        scope.put(
                objName,
            scope,
            createObjectInScope(className, parameters));
    }

    /**
     * return scriptable
     */
    public Scriptable createObjectInScope(String className, Object parameters)
        throws VBExecutionException
    {
        try
        {            
            ScopeObj scope = sc.getCurrentScope();
            // The constructor registered as className receives three arguments in this order: the
            // parameters, this JsScript and the logger. Each listed Rhino failure is logged and
            // rethrown as VBExecutionException.
            Object args[] = {  parameters, this, cLog };
            return ctx.newObject(scope, className, args);
        }
        catch (JavaScriptException e)
        {
            cLog.trace(
                "JsScript: Cannot create object in scope",
                e);
            throw new VBExecutionException(
                "JsScript: Cannot create object in scope",
                e);
        }
        catch (PropertyException e)
        {
            cLog.trace(
                "JsScript: Cannot create object in scope",
                e);
            throw new VBExecutionException(
                "JsScript: Cannot create object in scope",
                e);
        }
        catch (NotAFunctionException e)
        {
            cLog.trace(
                "JsScript: Cannot create object in scope",
                e);
            throw new VBExecutionException(
                "JsScript: Cannot create object in scope",
                e);
        }
    }

    public Object createObjectOrNotFound(
        String className,
        Object parameters)
    {
        // Same construction as createObjectInScope, but it returns null when parameters is null
        // and when one of the three caught Rhino exceptions occurs; other runtime errors still
        // propagate.
        if( parameters == null)
            return null;
            
        try
        {            
            ScopeObj scope = sc.getCurrentScope();
            Object args[] = {  parameters, this, cLog };
            return ctx.newObject(scope, className, args);
        }
        catch (JavaScriptException e)
        {
            cLog.trace(
                "JsScript: Cannot create object in scope",
                e);
        }
        catch (PropertyException e)
        {
            cLog.trace(
                "JsScript: Cannot create object in scope",
                e);
        }
        catch (NotAFunctionException e)
        {
            cLog.trace(
                "JsScript: Cannot create object in scope",
                e);
        }

        return null;
    }

    /**
     * @param parameters  parameter to be passed to ComObj
     */
    public void setGtdObj(Map<String, Object> parameters) throws VBExecutionException
    {
        try
        {
            // newObject looks the constructor up as com, the name under which defineClass
            // registers ComObj. The instance is built from the parameters map and bound globally
            // as com.
            ScriptableObject.defineClass(globalScope, ComObj.class);

            Object args[] =  { parameters };
            Scriptable comObject = ctx.newObject(
                globalScope,
                "com",
                args);
            globalScope.put("com", globalScope, comObject);
        }
        catch (PropertyException e)
        {
            cLog.trace(
                "JsScript: Cannot create system functions",
                e);
            throw new VBExecutionException(
                "JsScript: Cannot create system functions",
                e);
        }
        catch (Exception ex)
        {
            cLog.trace(
                "JsScript: Cannot create system functions",
                ex);
            throw new VBExecutionException(
                "JsScript: Cannot create system functions",
                ex);
        }

    }

    public void setLastResult(Object obj)
    {
        // lastresult$ is stored on the application scope, so enterScope(APPLICATION) must have run
        // on the current chain first.
        ScopeObj applicationScope = sc.getScopeObj(APPLICATION);
        applicationScope.put("lastresult$", applicationScope, obj);
    }

    /**
     * Provide log(String) method for .js files.
     */
    public static void log(
        Context cx,
        Scriptable thisObj,
        Object[] args,
        Function funObj)
    {
        // Has the signature Rhino requires for functions installed by defineFunctionProperties.
        // Each argument is converted with JavaScript toString and traced separately to the
        // container log, so log('a', 1) writes two entries.
        for (int i = 0; i < args.length; i++)
        {
            String s = Context.toString(args[i]);
            VBLog log = Container.getInstance().getContainerLog();
            log.trace(s);
        }
    }

    public static boolean isIdentifier(String id)
    {
        // Accepts names that follow Java identifier character rules and are not in the reserved
        // table. For example, _x1 and $a pass, 1x fails on its first character, and var or
        // undefined fail the lookup; a null id throws NullPointerException.
        if (id.length() <= 0)
            return false;

        if (!Character.isJavaIdentifierStart(id.charAt(0)))
            return false;

        for (int i = 1; i < id.length(); i++)
        {
            char c = id.charAt(i);
            if (!Character.isJavaIdentifierPart(c))
                return false;
        }

        return ecmaReservedWord.get(id) == null;
    }

    public void setCreateNewVariableFlag(boolean b)
    {
        // Has no effect before createGlobalScope or after exitGlobalScope, when globalScope is
        // null.
        if (globalScope != null)
            globalScope.setCreateNewVariableFlag(b);
    }

    public void setHasRootFlag(boolean b)
    {
        // Affects only the document scope of the current chain, and does nothing when no document
        // scope has been entered.
        ScopeObj scope = sc.getScopeObj(DOCUMENT);
        if (scope != null)
            scope.setHasRootFlag(b);
    }

    public void logXdebug5(String msg, Throwable exception)
    {
        if (cLog.isEnabled(VBLog.XDEBUG5))
        {
            cLog.trace( msg, exception);
        }
        else
        {
            cLog.trace( msg + exception.getMessage());
        }
    }
    
    public ScriptableObjectImpl getGtdObjFromSession()
    {
        // Follows a fixed path of property lookups from the session's com object down to
        // setup_indication. It returns null as soon as a step is missing or of the wrong type, and
        // returns a result only when the last value is a GtdObject.
        Object comObj = sessionScope.get("com");
        if (!(comObj instanceof ScriptableObjectImpl))
            return null;
        
        Object ciscoObj = ((ScriptableObjectImpl)comObj).get("cisco");
        if (!(ciscoObj instanceof ScriptableObjectImpl))
            return null;
        
        Object signalObj = ((ScriptableObjectImpl)ciscoObj).get("signal");
        if (!(signalObj instanceof ScriptableObjectImpl))
            return null;
        
        Object gtdlistObj = ((ScriptableObjectImpl)signalObj).get("gtdlist");
        if (!(gtdlistObj instanceof ScriptableObjectImpl))
            return null;
        
        Object gtdObj = ((ScriptableObjectImpl)gtdlistObj).get("setup_indication");
        if (!(gtdObj instanceof GtdObject))
            return null;
        
        return (GtdObject)gtdObj;
    }
}
