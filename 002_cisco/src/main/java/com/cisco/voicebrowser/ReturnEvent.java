package com.cisco.voicebrowser;

import com.cisco.voicebrowser.util.Params;

/*
 * VoiceXML <vxml> document execution involves more than just evaluating
 * links, executing forms, and playing prompts.  It also involves document
 * completion, event handling, control-flow, fetching, etc.  This
 * implementation uses Java exception handling rather than event handlers
 * to manage events that occur in the midst of a form and go elsewhere.
 *
 */
public class ReturnEvent extends ControlFlowEvent {

    private Params result;
    private String event;
    private String message;

    /**
     * result, event and message may each be null. toString prints event and message only when
     * event is set, and result only when non-null.
     */
    public ReturnEvent(Params result, String event) {
	super();
	this.result = result;
	this.event = event;
	this.message = null;
    }

    public ReturnEvent(Params result, String event, String message) {
	super();
	this.result = result;
	this.event = event;
	this.message = message;
    }

    public Params getResult() {
	return result;
    }

    public String getEvent() {
	return event;
    }

    public String getMessage() {
	return message;
    }

    public String toString() {
	StringBuffer s = new StringBuffer("Return ").append(super.toString());
	if (event != null) {
	    s.append(" event=" + event +
		     ", message=" + message);
	}
	if (result != null) {
	    s.append(" result=").append(result.toString());
	}
	return s.toString();
    }

}
