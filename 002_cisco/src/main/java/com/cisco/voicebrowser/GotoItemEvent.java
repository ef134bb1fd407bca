/*
 * Control-flow event that carries the InvokeAddress of the target item; its text form shows that
 * address.
 */
package com.cisco.voicebrowser;

public class GotoItemEvent extends ControlFlowEvent
{
    private InvokeAddress addr;

    public GotoItemEvent(InvokeAddress addr)
    {
        this.addr = addr;
    }

    public InvokeAddress getAddr()
    {
        return addr;
    }

    public String toString()
    {
        return "Goto: "+addr+" "+super.toString();
    }
}
