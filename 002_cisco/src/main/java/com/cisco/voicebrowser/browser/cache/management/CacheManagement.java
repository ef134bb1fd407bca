package com.cisco.voicebrowser.browser.cache.management;

import java.net.URL;
import java.util.List;

/**
 * Interface providing centralized entry-point for browser {@code Cache} management.
 */
public interface CacheManagement
{
	/**
	 * resetBrowserCacheProperties returns one of these two strings. Callers compare against these
	 * exact values, so changing the text changes what they see as success or failure. Keep both
	 * implementation and callers using these constants rather than literals.
	 */
	String RMI_CALL_SUCCESS_RESPONSE = "Success";
	String RMI_CALL_FAILURE_RESPONSE = "Failure";
	
	/**
	 * @return the size of the entire cache in KB.
	 */
	int getTotalSizeInKB();
	
	/**
	 * Set the total size for the cache in KB.
	 *
	 * @param sizeInKB - Size in KB to set as maximum.
	 */
	void setTotalCacheSizeInKB(int sizeInKB);
	
	/**
	 * @return the set of all entries in the cache.
	 */
	List<CacheEntry> getAllCacheEntries();
	
	/**
	 * method to limit the number of cache entries returned.  We consider cases where we would
	 * want to retrieve entries 5 - 10, 60 - 65 etc.
	 *
	 * @param index
	 * @param entries
	 * @return the cache entries imposing limits.
	 */
	List<CacheEntry> getCacheEntries(int index, int entries);
	
	/**
	 * @param url
	 * @return the cacheEntry specified by the URL.
	 */
	CacheEntry getCacheEntry(URL url);
	
	/**
	 *
	 * Clear the cache.
	 */
	void clearClientCache();
	
	/**
	 * @return the sum total of all the entries currently in the cache.
	 */
	int getTotalSizeUsedInKB();
	
	/**
	 * @return the number of entries in the cache.
	 */
	int getTotalNumberOfEntries();
	
	/**
	 * @return the maximum size that a file can be in KB.
	 */
	int getMaxFileSize();
	
	/**
	 * @param url
	 * @return true if the operation was performed successfully else false.
	 */
	boolean setCacheEntryStale(URL url);
	
	/**
	 * @return true if the operation was performed successfully else false.
	 */
	boolean setCacheEntriesStale();
	
	/**
	 * @return String. "Success"  or "Failure" based on operation result   
	 */
	String resetBrowserCacheProperties();
}
