/*
 * Holds mutable per-execution state behind plain getters and setters: grammar activation and
 * lookup tables, event handler and throw element stacks with a hashtable keyed per element,
 * current and root documents, prompt and event handler count tables, the form context and the
 * current field element. Setters replace the held reference outright rather than copying it, so
 * callers share the stored collections.
 */
package com.cisco.voicebrowser;

import com.cisco.voicebrowser.script.ScopeObj;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

class VBExecutionContext implements VBExecutionContextIntf {

	/**
	 * Together with the field initializers, creates each collection a getter can hand out, so none
	 * is null until a setter passes null.
	 */
	VBExecutionContext() {
		promptsCounts=new Hashtable();
		eventHandlersCounts=new Hashtable();
		eventHandlersStack = new Vector();
		throwElementsStack = new Vector();
		throwElementsHashtable = new Hashtable();
	}
	
	private String rootGrammarType = null;
	   public String getRootGrammarType()
	   {
		   return rootGrammarType;
	   }

	   public void setRootGrammarType(String rootGrammarType)
	   {
		   this.rootGrammarType = rootGrammarType;
	   }
	//ExecutionScope
	private int scope = 1;
	
	/**
	 * Scope starts at 1 and the setter accepts any value without a range check.
	 */
	protected int getScope() {
		return scope;
	}
	
	protected void setScope(int nscope){
		scope = nscope;
	}



	//ScopeLevel
	private int level = 0;

	protected int getLevel() {
		return level;
	}
	
	protected void setLevel(int nlevel){
		level = nlevel;
	}
	
	
	private Vector grammarActivationStack=new Vector();
	private Hashtable grammarTable=new Hashtable();
	private Vector eventHandlersStack;
	private Vector throwElementsStack;
	/**
	 * Hashtable rejects null keys and values, so each entry needs a non-null element and value.
	 */
	private Hashtable throwElementsHashtable;
	VxmlDocument vxmlDocument;
    VxmlDocument rootVxmlDocument;

	
	public Vector getGrammarActivationStack(){
		return grammarActivationStack;
	}

	public void setGrammarActivationStack(Vector v){
		grammarActivationStack = v;
	}

	public Hashtable getGrammarTable(){
		return grammarTable;
	}

	public void setGrammarTable(Hashtable h){
		grammarTable = h;
	}
	
	public Vector getEventHandlersStack(){
		return eventHandlersStack;
	}

	public void setEventHandlersStack(Vector v){
		eventHandlersStack = v;
	}
	
		public Vector getThrowElementsStack(){
		return throwElementsStack;
	}
	
	public void setThrowElementsStack(Vector v){
		throwElementsStack = v;
	}

	public Hashtable getThrowElementsHashtable(){
		return throwElementsHashtable;
	}
	
	public void setThrowElementsHashtable(Hashtable h){
		throwElementsHashtable = h;
	}
	
    @Override
    public void setVxmlDocument(VxmlDocument doc){
        vxmlDocument = doc;
    }
    
    @Override
    public VxmlDocument getVxmlDocument(){
        return vxmlDocument;
    }
    
    @Override
    public void setRootVxmlDocument(VxmlDocument doc){
        rootVxmlDocument = doc;
    }
    
    @Override
    public VxmlDocument getRootVxmlDocument(){
        return rootVxmlDocument;
    }
	
	
	public Hashtable promptsCounts=null;
	
	public Hashtable eventHandlersCounts=null;


	private FormContext         fCtx;

	@Override
	public FormContext getForm()                             {return fCtx;}
	/**
	 * Each call replaces the held form with a new FormContext; getForm returns null before the
	 * first call.
	 */
	public void        createForm(VBContext ctx, ScopeObj dlgScope) {fCtx =new FormContext(ctx,dlgScope);}
    public void        destroyForm()                         {}




    private Element fieldItem;

 	public Element                  getField()               {return fieldItem;}
 	/**
 	 * Returns the element just stored, so a caller can assign it and use it in one expression.
 	 */
 	public Element                  setField(Element fi )    {return fieldItem=fi;}
	
 

};
