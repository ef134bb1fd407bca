/*
 * Represents a named event as an exception. The event carries a dot-separated type such as
 * "error.badfetch.http.404" and a count that defaults to 1. calculateExtentOfMatch scores a
 * handler name against the type by comparing dotted parts from the left. typeOf treats any
 * positive score as a match, so a handler for a prefix such as "error" also catches more specific
 * events. getMessage puts the type in front of the message, while getMessageForMessageVariable
 * returns the bare message.
 */
package com.cisco.voicebrowser;

import java.util.StringTokenizer;

public class VBEvent extends VBExecutionException {
    public static final String CANCEL = "cancel";
    public static final String TELEPHONE_DISCONNECT_HANGUP = "connection.disconnect.hangup";
    public static final String TELEPHONE_DISCONNECT_TRANSFER = "connection.disconnect.transfer";
    public static final String EXIT = "exit";
    public static final String HELP = "help";
    public static final String NOINPUT = "noinput";
    public static final String NOMATCH = "nomatch";
    public static final String MAXSPEECHTIMEOUT = "maxspeechtimeout";

    public static final String ERROR_BADFETCH = "error.badfetch";
    public static final String ERROR_BADFETCH_MALFORM_DOC = "error.badfetch.malformdoc";
    public static final String ERROR_BADFETCH_INVALID_DOC = "error.badfetch.invaliddoc";
    public static final String ERROR_SEMANTIC = "error.semantic";
    public static final String ERROR_NOAUTHORIZATION = "error.noauthorization";
    public static final String ERROR_UNSUPPORT_FORMAT = "error.unsupported.format";
    public static final String ERROR_UNSUPPORT_LANGUAGE = "error.unsupported.language";
    public static final String ERROR_UNSUPPORT_BUILTIN = "error.unsupported.builtin";
    public static final String ERROR_UNSUPPORT_BRIDGE = "error.unsupported.transfer.bridge";
    public static final String ERROR_BAD_DESTINATION = "error.connection.baddestination";
    public static final String ERROR_UNSUPPORT_ = "error.unsupported.";
    public static final String ERROR_BADFETCH_HTTP_ = "error.badfetch.http.";
    
    public static final String TELEPHONE = "connection";
    public static final String TELEPHONE_DISCONNECT = "connection.disconnect";

    public static final String ERROR = "error";
    public static final String ERROR_UNSUPPORT = "error.unsupported";
    public static final String ERROR_BADFETCH_HTTP = "error.badfetch.http";
    public static final String ERROR_BADFETCH_HTTP_404 = "error.badfetch.http.404";
    public static final String ERROR_NORESOURCE = "error.noresource";

    private String eventType;
    /**
     * The first two constructors set this to 1, and the three-argument constructor takes it from
     * the caller.
     */
    private int eventCount;

    public VBEvent(String msg, String eventType) {
        super(msg);
        this.eventType = eventType;
        this.eventCount = 1;
    }

    public VBEvent(String msg, Throwable cause, String eventType) {
        super(msg, cause);
        this.eventType = eventType;
        this.eventCount = 1;
    }

    public VBEvent(String msg, String eventType, int count) {
        super(msg);
        this.eventType = eventType;
        this.eventCount = count;
    }

    public String getEventType() {
        return eventType;
    }

    public int getEventCount() {
        return eventCount;
    }

    public static final int FULL_EVENT_NAME_MATCH = 100;
    /*
     * Returns the number of leading dot-separated name parts the handler
     * shares with this event's type, FULL_EVENT_NAME_MATCH for an exact
     * match, 1 for the catch-all ".", or -1 if the handler does not match.
     */
    public int calculateExtentOfMatch(String eventHandler) {
        int extentOfMatch = 0;
        // This reference test is a shortcut for the same String object, and the equals test below
        // handles equal text in separate objects. A full match is case-sensitive but the part
        // comparisons ignore case, so "ERROR" against "error" scores 1, not 100.
        if( eventHandler == eventType ){
            return FULL_EVENT_NAME_MATCH;
        }
        if (eventHandler.length() == eventType.length() && eventHandler.equals(eventType)) { 
            return FULL_EVENT_NAME_MATCH; 
        } 
        // The catch-all "." scores 1 whatever the event type.
        if(eventHandler.equals(".")) {
            return 1;
        }
        StringTokenizer stEventHandler = new StringTokenizer(eventHandler, ".");
        StringTokenizer stEvent = new StringTokenizer(eventType, ".");
       
        // The loop stops when the handler's parts run out or a mismatch sets -1. Handler
        // "error.badfetch" against "error.badfetch.http.404" scores 2, since extra event parts are
        // ignored. A handler longer than the event, or one that differs in any part, scores -1.
        while( extentOfMatch >= 0 && stEventHandler.hasMoreTokens() )
        {
            String strHandler = stEventHandler.nextToken();
            if( stEvent.hasMoreTokens() )
            {
               String strEvent = stEvent.nextToken();
               
               if( strHandler.equalsIgnoreCase(strEvent) ){
                  ++extentOfMatch;
               }
               else{
                  extentOfMatch = -1;
               }
               
            }
            else{
                extentOfMatch = -1;
            }
        }

        // An empty handler has no tokens and returns 0.
        return extentOfMatch;
    }

    public boolean typeOf(String eventHandler) {
        // Only a positive score counts, so 0 from an empty handler and -1 from a mismatch both
        // return false.
        if (calculateExtentOfMatch(eventHandler) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getMessage() {
        // For example, a NOMATCH event with message "x" gives "nomatch: x".
        return eventType + ": " + super.getMessage();
    }
    
    public String getMessageForMessageVariable() {
        // Returns the message without the type prefix that getMessage adds.
        return super.getMessage();
    }
}
