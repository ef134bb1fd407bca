package com.cisco.wf.cache;

import java.util.ArrayList;

/**
 * Keyed store of Cachable entries; the CachePolicy given to setCachePolicy receives the created,
 * accessed and removed callbacks.
 */
public interface Cache {
	
	public int getMemorySize();
	
	public void remove(Object key);
	
	/**
	 * get the object in the cache represented by the key and use use the factory to create (and insert) the object if not
	 * @param key
	 */
	public Cachable get(Object key, String remove) throws CacheException;
	
	public Cachable getEntry(Object key) throws CacheException;
	
	public Cachable getEntryWithCachingPolicy(Object key, String uniqueId) throws CacheException;
	
	public ArrayList<Cachable> getEntryList();	
	
	/**
	 * print the cache statistics
	 */
	public void printStats();
	
	public int getStoreSize();
	
	public void setCachePolicy(CachePolicy policy);
	
	public void put(Object key, Cachable object);

}
