package com.cisco.wf.cache.dom;

import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.core.Container;
import com.cisco.wf.cache.Cachable;
import com.cisco.wf.cache.CachableFactory;
import com.cisco.wf.cache.CacheException;
import com.cisco.wf.cache.LRUCachePolicy;
import com.cisco.wf.cache.TestAndCreateCache;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * DomCache
 *
 * Implements the logic for retrieving cached DOMs to satisfy VBBrowser requests
 *
 */
public class DomCache {

    /**
     * DomCachableFactory
     *
     * Basic implemntation of CachableFactory to create
     * a cache entry for the DomCache. This only create the
     * object that will hold enough information (owned by the cache/policy, but
     * used by the DOM cache) to determine if one should be downloaded / parsed.
     *
     */
    protected static class DomCachableFactory implements CachableFactory {
        public Cachable create(Object key) {
            // Keys must be URLs. The new entry holds no document yet; it is fetched and parsed on
            // its first get.
            return new DomCacheEntry((URL)key);
        }
    }

    protected TestAndCreateCache backStore = new TestAndCreateCache(new DomCachableFactory());

    /**
     * Creates a new <code>DomCache</code> instance.
     *
     * @param size requested cache size, only written to the trace
     * @param isCacheTraceOn turns tracing on or off
     */
    public DomCache(int size, boolean isCacheTraceOn) {
        // Entries weigh 1 each, so this policy limits the entry count, which comes from
        // configuration; the size argument is only traced.
        backStore.setCachePolicy(new LRUCachePolicy(backStore));
        _Trace_.setCacheTraceEnabled(isCacheTraceOn);
 	// The trace log is static, so every DomCache shares the log set by the latest constructor.
 	_Trace_.setLog(Container.getInstance().getContainerLog());
        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug("DomCache " + hashCode() + " init(" + size + ") INLINE *CACHE-STARTS-HERE*");
        }
    }

    /**
     * get
     * 
     * This function gets map entry. If it found new in cache, it returns an entry object,
     * loads a new dom into an entry object, updates cache and returns the dom.
     *
     * begging the design question here, we can never ensure that there
     * is not a remote change in the VXML, only that we refetch when the cache
     * entry has expired
     *
     * @param req a <code>URIRequest</code> value
     * @param ctx a <code>VBContext</code> value
     * @return a <code>CachedDocument</code> value
     * @exception IOException if an error occurs
     * @exception VBExecutionException if an error occurs
     */
    public CachedDocument 
        get(URIRequest req, VBContext ctx) 
        throws IOException, VBExecutionException {
	  
        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug("DomCache " + hashCode() + " get(" + req.getURI().toString() + ") ENTER *USER-DOM-REQ*");
        }
     
        // grab or create cache entry
        DomCacheEntry dce = null; 
        URL key = null;
        // for now, the key is just the request url
        // somewhere, here or in your future subclass
        // a policy could be implemented wherein you add context
        // to the key, based on the clients request or the data returned by the server
        // may be private/public/ip limiting or other measures
        // however these can be costly to maintain/check/manage
        CachedDocument cdoc; 
        try {
           key = req.getEncodedURI();
           // Returns the stored entry, or a new one that is not yet in the store.
           dce = (DomCacheEntry)backStore.get(key,"");
            
	  // The entry stays in the store while it is refreshed (remove would delete its DOM); the put
	  // afterwards registers it with the policy as the most recent entry.

          if (_Trace_.isDebugEnabled()) {
              dump();
          }
          cdoc = dce.get(req, ctx);
          backStore.put(key,dce);
        } catch (CacheException e) {
	  dump();
            // The root cause is cast to IOException; any other cause type ends in
            // ClassCastException.
            throw (IOException) e.getRootCause();
        } catch (VBExecutionException vbe) {
            // The entry is not put back after a failed fetch, so the next request for this URL
            // starts from a fresh entry.
            if(dce != null && key != null){
                backStore.remove(key);
            }
            dump();
            throw vbe;
        }
        	    
        return cdoc;
    }

    public void dump() {
        if (_Trace_.isDebugEnabled()) {
            backStore.printStats();
            backStore.printContents();
        }
    }

    /**
     * setMetaData
     * sets dynamic cache info for an entry for which the raw vxml data has previously been cached
     * 
     
     * @param req a <code>URIRequest</code> value
     * @param metaData a <code>Hashtable</code> value
     * @exception IOException if an error occurs
     * @exception VBExecutionException if an error occurs
     */
    public void setMetaData(URIRequest req, Hashtable metaData) 
        throws IOException, VBExecutionException {
	  

        DomCacheEntry dce = null;
        URL key = null;
        try {
           key = req.getEncodedURI();
           // For a URL not in the store this creates an entry that is never put, so the metadata
           // is dropped; for a stored entry the lookup also marks it recently used.
           dce = (DomCacheEntry)backStore.get(key,"");
        
          if (_Trace_.isDebugEnabled()) {
              dump();
          }
          dce.setMetaData(metaData);
        } catch (CacheException e) {
            if(key != null){
                backStore.remove(key);
            }
            dump();
            throw (IOException) e.getRootCause();
        } catch (VBExecutionException vbe) {
            dump();
            throw vbe;
        }
	
        return;
    }

}
