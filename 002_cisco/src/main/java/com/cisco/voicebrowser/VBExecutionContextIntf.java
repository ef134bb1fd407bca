/*
 * Exposes the current and root VXML documents with their setters, plus the active form context.
 */
package com.cisco.voicebrowser;

public interface VBExecutionContextIntf {

    public void setVxmlDocument(VxmlDocument doc);
    public VxmlDocument getVxmlDocument();

    public void setRootVxmlDocument(VxmlDocument doc);
    public VxmlDocument getRootVxmlDocument();

  	public FormContext getForm();
}
