package com.cisco.wf.cache;

import com.cisco.wf.cache.trace._Trace_;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache
 *
 * implements the usual HashMap based key/value lookup cache. In addition it notifies cache policies which
 * are configured to manage the cache. That management involves removing and adding
 * entries to the table as well as 'finding' old entries when called for and invalidating the cache
 * with regard to various conditions such as a protocol specific dates or date/time space taken.
 * It is up to the cache policy to make these calls of course
 *
 */
public class TestAndCreateCache implements Cache {

    /**
     * Initial capacity 1000, load factor 0.75, concurrency level 5. Single get, put and remove
     * calls take no lock; the synchronized blocks below only order against each other and the
     * policies' clean, which locks this object.
     */
    protected ConcurrentHashMap<Object,Cachable> store =
        new ConcurrentHashMap<Object,Cachable>(1000, 0.75F, 5);

    protected CachableFactory cef = null;
    /**
     * Must be set through setCachePolicy before get, put or remove is called, as these call it
     * without a null check.
     */
    protected CachePolicy cp = null;

    /**
     * Creates a new <code>TestAndCreateCache</code> instance.
     *
     * @param cef <code>CachableFactory</code> to be used by the cache for creating new cache entries when requested.
     */
    public TestAndCreateCache(CachableFactory cef) {
        this.cef = cef;
        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug("TACC " + hashCode() + ".init() INLINE");
        }
    }

    /**
     * Gets the MemorySize of this cache
     *
     * @return an <code>int</code> holding the summed sizes of the cache entries
     */
    public int getMemorySize() {

        Iterator items = null;
        int retVal = 0;

        // Waits for an eviction pass running under this monitor on another thread; reentrant when
        // called from a policy's clean.
        synchronized (this) {
            items = store.values().iterator();
            while (items.hasNext()) {
                retVal += ((Cachable) items.next()).getSize();
            }
        }
        return retVal;
    }

    /**
     * getStoreSize
     *
     * gets the number of entries held in the backing store.
     *
     * @return an <code>int</code> value
     */
    public int getStoreSize() {
        int retVal = 0;

        // we don't have a dependable API to the JVM right now
        retVal = store.size();
        return retVal;
    }

    /**
     * remove
     *
     * removes the cache entry whose 'index' is specified by the supplied object key.
     * notifies the cache policy manager that the entry was removed.
     *
     * @param key <code>Object</code> value
     */
    public void remove(Object key) {
        if (_Trace_.isDebugEnabled()) {
		     _Trace_.debug("TACC " + hashCode() + ".remove(" + key + ") ENTER " + getMemorySize());
        }
        Cachable c = null;
        // Taken out in one step so only one caller notifies the policy and deletes the entry; a key
        // with no entry gets no policy call.
        c = store.remove(key);
        if (c != null) {
            cp.entryRemoved(c);
            c.delete();
        }

        if (_Trace_.isDebugEnabled()) {
            _Trace_.debug("TACC " + hashCode() + ".remove() EXIT " + getMemorySize());
        }
    }

    /**
     * getEntry
     *
     * returns an existing cache entry. does NOT create
     * a cache entry if one does not exist and null is returned in that case.
     *
     * @param key <code>Object</code> key value whose would map to
     * the cache entry you want to retrieve
     * @return a <code>Cachable</code> value
     * @exception CacheException if a cache-related error occurs
     */
    public Cachable getEntry(Object key) throws CacheException {
        // Unlike get, this neither creates an entry nor touches the policy, so a lookup here does
        // not change LRU order.
        Cachable retVal = null;

        // do NOT 'reinitialize'
        retVal = store.get(key);

        return retVal;
    }

    /**
     * get
     *
     * same as getEntry but handles untidiness of having to call the cache for the cache entry reference
     * before you intialize the object it maps to
     *
     * @param key <code>Object</code> key to cache entry that you want. used to invoke <code>CachableFactory</code>
     * for those cases where the cache must create the new entry/object to be cached
     * @param uniqueId used to allow debugging by running multi-threaded users
     * @return a <code>Cachable</code> value
     * @exception CacheException if a cache-related error occurs
     * (e.g., could not create a new entry when needed, performance exception type errors)
     */
    public Cachable get(Object key, String uniqueId) throws CacheException {
        Cachable retVal = null;
        boolean newEntry = false;
        _Trace_.defaultDebug1(uniqueId, "TACC " + hashCode() + ".get(" + key + ") ENTER TSL");

        // do NOT 'reinitialize'
        // if at this point we do not have an entry, create one
        // using the cache factory object
        retVal = store.get(key);

        // Concurrent callers missing the same key each receive their own new entry; the last one
        // put replaces the others in the store.
        if (retVal == null) {
            retVal = cef.create(key);
            newEntry = true;
        }
        _Trace_.defaultDebug1(uniqueId, "TACC " + hashCode() + ".get(" + key + ") EXIT TSL");

        // a newly created entry is not written into the store here;
        // the caller puts it once it has been filled
        _Trace_.defaultDebug1(uniqueId, "entryAccessed Enter");
        // Only entries already in the store are reported as accessed; a new one is reported
        // through entryCreated when it is put.
        if (!newEntry) {
            cp.entryAccessed(retVal);
        }
        _Trace_.defaultDebug1(uniqueId, "entryAccessed Exit");

        return retVal;
    }

    /**
     * getEntryWithCachingPolicy
     *
     * same as getEntry (does NOT create a cache entry) but notifies the cache policy
     * of the access when an entry is found, as get does.
     *
     * @param key <code>Object</code> key to the cache entry that you want
     * @param uniqueId used to allow debugging by running multi-threaded users
     * @return a <code>Cachable</code> value, or null if there is no entry
     * @exception CacheException if a cache-related error occurs
     */
    public Cachable getEntryWithCachingPolicy(Object key, String uniqueId) throws CacheException {
        _Trace_.defaultDebug1(uniqueId, "TACC " + hashCode() + ".getEntryWithCachingPolicy(" + key + ") INLINE");
        Cachable retVal = store.get(key);
        if (retVal != null) {
            cp.entryAccessed(retVal);
        }
        return retVal;
    }

    /**
     * getEntryList
     *
     * Returns a snapshot list of the entries currently in the cache.
     *
     *
     * @return a <code>ArrayList</code> value
     */
    public ArrayList<Cachable> getEntryList() {

        ArrayList<Cachable> retVal = new ArrayList<Cachable>();
        Object[] idarray = null;

        synchronized (this){
          // Copies the values into a new list; later changes to the store do not show in it.
          idarray = store.values().toArray();
          for(int i=0;i<idarray.length;i++){
            retVal.add((Cachable)(idarray[i]));
          }
        }
        return retVal;
    }

    /**
     * put
     *
     * Adds a cache entry to the backing store. Notifies the configured
     * cache policy manager that there is a new entry.
     *
     * @param key <code>Object</code> value used to determine which cache entry to modify
     * @param value <code>Cachable</code> value, the cache entry most commmonly being modifed
     */
    public void put(Object key, Cachable value) {
        // An existing mapping for key is replaced; the policy is then told the value was created,
        // which may evict other entries.
        store.put(key, value);
        cp.entryCreated(value);
    }

    /**
     * setCachePolicy
     *
     * sets the behavior of the cache wrt processing cache entries
     * Cache policies are most commonly used to prune the cache entries
     * and manage its size.
     *
     * @param cp a <code>CachePolicy</code> value
     */
    public void setCachePolicy(CachePolicy cp) {
        this.cp = cp;

        if (_Trace_.isDebugEnabled()) {
		_Trace_.debug("TACC " + hashCode() + ".setCachePolicy(" + cp + ") INLINE");
        }
    }

    /**
     * Iterates through the various cache entries and writes their
     * identifiers to the trace log
     */
    public void printContents() {
        Iterator items = null;
        String id = null;

        _Trace_.info("Cache Contents: Size="+store.size());
        synchronized (this) {
            Object[] idarray = store.values().toArray();
            for (int i = 0;i<idarray.length;i++) {
            id = ((Cachable)idarray[i]).getIdentifier().toString();
            _Trace_.info("Cache Contents: "+(i+1)+") "+id);
        }
}
    }

    /**
     * Writes summary statistics to the trace log
     */
    public void printStats() {

        synchronized (this) {
        _Trace_.info("TACC **** STATS ***** " + hashCode() + " mem: "
                     + getMemorySize() + " #: "+ store.size());
    }
    }
}
