/*
 * Control-flow event for moving to another document. It carries the target VxmlDocument and, when
 * the three-argument constructor is used, the name of the triggering element and the destination
 * string. With the one-argument constructor both of those stay null, and toString prints them as
 * "null".
 */
package com.cisco.voicebrowser;

public class GotoDocumentEvent extends ControlFlowEvent
{
    private VxmlDocument doc;
    private String triggerElement = null;
    private String dest = null;

    public GotoDocumentEvent(VxmlDocument doc)
    {
        this.doc = doc;
    }

    /**
     * @param trigElement name of the triggering element.
     * @param dest target document.
     */
    public GotoDocumentEvent(VxmlDocument doc, String trigElement, String dest)
    {
        this.doc = doc;
        this.triggerElement = trigElement;
        this.dest = dest;
    }

    public VxmlDocument getDoc()
    {
        return doc;
    }

    public String getTriggerElement()
    {
        return triggerElement;
    }

    public String getDest()
    {
        return dest;
    }

    public String toString()
    {
        return "GotoDialogEvent: "+doc.getAddr()+" "+triggerElement+" "+dest+" "+super.toString();
    }
}
