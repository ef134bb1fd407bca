/*
 * Control-flow event that carries the VxmlDocument holding the target dialog; its text form shows
 * that document's address.
 */
package com.cisco.voicebrowser;

public class GotoDialogEvent extends ControlFlowEvent
{
    private VxmlDocument doc;

    public GotoDialogEvent(VxmlDocument doc)
    {
        this.doc = doc;
    }

    public VxmlDocument getDoc()
    {
        return doc;
    }

    public String toString()
    {
        return "GotoDialogEvent: "+doc.getAddr()+" "+super.toString();
    }
}
