/*
 * Pairs an HttpResponse with a flag recording whether it was served from the cache, so callers get
 * both from one object; either value can be replaced later through its setter.
 */
package com.cisco.wf.cache.http;

public class HttpResponseWrapper {

    private HttpResponse httpResponse;
    private boolean fromCache;

    /**
     * Starts with no response, so getResponse returns null until setResponse is called.
     */
    public HttpResponseWrapper() {
        this.httpResponse = null;
        this.fromCache = false;
    }

    public HttpResponseWrapper(HttpResponse resp, boolean fromCache) {
        this.httpResponse = resp;
        this.fromCache = fromCache;
    }

    public HttpResponse getResponse() {
        return httpResponse;
    }

    public void setResponse(HttpResponse resp) {
        this.httpResponse = resp;
    }

    public boolean isCached() {
        return fromCache;
    }

    public void setFromCache(boolean cached) {
        this.fromCache = cached;
    }

}
