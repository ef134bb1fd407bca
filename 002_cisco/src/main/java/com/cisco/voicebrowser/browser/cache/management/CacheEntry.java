package com.cisco.voicebrowser.browser.cache.management;

import com.cisco.wf.cache.Cachable;
import com.cisco.wf.cache.http.HttpCacheEntry;

import java.io.Serializable;
import java.net.URL;

/**
 * Simple class representing the {@code Cache} entries.
 */


public class CacheEntry implements Serializable {
	/**
	 * These defaults are kept for any entry that is not an HttpCacheEntry, so -1 and "" mean that
	 * no HTTP data was copied in.
	 */
	protected String 		url   	       = "";
	protected long	 		age   	       = -1;
	protected int	 		size  	       = -1;
	protected long 		freshnessTime  = -1;
	protected long		createdTime    = -1;
	private String 		entryType      = "File";
	private int             refCount       = 0;
	protected boolean isStale = false;
	
	/**
	 * Keep this fixed while the serialized form is unchanged, so that earlier serialized instances
	 * can still be read.
	 */
	private static final long serialVersionUID = 1L;


	public int getRefCount() {
		return refCount;
	}

	public String getEntryType() {
		return entryType;
	}

	/**
	 * Create the simple {@code CacheEntry} object from its Cachable representation. 
	 * Only {@code HttpCacheEntry} instances are converted; for any other entry
	 * the default attribute values are kept.
	 * 
	 * @param entry - {@code Cachable} object to convert
	 */
  public CacheEntry(Cachable entry) {
    	HttpCacheEntry httpCacheEntry = null;
    	// Only HTTP entries carry the data below. Any other Cachable leaves every field at its
    	// default.
    	if(entry instanceof HttpCacheEntry) {
    		httpCacheEntry = (HttpCacheEntry)entry;
    	}
            
        if(null == httpCacheEntry) {
        	return;
        }
        // The cast assumes the identifier is a URL. Any other type throws ClassCastException here.
        URL urlId =((URL)httpCacheEntry.getIdentifier());
        if(urlId != null) {
        	this.url = urlId.toString();
        }
        
        this.size = httpCacheEntry.getSize();
        // The age in milliseconds is taken once, at construction, and does not grow afterwards.
        this.age = System.currentTimeMillis() - httpCacheEntry.getCreatedTime();
        this.createdTime = httpCacheEntry.getCreatedTime();
        this.entryType = httpCacheEntry.getEntryType();
        this.refCount = httpCacheEntry.getReferenceCount();
        this.freshnessTime = httpCacheEntry.getFreshnessTime();
	this.isStale = httpCacheEntry.checkIsStale();
    }

  /**
   * @return - the age in seconds.
   */
	public long getAge() {
		// Integer division truncates, so 1999 ms reports 1 and the default -1 reports 0.
		return (age/1000);
	}
	
	/** 
	 * 
	 * @return - age description in custom format, example: {@code "05 days:19 hours:03 minutes:12 seconds"}
	 */
	public String getAgeDesc() {
	    StringBuilder buf = new StringBuilder();
	
	    long millis = age;
	    
	    // Example: an age of 93,784,000 ms gives 1 day, 2 hours, 3 minutes and 4 seconds, which
	    // formats as "01 days:02 hours:03 minutes:04 seconds".
	    long seconds = (millis / 1000) % 60;
	    long minutes = (millis / (60 * 1000)) % 60;
	    long hours = (millis / (60 * 60 * 1000)) % 24;
	    long days = (millis / (24 * 60 * 60 * 1000));
	        
	    // Zero parts are skipped. An age under one second, or the default -1, yields "". 7,200,000
	    // ms yields "02 hours:".
	    if (days > 0)
	    	buf.append(String.format("%02d days:", days));
	    if (hours > 0)
	    	buf.append(String.format("%02d hours:", hours));
	    if (minutes > 0)
	    	buf.append(String.format("%02d minutes:", minutes));
	    if (seconds > 0)
	    	buf.append(String.format("%02d seconds", seconds));
	    return buf.toString();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAge(long age) {
		this.age = age;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public long getFreshnessTime() {
		return freshnessTime;
	}
	
	public long getCreatedTime() {
		return createdTime;
	}
    
	/**
	 * Flags, if the entry is stale or not.
	 * @param stale - if the entry is stale
	 */
	public void setIsStale(boolean stale) {
		isStale = stale;
	}
	
	/**
	 * @return true, if the entry is stale
	 */
	public boolean getIsStale() {
		return isStale;
	}
}
