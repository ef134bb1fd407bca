package com.cisco.wf.cache.http;

import com.cisco.wf.cache.trace._Trace_;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ContentHandlerFactory;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.security.Permission;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class that represents a HTTP Connection to have been made.
 */

public class CachedHttpURLConnection extends HttpURLConnection
{

    /**
     * Underlying connection; request method, use-caches flag, request properties and several
     * getters are delegated to it, while response data comes from cachedResp once connect has run.
     */
    protected HttpURLConnection original = null;

    /**
     * Stays null until connect succeeds, so null means "not connected yet"; getters then fall back
     * to original, -1 or null.
     */
    protected HttpResponse cachedResp = null;

    protected boolean respFromCache = false;

    protected HttpCache hc = null; // the cache to use to fetch pages

    /**
     * Keys in the order setRequestProperty was called; the values themselves live only on
     * original.
     */
    protected List requestProps = new LinkedList();

    // client should set request
    // properties in order

    // additional attributes config to be used for caching
    private Map cachingAttr = null;

    /**
     * @param original the underlying connection for the URL we are trying to fetch
     * @param hc the cache to use to fetch pages
     * @param cachingAttr additional attributes to be used for caching
     */
    public CachedHttpURLConnection(HttpURLConnection  original, HttpCache hc, Map cachingAttr)
    {
        // super.url is fixed to the requested URL here and is what toString prints, even when
        // getURL later reports the response's URL.
        super(original.getURL());
        this.original = original;
        this.hc = hc;
        this.cachingAttr = cachingAttr;
    }

    public static void setFollowRedirects(final boolean set)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public static boolean getFollowRedirects()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void setInstanceFollowRedirects(final boolean followRedirects)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public boolean getInstanceFollowRedirects()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void setRequestMethod(final String method) throws ProtocolException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public String getRequestMethod()
    {
        return original.getRequestMethod();
    }

    public int getResponseCode() throws IOException
    {
        ensureConnection();
        return cachedResp.getResponseCode();
    }

    public String getResponseMessage() throws IOException
    {
        ensureConnection();
        return cachedResp.getResponseMessage();
    }

    public long getHeaderFieldDate(final String name,
                                   final long Default) 
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void disconnect()
    {
        // There's nothing to disconnect
    }

    public boolean usingProxy()
    {
        return original.usingProxy();
    }

    public Permission getPermission() throws IOException
    {
        return original.getPermission();
    }

    public InputStream getErrorStream()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public static FileNameMap getFileNameMap()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public static void setFileNameMap(final FileNameMap map)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void connect() throws IOException
    {
        // Passed through to the cache lookup; null when the property was never set.
        String uniqueId = getRequestProperty("UNIQUEID");
        // need URL object from HTTPURLConnection:  
        // by default we will get url object via getURL method of HTTPURLConnection
        // object
       
        URL requestURL = getURL();
       
        // Only GET with caching enabled on the underlying connection goes through the cache. Since
        // this class's setRequestMethod and setUseCaches throw, both must be set on original
        // before wrapping.
        if (original.getRequestMethod().equalsIgnoreCase("get") && original.getUseCaches())
        {
            if (_Trace_.isDebugEnabled())
            {
                _Trace_.debug(this + " using cache");
            }
            HttpResponseWrapper temp = null;
            temp = hc.get(requestURL, getRequestProperties(), 
                            cachingAttr, uniqueId);
            cachedResp = temp.getResponse();
            try
            {
                // Sets the inherited responseCode that getHeaderField tests; on
                // FileNotFoundException it stays -1, so a later getHeaderField calls connect
                // again.
                responseCode = cachedResp.getResponseCode();
            }
            catch (FileNotFoundException e)
            {
                responseCode = -1;
            }
            respFromCache = temp.isCached();
            if (_Trace_.isDebugEnabled())
            {
                _Trace_.debug(this + ".connect() EXIT");
            }
            return;
        }

        // only GET requests are served through the cache
        throw new UnsupportedOperationException("Non GET request (cache)");
    }

    public InputStream getInputStream() throws IOException
    {
        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug(this + ".getInputStream() ENTER");
        }
        ensureConnection();
        InputStream retVal = null;

        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug(this + " using cache");
        }
        try
        {
            retVal = cachedResp.getInputStream();
        }
        catch(IOException e)
        {
            if (_Trace_.isDebugEnabled())
            {
                _Trace_.debug(this + " CachedHttpURLConnection getInputStream() Exception:" + e.getMessage());
                _Trace_.debug(this + " CachedHttpURLConnection getInputStream() Try cleaning up cache here:" + cachedResp.getURL());
            }
            // Evicts the entry for the response's URL so the next request fetches it again instead
            // of reusing it; the exception is still rethrown to the caller.
            hc.remove(cachedResp.getURL());
            throw e;
        }

        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug(this + ".getInputStream() EXIT " + retVal);
        }
        return retVal;
    }

    /**
     * Before connect this is the requested URL; afterwards it is the response's URL, which may
     * differ when HttpCache followed redirects.
     */
    public URL getURL()
    {
        URL retVal = null;
        if (cachedResp == null)
        {
            retVal = original.getURL();
        }
        else
        {
            retVal = cachedResp.getURL();
        }
        return retVal;
    }

    public int getContentLength()
    {
        int retVal = -1;
        // try the cache first
        if (cachedResp != null)
        {
            String lenStr = cachedResp.getHeaderField("Content-Length");
            try
            {
                // Integer.parseInt(null) also throws NumberFormatException, so a missing header
                // falls back to original just like a non-numeric one. Before connect the result is
                // -1 without asking original.
                retVal = Integer.parseInt(lenStr);
            }
            catch(NumberFormatException e)
            {
                retVal = original.getContentLength();
            }
            return retVal;
        }
        return retVal;
    }

    public String getContentType()
    {
        String retVal = null;
        if (cachedResp != null)
        {
            retVal = cachedResp.getHeaderField("Content-Type");
        }
        return retVal;
    }

    public String getContentEncoding()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public long getExpiration()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public long getDate()
    {
        // Reads the Date header through getHeaderField, so the response comes from the cache.
        return super.getHeaderFieldDate("Date", 0);
    }

    @Override
    public long getLastModified()
    {
        long retVal = 0;
        if (cachedResp != null)
        {
            retVal = cachedResp.getLastModified();
        }
        return retVal;
    }

    @Override
    public int getHeaderFieldInt(final String name, final int Default)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String getHeaderFieldKey(final int n)
    {
        String retVal = null;
        if (cachedResp != null)
        {
            try
            {
                // An out-of-range index yields null, the usual "no such header" answer.
                retVal = cachedResp.getHeaderFieldKey(n);
            }
            catch(IndexOutOfBoundsException e)
            {
                // return null to indicate not present
            }
        }
        return retVal;
    }

    @Override
    public String getHeaderField(final int n)
    {
        String retVal = null;
        if (cachedResp != null)
        {
            try
            {
                retVal = cachedResp.getHeaderField(n);
            }
            catch(IndexOutOfBoundsException e)
            {
                // return null
            }
        }
        return retVal;
    }

	public Object getContent() throws IOException
    {

        // Connects first if no earlier connect or response getter has loaded cachedResp.
        ensureConnection();
        return cachedResp.getFileContent();
    }

    public Object getContent(final Class[] classes) throws IOException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public OutputStream getOutputStream() throws IOException
    {
        // output stream is not supported in caching connection
        throw new UnknownServiceException("protocol doesn't support output");
    }

    public String toString()
    {
        return getClass().getName() + ":" + super.url;
    }

    public void setDoInput(final boolean doinput)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public boolean getDoInput()
    {
        return original.getDoInput();
    }

    public void setDoOutput(final boolean dooutput)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public boolean getDoOutput()
    {
        return original.getDoOutput();
    }

    public void setAllowUserInteraction(final boolean allowuserinteraction)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public boolean getAllowUserInteraction()
    {
        return original.getAllowUserInteraction();
    }

    public static void setDefaultAllowUserInteraction(final boolean defaultallowuserinteraction)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public static boolean getDefaultAllowUserInteraction()
    {
        return HttpURLConnection.getDefaultAllowUserInteraction();
    }

    public void setUseCaches(final boolean usecaches)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Always true, whatever the flag on original says.
     */
    public boolean getUseCaches()
    {
        return true;
    }

    public void setIfModifiedSince(final long ifmodifiedsince)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public long getIfModifiedSince()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public boolean getDefaultUseCaches()
    {
        return true;
    }

    public void setDefaultUseCaches(final boolean defaultusecaches)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void setRequestProperty(final String key, final String value)
    {
        // Properties set directly on original skip requestProps and so are not passed to the cache
        // lookup.
        original.setRequestProperty(key, value);
        // record the order the properties were set in
        requestProps.add(key);
    }

    public String getRequestProperty(final String key)
    {
        return original.getRequestProperty(key);
    }

    public static void setContentHandlerFactory(final ContentHandlerFactory fac)
    {
        HttpURLConnection.setContentHandlerFactory(fac);
    }

    public static String guessContentTypeFromStream(final InputStream is) throws IOException
    {
        return HttpURLConnection.guessContentTypeFromStream(is);
    }

    /**
     * Maps each recorded key to its current value. The HashMap drops the recording order, and a
     * key set twice gives one entry.
     */
    public Map getRequestProperties()
    {
        Map retVal = new HashMap();
        Iterator i = requestProps.iterator();
        while (i.hasNext())
        {
            Object key = i.next();
            retVal.put(key, getRequestProperty((String) key));
        }
        return retVal;
    }

    public String getHeaderField(final String name)
    {
        String retVal = null;

        // We need to be sure we're got a connection before going to return the
        // header
        // So we check the response code and open a connection if it's not set
        try
        {
            // -1 is HttpURLConnection's initial value, so this means connect has not set a code.
            // IOExceptions are swallowed, but the UnsupportedOperationException for non-GET
            // requests propagates.
            if (responseCode == -1)
            {
                connect();
            }
        }
        catch(IOException e)
        {
            // Not a lot we can do here, so we'll just ignore the exception here
            // and
            // allow this to look like the header didn't exist
            return retVal;
        }

        if (cachedResp != null)
        {
            retVal = cachedResp.getHeaderField(name);;
        }
        else
        {
            retVal = original.getHeaderField(name);
        }
        return retVal;
    }

    /**
     * Method to find if this response was retrieved from cache
     * 
     * @return True if this reply has come from the cache
     */
    public boolean isResponseCached()
    {
        return respFromCache;
    }

    /**
     * When the connection has been retrieved from the cache check to see if the
     * file has been successfully written to disk
     * 
     * @return True if this response has been written to disk
     */
    public boolean isDiskWritableFile()
    {
        // Requires a prior connect; cachedResp is not loaded here.
        return cachedResp.isDiskWritableFile();
    }

    private void ensureConnection() throws IOException
    {
        // If connect throws, cachedResp stays null and the next call tries again.
        if (cachedResp == null)
        {
            connect();
        }
    }

}
