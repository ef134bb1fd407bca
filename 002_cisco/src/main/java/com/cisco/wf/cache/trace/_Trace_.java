package com.cisco.wf.cache.trace;

import com.cisco.util.VBLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the tracing mechanism used by the cache code. It allows for
 * additional tracing to be turned on for integration testing. Tracing is
 * printed to System.out, System.err or a file. The level is read from system
 * property cisco.wf.cache.trace.level as an integer; higher levels include
 * more trace messages, 0 (default) turns it off. Messages are also passed to
 * a VBLog when one is set and its debug tracing is enabled.
 * <p/>
 * <p>
 * ==================================================== ERROR -- java.io
 * Exceptions WARN -- various warnings and misconfiguration INFO -- Basically
 * is the overall flow correct DEBUG -- Internal info, except for data dumps
 * ====================================================
 * </p>
 */
public class _Trace_ {

    /**
     * Error prints above level 0, warn above 1, info above 2 and debug above 3; above 4, debug
     * output is also filtered by prefix.
     */
    private static String PROP_LV_KEY = "cisco.wf.cache.trace.level";
    private static String PROP_OUT_KEY = "cisco.wf.cache.trace.output";
    private static String PROP_FILT_KEY = "cisco.wf.cache.trace.filter";
    private static String PROP_TIME_KEY = "cisco.wf.cache.trace.timestamp";
    private static String ERR_DEST = "system.err";

    private static int traceLv = 0;
    private static PrintStream ptStr = System.out;
    private static VBLog log = null;
    private static boolean timeStamp = false;
    private static String[] filter = null;
    private static VBLog cacheLog = null;

    static {
        // A missing or non-numeric property keeps the default 0, since Integer.parseInt also
        // throws NumberFormatException on null.
        traceLv = readPropertyInteger(PROP_LV_KEY, traceLv);
        if (traceLv > 0) {
            String outLoc = readPropertyString(PROP_OUT_KEY, null);
            FileOutputStream fos;
            // "system.err" in any case selects stderr. Any other value is a file path, truncated
            // on open, with stdout as the fallback if it cannot be opened.
            if (outLoc != null) {
                if (outLoc.equalsIgnoreCase(ERR_DEST))
                    ptStr = System.err;
                else
                    try {
                        File outFile = new File(outLoc);
                        fos = new FileOutputStream(outFile);
                        ptStr = new PrintStream(fos);
                    } catch (IOException e) {
                        ptStr = System.out;
                    }
            }
            timeStamp = readPropertyBoolean(PROP_TIME_KEY, timeStamp);
            if (timeStamp) {
                long curTime = System.currentTimeMillis();
                // The baseline pairs raw milliseconds with a readable date so later timestamped
                // lines can be related to it.
                ptStr.println(curTime + " Baseline " + new Date(curTime));
            }
        }

        // Special filter to trace HTTP processing
        if (traceLv > 4) {
            final int MAX_TOKS = 10;
            String outFilter = readPropertyString(PROP_FILT_KEY, "H$$,HCE,HRe");
            if (outFilter != null) {
                StringTokenizer tkr = new StringTokenizer(outFilter, ",");
                String[] toks = new String[MAX_TOKS];
                int tokLen = 0;
                while (tkr.hasMoreTokens() && tokLen < MAX_TOKS) {
                    toks[tokLen++] = tkr.nextToken();
                }
                setFilter(toks);
            }
        }

    } // static initializer

    private static boolean readPropertyBoolean(String key, boolean stdVal) {
        boolean retVal = stdVal;
        String value = System.getProperty(key);
        if (value != null) {
            retVal = Boolean.parseBoolean(value);
        }
        return retVal;
    }

    private static int readPropertyInteger(String key, int stdVal) {
        int retVal = stdVal;
        String value = System.getProperty(key);
        try {
            retVal = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            // Ignore, use default
        }
        return retVal;
    }

    private static String readPropertyString(String key, String stdVal) {
        String retVal = stdVal;
        String value = System.getProperty(key);
        if (value != null)
            retVal = value;
        return retVal;
    }

    /**
     * Set the logger that also receives trace messages.
     */
    public static void setLog(VBLog l) {
        log = l;
    }

    public static void setCacheLog(VBLog log) {
        // Only the first log passed in is kept; later calls leave cacheLog unchanged.
        if (cacheLog == null) {
            cacheLog = log;
        }
    }

    /**
     * Set the trace filter. When filtering is active, only messages beginning
     * with one of these strings are printed.
     */
    public static void setFilter(String[] entries) {
        filter = entries;
    }

    private static boolean inFilter(String s) {
        boolean retVal = false;
        if (filter != null) {
            int filterLen = filter.length;
            for (int i = 0; i < filterLen; i++) {
                // A null entry ends the list.
                if (filter[i] == null)
                    break;
                if (s.startsWith(filter[i])) {
                    retVal = true;
                    break;
                }
            }
        } else
            retVal = true;
        return retVal;
    }

    /**
     * Detects if debug is on. It is used to block a large number of detailed
     * trace statements. If numeric debugging is enabled, or the log has debug
     * tracing enabled, this level is included.
     *
     * @return true if debug is implicitly enabled
     */
    public static boolean isDebugEnabled() {
        boolean retVal = false;
        if (traceLv > 3)
            retVal = true;
        else {
            if (log != null)
                retVal = log.isDebugTraceEnabled();
        }
        return retVal;
    }

    /**
     * debug traces--high data output
     *
     * @param message message to emit
     */
    public static void debug(String message) {
        // Levels 5 and above print only filtered messages, while level 4 prints all. The log
        // receives each message regardless of filter or level.
        if (traceLv > 4) {
            if (inFilter(message))
                println(message);
        } else if (traceLv > 3) {
            println(message);
        }

        if (log != null && log.isDebugTraceEnabled()) {
            log.trace(message);
        }
    }

    /**
     * Default debug trace based on unique Id
     *
     * @param message
     */
    public static void defaultDebug(String uniqueId, String message) {
        if (cacheLog != null
                && StringUtils.isNotEmpty(uniqueId)) {
            // Messages without a non-empty id are dropped.
            cacheLog.trace("[CALLID=" + uniqueId + "] "
                    + message);
        }
    }

    /**
     * Default debug trace based on unique Id
     *
     * @param message
     */
    public static void defaultDebug1(String uniqueId, String message) {
        if (cacheLog == null)
            return;
        // Traces when cacheLog.isEnabled(VBLog.XDEBUG1) holds or a general log is set, and only with
        // a non-empty id.
        if (cacheLog.isEnabled(VBLog.XDEBUG1)
                || log != null) {
            if (StringUtils.isNotEmpty(uniqueId)) {
                cacheLog.trace("[CALLID=" + uniqueId + "] "
                        + message);
            }
        }
    }

    /**
     * informational messages--method entry, result levels
     *
     * @param message message to emit
     */
    public static void info(String message) {
        if (traceLv > 2)
            println(message);
        if (log != null && log.isDebugTraceEnabled()) {
            log.trace(message);
        }
    }

    /**
     * Warnings, with no impact on normal operation.
     *
     * @param message message to emit
     */
    public static void warn(String message) {
        if (traceLv > 1)
            println(message);
        if (log != null && log.isDebugTraceEnabled()) {
            log.trace(message);
        }
    }

    /**
     * missed operations, etc.
     *
     * @param message message to emit
     */
    public static void error(String message) {
        if (traceLv > 0)
            println(message);
        if (log != null && log.isDebugTraceEnabled()) {
            log.trace(message);
        }
    }

    private static void println(String message) {
        // Timestamps are raw milliseconds, comparable to the baseline line.
        if (timeStamp)
            ptStr.println(System.currentTimeMillis() + " " + message);
        else
            ptStr.println(message);
    }

}
