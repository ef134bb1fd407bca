/*
 * Checked exception that carries an optional detail message to its caller.
 */
package com.cisco.voicebrowser.browser;

public class ParseException extends Exception
{
    public ParseException()
    {
        super();
    }

    public ParseException(String s)
    {
        super(s);
    }
}
