package com.cisco.voicebrowser.util;

import com.cisco.services.alarm.ParameterList;
import com.cisco.util.VBLog;

/**
 * Adds a prefix to every trace message. Alarms, level checks and parameter lists pass straight to
 * the wrapped log without a prefix.
 */
public class TaskIdLog implements VBLog {
    VBLog   log     = null;
    String  prefix  = null;

    private TaskIdLog() {
    }

    /**
     * Embeds the VBLog object parameter instance, so Ivr* specific logging gets
     * logged using VBLog#trace OR VBLog#sendAlarm methods respectively.
     *
     * @param log instance of VBLog interface
     */
    public TaskIdLog(VBLog log) {
        this.log    = log;
        // The prefix stays empty until setTaskId or setLogUniqueId is called. Each call replaces
        // the previous prefix, so the last call wins.
        this.prefix = "";
    }

    /**
     * @param id TaskID of the Thread
     */
    public void setTaskId(long id) {
        // The char ' ' is appended as text because the left operand is a String. For example, id
        // 42 gives "Task:42 ".
        this.prefix = "Task:"+id+' ';
    }
    
    /**
     * @param id familiar unique identifier for the VBLog
     */
    public void setLogUniqueId(String id) {
        // For example, id "abc" gives "[CALLID=abc] ".
        this.prefix = "[CALLID="+id+"] ";
    }    

    /**
     * Shall return true, if debug trace is enabled.
     *
     * @return true - if debug trace enabled
     */
    public boolean isDebugTraceEnabled() {
        return log.isDebugTraceEnabled();
    }

    /**
     * Writes a message string to the log
     *
     * @param message - message to write to log
     */
    public void trace(String message) {
        // Plain concatenation, so a null message is logged as the prefix followed by "null".
        log.trace(prefix+message);
    }

    /**
     * Writes the entire stack, passed as exception parameter,
     * to the log.
     *
     * @param message - message to write to log
     * @param exception - the exception to print to the log.
     */
    public void trace(String message, Throwable exception) {
        log.trace(prefix+message, exception);
    }

    /**
     * sends alarm if severity / servicibility level is applicable.
     *
     * @param severityLevel alarm severity level
     * @param mnemonic alarm mnemonic
     * @param parameterList list of alarm parameters and their corresponding values
     */
    public void sendAlarm(int severityLevel, String mnemonic, ParameterList parameterList) {
        // Alarms are forwarded unchanged, without the prefix.
        log.sendAlarm(severityLevel, mnemonic, parameterList);
    }

    /**
     * sends alarm.
     *
     * @param mnemonic alarm mnemonic
     * @param parameterList list of alarm parameters and their corresponding values
     */
    public void sendAlarm(String mnemonic, ParameterList parameterList) {
        log.sendAlarm(mnemonic, parameterList);
    }

    /**
     * Get AlarmParameterList for Alarm logging purposes
     *
     * @return an instance of the AlarmParameterList
     */
    public ParameterList createNewParameterList() {
        return log.createNewParameterList();
    }

    /**
     * Get AlarmParameterList for Alarm logging purposes
     *
     * @param name name for the parameter list
     * @param value value for the parameter list
     * @return an instance of the AlarmParameterList
     */
    public ParameterList createNewParameterList(String name, String value) {
        return log.createNewParameterList(name, value);
    }

    /**
     * Returns if this logger has been enabled for a given log level.
     *
     * @param level one of the VB Trace levels.
     * @return flag indicating whether an enabled the logging level.
     */
    public boolean isEnabled(int level) {
        return log.isEnabled(level);
    }
}
