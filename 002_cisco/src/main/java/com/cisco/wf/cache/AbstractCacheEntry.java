/*
 * Base for cache entries that keeps creation, last-access and deletion times in epoch milliseconds
 * plus an access count, leaving the key and size to subclasses. A subclass calls accessed() on
 * each read, which moves the counter and the last-access time together. delete() only stamps
 * deleteTime.
 */
package com.cisco.wf.cache;

import com.cisco.wf.cache.trace._Trace_;

public abstract class AbstractCacheEntry implements Cachable {

	protected AbstractCacheEntry() {
		this(false);
	}

	/**
	 * Creation time stays 0 unless setCreateTime is true, so a subclass can supply its own value
	 * later through setCreatedTime.
	 */
	protected AbstractCacheEntry(boolean setCreateTime) {
		if (setCreateTime) {
			createdTime = System.currentTimeMillis();
		}

		if (_Trace_.isDebugEnabled())
			_Trace_.debug(this + ".init() INLINE");
	}

	protected long createdTime = 0;

	protected void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	protected long accessedTime = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.wf.cache.Cachable#getAccessedTime()
	 */
	public long getAccessedTime() {
		return accessedTime;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.wf.cache.Cachable#getCreatedTime()
	 */
	public long getCreatedTime() {
		return createdTime;
	}

	protected int accesses = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.wf.cache.Cachable#getAccesses()
	 */
	public int getAccesses() {
		return accesses;
	}

	/**
	 * Both the counter and the last-access time change here, so getAccesses() is 0 and
	 * getAccessedTime() is 0 until the first call.
	 */
	protected void accessed() {
		accesses++;
		accessedTime = System.currentTimeMillis();

		if (_Trace_.isDebugEnabled())
			_Trace_.debug("ABS " + this + ".access() INLINE");
	}

	protected long deleteTime = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.wf.cache.Cachable#delete()
	 */
	public void delete() {
		deleteTime = System.currentTimeMillis();

		if (_Trace_.isDebugEnabled())
			_Trace_.debug("ABS " + this + ".delete() INLINE");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.wf.cache.Cachable#getIdentifier()
	 */
	public abstract Object getIdentifier();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.wf.cache.Cachable#getSize()
	 */
	public abstract int getSize();

}
