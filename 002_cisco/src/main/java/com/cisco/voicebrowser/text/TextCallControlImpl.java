package com.cisco.voicebrowser.text;

import com.cisco.app.ApplicationException;
import com.cisco.call.TransferEvent;
import com.cisco.call.TransferEventListener;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.core.CallControl;

import java.util.Map;

/** Call Control functions for text version of ECE
 *
 *
 */
public class TextCallControlImpl implements CallControl {

    /**
     * Prefix for the fixed placeholder strings returned by the getters below.
     */
    String sPrefix = "text voice browser ";

    /**
     * Always returns 0 (success) without transferring anything.
     */
    @Override
    public int callTransfer(String uri, long unused, Map<String, String> transportHeaders) throws VBExecutionException {
        return 0;
    }

    /**
     * Both disconnect overloads do nothing, and isCallDropped always reports false, so a text
     * session never ends from the call side.
     */
    @Override
    public void callDisconnect() throws VBExecutionException {
    }

    @Override
    public void callDisconnect(Map<String, String> transportHeaders) throws VBExecutionException {
    }

    @Override
    public boolean isCallDropped() {
        return false;
    }

    public String getLocalUri() {
        return sPrefix + "local uri";
    }

    public String getRemoteUri() {
        return sPrefix + "remote uri";
    }

    public String getProtocolName() {
        return sPrefix + "protocol name";
    }

    public String getProtocolVersion() {
        return sPrefix + "protocol version";
    }

    /**
     * Returns null rather than an empty array, so callers must handle null.
     */
    public RedirectPath[] getRedirectPathArray() {
        return null;
    }

    public String getAai() {
        return sPrefix + "aai";
    }

    public String getOriginator() {
        return sPrefix + "originator";
    }

    @Override
    public void setVBContext(VBContext vbContext) {
    }

    /**
     * Always returns null.
     */
    @Override
    public String ccbCallHandler(String callCenterData, Map<Integer, Integer> dtmfMaskMap)
            throws ApplicationException {
        // For text VB we will not be leveraging this API call
        return null;
    }
    /*
    * Instructs MG to create a bridged transfer to a new destination.
    * Control returns to VB once completed
    * @param uri of the destination
    * @param connectTimeout number of seconds to wait for bridge to
    *connect before returning an error
    * @param maxTransferTime The duration to play ringing tone
    * @param tel An instance of TextTransferEventListener
    * @param attributes the TransportHeaders to be passed to the destination
    *@return int return value is zero for no errors; any other value is treated as an error code.
    *@exception ApplicationException
    */
    @Override
    public int bridgeTransfer(String uri,long connectTimeout,long maxTransferTime,TransferEventListener tel,Map<String,String> attributes)
            throws ApplicationException {
        //For text VB we will not be implementing this feature
        return 0;
    }
    /*
    * Instructs MG to terminate the transferCall leg
    * @param te Bridge transfer event
    * @param dialResult  the result obtained from HTTP-GTD for the record associated with 
    * the specified digits and language.
    * @return int returns 0 on success or an error code.
    * @exception ApplicationException.
    */
    @Override
    public int disconnectBridgeTransfer(TransferEvent te, String dialResult)
            throws ApplicationException {
        // For text VB we will not be implementing this feature
        return 0;
    }
    
    /*
    * Send DTMF to third party
    * @param dtmf digit
    *@return void
    */
    @Override
    public void sendDTMFToThirdParty(int dtmf){
        // For text VB we will not be implementing this feature
    }
}
