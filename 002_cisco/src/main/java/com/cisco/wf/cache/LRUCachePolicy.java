/*
 * Evicts least recently used entries from a Cache once the number of tracked entries passes a
 * configured capacity. StackSet holds each entry once, with the most recent on top. entryCreated
 * and entryAccessed push entries and trigger cleaning, and entryRemoved drops them. Cleaning takes
 * entries from the bottom of the stack and removes them from the backing cache while holding the
 * cache's monitor, and the checking flag lets only one thread clean at a time.
 */
package com.cisco.wf.cache;

import com.cisco.voicebrowser.core.Container;
import com.cisco.wf.cache.trace._Trace_;

import java.util.Stack;

/**
 * LRUCachePolicy
 *
 * implemnetation of simple LRU (least recently used)
 * policy
 */
public class LRUCachePolicy implements CachePolicy {

    /**
     * this is just a Stack that removes previous references
     * to objects that are pushed repeatedly such that the
     * object that is at the end of the stack effectively
     * represents the least recently used.
     */
    protected static class StackSet {
        /**
         * Guarded by its own monitor; equality for search and remove uses equals, so equal entries
         * count as one.
         */
        protected Stack stack = new Stack();

        public void push(Object obj) {
            // get rid of previous occurances then push it on
            synchronized(stack) {
                // Stack.search returns the 1-based distance from the top, or -1 when absent, so
                // the loop runs until every earlier copy is gone and the entry appears only once.
                int where = stack.search(obj);
                while (where > 0) {
                    if (where > 0) {
                        if (_Trace_.isDebugEnabled()) {
                            _Trace_.debug("StS " + hashCode() + "push() remove before push");
                        }
                        stack.remove(obj);
                    }
                    where = stack.search(obj);
                }

                stack.push(obj);
            }

            if (_Trace_.isDebugEnabled()) {
                _Trace_.debug("StS " + hashCode() + "push()ed " + obj + " size: " + stack.size());
            }
        }

        public Object lastElement() {
            Object obj = null;

            synchronized(stack) {
                // The first element is the bottom of the stack, the entry pushed least recently;
                // on an empty stack firstElement throws NoSuchElementException.
                obj = stack.firstElement();
            }

            if (_Trace_.isDebugEnabled()) {
                _Trace_.debug("StS " + hashCode() + "lastElement() " + obj + " size: " + stack.size());
            }

            return obj;
        }

        public void remove(Object obj) {
            synchronized(stack) {
                stack.remove(obj);
            }

            if (_Trace_.isDebugEnabled()) {
                _Trace_.debug("StS " + hashCode() + "remove() " + obj +" size: " + stack.size());
            }
        }

        public int size() {
            int size = 0;

            synchronized(stack) {
                size = stack.size();
            }

            return size;
        }

    }

    /**
     * Test-and-set under this object's monitor in considerAndClean; reset at the end of clean, so
     * a caller arriving while another thread cleans skips cleaning.
     */
    protected volatile boolean checking = false;
    protected final Object lock = new Object();
    protected Cache cache = null;
    protected StackSet ss = new StackSet();

    //TODO, use configuration object to assign the maxSize
    protected int maxSize = 64;

  private static final String className = "LRUCachePolicy.";

    public LRUCachePolicy(Cache c) {
        cache = c;

        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug(className + hashCode() + ".init() INLINE");
        }
    }

    public int getPoolSize() {
        // Capacity counts entries, since clean compares it with the stack size; defaults to 64
        // when the parameter is unset.
        return Container.getInstance().getConfig().getIntegerParameter("com.cisco.voicebrowser.dom.cache.capacity",64);
    }

    public void entryCreated(Cachable ce) {
        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug(className + hashCode() + ".entryCreated(" +
                ce.getIdentifier() + ") ENTER");
        }

        // we keep these knowingly in the backing store 1-1
        // we do no validation
        considerAndClean();
        // Cleaning runs before the push, so the new entry cannot be evicted in the same pass and
        // the stack may briefly hold one entry over capacity.
        ss.push(ce);

        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug(className + hashCode() + ".entryCreated() EXIT");
        }
    }

    protected void considerAndClean() {
        boolean needClean = false;

        synchronized(this) {
            if (!checking) {
                checking = true;
                needClean = true;
            }
        }

        if (needClean) {
            clean();
        }
    }

    protected void clean() {
        synchronized (cache) {

            // FIXME: Paranoid about maxsize/poolsize 
            // verify that these are getting picked up correctly
            int maxSize = getPoolSize(); 
            Cachable c = null;

            if (_Trace_.isDebugEnabled()) {
                _Trace_.debug(className + hashCode() + " .clean() Cache Pool Size = " + maxSize);
            }

            // Example: 66 tracked entries and a pool size of 64 give an excess of 2, so two
            // entries of size 1 are evicted.
            int limitExcess = ss.size() - maxSize;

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
                // When the cache is a TestAndCreateCache, its remove already calls entryRemoved,
                // so this second removal finds nothing left to remove.
                ss.remove(c);
            }

            checking = false;
        }
    }

    public void entryAccessed(Cachable ce) {
        // Pushing before cleaning makes the accessed entry the most recent, so this pass does not
        // evict it.
        ss.push(ce);
        considerAndClean();
        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug(className + hashCode() + ".entryAccessed" + ce.getIdentifier() + ") INLINE");
        }
    }

    public void entryRemoved(Cachable ce) {
        ss.remove(ce);
        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug(className + hashCode() + ".entryRemoved" + ce.getIdentifier() + ") INLINE");
        }
    }

}
