/*
 * Reads input lines from the console or from a file, skipping lines that start with "#". Each line
 * is echoed through the container's TextOutput and, if a record file is set, copied to it. With no
 * reader set, readLine returns null.
 */
package com.cisco.voicebrowser.io;

import com.cisco.voicebrowser.core.Container;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class TextInput {
    private boolean bConsoleFlag = false;
    private BufferedReader in = null;
    private PrintWriter rec = null;

    /**
     * Console mode changes how readLine prints the prompt and echoes the line.
     */
    public void setConsole() {
        this.bConsoleFlag = true;
        this.in = new BufferedReader(new InputStreamReader(System.in));
    }

    public void setInput(InputStream istream) {
    }

    public boolean consoleFlag() {
        return this.bConsoleFlag;
    }

    /**
     * Replaces the reader but leaves the console flag unchanged.
     */
    public void setIn(File file) throws FileNotFoundException {
        this.in = new BufferedReader(new FileReader(file));
    }

    public BufferedReader getIn() {
        return this.in;
    }

    public void setRecordFile(File file) throws IOException {
        this.rec = new PrintWriter(new FileWriter(file));
    }

    public String readLine() throws IOException {
        return this.readLine("");
    }

    /**
     * In console mode the prompt is printed before reading. In file mode it is printed with the
     * line afterwards, so prompt "> " and line "1" print "> 1". For input "#x" followed by "abc",
     * the result is "abc".
     */
    public String readLine(String prompt) throws IOException {
        TextOutput tout = Container.getInstance().getContainerTextOutput();
        String line = null;
        if(this.in != null) {
            if(this.bConsoleFlag) {
                tout.print(prompt);
            }

            // skip comment lines
            do {
                line = this.in.readLine();
            } while(line != null && line.startsWith("#"));

            if(!this.bConsoleFlag) {
                if(line != null) {
                    tout.println(prompt + line);
                }
            } else if(tout.out != System.out) {
                tout.println(line);
            }
        }

        // Only returned lines are recorded; skipped comment lines and null at end of input are
        // not.
        if(line != null && this.rec != null) {
            this.rec.println(line);
        }

        return line;
    }

    /**
     * Closes the recorder before the reader.
     */
    public void close() throws IOException {
        if(this.rec != null) {
            this.rec.close();
        }

        if(this.in != null) {
            this.in.close();
        }

    }
}
