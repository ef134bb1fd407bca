package com.cisco.wf.cache.http;

import com.cisco.wf.cache.CacheException;

/**
 * Indicates a redirect message from HTTP
 */
class HttpRedirectException extends CacheException {
    protected int responseCode = 0;

    protected String location = null;

    /**
     * Creates new HttpRedirectException
     *
     * @param responseCode an int - valid HTTP redirect code
     * @param location a String - the new location of the resource
     */
    protected HttpRedirectException( int responseCode, String location ) {
	// A redirect carries no cause; only the code and the location are kept.
	super( (Exception)null );
	this.responseCode = responseCode;
	this.location = location;
    }//init()

    /**
     * Returns redirect code
     *
     * @return an int - HTTP redirect code
     */
    public int getResponseCode() {	
	return this.responseCode;
    }//getResponseCode()

    /**
     * Returns redirect location
     *
     * @return a String - the new location of the resource
     */
    public String getRedirectLocation() {
	return this.location;
    }//getRedirectLocation()
}//HttpRedirectException


// END OF FILE
