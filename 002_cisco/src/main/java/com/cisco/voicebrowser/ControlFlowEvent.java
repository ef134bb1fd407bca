/*
 * Abstract execution exception that records the document name and line number a control-flow
 * transfer came from, readable through getters and toString.
 */
package com.cisco.voicebrowser;

public abstract class ControlFlowEvent extends VBExecutionException
{
    private String fromDocName;
    private int fromLineNo;
    
    public ControlFlowEvent()
    {
       // Leaves no origin, so toString then gives "(From null:0)".
       this(null, 0);
    }  
    
    public ControlFlowEvent( String fromDocName, int fromLineNo )
    {
        super();
        this.fromDocName = fromDocName;
        this.fromLineNo = fromLineNo;
    }
    
    public String getFromDocName() { return fromDocName; }
    public int getFromLineNo() { return fromLineNo; }
    
    public String toString()
    { 
        return "(From "+fromDocName+ ":"+fromLineNo+")"; 
    }
}
