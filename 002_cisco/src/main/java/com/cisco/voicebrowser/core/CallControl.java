package com.cisco.voicebrowser.core;

import com.cisco.app.ApplicationException;
import com.cisco.call.TransferEvent;
import com.cisco.call.TransferEventListener;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBExecutionException;

import java.util.Map;

/**
 * Defines the methods for call control for the voice browser
 *
 */

public interface CallControl {

    /** Transfer result codes */
    public static final int TRANSFER_SUCCESSFUL = 0;
        /**
         * Result codes 0 to 9. Each code pairs by name with a *_STR constant below, so keep both
         * lists in step when adding or renumbering.
         */
        public static final int TRANSFER_BUSY = 1;
        public static final int TRANSFER_RESOURCE_INVALID = 2;
        public static final int TRANSFER_UNSUCCESSFUL = 3;
        public static final int TRANSFER_DISCONNECT = 4;
        public static final int TRANSFER_NEAR_END_DISCONNECT = 5;
        public static final int TRANSFER_MAXTIME_DISCONNECT = 6;
        public static final int TRANSFER_FAR_END_DISCONNECT = 7;
        public static final int TRANSFER_CALLER_DISCONNECT = 8;
        public static final int TRANSFER_UNKNOWN = 9;

    /** Transfer result names */
    public static final String TRANSFER_SUCCESSFUL_STR = "success";
        /**
         * These strings are the names reported for the codes above. Keep them exactly as written,
         * since they are matched as text.
         */
        public static final String TRANSFER_BUSY_STR = "busy";
        public static final String TRANSFER_RESOURCE_INVALID_STR = "invalid";
        /**
         * The names do not always follow the constant names: UNSUCCESSFUL is reported as
         * "noanswer" and DISCONNECT as "dropped".
         */
        public static final String TRANSFER_UNSUCCESSFUL_STR = "noanswer";
        public static final String TRANSFER_DISCONNECT_STR = "dropped";
        public static final String TRANSFER_NEAR_END_DISCONNECT_STR =
            "near_end_disconnect";
        public static final String TRANSFER_MAXTIME_DISCONNECT_STR =
            "maxtime_disconnect";
        public static final String TRANSFER_FAR_END_DISCONNECT_STR =
            "far_end_disconnect";
        public static final String TRANSFER_CALLER_DISCONNECT_STR =
            "caller_disconnect";
        public static final String TRANSFER_UNKNOWN_STR = "unknown";

    /**
     * Sets the <code>VBContext</code> for accessing <code>VBStatement</code>
     * , the HTTP Client, and <code>Container</code> configuration
     */

    public void setVBContext(VBContext ctx);

    /**
     * Sends a Blind Transfer to given destination.
     * @param destination Destination for the blind transfer.
     * @param timeout Amount of time to wait before considering the Transfer to be unsuccessful.
     *
     */
    public int callTransfer(String destination, long timeout, Map<String, String> transferParams) throws VBExecutionException;

    /**
     *   Initiates a Transfer to given destination. Will attempt to connect
     *   the inbound and outbound call into one call.
     *
     * @param destination the new destination for the call.
     *
     * @param transferTimeout timeout value to detect the response for the transfer.
     *
     * @param maxTransferTime the maximum amount of time the call should stay active
     * once it is connected.
     *
     * @param transferListener callback when a transfer call related request has been received.
     * @return an <code>int</code> indicating the result of the transfer.
     * @exception ApplicationException if there is problem with the transfer.
     *
     */
    public int bridgeTransfer(String destination, long transferTimeout, long maxTransferTime,
        TransferEventListener transferListener, Map<String, String> params) throws ApplicationException;

        /*
         * This method will disconnect an active bridgeTransfer
         *
         * @param transEvent is the TransferEvent to disconnect
         *
         * @return one of the TRANSFER_* result codes defined in CallControl
         */
        public int disconnectBridgeTransfer(TransferEvent transEvent,
            String transferReturn) throws ApplicationException;

    /**
     * Send DTMF dtmftone to the third party during a bridge transfer
     * @param dtmftone tone to send
     */
    public void sendDTMFToThirdParty(int dtmftone);

    /**
     *
     *   Disconnects the call.
     * @exception VBExecutionException there is problem with the disconnect.
     *
     */
    public void callDisconnect() throws VBExecutionException;

    /**
     *  Sends a CCBrequest.
     * @param ccbRequest the CCB Request.
     *
     *@return The CCB Event.
     *@exception throws an ApplicationException
     *
     */
    public String ccbCallHandler(String ccbRequest, Map<Integer, Integer> terminatingEvents)
    throws ApplicationException;

    /**
     * Overload of callDisconnect() that also takes a map of string key/value pairs.
     */
    public void callDisconnect(Map<String, String> disconnectMap)
        throws VBExecutionException;

    /**
     *  Returns whether the call has been dropped.
     */
    public boolean isCallDropped();

    /* Returns the local URI of the call
     */
    public String getLocalUri();

    /* Returns the remote URI of the call
     */
    public String getRemoteUri();

    /* Returns the protocolName
     * @return the session initiation protocol name like "H323"/"SIP"
     */
    public String getProtocolName();

    /* Returns the protocolVersion
     * @return the session initiation protocolVersion like "2.0"
     */
    public String getProtocolVersion();

    /* Returns the array with the redirection path aka the history-info SIP header
     * @return the array with history-info elements
     */
    public RedirectPath[] getRedirectPathArray();

    /* Returns the User to User information of a call
     * @return the UUI of a call
     */
    public String getAai();

    /**
     * Returns the originator
     *
     * @return String originator
     */
    public String getOriginator();

    /**
     * One element of the redirection path returned by getRedirectPathArray(). A class declared
     * inside an interface is implicitly public and static.
     */
    class RedirectPath
    {
        /**
         * Each code is an index into REASON, so these values and the array order must stay
         * aligned. For example, REASON[REASON_MOBILE] is "mobile subscriber not reachable". Only 0
         * to 5 are valid indexes.
         */
        public static final int REASON_UNKNOWN       = 0;
        public static final int REASON_USERBUSY      = 1;
        public static final int REASON_NOREPLY       = 2;
        public static final int REASON_DEFL_ALERT    = 3;
        public static final int REASON_DEFL_RESP     = 4;
        public static final int REASON_MOBILE        = 5;

        public static final String[] REASON = {
            "unknown",
            "user busy",
            "no reply",
            "deflection during alerting",
            "deflection immediate response",
            "mobile subscriber not reachable"
        };

        public String uri;
        public String pi;
        public String si;
        /**
         * The reason is kept as a string. The constructor does not check it against REASON.
         */
        public String reason;


        /**
         * Because the constructor is protected, only this package or a subclass can create
         * instances. All four fields stay public and mutable afterwards.
         */
        protected RedirectPath(String uri, String pi, String si, String reason)
        {
            this.uri    = uri;
            this.pi     = pi;
            this.si     = si;
            this.reason = reason;
        }
    }
}
