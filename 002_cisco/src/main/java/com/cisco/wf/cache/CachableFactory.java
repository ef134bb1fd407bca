package com.cisco.wf.cache;

/**
 * Called on a cache miss so the cache need not know where values come from; load failures surface
 * as CacheException.
 */
public interface CachableFactory {
	
	/**
	 * Create a cachable object that represents a basic cache entry. This method is called during the lookup operation when the key isn't already found in the cache
	 * 
	 * This allows the caller to retrieve the object corresponding to the key from another source, such as a file or database
	 * 
	 * @param key key that failed cache lookup (this may be changed depending upon the purpose of the cachable object) 
	 * @return returns a cachable entry representing the request object
	 */
	public Cachable create(Object key) throws CacheException;

}
