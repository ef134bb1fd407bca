package com.cisco.wf.cache.dom;

import com.cisco.voicebrowser.FetchWithAudio;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.VxmlDocument;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.browser.VxmlDocStream;
import com.cisco.wf.cache.AbstractCacheEntry;
import com.cisco.wf.cache.Cachable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * DomCacheEntry
 *
 * This class represent an entry for the DomCache.
 *
 */
class DomCacheEntry extends AbstractCacheEntry implements Cachable { 

    //FIXME, paranoid: Multi-VBC future  

    private URL url = null;
    private long lastModified = 0;
    
    
    //http header expires
    long headerExpires = new Date().getTime();
    
    //http header date
    long headerDate = new Date().getTime();

    // vxml meta data may contain Max-Age, Max-Stale
    Map metaData = new Hashtable(10);
    
    /**
     * Null until a cachable response has been parsed, and again after delete; null forces a parse
     * on the next get.
     */
    private Document dom = null;
    
    private DomCacheEntry() {
      }
    
    DomCacheEntry(URL u) {
        url = u;
        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug("DomCacheEntry " + super.hashCode() + ".init(" + u + ") INLINE");
        }
    }
  
    public Object getIdentifier() {
        return url;
    }
  
    /**
     * Every entry weighs 1, so a size-based policy effectively counts entries.
     */
    public int getSize() {
        return 1;
    }
  

    /**
     * get
     * 
     * This method grabs from the cached item if caching info validates
     * (at the servlet). If it found outdated, get from FetchVXML. And
     * CachedDocument object is returned.
     *
     * @param req a <code>URIRequest</code> value
     * @param ctx a <code>VBContext</code> value
     * @return a <code>CachedDocument</code> value
     * @exception VBExecutionException if an error occurs
     */
    public synchronized CachedDocument get(URIRequest req, VBContext ctx) throws VBExecutionException {//synchronized
    
      
	FetchWithAudio fwa = req.getFetchWithAudio();
      // Returned as is when no parse is needed; a parse replaces it even when the response may not
      // be cached.
      Document idom = dom;
      VxmlDocStream vds = null;
      URL realURL = null;
	try {
	    // The document is fetched on every call; a cached DOM only spares the parse.
	    vds = fwa != null ? fwa.fetchVxmlWithAudio(req) : ctx.getBrowser().fetchVxml(req, true);
	    realURL = vds.getURL();
          
          // Parse when nothing is cached, the stream reports a change since lastModified, or the
          // caching rules say the entry expired. isExpired needs a non-null caching-attribute map.
          if ( dom == null || vds.changed(lastModified) || isExpired(req.getFetchCachingAttr()) ) {
              
              BufferedInputStream in = null;
              try{  
                  if (_Trace_.isDebugEnabled()){
                      _Trace_.debug("DomCacheEntry: Parse Document " + realURL);
                  }
	
	        in = new BufferedInputStream(vds.getInputStream());

        idom = VxmlDocument.parse(in, ctx, realURL, _Trace_.getLog());

              //let us respect this Server! after all they gave us this copy
              //for free, probably we are not the only subscribers so maybe
              //we could be a little better behaved
              if (vds.cachable()) {
                  //cache the header only if it is cachable
                  this.dom = idom;     
        
                  // cache caching info
                  // FIXME seems unnecessary, caching info is already in metaData?
                  String expireTime = vds.getHttpHeader("Expires");
                  String fetchedTime = vds.getHttpHeader("Date");
            
                  Date now = null;
                  // Both headers share one try, so an unparsable Expires also leaves the Date
                  // header unread; a failure keeps the previous values.
                  try {
                      if(expireTime != null && expireTime.length() > 0) {	
                          now = new Date(expireTime);
                          headerExpires = now.getTime();
                      }
                  
                      if(fetchedTime != null && fetchedTime.length() > 0) {
                          now = new Date(fetchedTime);
                          headerDate = now.getTime();
                      }
                  } catch (Exception e) {
                      if (_Trace_.isDebugEnabled()){
                          _Trace_.debug("Parsing date error, ignored" + e.getMessage()); //TODO: better way to log
                      }
                  }
             }//cachable
              
             // Updated even for a response that is not cachable.
             lastModified = vds.getLastModified();
                  
          } finally {
              if(in != null) {
                  try {
                      in.close();
                      in = null;
                  } catch (IOException e) {
                      ;
                  }
              }
          }//try finally
        }
	} finally {
	  // Closed whether parsing ran, was skipped or failed.
	  if(vds != null) vds.close();
              vds = null;
	}
	
	return new CachedDocument(idom, realURL);
    }

    /**
     * delete
     *
     * destroy the object for gc
     */
    public void delete() {
        super.delete();
        // Clearing dom and lastModified forces the next get to parse again.
        dom = null;
        lastModified = 0;
    }
  
    /**
     * Determine if cache entry/VXML should be updated
     *
     * @param VXMLCachingInfo Map return by VB interpreter in browser context
     * @return <code>boolean</code> true if entry is expired false otherwise, true if there is a problem determining date formats (producing a nullPointerException)   * @todo fix problems producing various exceptions/handling all error cases
     *
     */
    private boolean isExpired(Map VXMLCachingInfo){

        // Defaults to expired; an expires of "0" in the metadata or a maxage of "0" in the page
        // meta data returns expired at once.
        boolean retVal = true;
        long intVXMLExpires = -1;
        long intVXMLDate = -1;

        // look in vxml meta data for http header "expires"
        String strVXMLExpires = (String)(metaData.get("expires"));
        String strVXMLDate = (String)(metaData.get("date"));
        
        if (strVXMLExpires == null) strVXMLExpires = "";
        if (strVXMLDate == null) strVXMLDate = "";
        
        if ("0".equals(strVXMLExpires)) {
            return true;
        }

        // look in vxml page for <meta tags>
        String strMaxage = (String)(VXMLCachingInfo.get("maxage"));
        String strMaxstale = (String)(VXMLCachingInfo.get("maxstale"));
        
        if (strMaxage == null) strMaxage = "";
        if (strMaxstale == null) strMaxstale = "";
        
        if ("0".equals(strMaxage)){
            return true;
        }

        //convert string to date and then get the ms
        try {
            // An unparsable date leaves -1, so the header value is used instead.
            if (strVXMLExpires != null && strVXMLExpires.length() > 0) {
                Date now = new Date(strVXMLExpires);
                if (now != null) intVXMLExpires = now.getTime();
            }
        } catch (Exception e) {
            if (_Trace_.isDebugEnabled()){
                _Trace_.debug("parsing date error, ignored"+e.getMessage());
            }
        }
        
        
        try{
            if (strVXMLDate != null && strVXMLDate.length() > 0) {
                Date now = new Date(strVXMLDate);
                if (now != null) intVXMLDate = now.getTime();
            }
        } catch (Exception e) {
            System.out.println("parsing date error, ignored"+e);
        }
        
         	
        // expired rules:
        // case1: current > expires (or can get expires)
        //  case1.1: max-stale > currentTime - expires
        
        
        // case2: current - date >  max-age
        //  case2.1: max-stale > current - (date + max-age)
        // NOTE: http header "Expires" is relevant as case1 scenario
        
        long currentTime = System.currentTimeMillis();
        
        // Metadata dates take precedence over HTTP headers. The header fields start at the entry's
        // creation time, so without any date information the document counts as expiring when the
        // entry was created.
        long docExpireTime;
        if (intVXMLExpires > 0 ) 
            docExpireTime = intVXMLExpires;
        else 
            docExpireTime = headerExpires;
            
        long docDateTime;
        if (intVXMLDate > 0 )
            docDateTime = intVXMLDate;
        else 
            docDateTime = headerDate;
        
        // maxage is in seconds; non-numeric text throws NumberFormatException. Example: maxage 60
        // with the date 30 s ago gives an age of 30000 ms, within 60000, so only the expiry test
        // remains.
        if (strMaxage != null && strMaxage.length() > 0) {
            // use max-age if it exists
            
            long intMaxage = Long.parseLong(strMaxage)*1000;
            long docAge = currentTime - docDateTime; 

            if (docAge > intMaxage) {
                retVal = true;
            } else {
                if ( currentTime > docExpireTime ) {
                    retVal = checkMaxstale(strMaxstale, currentTime - docExpireTime);
                } else {
                    retVal = false;
                }
            }

        } else if ( currentTime > docExpireTime ) {
            retVal = checkMaxstale(strMaxstale, currentTime - docExpireTime);
        } else {
            retVal = false;
        }
        
        return retVal;
    };
    
    /**
     * Compare max-age conditions to current
     * condtions. Basically check if current cache time within max-age and if not will define if it is
     * within max-age + max-stale
     * @param strMaxstale String String value representing number of seconds vb is willing to accept as stale
     * @param timeSinceExpire elapsed since cache entry reaches expiry date
     * @return <code>boolean</code>  false if cache entry is not too state(not max-stale)
     * 
     * @todo fix and document
     */
    private boolean checkMaxstale(String strMaxstale, long timeSinceExpire){

        // Not expired only when the expiry lies strictly between 0 and maxstale seconds in the
        // past: maxstale 30 with expiry 10 s ago gives 10000 < 30000, so false. An empty maxstale
        // means expired.
        boolean retVal = true;
        // use max-stale instead
        if(strMaxstale != null && strMaxstale.length() > 0){
            long intMaxstale = Long.parseLong(strMaxstale) * 1000;
            if(timeSinceExpire > 0
                    && timeSinceExpire < intMaxstale ){
                retVal = false;
            } else {
                retVal = true;
            }
        } else {
            retVal = true; 
        }  
        return retVal;
    }
  
    /**
     * setMetaData
     *
     * @param ht a <code>Map</code> value
     */
    public void setMetaData(Map ht){
        // Replaces the map reference; isExpired reads its "expires" and "date" keys.
        metaData = ht;
    }
}
