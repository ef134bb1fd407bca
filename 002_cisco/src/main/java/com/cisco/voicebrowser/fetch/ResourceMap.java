/*
 * Caches fetched documents for a browser context, keyed by their encoded URL, so repeated requests
 * for the same resource skip the fetch. Both lookup methods consult getFromMap first; a cached
 * entry is reused only while its fetched file exists and it has not expired. A stale entry is
 * moved from the map into a list of expired documents and fetched again. clear() calls clear on
 * the documents in both collections and then empties them.
 */
package com.cisco.voicebrowser.fetch;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.FetchWithAudio;
import com.cisco.voicebrowser.GotoRequest;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBEvent;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.browser.URIRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class ResourceMap {
    private VBContext ctx;
    private VBLog cLog;
    /**
     * Encoded request URL to URIDocument; the Hashtable is raw, so values are cast on read.
     */
    private Hashtable map;
    /**
     * Documents evicted from the map as stale; they are kept here until clear() so their own
     * clear() still runs.
     */
    private List<URIDocument> expUriList;

    public ResourceMap(VBContext ctx) {
        this.ctx = ctx;
        this.cLog = ctx.getVBLog();
        this.map = new Hashtable();
        this.expUriList = new ArrayList();
    }

    /**
     * Runs clear() on collection as well, for documents not already cleared.
     */
    protected void finalize() throws Throwable {
        this.clear();
        super.finalize();
    }

    /**
     * Resolves src against the context's current URI, then returns a valid cached document or
     * fetches with the timeout derived from fetchtimeout.
     */
    public URIDocument getURIDocument(Element e, String src, String fetchtimeout, Hashtable fetchCachingAttr) throws VBEvent {
        URIRequest req = this.ctx.getBrowser().createRequest(this.ctx.getURI(), src);
        // The encoded URI is the key, so different src strings that resolve to the same encoded
        // URL share one entry.
        URL key = req.getEncodedURI();
        URIDocument doc = this.getFromMap(key, fetchCachingAttr);
        if(doc != null) {
            return doc;
        } else {
            long timeout = GotoRequest.getFetchTimeout(this.ctx, fetchtimeout);
            req.setTimeout(timeout);
            req.setFetchCachingAttr(fetchCachingAttr);
            doc = this.ctx.getBrowser().fetch(req);
            // Documents carrying a name object are never stored, so each call fetches them again.
            if(doc.getNameObject() == null) {
                this.map.put(key, doc);
            }

            return doc;
        }
    }

    /**
     * When cacheRequest is false the result is not stored, though a stale entry for the key is
     * still evicted during the lookup.
     */
    public URIDocument getURIDocument(URIRequest request, boolean cacheRequest) throws VBExecutionException {
        URL key = request.getEncodedURI();
        URIDocument doc = this.getFromMap(key, request.getFetchCachingAttr());
        if(doc != null) {
            return doc;
        } else {
            FetchWithAudio fwa = request.getFetchWithAudio();

            try {
                if(fwa != null) {
                    request.setTimeout(fwa.getFetchtimeout());
                    doc = fwa.fetchWithAudio(request);
                } else {
                    doc = this.ctx.getBrowser().fetch(request);
                }
            } finally {
                if(fwa != null) {
                    fwa.waitFetchaudiominimum();
                    fwa.fetchTerminate("fetchterminate");
                }

            }

            if(doc != null && doc.getNameObject() == null && cacheRequest) {
                this.map.put(key, doc);
            }

            return doc;
        }
    }

    /**
     * A hit needs a fetched file that is non-null, present on disk and not expired for these
     * caching attributes. For example, if the file was deleted, the entry moves to expUriList, the
     * key is removed and null is returned, so the caller fetches again.
     */
    private URIDocument getFromMap(URL key, Hashtable fetchCachingAttr) {
        URIDocument doc = (URIDocument)this.map.get(key);
        if(doc == null) {
            return null;
        } else {
            File fetchedFile = doc.getFetchedFile();
            if(fetchedFile != null && fetchedFile.exists() && !doc.isExpired(fetchCachingAttr)) {
                return doc;
            } else {
                this.expUriList.add(doc);
                this.map.remove(key);
                return null;
            }
        }
    }

    /**
     * An IOException from one document is only traced at XDEBUG5 and the loop goes on, so the
     * remaining documents are still cleared.
     */
    public void clear() {
        Enumeration elements = this.map.elements();

        while(elements.hasMoreElements()) {
            URIDocument doc = (URIDocument)elements.nextElement();

            try {
                doc.clear();
            } catch (IOException e) {
                if(this.cLog.isEnabled(VBLog.XDEBUG5)) {
                    this.cLog.trace("Warning - ResourceMap.clear(): " + e);
                }
            }
        }

        this.map.clear();
        Iterator<URIDocument> it = this.expUriList.iterator();

        while(it.hasNext()) {
            URIDocument uri = it.next();

            try {
                uri.clear();
            } catch (IOException e) {
                if(this.cLog.isEnabled(VBLog.XDEBUG5)) {
                    this.cLog.trace("Warning - ResourceMap.clear(): " + e);
                }
            }
        }

        this.expUriList.clear();
    }
}
