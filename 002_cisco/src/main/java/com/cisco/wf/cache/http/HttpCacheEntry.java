/*
 * Fetches one URL over HTTP and keeps at most one cached response for it, deciding on each request
 * whether to reuse, revalidate or replace that response. get() reads the stored response once,
 * asks HttpCacheEntryValidator for its status, adds conditional headers when the server must be
 * asked, and then acts on the status code. A 304 refreshes the stored response's Date and
 * Cache-Control headers, a 200 may replace it, and a 3xx with a Location header becomes an
 * HttpRedirectException. The stale flag, set from outside through setIsStale(), forces the next
 * get() to send an unconditional request.
 */
package com.cisco.wf.cache.http;

import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.util.VBUtils;
import com.cisco.wf.cache.AbstractCacheEntry;
import com.cisco.wf.cache.Cachable;
import com.cisco.wf.cache.HttpCacheEntryValidator;
import com.cisco.wf.cache.trace._Trace_;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds one URL and its latest cacheable response; sizes, reference count and freshness all come
 * from that response, and each reads as 0 while none is stored.
 */
public class HttpCacheEntry extends AbstractCacheEntry implements Cachable {
    // Stores the url for this entry
    protected URL url = null;

    // response reference as published by this instance
    protected volatile HttpResponse response = null;

    // Request Headers
    protected static final String HDR_REQ_UAGT = "User-Agent";

    /**
     * Carries the cached ETag so the server can answer 304 instead of resending the body.
     */
    protected static final String HDR_REQ_IFNM = "If-None-Match"; 

    protected static final String HDR_REQ_CAHC = "Cache-Control";

    /**
     * Appended to any caller-supplied User-Agent, or sent alone when there is none.
     */
    protected static final String AGENT_MSG = "(Cache activated)";
    
    /**
     * The entry type is "File"
     */
    public static final String CACHE_ENTRY_TYPE_FILE = "File";

    /**
     * Enable Entry Validation. Default true
     */
    private boolean conditionalFetch = false;
    
    /**
     * When true, the next get() treats the entry as expired and suppresses conditional headers; it
     * is cleared after that fetch and whenever a new response is stored.
     */
    private boolean isStale = false;

    public HttpCacheEntry(URL url) {
        super(true);
        this.url = url;
        if (_Trace_.isDebugEnabled())
            _Trace_.debug("HttpCacheEntry.HttpCacheEntry() " + this.hashCode() + ".init(" + url + ")");
        Container ct = Container.getInstance();
        // Read from configuration and true when the key is unset; when false, a VALID entry is
        // returned without contacting the server.
        this.conditionalFetch = ct.getConfig().getBooleanParameter("com.cisco.voicebrowser.browser.cache.conditional_fetch", true);
    }// init()

    @Override
    public Object getIdentifier() {
        return url;
    }// getIdentifier()

    @Override
    public int getSize() {
        int retVal = 0;
        if (this.response != null) {
            retVal = this.response.getSize();
        }
        return retVal;
    }

    public int getReferenceCount() {
        int refCount = 0;
        if (this.response != null)
            refCount = response.getReferenceCount();
        return refCount;
    }

    public long getFreshnessTime() {
        long fTime = 0;
        if (this.response != null) {
            fTime = response.getFreshnessTime();
        }
        return fTime;
    }

    public String getEntryType() {
        return CACHE_ENTRY_TYPE_FILE;
    }

    /**
     * Returns the default only when the map or name is missing or the value fails to parse; a map
     * lacking the key yields 0 because a null value parses to 0.
     */
    private static int getParameter(String name, Map map, int defaultValue) {
        int ret = -1;
        if (map == null || name == null || name.isEmpty()) {
            return defaultValue;
        }
        String value = (String) map.get(name);
        ret = defaultValue;
        try {
            ret = getParameterTimeInMs(value);
        } catch (NumberFormatException nf) {
            // Ignore
        }
        return ret;
    }

    /**
     * Reads whole seconds with an optional trailing "s" and returns milliseconds, e.g. "30s"
     * becomes 30000; a non-integer such as "10m" throws NumberFormatException.
     */
    private static int getParameterTimeInMs(String param) throws NumberFormatException {
        int timeMs = 0;
        if (param == null || param.isEmpty()) {
            return timeMs;
        }
        String value = param.trim();
        if (value.endsWith("s")) {
            value = value.substring(0, value.length() - 1);
        }

        // The product is taken as a long and clamped to the int range, so "3000000s"
        // (3,000,000,000 ms) becomes 2147483647 instead of wrapping.
        timeMs = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Integer.parseInt(value) * 1000L));
        return timeMs;
    }

    /**
     * Applies no maxage or maxstale limits and allows one retry on a closed connection.
     */
    public HttpResponseWrapper get(Map requestHeaders) throws HttpRedirectException, IOException, RuntimeException {
        return get(requestHeaders, null, true);
    }// get()

    public HttpResponseWrapper get(Map requestHeaders, Map cacheAttr, boolean retry) throws HttpRedirectException, IOException, RuntimeException {
        if (_Trace_.isDebugEnabled())
            _Trace_.debug("HttpCacheEntry.get() " + this.hashCode() + " ENTER");

        // cacheAttr values are seconds, so maxage "60" or "60s" becomes 60000 here before it
        // reaches the validator.
        int maxage = getParameter("maxage", cacheAttr, -1);
        int maxstale = getParameter("maxstale", cacheAttr, -1);
        if (_Trace_.isDebugEnabled())
            _Trace_.debug("HttpCacheEntry.get() request maxage = " + maxage + ", Request maxstale = " + maxstale);
        HttpResponseWrapper retVal = new HttpResponseWrapper();
        // The volatile field is read once so the whole call works on one snapshot, even if another
        // thread replaces the stored response meanwhile.
        HttpResponse cachedResp = this.response;
        // openConnection() does not connect, so request headers can still be set until connect()
        // below.
        HttpURLConnection huc = (HttpURLConnection) this.url.openConnection();
        // Redirects are not followed, so a 3xx code reaches this method and can be reported as an
        // HttpRedirectException.
        huc.setInstanceFollowRedirects(false);

        // Apply passed-in request headers
        String uniqueId = "";
        if (requestHeaders != null) {
            Iterator it = requestHeaders.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                // UNIQUEID only tags trace output; setRequestProperty drops it, so it is never
                // sent as a header.
                if ("UNIQUEID".equals(key)) {
                    uniqueId = (String) entry.getValue();
                }
                setRequestProperty(huc, (String) entry.getKey(), (String) entry.getValue());
            }// while
        }// if
            // Apply headers dictated by conditional fetch policy, i.e. modified-since
            // and e-tags, if the conditionalFetch flag is on and this is a re-fetch
        if (cachedResp != null) {
            // The validator compares the request limits and the entry's creation time with the
            // cached response headers.
            HttpCacheEntryValidator validator = new HttpCacheEntryValidator(maxage, maxstale, this.createdTime, requestHeaders,
                    cachedResp.getHeaders());
            HttpCacheEntryValidator.CacheEntryStatus status = validator.validate();
            if (_Trace_.isDebugEnabled())
                _Trace_.debug("HttpCacheEntry.get() CacheEntryStatus = " + status);

            // A stale flag outranks any validator result and forces the EXPIRED branch.
            if (true == checkIsStale()) {
                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpCacheEntry.get() The Entry is stale ");
                status = HttpCacheEntryValidator.CacheEntryStatus.ENTRY_EXPIRED;
            }

            if (status == HttpCacheEntryValidator.CacheEntryStatus.ENTRY_VALID) {
                // Entry is valid and is not expired, can return back this cache entry

                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpCacheEntry.get() CacheEntry is VALID. ");

                // Without conditional fetch a VALID entry is returned at once; no request is sent,
                // and accessed() below is not reached.
                if (this.conditionalFetch != true) {
                    if (_Trace_.isDebugEnabled())
                        _Trace_.debug("HttpCacheEntry.get() conditional fetch is false. Re-usiing the cache entry for the URL -> " + cachedResp.getURL());
                    retVal.setResponse(cachedResp);
                    retVal.setFromCache(true);
                    return retVal;
                } else {
                    if (_Trace_.isDebugEnabled())
                        _Trace_.debug("HttpCacheEntry.get() conditional fetch is true. Setting conditional fetch headers.");
                    // Conditional fetch enabled, setup Header to validate the entry with the server
                    setConditionalFetchHeaders(cachedResp, huc, false);

                }
            } else if (status == HttpCacheEntryValidator.CacheEntryStatus.ENTRY_REVALIDATE) {

                // REVALIDATE always contacts the server, using Last-Modified and ETag when the
                // cached response has them.
                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpCacheEntry.get() CacheEntry needs REVALIDATION. ");
                // Entry needs validation contact server.
                setConditionalFetchHeaders(cachedResp, huc, false);
            } else if (status == HttpCacheEntryValidator.CacheEntryStatus.ENTRY_EXPIRED) {

                // Passing the stale flag drops the conditional headers, so a stale entry gets a
                // full unconditional fetch; the flag is then cleared.
                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpCacheEntry.get() CacheEntry is EXPIRED. ");
                // Entry expired, setup Header to try and make a conditional fetch
                setConditionalFetchHeaders(cachedResp, huc, checkIsStale());
                setIsStale(false);

            }
        } else {
            if (_Trace_.isDebugEnabled())
                _Trace_.debug(" HttpCacheEntry.get() no stored response for the URL : " + huc.getURL());
        }
                // Set user-agent
        String userAgent = huc.getRequestProperty(HDR_REQ_UAGT);
        // Checks what the caller's headers set, so the marker is appended to their agent string,
        // e.g. "X/1.0 (Cache activated)".
        if (userAgent != null)
            setRequestProperty(huc, HDR_REQ_UAGT, userAgent + " " + AGENT_MSG);
        else
            setRequestProperty(huc, HDR_REQ_UAGT, AGENT_MSG);

        try {
            // record start time of HTTP get, used to calculate the network latency
            _Trace_.defaultDebug(uniqueId, "HttpCacheEntry.get() Going to Connect");
            long startTime, endTime;
            startTime = System.currentTimeMillis();

            huc.connect();
            endTime = System.currentTimeMillis();
            // The status code is read before any body, so the branches below can decide whether a
            // body is needed.
            int rCode = huc.getResponseCode(); //actual request sent
            long duration = endTime - startTime;
            _Trace_.defaultDebug(uniqueId, "HttpCacheEntry.get() received response code = " + rCode + " NW-latency =" + duration + " ms");
            HttpResponse newResp = null;
            // Computed from this response's headers before the branches, because both the error
            // path and the 200 path pass it on.
            boolean isCacheable = isCacheableResponse(huc);
            boolean writeFileOnDisk = false;
            // Codes of 400 and above return a fresh response at once; the stored response stays as
            // it was and accessed() is not called.
            if (rCode >= 400) {
                newResp = new HttpResponse(huc, isCacheable, writeFileOnDisk);
                retVal.setResponse(newResp);
                return retVal;
            }

            // Load response data from remote connector
            if (rCode != HttpURLConnection.HTTP_NOT_MODIFIED) {

                // The attribute must hold a Boolean; it is unboxed to decide whether the new body
                // is written to disk.
                if (cacheAttr != null && null != cacheAttr.get("diskwrite")) {
                    writeFileOnDisk = (boolean) cacheAttr.get("diskwrite");
                    if (_Trace_.isDebugEnabled())
                        _Trace_.debug("HttpCacheEntry.get() writeFileOnDisk  " + writeFileOnDisk);
                }
                // Built for every code other than 304, so the redirect, 200 and fallback branches
                // all share this object.
                newResp = new HttpResponse(huc, isCacheable, writeFileOnDisk);
                retVal.setResponse(newResp);
                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpCacheEntry.get() Created new HttpResponse. Hash Code = " + newResp.hashCode());
            }

            // Codes 300 to 307 other than 304 count as redirects, but only when a Location header
            // is present; without it the fresh response is returned.
            if (rCode >= 300 && rCode <= 307 && rCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Throw redirection exception
                String location = huc.getHeaderField("Location");
                if (location != null) {
                    if (_Trace_.isDebugEnabled())
                        _Trace_.debug("HttpCacheEntry.get() Redirected to : " + location);
                    throw new HttpRedirectException(rCode, location);
                } else {
                    if (_Trace_.isDebugEnabled())
                        _Trace_.debug("HttpCacheEntry.get() Using new Response (NOT from Cache).");
                    retVal.setResponse(newResp);
                    retVal.setFromCache(false);
                }
            } else if (rCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // 304 for a conditional fetch => reuse the cached response

                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpCacheEntry.get() Using CACHED response for the URL : " + huc.getURL());

                // Update cache response's headers with headers from response
                long updated_date = huc.getDate();

                // Only a non-empty Cache-Control is copied onto the cached response, so a 304
                // without one keeps the old policy.
                String cache_control = huc.getHeaderField("Cache-control");

                // Formats the 304's date in the HTTP date form, e.g. "Tue, 15 Nov 1994 08:12:31
                // GMT"; HttpURLConnection.getDate() gives 0 when there is no Date header.
                SimpleDateFormat rfc7231Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
                rfc7231Format.setTimeZone(GMT_ZONE);
                // The cached response's Date header is overwritten and createdTime is reset, so
                // freshness counts again from this 304.
                String new_date = rfc7231Format.format(new Date(updated_date));
                // Update Date
                if (cachedResp != null)
                    cachedResp.updateCacheHeader("Date", new_date);

                // Update Created Time
                this.createdTime = new Date().getTime();

                if (cachedResp != null && cache_control != null && !cache_control.equals("")) {
                    cachedResp.updateCacheHeader("Cache-Control", cache_control);
                }
                retVal.setResponse(cachedResp);
                retVal.setFromCache(true);
            } else if (rCode == HttpURLConnection.HTTP_OK) {

                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpCacheEntry.get() New Response received (200 OK) from server for the URL : " + huc.getURL());
                // Delete the old entry if it exists
                if (cachedResp != null) {
                    // A 200 replaces the old response, so it is deleted whether or not the new one
                    // is stored.
                    cachedResp.delete();
                }

                // Add response to cache
                if (isCacheable) {
                    // Both limits are configured in KB and converted to bytes below; with the
                    // defaults, a file must be under 512000 KB, i.e. 524,288,000 bytes.
                    int maxFileSize = Container.getInstance().getConfig().getIntegerParameter(
                            "com.cisco.voicebrowser.browser.cache.maxfilesize", 512000);
                    
                    long browserCacheSize = Container.getInstance().getConfig().getIntegerParameter(
                            "com.cisco.voicebrowser.browser.cache.size", 1073741824);

                    maxFileSize = maxFileSize * 1024;
                    
                    browserCacheSize = browserCacheSize * 1024;
                    // Are we really adding the cacheEntry?
                    if (newResp.getSize() < maxFileSize && (newResp.getSize() + Browser.getCacheConnector().getTotalSizeUsedInKB()*1024L) < browserCacheSize) {
                                            // New Entry added to the cache for the url:
                        _Trace_.defaultDebug1(uniqueId, "HttpCacheEntry.get() New Entry is ADDED to the cache");

                        // Publishing through the volatile field makes the new response visible to
                        // other threads, together with a fresh creation time.
                        this.response = newResp;
                        this.createdTime = new Date().getTime();
                        setIsStale(false);
                    } else {
                        if (_Trace_.isDebugEnabled())
                            _Trace_.debug("HttpCacheEntry.get() New Entry is not added to the cache because the file size is more than the maximum allowed size (" + maxFileSize + ")");
                        // Whenever the body is not stored, the entry holds nothing, and the next
                        // get() makes an unconditional request.
                        this.response = null;
                    }
                } else {
                    if (_Trace_.isDebugEnabled())
                        _Trace_.debug("HttpCacheEntry.get() Entry is NOT added to the cache because it is not cacherable by cache policy");
                    this.response = null;
                }
                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpCacheEntry.get() Using new response from the server for the URL : " + huc.getURL());
                // The caller always gets the new body on a 200, whether or not the cache kept it.
                retVal.setResponse(newResp);
                retVal.setFromCache(false);
            } else {

                // Other codes, such as 204, leave the stored response unchanged and return the
                // fresh response built above.
                if (_Trace_.isDebugEnabled())
                    _Trace_.error("HttpCacheEntry.get() Invalid respnse code = " + rCode + " for the URL : " + huc.getURL());
            }

        } catch (FileNotFoundException fe) {
            // Header 0 is the status line; for "HTTP/1.1 404 Not Found" the spaces sit at 8 and
            // 12, so the whole line is kept and the code is set to -1.
            String status = huc.getHeaderField(0);
            int firstSpace = status.indexOf(' ');
            if (firstSpace < 0) {
                // no space found, status line is not existent
                HttpResponse tmp = new HttpResponse(this.url, -1, "");
                retVal.setResponse(tmp);
                return retVal;
            } else {
                int secondSpace = status.indexOf(' ', firstSpace + 1);
                if (secondSpace < 0) {
                    // no second space found, status line invalid
                    HttpResponse tmp = new HttpResponse(this.url, -1, "");
                    retVal.setResponse(tmp);
                    return retVal;
                } else {
                    HttpResponse tmp = new HttpResponse(this.url, -1, status);
                    retVal.setResponse(tmp);
                    return retVal;
                }
            }
        } catch (IOException e) {
            // network problem, when retry flag is true, attempt to retry once.
            if (retry && e.getMessage() != null && e.getMessage().contains("closed")) {
                _Trace_.error("HttpCacheEntry.get(): IOException, Retry to fetch VXML again");
                _Trace_.error("Exception subtype : " + e.getMessage());
                retVal = get(requestHeaders, cacheAttr, false);
            } else {
                throw e;
            }
        }

        // Reached only when the try falls through; the early returns above skip it.
        accessed();

        if (_Trace_.isDebugEnabled())
            _Trace_.debug("HttpCacheEntry.get() " + this.hashCode() + " EXIT with Response = " + retVal.getResponse());
        return retVal;
    }

    /**
     * When bStale is true neither header is added, so the server returns the full body.
     */
    private void setConditionalFetchHeaders(HttpResponse cachedResp, HttpURLConnection huc, boolean bStale) {
        // Add If-Modified-Since header if Last-Modified "header" exists

        long lm = cachedResp.getLastModified();

        // A zero Last-Modified is treated as absent and no If-Modified-Since is sent.
        if (lm != 0 && false == bStale) {
            huc.setIfModifiedSince(lm);

            if (_Trace_.isDebugEnabled())
                _Trace_.debug("HttpCacheEntry.setConditionalFetchHeaders() " + this.hashCode() + " Setting header: If-Modified-Since = " + new Date(lm) + " " + lm);
        }

        // Add If-None-Match header if Etag "header" exists
        String etag = cachedResp.getEtag();
        if (etag != null && false == bStale) {
            if (_Trace_.isDebugEnabled())
                _Trace_.debug("HttpCacheEntry.setConditionalFetchHeaders() " + this.hashCode() + " Setting header: " + HDR_REQ_IFNM + " = " + etag);
            setRequestProperty(huc, HDR_REQ_IFNM, etag);

            // Enforce immediate cache validation
            if (_Trace_.isDebugEnabled())
                _Trace_.debug("HttpCacheEntry.setConditionalFetchHeaders() " + this.hashCode() + " Setting header: " + HDR_REQ_CAHC + "= max-age=0. (Immediate Cache Validation)");
            // Sent only with an ETag, so that caches along the way must revalidate.
            setRequestProperty(huc, HDR_REQ_CAHC, "max-age=0");
        }
    }

    /**
     * Only URLs with a non-empty query are checked against the cache policy; any other URL counts
     * as cacheable.
     */
    private boolean isCacheableResponse(HttpURLConnection huc) {
        boolean cacheable = true;
        Map headers = VBUtils.getResponseHeaders(huc);

        URL url = huc.getURL();
        String query = url.getQuery();
        if (query != null && !query.isEmpty()) {
            // Uses no maxage or maxstale limits and the current time, since only the policy
            // headers matter here.
            HttpCacheEntryValidator validator = new HttpCacheEntryValidator(-1, -1, new Date().getTime(), null, headers);
            cacheable = validator.isCacheable();
        }
        return cacheable;
    }

    public void setIsStale(boolean stale) {
        this.isStale = stale;
    }

    public boolean checkIsStale() {
        return this.isStale;
    }
    
    /**
     * Releases the stored response before the base class removes the entry.
     */
    @Override
    public void delete() {
        if (this.response != null)
            this.response.delete();
        super.delete();
    }

    private void setRequestProperty(HttpURLConnection huc, String key, String value) {
        // Filters out the trace-only UNIQUEID key for every header set through this method,
        // caller-supplied or not.
        if ("UNIQUEID".equals(key))
            return;
        huc.setRequestProperty(key, value);
        if (_Trace_.isDebugEnabled())
            _Trace_.debug("HttpCacheEntry.setRequestProperty() " + this.hashCode() + "  : Header : " + key + " > " + value);
    }
}// HttpCacheEntry

// END OF FILE
