package com.cisco.voicebrowser.wf;

import com.cisco.services.alarm.ParameterList;
import com.cisco.util.VBLog;
import com.cisco.wfapi.WFTracingLog;

/**
 * Implementation of VBLog for WF channel
 *
 */

public class WFLogImpl implements VBLog{

    private WFTracingLog tLog = null;


    /**
     * Kept private so that every instance wraps a WFTracingLog; each method delegates to it
     * directly.
     */
    private WFLogImpl(){}

    public WFLogImpl(WFTracingLog cLog){
        tLog = cLog;
    }

    /**
     * Returns whether debug tracing is enabled.
     * Check WFTracingLog for definition of isDebugTraceEnabled
     */
    public boolean isDebugTraceEnabled() {
        return tLog.isDebugTraceEnabled();
    }

    /** Traces a debug message.
     * @param message
     */
    public void trace(String message) {
        tLog.trace(message);
    }

    /** Traces a message along with an exception inside.
     * @param message
     * @param exception
     */
    public void trace(String message, Throwable exception) {
        tLog.trace(message, exception);
    }

    public void sendAlarm(int serverityLevel, String mnemonic, ParameterList params) {
        tLog.sendAlarm(serverityLevel, mnemonic, params);
    }

    public void sendAlarm( String mnemonic, ParameterList params) {
        tLog.sendAlarm(mnemonic, params);
    }

    /**
     * These create parameter lists without touching the wrapped log.
     */
    public ParameterList createNewParameterList() {
        return new ParameterList();
    }

    public ParameterList createNewParameterList(String key, String value) {
        return new ParameterList(key, value);
    }

    public boolean isEnabled(int level) {
        return tLog.isEnabled(level);
    }
}
