package com.cisco.wf.cache.http;

import com.cisco.wf.cache.CacheControlHeader;
import com.cisco.wf.cache.trace._Trace_;
import com.cisco.wf.cache.util.GarbageCollectedFile;
import com.cisco.wf.cache.util.GarbageCollectedFileFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provides an HTTP URL Response suitable for caching. It is a copy
 * of the HttpURLConnection by reading into a byte array, and altering the
 * headers to suit caching.
 */
public class HttpResponse
{
    /**
     * Constants
     */
    private final static int RESPONSE_CODE_400 = 400;

    /**
     * The File / InputStream that holds the HTTP Response
     */
    protected GarbageCollectedFile fcontent = null;

    /**
     * last-modified date
     */
    protected long lastMod;
    /**
     * Expiry date from the Expires header, or EXPIRES_EMPTY_NUM if absent
     */
    protected long expiresTime = 0;
    /**
     * Ordered lists of keys and values
     */
    protected List headerKeys = null;
    protected List headerValues = null;
    /**
     * HTTP reply's resource name
     */
    protected URL url = null;
    /**
     * Response code and message
     */
    protected int responseCode = -1;
    protected String responseMessage = null;

    // When was this url fetched from the http server.
    protected long fetchedTime = 0;

    private ByteArrayOutputStream outputStream = null;

    private boolean writeOnDisk = false;

    private static final String TMP_LOC = System.getProperty("java.io.tmpdir");
    /**
     * Shared by all instances; temp files are created under java.io.tmpdir.
     */
    protected final static GarbageCollectedFileFactory gcff = new GarbageCollectedFileFactory(
            TMP_LOC);

    // Constants
    protected static final long EXPIRES_EMPTY_NUM = -100000000;

    protected static final String HDR_DATE = "Date";
    protected static final String HDR_ETAG = "ETag";
    protected static final String HDR_EXPR = "Expires";
    private static final String HDR_CACHE_CONTROL = "Cache-Control";

    // Hop-to-hop headers that must not be cached.
    private static final String[] NONCACHED_HDRS = {
            "Connection", "Keep-Alive", "Proxy-Authenticate",
            "Proxy-Authorization", "TE", "Trailers", "Transfer-Encoding",
            "Upgrade"
    };

    private CacheControlHeader ccHeader = null;

    /**
     * Create Fake HttpUrlConnection Response (Used to construct the
     * AuthControlHttpResponse (Fake 401 response)
     */
    HttpResponse(URL url, int rCode, String message)
    {
        this.url = url;
        this.responseCode = rCode;
        // In this response headerKeys stays null and the message sits at value index 0, so only
        // getHeaderField(0) reads it; key-based lookups need headerKeys.
        this.headerValues = new ArrayList();
        headerValues.add(0, message); // Place the response message as the 0th
        // header.
    }

    /**
     * Cache-Control wins over Expires. No-cache or no-store give 0; otherwise max-age is used,
     * falling back to s-maxage when max-age is negative. Negative results clamp to 0, and the
     * millisecond value is divided by 1000, e.g. 5000 gives 5. Needs ccHeader, which only the
     * connection constructor sets, and only for codes below 400.
     */
    public long getFreshnessTime() {
        long fTime = 0;
        if (ccHeader.isHeaderDefined()) {
            if (ccHeader.isNoCache() || ccHeader.isNoStore())
                fTime = 0;
            else {
                fTime = ccHeader.getMaxAge();
                if (fTime < 0)
                    fTime = ccHeader.getsMaxAge();
            }
        } else if (expiresTime != EXPIRES_EMPTY_NUM)
            fTime = expiresTime - System.currentTimeMillis();
        if (fTime < 0)
            fTime = 0;
        // The fTime is in Msecs, so convert it to Secs
        return fTime / 1000;
    }

    /**
     * Used on service side to repackage the results
     *
     * @param huc the retrieved http url
     * @throws IOException connection problems
     */
    HttpResponse(HttpURLConnection huc, boolean writeOnDisk) throws IOException {
        this(huc, false, writeOnDisk);
    }

    HttpResponse(HttpURLConnection huc, boolean isCacheable, boolean writeOnDisk)
            throws IOException
    {
        if (_Trace_.isDebugEnabled()) {
            _Trace_
                    .debug("HttpResponse.HttpResponse() " + hashCode()
                            + ".init(" + huc.getURL() + ") ENTER");
        }

        this.writeOnDisk = writeOnDisk;
        this.responseCode = huc.getResponseCode();

        // Code and message are stored before the error check so they stay readable for codes of
        // 400 and above; url, headers, expiresTime (0) and ccHeader stay unset then.
        this.responseMessage = huc.getResponseMessage();
        // Error responses are not read; content and headers stay empty.
        if (huc.getResponseCode() >= RESPONSE_CODE_400)
            return;

        // Read all the content
        readContent(huc, isCacheable);

        // Read the headers
        processHeaders(huc);

        // set the rest
        this.url = huc.getURL();

        // set the last updated time
        this.lastMod = huc.getLastModified();

        // set the expires time, or EXPIRES_EMPTY_NUM if absent
        this.expiresTime = huc.getHeaderFieldDate(HDR_EXPR,
                EXPIRES_EMPTY_NUM);

        // Initialize CacheControlHeader object
        String cacheControl = huc.getHeaderField(HDR_CACHE_CONTROL);
        // Cache-Control is also kept in the header list, since it is not hop-by-hop;
        // updateCacheHeader re-parses ccHeader later.
        this.ccHeader = CacheControlHeader.valueOf(cacheControl);

        if (_Trace_.isDebugEnabled())
            _Trace_.debug("HRe " + this.hashCode() + ".init() EXIT");
    }

    private void processHeaders(HttpURLConnection huc) {
        if (_Trace_.isDebugEnabled())
            _Trace_.debug("HRe " + this.hashCode() + ".processHeaders() ENTER");

        this.headerKeys = new ArrayList();
        this.headerValues = new ArrayList();

        // now loop thru all the headers;
        String headerKey;
        String headerField;
        boolean storeKey;

        // NB: Indexing starts at 1 .
        int headerIdx = 1;
        int numNoncachedHdrs = NONCACHED_HDRS.length;
        while (true) {
            headerKey = huc.getHeaderFieldKey(headerIdx);
            headerField = huc.getHeaderField(headerIdx);
            // HttpURLConnection returns null past the last header, which ends the scan. Duplicate
            // keys are all kept in arrival order.
            if (headerField == null) {
                break;
            }
            storeKey = true;
            // Skip all instances of NONCACHED_HDRS
            if (headerKey != null) {
                for (int i = 0; i < numNoncachedHdrs; i++) {
                    // Matching is case-insensitive here, as in getHeaderField(String), but getHeader
                    // and updateCacheHeader compare keys case-sensitively.
                    if (headerKey.equalsIgnoreCase(NONCACHED_HDRS[i])) {
                        storeKey = false;
                        break;
                    }
                }
            }
            if (_Trace_.isDebugEnabled())
                _Trace_.debug("HRe " + this.hashCode() + "  rspH " + headerKey
                        + " - " + headerField);
            if (storeKey) {
                this.headerKeys.add(headerKey);
                this.headerValues.add(headerField);
            }
            // Let's advance the counter
            headerIdx++;
        } // while(headerField != null)

        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug("HRe " + this.hashCode()
                    + ".processHeaders() EXIT real hdrs " + (headerIdx + 1));
        }

    }

    /**
     * Get the file holding the local content.
     *
     * @return GarbageCollectedFile with the content, or null if the content is
     *         held in memory
     * @throws IOException
     */
    public GarbageCollectedFile getFileContent() throws IOException {
        GarbageCollectedFile gfile = null;
        if (isDiskWritableFile()) {
            gfile = this.fcontent;
        }
        return gfile;
    }

    /**
     * Get the InputStream to the local content.
     *
     * @return InputStream to the GarbageCollectedFile or the in-memory content
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        InputStream istream = null;
        if (isDiskWritableFile()) {
            istream = this.fcontent.getInputStream();
        } else {
            // Each call wraps a fresh copy of the buffer, so every caller reads independently from
            // position 0.
            istream = new ByteArrayInputStream(outputStream.toByteArray());
        }
        return istream;
    }

    /**
     * Tells if the HTTP Response is expired. If there is no expiration date,
     * the response is not expired; otherwise it is expired once the current
     * time is past the expiration date.
     */
    public boolean isExpired() throws RuntimeException {

        boolean retVal = false;

        // check if the expiresTime is empty
        if (this.expiresTime != EXPIRES_EMPTY_NUM) {

            // has it expired
            if (System.currentTimeMillis() > this.expiresTime) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Get the code sent by the HTTP server. All HTTP codes will be returned so
     * 404 code is accepted.
     *
     * @return HTTP response code.
     * @throws IOException If there is no valid HTTP reply returned by request
     *                     (before a valid reply I meant something such as an HTTP 404 reply...)
     */
    public int getResponseCode() throws IOException {

        // -1 is the initial value and also what HttpURLConnection reports when no valid HTTP reply
        // came back.
        if (this.responseCode == -1) {
            throw new FileNotFoundException(this.url.toString());
        }
        return this.responseCode;
    }

    /**
     * Get the response message sent by the HTTP server.
     *
     * @return the HTTP response message.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Get the URL of the HTTP response.
     *
     * @return HTTP response URL
     */
    public URL getURL() {
        return this.url;
    }

    /**
     * Get the Last Modified header for the result.
     */
    public long getLastModified() throws RuntimeException {

        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug("HRe " + this.hashCode() + "lastMod: "
                    + new Date(this.lastMod));
        }

        return this.lastMod;
    }

    /**
     * Get the Etag for the content.
     *
     * @return the Etag of the result
     */
    public String getEtag() {
        return getHeaderField(HDR_ETAG);
    }

    /**
     * Get the size of the input byte stream
     *
     * @return the size of the byte stream response from the http server.
     */
    public int getSize() {
        int size = 0;
        if (isDiskWritableFile()) {
            size = (int) this.fcontent.length();
        } else {
            size = outputStream.size();
        }
        return size;
    }

    /**
     * Get how many references of the fcontent is still being used.
     *
     * @return the reference count, or 0 if the content is held in memory
     */
    public int getReferenceCount() {
        int refCount = 0;
        if (isDiskWritableFile()) {
            refCount = this.fcontent.getReferenceCount();
        }
        return refCount;
    }

    /**
     * Get a header
     */
    public String getHeaderField(String key) {
        String retVal = null;
        // Returns the value of the first of duplicate keys, or null when the key is absent.
        // Header names are matched without regard to case.
        for (int pos = 0; retVal == null && pos < this.headerKeys.size(); pos++)
            if (key.equalsIgnoreCase((String) this.headerKeys.get(pos)))
                retVal = (String) this.headerValues.get(pos);

        return retVal;
    }

    /**
     * get the header key at given position This is fragile, and can mess up
     * server if mishandled
     */
    public String getHeaderFieldKey(int n) {
        // Positions count stored headers only, after hop-by-hop ones were dropped, so they do not
        // match the connection's indexes.
        return (String) this.headerKeys.get(n);
    }

    /**
     * Get the header value at given position
     */
    public String getHeaderField(int n) {
        return (String) this.headerValues.get(n);
    }

    /**
     * Releases the content file.
     */
    public void delete() {
        // Release the file handle.
        if (isDiskWritableFile()) {
            // Only releases this holder's lock on the file; in-memory content needs no release.
            this.fcontent.unlock();
        }
    } // delete()

    /**
     * Read the content either into a temporary file or into memory.
     */
    protected void readContent(HttpURLConnection huc, boolean isCacheable)
            throws IOException {

        if (_Trace_.isDebugEnabled())
            _Trace_.debug("HttpResponse " + this.hashCode()
                    + ".readContent() ENTER");

        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(huc.getInputStream());

            if (isDiskWritableFile()) {
                if (_Trace_.isDebugEnabled())
                    _Trace_.debug("HttpResponse:readContent url is a Cachable File");

                // fcontent is assigned before reading starts, so it refers to the temp file even
                // when the copy fails partway.
                os = getWriteTarget(isCacheable);
                readMethodStandard(is, os);
            } else {
                outputStream = new ByteArrayOutputStream();
                readMethodStandard(is, outputStream);
            }
        } finally {
            // The memory path leaves os null; ByteArrayOutputStream needs no close.
            if (is != null)
                is.close();
            if ((os != null))
                os.close();
        }

        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug("HttpResponse " + this.hashCode()
                    + ".readContent() EXIT");
        }
    }

    private OutputStream getWriteTarget(boolean isCacheable) throws IOException {
        this.fcontent = gcff.createTempFile();
        this.fcontent.setCacheable(isCacheable);
        OutputStream os = fcontent.getOutputStream();
        return os;
    }

    private void readMethodStandard(InputStream is, OutputStream os)
            throws IOException {
        byte[] buffer = new byte[8192];
        int len = 0;
        int readAmount = 0;

        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, len);
            readAmount = readAmount + len;
        }
    }

    private void readMethodExperimental(InputStream is, OutputStream os)
            throws IOException {

    }

    public void dump(PrintStream ps) {
        ps.println("----- Dumping " + this + "-----");
        Reader r = null;
        BufferedReader d = null;
        try {
            // Decodes with the platform default charset.
            r = new InputStreamReader(this.getInputStream());
            d = new BufferedReader(r);
            String str = d.readLine();
            if (str != null) {
                // Shows at most 40 characters and drops the line's last one: a 10-character line
                // prints 9, and a 1-character line prints nothing.
                int strLen = str.length() - 1;
                if (strLen > 40)
                    strLen = 40;
                if (strLen < 0)
                    strLen = 0;
                ps.println("Data: " + str.substring(0, strLen));
            }
        } catch (IOException ioe) {
            ps.println("Exception thrown");
        } finally {
            try {
                if (d != null)
                    d.close();
                if (r != null)
                    r.close();
            } catch (IOException e) {
                ps.println("IOException during close");
            }
        }
    }

    /**
     * Duplicate keys collapse to the last value, and header order is lost.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        Iterator it = this.headerKeys.iterator();
        int indx = 0;
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) this.headerValues.get(indx++);
            headers.put(key, value);
        }
        return headers;
    }

    /**
     * Unlike getHeaderField, returns "UNKNOWN" rather than null when the key is absent.
     */
    public String getHeader(String hKey) {
        Iterator it = this.headerKeys.iterator();
        int indx = 0;
        String retVal = "UNKNOWN";
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) this.headerValues.get(indx);
            if (key.equals(hKey)) {
                retVal = value;
                break;
            } else
                indx++;
        }
        return retVal;
    }

    /**
     * Replaces only the first matching header and never adds one. ccHeader is re-parsed from
     * hValue whatever the key, even when no header matched.
     */
    public boolean updateCacheHeader(String hKey, String hValue) {
        Iterator it = this.headerKeys.iterator();
        int indx = 0;

        boolean retVal = false;
        while (it.hasNext()) {
            String key = (String) it.next();
            if (key.equals(hKey)) {
                this.headerValues.set(indx, hValue);
                retVal = true;
                break;
            } else
                indx++;
        }
        ccHeader = CacheControlHeader.valueOf(hValue);
        return retVal;
    }

    /**
     * Fixed at construction; selects file or memory storage for every content accessor.
     */
    public boolean isDiskWritableFile() {
        return writeOnDisk;
    }
}
