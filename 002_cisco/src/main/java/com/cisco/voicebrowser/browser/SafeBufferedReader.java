package com.cisco.voicebrowser.browser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader whose readLine never holds more than MAX_LINE_LENGTH characters, so a peer
 * sending an endless line cannot exhaust memory. A longer line is returned in pieces of at most
 * that length.
 */
class SafeBufferedReader extends BufferedReader {

    static final int MAX_LINE_LENGTH = 8192;

    SafeBufferedReader(Reader in) {
        super(in);
    }

    /**
     * Reads up to a line terminator ("\n", "\r" or "\r\n"), or up to MAX_LINE_LENGTH characters.
     * Returns null at the end of the stream when nothing was read.
     */
    @Override
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < MAX_LINE_LENGTH) {
            int c = read();
            if (c == -1) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c == '\n') {
                return sb.toString();
            }
            if (c == '\r') {
                // swallow the '\n' of a "\r\n" pair
                mark(1);
                if (read() != '\n') {
                    reset();
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
