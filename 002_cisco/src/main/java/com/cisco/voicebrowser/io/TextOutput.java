/*
 * Sends text to an optional PrintStream and, when a VBLog is given, also to its trace; either
 * target may be absent.
 */
package com.cisco.voicebrowser.io;

import com.cisco.util.VBLog;

import java.io.PrintStream;
import java.util.StringTokenizer;

public class TextOutput {
    protected PrintStream out = null;
    private VBLog log;

    public TextOutput() {
        this.log = null;
    }

    public TextOutput(VBLog log) {
        this.log = log;
    }

    /**
     * True when a stream is set or the log has debug trace enabled.
     */
    public boolean enabled() {
        return this.out != null || this.log != null && this.log.isDebugTraceEnabled();
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    public PrintStream getOut() {
        return this.out;
    }

    public VBLog getLog() {
        return this.log;
    }

    public void print(String str) {
        if(this.out != null) {
            this.out.print(str);
        }

        // Traces regardless of enabled().
        if(this.log != null) {
            this.log.trace(str);
        }

    }

    public void println(String str) {
        if(this.out != null) {
            this.out.println(str);
        }

        if(this.log != null) {
            this.log.trace(str);
        }

    }

    /**
     * Joins the newline-separated pieces with a newline, indentation and "#"; StringTokenizer
     * drops empty lines, so "a\n\nb" prints "a", then an indented "#b".
     */
    public void printMultipleLine(String str) {
        StringBuffer sb = new StringBuffer(str.length());
        int line = 1;
        StringTokenizer st = new StringTokenizer(str, "\n");

        while(st.hasMoreElements()) {
            if(line > 1) {
                sb.append("\n          #");
            }

            sb.append(st.nextToken());
            ++line;
        }

        this.println(sb.toString());
    }

    /**
     * Closes only the stream; the log is left untouched.
     */
    public void close() {
        if(this.out != null) {
            this.out.close();
        }

    }
}
