package com.cisco.voicebrowser;

import com.cisco.voicebrowser.core.Config;
import com.cisco.voicebrowser.core.Container;

/**
 * The {@code DomCacheConfig } class provides access to the properties which
 * define the DOM cache configuration.
 * 
 */
class DomCacheConfig {

	/**
	 * The minimum allowed size of the cache.
	 */
	private static final int MIN_CAPACITY = 1;

	/**
	 * The maximum allowed size of the cache.
	 */
	private static final int MAX_CAPACITY = 256;

	/**
	 * The default capacity of the cache.
	 */
	private static final int DEFAULT_CAPACITY = 64;

	/**
	 * The flag to store the result whether the DOM cache shall be enabled.
	 */
	private boolean enabled;

	/**
	 * The capacity (maximum size) of the cache (in number of cached documents).
	 */
	private int capacity;

	/**
	 * The flag to store the result whether the DOM cache trace shall be
	 * enabled.
	 */
	private boolean traceEnabled;

	/**
	 * Creates a new DomCacheConfig object.
	 */
	DomCacheConfig() {
		// These defaults hold only when no Config exists. Otherwise enabled and traceEnabled come
		// from the parameters below.
		enabled = true;	// enable cache by default
		capacity = DEFAULT_CAPACITY;
		traceEnabled = false;

		// get configuration object
		Container ct = Container.getInstance();
		Config cfg = ct.getConfig();
		if (cfg != null) {
			// determine settings for DOM cache
			enabled = cfg.getBooleanParameter("com.cisco.voicebrowser.dom.cache.enabled");

			// determine DOM cache capacity
			try {
				// If parsing throws, the assignment never happens and capacity keeps the default
				// set above.
				capacity = cfg.getIntegerParameter("com.cisco.voicebrowser.dom.cache.capacity");
				// An out-of-range value falls back to the default instead of being clamped. Both 0
				// and 300 become 64.
				if (capacity < MIN_CAPACITY || capacity > MAX_CAPACITY) {
					capacity = DEFAULT_CAPACITY;
				}
			} catch (NumberFormatException ex) {
				// keep default capacity
			}

			// determine output of DOM cache tracing
			traceEnabled = cfg.getBooleanParameter("com.cisco.voicebrowser.dom.cache.trace.enabled");
		}
	}

	/**
	 * Determines whether the DOM cache shall be enabled.
	 * 
	 * @return {@code true} if the DOM cache shall be enabled, {@code false}
	 *         otherwise.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Returns the current configured capacity (maximum size) of the cache.
	 * 
	 * @return the current configured capacity (maximum size)
	 */
	public int getCapacity() {
		return this.capacity;
	}

	/**
	 * Returns whether a dump of the DOM cache content shall be done.
	 * 
	 * @return {@code true} if this cache shall dump its content, {@code false}
	 *         otherwise.
	 */
	public boolean isCacheTraceEnabled() {
		return this.traceEnabled;
	}

}
