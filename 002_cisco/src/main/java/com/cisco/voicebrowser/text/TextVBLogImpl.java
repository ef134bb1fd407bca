/*
 * Writes traces and alarms to one console stream, prefixing each line with the current time in
 * MM/dd/yy HH:mm:ss form. Traces print only while the debug flag is on, which it is by default,
 * whereas alarms print regardless of it.
 */
package com.cisco.voicebrowser.text;

import com.cisco.services.alarm.ParameterList;
import com.cisco.util.VBLog;

import java.io.BufferedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextVBLogImpl implements VBLog
{
  /**
   * Static, so setOutputStream redirects output for every instance at once.
   */
  private static PrintStream out = System.out;

  private static final String DATE_PATTERN = "MM/dd/yy HH:mm:ss";

  private boolean debugTraceEnabled = true;

  public static void setOutputStream(PrintStream out)
  {
    TextVBLogImpl.out = out;
  }

  public void setDebugTraceEnabled(boolean flag)
  {
    debugTraceEnabled = flag;
  }

  public boolean isDebugTraceEnabled()
  {
    return debugTraceEnabled;
  }

  public void trace(String message)
  {
    if (!debugTraceEnabled) {
      return;
    }

    Date currentTime = new Date();
    // A new formatter per call means no SimpleDateFormat instance is shared between callers.
    SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
    String dateString = f.format(currentTime);

    out.println(dateString + " : " + message);
  }

  public void trace(String message, Throwable exception)
  {
    if (!debugTraceEnabled) {
      return;
    }

    Date currentTime = new Date();
    SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
    String dateString = f.format(currentTime);

    out.println(dateString + " : " + message);
    // The stack trace is rendered to a string and printed in one println, so only its first line
    // carries the time prefix.
    StringWriter debugWriter = new StringWriter();
    PrintWriter pw = new PrintWriter(new BufferedWriter(debugWriter), true);
    exception.printStackTrace(pw);
    pw.flush();
    out.println(dateString + " : " + debugWriter.toString());

  }

  public void sendAlarm(int serverityLevel, String mnemonic, ParameterList params)
  {
    // The severity is not printed and the debug flag is not checked; null parameters print as a
    // single space.
    Date currentTime = new Date();
    SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
    String dateString = f.format(currentTime);
    String paramsToString = (params != null ? params.toString() : " ");

    out.println(dateString + " : " + mnemonic + " : " + paramsToString);
  }

  public void sendAlarm(String mnemonic, ParameterList params)
  {
    Date currentTime = new Date();
    SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
    String dateString = f.format(currentTime);
    String paramsToString = (params != null ? params.toString() : " ");

    out.println(dateString + " : " + mnemonic + " : " + paramsToString);
  }

  public ParameterList createNewParameterList()
  {
    return new ParameterList();
  }

  public ParameterList createNewParameterList(String name, String value)
  {
    return new ParameterList(name, value);
  }

  public boolean isEnabled(int level)
  {
    // The level is ignored; the answer follows the debug flag alone.
    return debugTraceEnabled;
  }
}
