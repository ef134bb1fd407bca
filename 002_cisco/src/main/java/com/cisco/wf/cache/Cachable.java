package com.cisco.wf.cache;

/**
 * An entry held by a Cache; its timing and access counters are what a CachePolicy can use to order
 * entries in its queue.
 */
public interface Cachable {

	/**
	 * Get the key used to identify this cache entry.
	 * 
	 * @return the key/identifier
	 */
	public Object getIdentifier();

	/**
	 * Get the size of the cache entry
	 * 
	 * @return the size
	 */
	public int getSize();

	/**
	 * Get the time this entry was created
	 * 
	 * @return the time it was created
	 */
	public long getCreatedTime();

	/**
	 * Get the time this entry was last accessed
	 * 
	 * @return the time of last access
	 */
	public long getAccessedTime();

	/**
	 * Get the number of times this object has been accessed
	 * 
	 * @return the number of accesses
	 */
	public int getAccesses();

	/**
	 * Delete this cache entry. This may or may not happen immediately
	 * depending upon the cache store policy. Deleted entries should not be
	 * re-activated.
	 */
	public void delete();

}
