package com.cisco.wf.cache;

/**
 * basic cache policy interface, defining notification callbacks for
 * entry created, entry accessed and entry removed, which should update
 *  whatever cache policy statistics are necessary
 */
public interface CachePolicy {
	/**
	 * Notifies this {@code CachePolicy} that the {@code Cachable}
	 * entry has been added to the cache, placing the entry under
	 * cache policy management.
	 * 
	 * Callback used by cache implementation when an entry is added to cache
	 * 
	 * @param entry the entry to be managed
	 */
	public abstract void entryCreated(Cachable entry);

	/**
	 * Notifies this {@code CachePolicy} that the {@code Cachable}
	 * has been accessed, possibly changing the position within 
	 * the policy queue.
	 * 
	 * @param entry the entry accessed
	 */
	public abstract void entryAccessed(Cachable entry);

	/**
	 * Notifies this {@code CachePolicy} that the {@code Cachable}
	 * has been removed from the cache store, removing
	 * the entry from cache policy management.
	 * 
	 * @param entry the entry removed
	 */
	public abstract void entryRemoved(Cachable entry);

}
