/*
 * Connects voice-browser call-control requests to a contact channel: transfer, disconnect, and
 * read-only call details such as the local and remote numbers. The constructor fixes the channel,
 * the CallContact it wraps and whether the channel supports call control. That flag, bCallControl,
 * gates callTransfer and both callDisconnect forms, which throw VBExecutionException when it is
 * false. callTransfer first normalizes the destination through extractExtention, then
 * callTransferPrivate runs a blind transfer and maps the outcome to a numeric status. Every trace
 * goes through cLog, which starts as the container log and is replaced once setVBContext is
 * called.
 */
package com.cisco.voicebrowser.wf;

import com.cisco.app.ApplicationException;
import com.cisco.call.CallContact;
import com.cisco.call.CallControlChannel;
import com.cisco.call.TransferEvent;
import com.cisco.call.TransferEventListener;
import com.cisco.channel.ChannelExecutionException;
import com.cisco.contact.ContactControlChannel;
import com.cisco.jtapi.extensions.CiscoJtapiVersion;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.core.CallControl;

import java.util.Map;

/**
 * Implementatin of CallControl for WF channel
 *
 */
public class WFCallControlImpl implements CallControl {

    /**
     * Set once in the constructor. The transfer and disconnect paths cast it to
     * CallControlChannel, and that cast only holds when bCallControl is true.
     */
    private ContactControlChannel contactControlChannel = null;
    /**
     * True only when the channel is a CallControlChannel; when it is false, transfer and
     * disconnect throw rather than cast.
     */
    private boolean bCallControl = true;
    private VBLog cLog = null;
    /**
     * The channel's contact, cast in the constructor, so a contact that is not a CallContact fails
     * construction with ClassCastException. Every call-detail getter reads from it.
     */
    private CallContact callContact = null;

    /* Prefix identifying the call in log messages. */
    private String uniqueId = "";

    /**
     * Attribute keys looked up in the map passed to callDisconnect(Map).
     */
    private static final String CISCO_DISC_CAUSE =
        "cisco-disc_cause";
    private static final String CISCO_GTD_BODY =
        "cisco-gtd";
    public static final String ATTR_AAI = "aai";

    private static final String DTMF_PREFIX = "DTMF";
    private static final String RF_PREFIX = "RF";

    /**
     * Does not make sense to initialise a CallControl without a CCC, this constructor is then to be ignored
     */
    private WFCallControlImpl(){}

    /**
     * The container returned by WFContainerImpl.getInstance must be a WFContainerImpl, or the cast
     * that fetches the initial log fails. A null id yields the prefix "[CALLID=] ".
     */
    public WFCallControlImpl(ContactControlChannel myContactControlChannel, String id){
        contactControlChannel = myContactControlChannel;
        bCallControl = ((Object)contactControlChannel instanceof CallControlChannel);
        callContact = (CallContact) contactControlChannel.getContact();
        cLog = ((WFContainerImpl)WFContainerImpl.getInstance()).getContainerLog();

        // Build unique prefix string for logs. 
        if (null == id)
            id = ""; // Add safety for unexpected case
        uniqueId = "[CALLID=" + id + "] ";
    }

    private String extractExtention(String extn) throws VBExecutionException {
        int index = -1;
        cLog.trace(uniqueId + "WFCallControlImpl: extn   is : " + extn);
        String str = null; 
        if (extn.startsWith("tel:")) {
            str = extractExtnFromTelUri(extn);
        } else if ( -1 != (index = extn.indexOf("://"))) {
            str = extn.substring(index + 3, extn.length());
        } else {
            str = null;
        }
        cLog.trace(uniqueId + "WFCallControlImpl: Return label is : " +
                   str);
        return str;
    }

    /**
     * Extracts the digits of a tel URI. Worked example: "tel:+1-(404).555.0100;ext=12" is cut
     * between the first ':' and the first ';' to "+1-(404).555.0100". Its first '+' is removed to
     * give "1-(404).555.0100", the characters are checked, and then '.', '(', ')' and '-' are
     * stripped to give "14045550100".
     */
    private String extractExtnFromTelUri(String uri) throws
        VBExecutionException {
        cLog.trace("WFCallControlImpl:extractExtnFromTelUri() start: extn: " +
                   uri);
        int beginIndex = uri.indexOf(":");
        int endIndex = uri.indexOf(";");
        int len = uri.length();
        String tmp = null;
        int index = -1;
        if (endIndex == -1) { // Either tel uri has no parameters region or is global-number
            tmp = uri.substring(beginIndex + 1, len);
        } else {
            tmp = uri.substring(beginIndex + 1, endIndex);
        }
        // Only the first '+' is removed, so any further '+' reaches the character check below and
        // is rejected.
        if ( -1 != (index = tmp.indexOf('+'))) {
            tmp =
new StringBuffer(20).append(tmp.substring(0, index)).
                append(tmp.substring(index + 1, tmp.length())).
                toString();
        }

        // Now we have something that looks like "555-0100" or
        // "(404).555.0100-1234" or "5551212".  Ensure that it only
        // contains valid characters, as defined in tables 1
        // and 2 of RFC 2806.
        char[] charArray = tmp.toCharArray();
        // Any character other than a digit, '.', '(', ')' or '-' (a letter or a space, for
        // instance) throws VBExecutionException. An empty string passes and is returned empty.
        for (int i = 0; i < charArray.length; i++) {
            if (!Character.isDigit(charArray[i]) && (charArray[i] != '.'
                && charArray[i] != ')' && charArray[i] != '(' &&
                charArray[i] != '-')) {
                throw new VBExecutionException(
                    "Tel uri contains char that are not valid.");
            }
        }

        // Remove '.'
        if (tmp.indexOf('.') == -1) {
        } else {
            // Each pass rebuilds the string without the leftmost '.', repeating until none is
            // left; the three loops below do the same for '(', ')' and '-'.
            while ( -1 != (index = tmp.indexOf('.'))) {
                tmp =
new StringBuffer(20).append(tmp.substring(0, index)).
                    append(tmp.substring(index + 1, tmp.length())).toString();
            }
        }

        // Remove '('
        if (tmp.indexOf('(') == -1) {
        } else {
            while ( -1 != (index = tmp.indexOf('('))) {
                tmp =
new StringBuffer(20).append(tmp.substring(0, index)).
                    append(tmp.substring(index + 1, tmp.length())).toString();
            }
        }

        // Remove ')'
        if (tmp.indexOf(')') == -1) {
        } else {
            while ( -1 != (index = tmp.indexOf(')'))) {
                tmp =
new StringBuffer(20).append(tmp.substring(0, index)).
                    append(tmp.substring(index + 1, tmp.length())).toString();
            }
        }

        // Remove '-'
        if (tmp.indexOf('-') == -1) {
        } else {
            while ( -1 != (index = tmp.indexOf('-'))) {
                tmp =
new StringBuffer(20).append(tmp.substring(0, index)).
                    append(tmp.substring(index + 1, tmp.length())).toString();
            }
        }
        cLog.trace("WFCallControlImpl:extractExtnFromTelUri() end: extn: " +
                   tmp);
        return tmp;
    }

    /**
     * Skips the channel call when the contact is no longer active, so disconnecting a call that
     * has already dropped does nothing. An ApplicationException from the channel is rethrown
     * wrapped in VBExecutionException.
     */
    private void callDisconnectPrivate() throws
        VBExecutionException {
        try {
            if (!isCallDropped()) {
                ((CallControlChannel)contactControlChannel).disconnect();
            }
        } catch (ApplicationException ae) {
            throw new VBExecutionException(ae);
        }
    }

    /**
     * Returns 0 when blindTransfer returns normally, 1 for failure reason 4, 2 for reason 6, and 3
     * for any other reason, or 5 instead of 3 when the call has meanwhile dropped. timeout and
     * attributes are not used. An ApplicationException is wrapped and thrown rather than mapped to
     * a status.
     */
    private int callTransferPrivate(String extension, long timeout, Map<String, String> attributes) throws VBExecutionException{

        String extnStr = extension;
        if(contactControlChannel != null){
            // Default failure status, overwritten on every path that returns.
            int output = 3;
            try {
                // Execute the blind transfer to transfer the call.
                ((CallControlChannel)contactControlChannel).blindTransfer(extnStr);
                output = 0;
            }catch (ChannelExecutionException cee) {
                /**
                 * @todo: Additional work is needed for the value of status to be
                 * assigned. Right now, we check only for failure reason codes.
                 */
                cLog.trace(uniqueId + "WFCallControlImpl:callTransfer(): could not transfer to: " +
                           extnStr + "for the reason : " + cee.getReason());
                switch (cee.getReason()) {
                    case 4:
                        /**
                         * Call invalid exception is thrown when the call is rejected.
                         * Hence initialing the output to CallInvalid.
                         */
                        output = 1;
                        break;

                    case 6:
                        /**
                         * Call unavailable exception is thrown when the call is rejected because
                         * the number doesn't exist or because it is an invalid number.
                         * Hence initialing the output to CallUnavailable.
                         */
                        output = 2;
                        break;

                    default:
                        output = 3;
                        /**
                         * To Check if the current call is dropped
                         */
                        if (this.isCallDropped()) {
                            output = 5;
                        }
                }
            }
            catch(ApplicationException ae) {
                throw new VBExecutionException(ae);
            }
            cLog.trace("WFCallControlImpl:callTransfer(): Transfer to: " + extnStr
                       +"Status: "+output);
            //set the status to be returned.
            return output;

        }else{
            throw new VBExecutionException("WFCallControlImpl:transfer: Call Control Channel is NULL");
        }
    }


    /**
     * Replaces the container log set in the constructor, so later traces go to the per-context
     * log; ctx must not be null.
     */
    public void setVBContext(VBContext ctx) {
        cLog = ctx.getVBLog();
    }

    /**
     * The destination is normalized before the mode checks. As a result, a malformed "tel:"
     * destination throws even when transfer is not allowed, and a destination with neither "tel:"
     * nor "://" is passed on as null.
     */
    public int callTransfer(String extn, long timeout, Map<String, String> attributes) throws VBExecutionException{
        int result = 3;

        extn = extractExtention(extn);

        cLog.trace(uniqueId + "WFCallControlImpl:transfer: transferring to - " + extn+" !!");
        // Call-control mode is required because callTransferPrivate casts the channel to
        // CallControlChannel.
        if(contactControlChannel != null && bCallControl){
            result = callTransferPrivate(extn, timeout, attributes);
            return result;
        }else if (contactControlChannel != null) {
            throw new VBExecutionException(
                "WFCallControlImpl:transfer: Call Transfer is not supported in this mode");
        }
        else{
            throw new VBExecutionException(
                "WFCallControlImpl:transfer: Call Control Channel is NULL");
        }
    }



    /**
     * Returns 3, the status callTransferPrivate uses for an unmapped failure, without touching the
     * channel or the listener.
     */
    public int bridgeTransfer(String dest, long connectionTimeout, long
                              maxtransfertime, TransferEventListener tel, Map<String, String> attributes)
        throws ApplicationException {
        int result = 3;
        return result;
    }


    /**
     * Throws VBExecutionException for a null channel or a non-call-control mode. Otherwise it
     * delegates to callDisconnectPrivate, which does nothing if the call has already dropped.
     */
    public void callDisconnect() throws VBExecutionException{
        cLog.trace(uniqueId + " WFCallControlImpl:disconnect: Disconnecting now !!");
        if(contactControlChannel == null )
            throw new VBExecutionException("WFCallControlImpl:diconnect: Call Control Channel is NULL");
        else if(bCallControl == false){
            throw new VBExecutionException(
                "WFCallControlImpl:disconnect: Call Disconnect is not supported in this mode");
        }
        if (contactControlChannel != null) {
            callDisconnectPrivate();
        }
    }

    /**
     * The attributes are only read for parsing and tracing; they are not passed to the channel,
     * and a null map is accepted. A "cisco-disc_cause" value that is not an integer throws
     * NumberFormatException before any disconnect is attempted.
     */
    public void callDisconnect(Map<String, String> attributes) throws VBExecutionException{


        cLog.trace(uniqueId + "WFCallControlImpl:disconnect: Disconnecting now !!");
        if (null != attributes) {
            if (attributes.containsKey(CISCO_DISC_CAUSE)) {
                int causeCode = -1;
                causeCode = (Integer.valueOf(attributes.get(CISCO_DISC_CAUSE))).intValue();
            }
            if (attributes.containsKey(CISCO_GTD_BODY)) {
                cLog.trace(
                    "WFCallControlImpl:disconnect: Adding GTD body for outgoing BYE !!\n" +
                    attributes.get(CISCO_GTD_BODY) + "\n");
            }
        }

        if (contactControlChannel == null) {
            throw new VBExecutionException("WFCallControlImpl:diconnect: Call Control Channel is NULL");
        } else if (bCallControl == false) {
            throw new VBExecutionException("WFCallControlImpl:disconnect: Call Disconnect is not supported in this mode");
        }
        callDisconnectPrivate();
    }


    /**
     * A call counts as dropped when its contact reports itself inactive; every call writes a trace
     * line.
     */
    public boolean isCallDropped() {
        boolean bIsCalledDropped = !callContact.isActive();
        cLog.trace(uniqueId + "WFCallControlImpl.isCallDropped() = " + bIsCalledDropped);
        return bIsCalledDropped;
    }

    /**
     * For an inbound call the local party is the called number, and for an outbound call it is the
     * calling number; getRemoteUri returns the opposite side.
     */
    public String getLocalUri() {

        String sLocalUri = callContact.isInbound() ? callContact.getCalledNumber():callContact.getCallingNumber();
        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace(uniqueId + "WFCallControlImpl.getLocalUri() = " + sLocalUri);
        }
        return sLocalUri;
    }

    public String getRemoteUri() {

        String sRemoteUri = callContact.isInbound()?callContact.getCallingNumber():callContact.getCalledNumber();
        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace(uniqueId + "WFCallControlImpl.getRemoteUri() = " + sRemoteUri);
        }
        return sRemoteUri;
    }

    /**
     * Returns the fixed name "QBE" on every call.
     */
    public String getProtocolName() {
        String sProtocolName = "QBE";

        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace(uniqueId + "WFCallControlImpl.getProtocolName() = " + sProtocolName);
        }

        return sProtocolName;
    }

    public String getProtocolVersion() {

        // A new CiscoJtapiVersion is created on each call and its string form returned.
        String sProtocolVersion = new CiscoJtapiVersion().toString();
        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace(uniqueId + "WFCallControlImpl.getProtocolVersion() = " + sProtocolVersion);
        }

        return sProtocolVersion;
    }

    /**
     * Callers get null, not an empty array.
     */
    public RedirectPath[] getRedirectPathArray() {
        return null;
    }

    public String getAai(){

        // Returns the contact's user-to-user info unchanged, which may be null.
        String sAai = callContact.getUserToUserInfo();

        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace(uniqueId + "WFCallControlImpl.getAai() = " + sAai);
        }

        return sAai;
    }

    /**
     * Retreives the Originator number.
     */
    public String getOriginator() {
        // Always the calling number whatever the call direction, unlike getRemoteUri, which
        // depends on isInbound.
        String sOriginator = callContact.getCallingNumber();

        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace(uniqueId + "WFCallControlImpl.getOriginator() = " + sOriginator);
        }

        return sOriginator;
    }


    /**
     * Always returns null; neither argument is read.
     */
    public String ccbCallHandler(String eventType,
                               Map<Integer, Integer> m) throws
        ApplicationException {
        String probeHeader = null;
        return probeHeader;
    }

    /**
     * Always returns 0 without reading its arguments.
     */
    public int disconnectBridgeTransfer(TransferEvent event, String utterance) throws
        ApplicationException {
        return 0;
    }

    // Sends a DTMF digit to the third party of the call.
    public void sendDTMFToThirdParty(int digit) {
        ((CallControlChannel)contactControlChannel).sendDTMFToThirdParty(digit);
    }

}
