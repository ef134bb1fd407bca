package com.cisco.voicebrowser.browser;

import java.net.URLConnection;

/**
 *  <code>ConnectionDetails</code> wraps details related to a
 * connection. This encapsulates details like
 * <code>URLConnection</code>, the <code>action</code> needed to
 * handle the URL contents and the <code>boundary String</code> used
 * as a delimitter when posting multipart forms.
 */

class ConnectionDetails {

    /**
     * <code>URLConnection</code> needed for making server request
     * @see java.net.URLConnection
     */
    private URLConnection cnt;

    /**
     * The <code>action</code> value identifies the
     * <code>event</code> which caused the connection.
     */
    private int action;

    /**
     * The <code>boundary</code> is used as delimitter when posting
     * multipart forms.
     */
    private String boundary;

    /**
     * @param cnt the connection
     * @param action the event which caused the connection
     * @param boundary the multipart delimitter
     */
    public ConnectionDetails(URLConnection cnt, int action, 
        String boundary) {
        this.cnt = cnt;
        this.action = action;
        this.boundary = boundary;
    }
    
    /**
     * @return The <code>URLConnection</code> attached to this object
     */
    public URLConnection getCnt() {
        return cnt;
    }
    
    /**
     * @return The <code>action</code> value identifies the
     * <code>event</code> which caused the connection.
     */
    public int getAction() {
        return action;
    }
    
    /**
     * @return The <code>boundary delimitter</code>. This is used as a delimitter when posting
     * multipart forms. 
     */
    public String getBoundary() {
        return boundary;
    }
}
