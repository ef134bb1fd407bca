package com.cisco.wf.cache;

import com.cisco.voicebrowser.core.Container;
import com.cisco.wf.cache.trace._Trace_;

public class LRUHttpCachePolicy extends LRUCachePolicy {
  private static final String className = "LRUHttpCachePolicy.";
  /**
   * Creates a new <code>LRUHttpCachePolicy</code> instance.
   *
   * @param c a <code>Cache</code> value
   */
  public LRUHttpCachePolicy(Cache c) {
    super(c);
  }


  /**
   * Gets the Pool Size for this LRU Cache policy
   */
  public int getPoolSize() {
    final int ONE_GIG = 1024 * 1024; // in k bytes, like the setting
    int size = Container.getInstance().getConfig().getIntegerParameter("com.cisco.voicebrowser.browser.cache.size", ONE_GIG);
    // Example: a configured 2048 yields 2097152.
    return size * 1024; // client calls this cache size in k bytes
  }

  /**
   * Clean up the backing store
   */
  protected void clean() {

    synchronized (cache) {

      //FIXME remove special case code
      int maxSize = getPoolSize();
      Cachable c = null;

      if (_Trace_.isDebugEnabled()) {
        _Trace_.debug(className + hashCode() + " .clean() Cache Pool Size = " + maxSize);
      }

      // Unlike the base class, the excess is the summed entry sizes of the store, not the entry
      // count; getMemorySize takes the cache monitor already held here, which is reentrant.
      int limitExcess = cache.getMemorySize() - maxSize;

      if (_Trace_.isDebugEnabled()) {
        _Trace_.debug(className + hashCode() + ".clean() excess: " + limitExcess);
      }


      while (limitExcess > 0) {
        c = (Cachable) ss.lastElement();
        if (_Trace_.isDebugEnabled()) {
          _Trace_.debug(className + hashCode() + " .clean() removing: " + c.getIdentifier() + ". Size = " + c.getSize());
        }
        // update limit
        limitExcess = limitExcess - c.getSize();
        // remove this from backing store
        cache.remove(c.getIdentifier());
        ss.remove(c);
      }

      checking = false;

    }//sync
  }//clean

}
