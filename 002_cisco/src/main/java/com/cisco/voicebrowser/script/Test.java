/*
 * Runs a command-line shell around JsScript. main builds the global scope, binds this class's
 * static methods as global script functions, attaches text-based connection and cisco objects,
 * feeds a file or standard input through processSource, and exits the global scope in finally.
 * Every script-callable function acts on the shared static js instance, and quit only sets a flag
 * that the read loop tests after each unit. Scripts can nest input with load and move between
 * scope levels with enterScope and exitScope.
 */
package com.cisco.voicebrowser.script;

import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.core.BasicContainer;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.text.TextCallControlImpl;
import com.cisco.voicebrowser.text.TextDialogServicesImpl;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class Test {
    /**
     * Static and never reset, so a quit() inside a file run by load also ends the caller's loop
     * once its current unit finishes.
     */
    static boolean quitting;
    /**
     * Assigned in main before any script runs; the script-callable functions below assume it is
     * non-null.
     */
    static JsScript js;
    public static void main(String args[]) throws Exception{
    	Container ct = BasicContainer.getInstance();
        try {
            js = new JsScript(ct.getContainerLog());

            // globals are scope sensitive, not function sensitive as in Mozilla implementation.
            // The scope must exist in order to access global functions.
            js.createGlobalScope();
            // Each name must match a public static method of this class; DONTENUM keeps the bound
            // functions out of for-in enumeration.
            String names[] = { "print", "quit", "load", "enterScope", "exitScope", "evalBool", "evalNumber",
            		"evalString" };
            ScopeObj global = js.getGlobalScope();
            global.defineFunctionProperties(names, Test.class,
                                            ScriptableObject.DONTENUM);

            // make other objects available
            js.setConnectionObj(new ConnectionObj(new TextCallControlImpl()));
            js.setCiscoObj(new CiscoObj(new TextDialogServicesImpl()));
            
            // With no arguments, input comes from standard input with a prompt; otherwise only the
            // first argument is read as a script file.
            processSource(args.length == 0 ? null : args[0]);
        } finally {
            // js is null only when the JsScript constructor threw, and then there is no scope to
            // exit.
            if (js != null) {
            	js.exitGlobalScope();
            }
        }
    }

    public static void print(Context cx, Scriptable thisObj, 
                              Object[] args, Function funObj)
    {
        // Arguments are joined by single spaces and end with one newline, e.g. print(1, 'a')
        // outputs "1 a".
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                System.out.print(" ");

            // Convert the arbitrary JavaScript value into a string form.
            String s = Context.toString(args[i]);

            System.out.print(s);
        }
        System.out.println();
    }
    
    public static void quit() {
        quitting = true;
    }
    
    public static void load(Context cx, Scriptable thisObj, 
                            Object[] args, Function funObj)
    {
        // Each argument is converted to a string and run to completion in turn through the same
        // processSource loop.
        for (int i = 0; i < args.length; i++) {
            processSource(Context.toString(args[i]));
        }
    }
    
    public static void enterScope (Context cx, Scriptable thisObj, 
            Object[] args, Function funObj)
    {
    	// A missing first argument throws, as does one that is not a Java String; the name is
    	// matched without regard to case.
    	String scope = ((String)args[0]).toLowerCase();
    	System.out.println("enterScope: " + scope);
    	if(scope.equals("application"))
    		js.enterScope(js.APPLICATION_SCOPE);
    	else if(scope.equals("document"))
    		js.enterScope(js.DOCUMENT_SCOPE);
    	else if(scope.equals("dialog"))
    		js.enterScope(js.DIALOG_SCOPE);
    	else if(scope.equals("anonymous"))
    		js.enterScope(js.ANONYMOUS_SCOPE);
    	else
    		System.out.println("enterScope: invalid scope " + scope);
    }
    
    public static void exitScope (Context cx, Scriptable thisObj, 
            Object[] args, Function funObj)
    {
    	// Uses the same name matching as enterScope, then removes that level through js.exitScope.
    	String scope = ((String)args[0]).toLowerCase();
    	System.out.println("exitScope: " + scope);
    	if(scope.equals("application"))
    		js.exitScope(js.APPLICATION_SCOPE);
    	else if(scope.equals("document"))
    		js.exitScope(js.DOCUMENT_SCOPE);
    	else if(scope.equals("dialog"))
    		js.exitScope(js.DIALOG_SCOPE);
    	else if(scope.equals("anonymous"))
    		js.exitScope(js.ANONYMOUS_SCOPE);
    	else
    		System.out.println("exitScope: invalid scope " + scope);
    }
    
    public static void evalBool (Context cx, Scriptable thisObj, 
                                 Object[] args, Function funObj)
    {
	    String expr = (String)args[0];
	    boolean result = false;
        try {
		    // On failure the stack trace is printed and the result still reports the initial
		    // false.
		    result = js.evalBool(expr, 1);
        } catch (VBExecutionException e){
            System.out.println("Error: evalBool(" + expr + ")");
            e.printStackTrace();
        }
        
         System.out.println("evalBool(" + expr+ ") = " + result);
    }
    
    
    public static void evalNumber (Context cx, Scriptable thisObj, 
                                 Object[] args, Function funObj)
    {
	    String expr = (String)args[0];
	    double result = 0;
        try {
		    // A failed evaluation reports 0.0, the same text as a genuine zero apart from the
		    // preceding error line.
		    result = js.evalNumber(expr, 1);
	    } catch (VBExecutionException e){
          System.out.println("Error: evalNumber(" + expr + ")");
           e.printStackTrace();
	    }
        
         System.out.println("evalNumber(" + expr+ ") = " + result);
    }
    
    public static void evalString (Context cx, Scriptable thisObj, 
                                 Object[] args, Function funObj)
    {
	    String expr = (String)args[0];
	    String result = null;
	    try {
		    // A failed evaluation reports the result as null.
		    result = js.evalString(expr, 1);
	    } catch (VBExecutionException e){
              System.out.println("Error: evalString(" + expr + ")");
              e.printStackTrace();
	    }
        
         System.out.println("evalString(" + expr+ ") = " + result);
    }
    
    
    public static void processSource(String filename) {
        BufferedReader in;
        String sourceName;
        boolean fromFile = false;
        // A null filename selects standard input and turns on the interactive prompt.
        if (filename == null) {
            sourceName = "<stdin>";
            in = new BufferedReader(new InputStreamReader(System.in));
        } else {
            sourceName = "filename";
            try {
                in = new BufferedReader(new FileReader(filename));
            } catch (FileNotFoundException ex) {
                // The message goes to Rhino's error reporting and nothing is evaluated.
                Context.reportError("Couldn't open file \""+filename+"\".");
                return;
            }
            fromFile = true;
        }

        int lineno = 1;
        boolean hitEOF = false;
        // Each pass evaluates one compilable unit; the loop ends once quit() has run or input is
        // exhausted.
        do {
            int startline = lineno;
            if (!fromFile) {
                System.err.print("js> ");
                System.err.flush();
            }
            try {
                String source = "";
                // read lines until they form a complete compilable unit or input ends
                do {
                    String newline = in.readLine();
                    // At end of input, the partial text collected so far still goes to eval below.
                    if (newline == null) {
                        hitEOF = true;
                        break;
                    }
                    source = source + newline + "\n";
                    lineno++;
                } while (!js.getContext().stringIsCompilableUnit(source));
                // startline is the input line where this unit began, so reported positions count
                // from there.
                Object result = js.eval(source, startline);
                // Undefined results, such as those of var statements or print calls, are not
                // echoed.
                if (result != Context.getUndefinedValue()) {
                    System.err.println(Context.toString(result));
                }
            } catch (WrappedException e) {
                System.err.println(e.getWrappedException().toString());
                e.printStackTrace();
            } catch (EvaluatorException e) {
                System.err.println("js: " + e.getMessage());
            } catch (VBExecutionException e){
				e.printStackTrace();
			} catch (IOException ioe) {
                System.err.println(ioe.toString());
            } catch (EcmaError ecmae){
               System.err.println(ecmae.toString());
            } catch (Exception jsex){
               System.out.println("Exception: " + jsex.getClass().getName());
               jsex.printStackTrace();
            }
        } while (!quitting && !hitEOF);
        try {
            // Closes the reader even when it wraps standard input.
            in.close();
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        }
        System.gc();
    }
}
