package com.cisco.voicebrowser.script.gtd;

import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import java.util.Map;

/**
 * Hold a list of GtdObjects for the supported signaling events: Setup,
 * Connect, Alert, Disconnect. 
 */
public class GtdList extends ScriptableObjectImpl {
	private static final long serialVersionUID = -1471725854728826723L;

	/**
     * Enumeration used to define set of supported signalling events.
     */
    public enum ESigEvent {    
        SETUP("setup_indication"),
        ALERT("alert_indication"), 
        CONNECT("connect_indication"),
        DISCONNECT("disconnect_indication");

        private String name;
        ESigEvent(String name) {
            this.name = name;
        }       

        public String getName() {
            return this.name;
        }       
    }
    
    /**
     * Add a GtdObject to the list of supported GtdObject objects.
     * @param gtd - GtdObject object to add (@see com.cisco.voicebrowser.script.gtd.GtdObject)
     * @param sigEvent - signalling event for GTDObject
     */
    public void addToList(GtdObject gtd, ESigEvent sigEvent) {
        // The property is named by the event's string, such as "setup_indication". Scripts can
        // read it but not assign it.
        defineReadOnlyProperty(sigEvent.getName(), gtd);
    }   
    
 
    /**
     * Only the setup event is filled here, from "GTD_BODY". A null map, a missing key or a null
     * body leaves the list empty; a non-String body throws ClassCastException.
     */
    public void initialize(Map<String, Object> parameters) {
        GtdObject gtdObj = null;
        String gtdBody = null;
        if ((parameters != null) && (parameters.containsKey("GTD_BODY"))) {
            gtdBody = (String) parameters.get("GTD_BODY");
            if (gtdBody != null) {
                gtdObj = new GtdObject(gtdBody);
                addToList(gtdObj, ESigEvent.SETUP);
            }
        }        
                
    }
    
}
