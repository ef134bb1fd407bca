package com.cisco.wf.cache.dom;

import com.cisco.util.VBLog;

/**
 * _Trace_
 * 
 * This class provides utility functions for tracing debug messages
 * to the container log
 *
 */
public final class _Trace_ {

    private static VBLog log = null;
    private static boolean enabled = false;


    // -- constructor
    private _Trace_() {
    }

    public static void setLog(VBLog l) {
	log = l;
    }

    public static VBLog getLog(){
	return log;
    }

    public static void setCacheTraceEnabled(boolean enabled) {
        _Trace_.enabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return (enabled && (null != log) && log.isDebugTraceEnabled());
    }

    /**
     * Checks neither enabled nor a null log; callers test isDebugEnabled first, otherwise an unset
     * log throws NullPointerException.
     */
    public static void debug(String message) {
        if (log.isDebugTraceEnabled()) {
            log.trace(message);
        }
    }


}
