/*
 * Wraps a W3C DOM processing instruction for scripts, adding read-only data and target properties
 * on top of the generic Node wrapper. Both constructors funnel into initCharacterData, which
 * stores the typed instruction and log, then passes the same instruction to initNode so the
 * inherited Node members work on it too. The typed field lets the getters call getData and
 * getTarget without casting. The getters need that initialisation to have run first.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;

/**
 * Java wrapper for JavaScript DOM ProcessingInstruction object.
 */
public class ProcessingInstruction extends Node {
    private static final long serialVersionUID = -8858772988985165518L;
    /**
     * CLASS_NAME - className for this class
     */
    public static final String CLASS_NAME = "ProcessingInstruction";

    /**
     * procInstruction - DOM ProcInstruction to which this is wrapped.
     */
    private transient org.w3c.dom.ProcessingInstruction procInstruction = null;
    private transient VBLog log = null;

    public ProcessingInstruction() {

    }

    public ProcessingInstruction(
            org.w3c.dom.ProcessingInstruction procInstruction, JsScript script,
            VBLog log) {
        initCharacterData(procInstruction, script, log);
    }

    /**
     * Overrides Node's script constructor so that a script-created instance also keeps the typed
     * reference; the arguments are cast, so wrong types throw ClassCastException.
     */
    @Override
    public void jsConstructor(Object procInstruction, Object script, Object log) {
        initCharacterData((org.w3c.dom.ProcessingInstruction) procInstruction,
                (JsScript) script, (VBLog) log);
    }

    protected void initCharacterData(
            org.w3c.dom.ProcessingInstruction procInstruction, JsScript script,
            VBLog log) {
        this.procInstruction = procInstruction;
        this.log = log;

        this.initNode(procInstruction, script, log);
    }

    /**
     * jsGet_data() - returns ProcessingInstruction data
     */
    public String jsGet_data() {

        // 8 = trace level
        if (log.isEnabled(VBLog.XDEBUG1))
            log
                    .trace("ProcessingInstruction::jsGet_data : procInstruction.getData() - "
                            + procInstruction.getData());
        // When XDEBUG1 tracing is on, the data is read twice: once for the trace line and once for
        // the result.
        return this.procInstruction.getData();
    }

    /**
     * jsGet_target() - returns ProcessingInstruction target.
     */
    public String jsGet_target() {

        // 8 = trace level
        if (log.isEnabled(VBLog.XDEBUG1))
            log
                    .trace("ProcessingInstruction::jsGet_target : procInstruction.getTarget() - "
                            + procInstruction.getTarget());
        return this.procInstruction.getTarget();
    }
}
