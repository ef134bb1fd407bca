package com.cisco.voicebrowser.util;

import com.cisco.dialogservices.InvalidArgumentException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks whether a VXML (HTTP) server answers, for the "probe" service of the callhandoff object.
 */
public class VXMLServerProbeRequest {

    private final URL url;
    private final int timeout;

    /**
     * @param protocol "http" or "https"
     * @param server host name or address of the server
     * @param port server port; 0 means the default port of the protocol
     * @param timeout connect and read timeout in milliseconds; 0 means no timeout
     * @throws InvalidArgumentException if the protocol is not http/https, the server is empty, or
     *         the port or timeout is out of range
     * @throws MalformedURLException if no URL can be built from the arguments
     */
    public VXMLServerProbeRequest(String protocol, String server, int port, int timeout)
        throws InvalidArgumentException, MalformedURLException {
        if (protocol == null
            || !("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))) {
            throw new InvalidArgumentException("Invalid probe protocol: " + protocol);
        }
        if (server == null || server.trim().length() == 0) {
            throw new InvalidArgumentException("Probe server missing");
        }
        if (port < 0 || port > 65535) {
            throw new InvalidArgumentException("Invalid probe port: " + port);
        }
        if (timeout < 0) {
            throw new InvalidArgumentException("Invalid probe timeout: " + timeout);
        }
        this.url = new URL(protocol.toLowerCase(), server.trim(), port == 0 ? -1 : port, "/");
        this.timeout = timeout;
    }

    /**
     * Sends a HEAD request for "/" to the server.
     *
     * @return true when the server answers with any HTTP status, false when it cannot be reached
     *         or does not answer in time
     */
    public boolean probe() {
        HttpURLConnection huc = null;
        try {
            huc = (HttpURLConnection) url.openConnection();
            huc.setConnectTimeout(timeout);
            huc.setReadTimeout(timeout);
            huc.setRequestMethod("HEAD");
            huc.setUseCaches(false);
            huc.setInstanceFollowRedirects(false);
            return huc.getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }
    }

    public String toString() {
        return "VXMLServerProbeRequest[" + url + ", timeout=" + timeout + "]";
    }
}
