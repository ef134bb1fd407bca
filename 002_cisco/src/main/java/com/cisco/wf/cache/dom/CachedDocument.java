package com.cisco.wf.cache.dom;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * CachedDocument class
 *
 * Wrapper for Document to associate url with the a content
 * It's a loose collection of data without assocaiting to the business object 
 * This class could be merged into other classes (either logic or container) 
 * giving the complete concept set <BusinessDOM>
 *
 */ 
public class CachedDocument { 

    private URL url;
    private Document dom;

    /**
     * Pairs the parsed document with the URL reported by the fetched stream, which is not
     * necessarily the cache key.
     */
    public CachedDocument(Document dom, URL url) { 
        this.url = url;
        this.dom = dom;
    }

    public URL getURL() { 
        return url;
    }

    public Document getDocument() { 
        return dom;
    }
}
