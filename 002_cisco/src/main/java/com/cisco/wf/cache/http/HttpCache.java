package com.cisco.wf.cache.http;

import com.cisco.voicebrowser.core.Container;
import com.cisco.wf.cache.Cachable;
import com.cisco.wf.cache.CachableFactory;
import com.cisco.wf.cache.Cache;
import com.cisco.wf.cache.CacheException;
import com.cisco.wf.cache.LRUHttpCachePolicy;
import com.cisco.wf.cache.TestAndCreateCache;
import com.cisco.wf.cache.trace._Trace_;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serves GET requests from a store of HttpCacheEntry objects keyed by URL, following redirects
 * until an entry yields a response.
 */
public class HttpCache
{

    /**
     * Factory class - creates the HTTPCacheEntry objects
     */
    protected static class HttpCachableFactory implements CachableFactory
    {
        public Cachable create(final Object key)
        {
            return new HttpCacheEntry((URL) key);
        }

    }

    /**
     * The factory creates an HttpCacheEntry for a missing key; keys are cast to URL, so every key
     * must be one.
     */
    protected Cache backStore = new TestAndCreateCache(new HttpCachableFactory());

    public HttpCache()
    {
        // Default 1073741824 is 2^30; the value is only written to the trace here.
        int size = Container.getInstance().getConfig().getIntegerParameter(
                                                                           "com.cisco.voicebrowser.browser.cache.size",
                                                                           1073741824);
        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug("H$$ " + hashCode() + " init(" + size + ") INLINE *CACHE-STARTS-HERE*");
        }

        // The LRU policy is handed the store it manages, so it can only be set after backStore
        // exists.
        backStore.setCachePolicy(new LRUHttpCachePolicy(backStore));
    }

    /**
     * Retrieves the contents of a URL
     * 
     * This method assuming GET and no headers
     * 
     * @param url
     *            to be retrieved
     * @return the response wrapper for the cached URL
     */
    public HttpResponseWrapper get(final URL url) throws IOException
    {
        return get(url, null);
    }

    /**
     * Retrieves the contents of a URL
     * 
     * This method assumes GET
     * 
     * @param url
     *            to be retrieved
     * @param headers
     *            the request headers as Map<String(key), List<String>(val)>
     * @return the response wrapper for the cached URL
     */
    public HttpResponseWrapper get(final URL url, final Map<?, ?> headers) throws IOException,
                    RuntimeException
    {

        // Uses no caching attributes and an empty uniqueId.
        return get(url, headers, null, "");
    }

    /**
     * Retrieves the contents of a URL This method assumes GET
     * 
     * @param url
     *            to be retrieved
     * @param headers
     *            the request headers as Map<String(key), List<String>(val)>
     * @param cacheAttr
     *            the caching attributes as passed by the client
     * @param uniqueId
     *            identifier passed on to the backing store lookup
     * @return the response wrapper for the cached URL
     */
    public HttpResponseWrapper get(URL url, final Map<?, ?> headers, final Map cacheAttr,
                                   final String uniqueId) throws IOException, RuntimeException
    {

        HttpResponseWrapper retVal = null;
        URI uri = null;
        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug("H$$ " + hashCode() + " get(" + url + ") ENTER *USER-HTTP-REQ*");
        }
        Set<URI> redirectHistory = null;
        boolean finished = false;
        // follow redirects until a response is obtained
        while (!finished)
        {
            if (_Trace_.isDebugEnabled())
            {
                _Trace_.debug("H$$ " + hashCode() + "  REAL get " + url + " START");
            }

            try
            {
                Cachable c = backStore.get(url, uniqueId);
                retVal = ((HttpCacheEntry) c).get(headers, cacheAttr, true);
                // Only entries reporting a non-zero size are put back into the store.
                if (c.getSize() != 0)
                {
                    backStore.put(url, c);
                }
                finished = true;
            }
            catch(HttpRedirectException e)
            {
                // Reassigning url makes the next loop pass look up the redirect target; the exit
                // trace and the CacheException cleanup also use this latest URL.
                url = new URL(e.getRedirectLocation());
                try
                {
                    uri = url.toURI();
                }
                catch(URISyntaxException exception)
                {
                    if (_Trace_.isDebugEnabled())
                    {
                        _Trace_.debug("H$$ " + hashCode() + "  Exception in getting URI from URL "
                                                        + url + e.toString());
                    }
                    try
                    {
                        // Quotes characters that the single-string form rejects.
                        uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(),
                                      url.getQuery(), url.getRef());
                    }
                    catch(URISyntaxException invalid)
                    {
                        throw new ProtocolException("Invalid redirect location " + url);
                    }
                }
                if (redirectHistory == null)
                {
                    redirectHistory = new HashSet<URI>();
                }

                // History holds redirect targets only; reaching a target a second time ends the
                // loop.
                if (redirectHistory.contains(uri))
                {
                    throw new ProtocolException("Redirect cycle detected");
                }

                // Checked before adding, so six redirects are followed and the seventh throws.
                if (redirectHistory.size() > 5)
                {
                    throw new ProtocolException("Redirect limit (5) exceeded");
                }

                redirectHistory.add(uri);
            }
            catch(CacheException ex)
            {
                if (_Trace_.isDebugEnabled())
                {
                    _Trace_.debug("CacheException : cleanup HTTP cache if something is wrong"
                                                                                             + ex.getMessage());
                }
                // Drops the entry for the URL being fetched, possibly a redirect target, so the
                // next request starts fresh. The root cause is rethrown cast to IOException.
                if (url != null)
                    backStore.remove(url);
                throw (IOException) ex.getRootCause();
            }

        }
        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug("H$$ " + hashCode() + "  REAL get " + url + " END");
        }
        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug("H$$ " + hashCode() + " get(" + url + ") EXIT *USER-HTTP-REQ*");
        }
        return retVal;
    }

    public void dump()
    {
        backStore.printStats();
    }
    
    public void remove(URL url)
    {
        // A null URL is ignored.
        if (null != url)
        {
        	backStore.remove(url);
        }
        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug("H$$  remove()" + url + " Entry Removed");
        }
    }

	public Cache getBackStore() {
		return backStore;
	}
    
    
}
