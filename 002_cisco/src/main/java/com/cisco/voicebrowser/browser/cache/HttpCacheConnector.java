/*
 * Connects the voice browser's HTTP requests to an HttpCache and answers cache-management queries
 * about its stored entries. The constructor reads the trace, enabled and size settings from the
 * Container's configuration, lets a marker file on disk force the cache off, and builds the
 * HttpCache and its back store only if the cache is still enabled. The methods that read or mark
 * entries first check whether backStore is null and then return null, an empty list, zero or
 * false. cacheEnable wraps outgoing GET connections so that they go through the cache, and
 * resetBrowserCacheProperties rewrites the cache keys in the properties file on disk.
 */
package com.cisco.voicebrowser.browser.cache;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.cache.management.CacheEntry;
import com.cisco.voicebrowser.browser.cache.management.CacheManagement;
import com.cisco.voicebrowser.core.Config;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.wf.cache.Cachable;
import com.cisco.wf.cache.Cache;
import com.cisco.wf.cache.CacheException;
import com.cisco.wf.cache.http.CachedHttpURLConnection;
import com.cisco.wf.cache.http.HttpCache;
import com.cisco.wf.cache.http.HttpCacheEntry;
import com.cisco.wf.cache.trace._Trace_;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * hc and backStore are assigned only in the constructor, and only when the cache ends up enabled;
 * otherwise both stay null for the life of the object, which is what the other methods test.
 */
public class HttpCacheConnector
    implements CacheManagement {

    //file to check for off state
    private final static String VB_CACHE_OFF_FILE = "/var/log/active/uccx/log/MIVR/vbcacheoff.txt";

    //the trace log
    protected VBLog log = null;
    //A pointer to the HttpCache BackStore
    protected Cache backStore = null;
    //HttpCache config
    protected boolean cacheEnabled = true;
    /**
     * 1 * 1024 * 1024 * 1024 is 1073741824, which still fits in an int; setCacheSize replaces it
     * when the size property parses.
     */
    protected int cacheSize = 1 * 1024 * 1024 * 1024; //default is 1GB

    protected HttpCache hc = null;
	private String propertyFileName = null;

    //Constructor
    public HttpCacheConnector() {
        // The order matters here: enableCache runs before the marker-file check, so the file can
        // override an enabled value from the configuration, but configuration can never re-enable
        // a cache the file turned off.
        Container ct;
        Config cfg;
		ct = Container.getInstance();
        cfg = ct.getConfig();
		log = ct.getContainerLog();
		propertyFileName = "/opt/cisco/uccx/properties/VoiceBrowser.properties";

        //get and set trace state
        setTraceLevel(cfg);

        //get the configured settings of cache size and enabled
        enableCache(cfg);

        //get cache size
        setCacheSize(cfg);

        //check to see if cache should be disabled
        File f = new File(VB_CACHE_OFF_FILE);
        // The file's presence alone disables the cache, whatever the properties say; it is checked
        // only here, so creating or deleting it later has no effect on an existing connector.
        if (f.exists()) {
            cacheEnabled = false;
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("HttpCache disabled due to vbcacheoff.txt (delete to enable)");
            }
        }

        //keep the cache disabled if it is off and has no size
        if (!cacheEnabled && cacheSize == 0) {
            cacheEnabled = false;
        }

        //Only create the HttpCache and store if needed
        if (cacheEnabled) {
            hc = new HttpCache();
            backStore = hc.getBackStore();
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("HttpCache enabled size: " + cacheSize);
            }
        }
        else {
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("HttpCache disabled");
            }
        }
    }

    public Cache getBackStore() {
        return backStore;
    }

    //set cache size from props if enabled
    private void setCacheSize(Config cfg) {
        // With no configuration the default size is kept.
        String propSize = null;
        if (cfg == null) {
            return;
        }
        propSize = cfg.getParameter(
            "com.cisco.voicebrowser.browser.cache.size");

        if (propSize != null) {
            try {
                // The property is read as kilobytes and converted to bytes, e.g. "512000" gives
                // 524288000; an unparseable value leaves the previous size, and values above
                // 2097151 wrap around in int arithmetic.
                cacheSize = Integer.valueOf(propSize).intValue() * 1024;
            }
            catch (NumberFormatException ne) { //If NumberFormatException is
                                               // thrown use the default
                // values
            }
        }
    }

    /**
     * This method sets whether the cache is enabled.
     *
     */
    private void enableCache(Config cfg) {
        // The cfg argument is not used; isCacheEnabled fetches the configuration again itself.
        cacheEnabled = isCacheEnabled();
        if (log.isEnabled(VBLog.XDEBUG1)) {
            log.trace("HttpCache CACHE enabled = " + cacheEnabled);
        }
    }

    /**
     * This method is to check if cache is enabled.
     *
     */
    public boolean isCacheEnabled() {
        // Re-reads the configuration on every call, so it reflects reloads made after
        // construction.
        Container ct = Container.getInstance();
        Config cfg = ct.getConfig();
        if (cfg == null) {
            return false;
        }
        String propSize = cfg.getParameter(
            "com.cisco.voicebrowser.browser.cache.size");
        int size = 0;
        if (propSize != null) {
            try {
                size = Integer.valueOf(propSize).intValue();
            }
            catch (NumberFormatException ne) {
            }
        }
        // The result is true only if the enabled property (default "true") parses as true and the
        // size is a positive integer, e.g. enabled missing and size "512000" gives true, while
        // size "0", missing or "abc" gives false.
        String propEnabled = cfg.getParameter(
            "com.cisco.voicebrowser.browser.cache.enabled", "true");
        boolean enabled = Boolean.valueOf(propEnabled).booleanValue() && (size > 0);
        
        
        return enabled;
        
              
    }

    //set the trace level
    private void setTraceLevel(Config cfg) {
        // Without a configuration, tracing stays off.
        String propTraceEnabled = "false";
        if (cfg != null) {
            propTraceEnabled = cfg.getParameter(
                "com.cisco.voicebrowser.browser.cache.trace.enabled", "false");
        }

        if (Boolean.valueOf(propTraceEnabled).booleanValue() == true) {
            _Trace_.setLog(log);
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("HttpCache trace enabled ");
            }
        }
        else {
            // A null log switches _Trace_ output off, but the cache log below is set to the
            // container log in both cases.
            _Trace_.setLog(null); //effective turning trace off
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("HttpCache trace disabled (from " +
                    "voicebrowser.properties)");
            }
        }
        _Trace_.setCacheLog(log);
    }

    /**
     * Reloads the properties from disk and reapplies only the trace setting; the cast throws
     * ClassCastException if the configuration is not a PropConfig.
     */
    public void setTraceLevel() throws IOException {
        Container ct = Container.getInstance();
        Config cfg = ct.getConfig();
        ((PropConfig) cfg).reloadConfig();
        setTraceLevel(cfg);

    }

    /**
     * Returns a caching wrapper only when the HttpCache was built at construction, the
     * configuration still enables the cache, and the method is GET in any case; otherwise the
     * original connection is returned unchanged. Disabling through the configuration therefore
     * takes effect at once, but enabling does not if hc was never created.
     */
    public HttpURLConnection cacheEnable(HttpURLConnection huc, Map cachingAttr) {
        //wrap it only if cache is enabled and the request method is GET
        if (hc != null && isCacheEnabled() &&
            huc.getRequestMethod().equalsIgnoreCase("get")) {
            return new CachedHttpURLConnection(huc, hc, cachingAttr);
        }
        return huc;
    }

    /**
     * Method to get an Http Cache Entry from the Http Cache based on the
     * URL
     * @param url
     * url of the entry
     * @return
     * CacheEntry
     */
    @Override
    public CacheEntry getCacheEntry(URL url) {
        // Returns null when the cache is off, when no entry matches, or when the store throws a
        // CacheException, whose stack trace is printed.
        CacheEntry cacheEntry = null;
        HttpCacheEntry httpCacheEntry = null;
        URL tempURL = null;
        if (backStore == null) { // the cache is off: there is no entry
            return null;
        }
        try {
            tempURL = createURL(url);
            httpCacheEntry = (HttpCacheEntry) backStore.getEntry(tempURL);
            if (httpCacheEntry != null) {
                cacheEntry = new CacheEntry(httpCacheEntry);
            }
        }
        catch (CacheException cacheException) {
            cacheException.printStackTrace();
        }
        return cacheEntry;
    }

    /**
     * @param url
     *         url to create the new URL
     * @return
     * returns the URL
     */
    private URL createURL(URL url) {
        // Builds a new URL from the string form of the given one; a null input or a
        // MalformedURLException yields null.
        URL tempURL = null;
        if (url == null) {
            return tempURL;
        }
        try {
            tempURL = new URL(url.toString());
        }
        catch (MalformedURLException mue) {
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("HttpCache url exception " + mue);
            }
        }
        return tempURL;
    }

    @Override
    public void clearClientCache() {

    }

    @Override
    public void setTotalCacheSizeInKB(int cacheSize) {

    }

    @Override
    public List<CacheEntry> getAllCacheEntries() {
        Cachable httpCacheEntry = null;
        CacheEntry cacheEntry = null;
        List<CacheEntry> cacheEntryList = new ArrayList<CacheEntry>();
        if (backStore == null) { // the cache is off: there are no entries
            return cacheEntryList;
        }
        // Each Cachable is wrapped in a CacheEntry, in the order the back store lists them.
        List<Cachable> httpCacheEntryList = backStore.getEntryList();
        Iterator<Cachable> iterator = httpCacheEntryList.iterator();
        while (iterator.hasNext()) {
            httpCacheEntry = iterator.next();
            cacheEntry = new CacheEntry(httpCacheEntry);
            cacheEntryList.add(cacheEntry);
        }
        return cacheEntryList;
    }

    @Override
    public int getTotalSizeUsedInKB() {
        if (backStore == null) { // the cache is off: nothing is used
            return 0;
        }
        // Integer division truncates, e.g. 1535 bytes reports as 1.
        return backStore.getMemorySize()/1024;
    }

    @Override
    public int getTotalNumberOfEntries() {
        if (backStore == null) { // the cache is off: there are no entries
            return 0;
        }
        return backStore.getStoreSize();
    }

    @Override
    public int getTotalSizeInKB() {
        // Returns the raw size property without any unit conversion, or 1073741824 when it is
        // absent.
        return Container.getInstance().getConfig().getIntegerParameter(
                "com.cisco.voicebrowser.browser.cache.size",
                1 * 1024 * 1024 * 1024); //default is 1GB
    }

    @Override
    public int getMaxFileSize() {
        // Defaults to 512000 bytes when the property is absent.
        return Container.getInstance().getConfig().getIntegerParameter(
                "com.cisco.voicebrowser.browser.cache.maxfilesize",
                512000); //bytes (500KB)
    }

    @Override
    public List<CacheEntry> getCacheEntries(int startIndex, int endIndex) {
        // The indexes are 1-based and inclusive.
        int indx = 0;
        Cachable httpCacheEntry = null;
        CacheEntry cacheEntry = null;
        List<CacheEntry> cacheEntryList = new ArrayList<CacheEntry>();
        // Non-positive or reversed indexes return an empty list before the store is touched.
        if (startIndex < 1 || endIndex < 1) {
            return cacheEntryList;
        }
        if (startIndex > endIndex) {
            return cacheEntryList;
        }
        if (backStore == null) { // the cache is off: there are no entries
            return cacheEntryList;
        }
        List<Cachable> httpCacheEntryList = backStore.getEntryList();
        int size = httpCacheEntryList.size();
        // endIndex is clamped to the list size, e.g. with 5 entries, (2, 10) becomes (2, 5) and
        // the loop reads positions 1 to 4, which are entries 2 to 5; (6, 10) then fails the check
        // below and returns an empty list.
        if (endIndex > size) {
            endIndex = size;
        }
        if (startIndex > endIndex) {
            return cacheEntryList;
        }
        for (indx = (startIndex - 1) ; indx < endIndex ; indx++) {
            httpCacheEntry = httpCacheEntryList.get(indx);
            cacheEntry = new CacheEntry(httpCacheEntry);
            cacheEntryList.add(cacheEntry);
        }
        return cacheEntryList;
    }

    @Override
    public boolean setCacheEntryStale(URL url) {
        // Returns true only when an entry is found and marked stale; a cache that is off, a
        // missing entry or a CacheException all give false.
        HttpCacheEntry httpCacheEntry = null;
        URL tempURL = null;
        if (backStore == null) { // the cache is off: there is no entry to mark
            return false;
        }
        try {
            tempURL = createURL(url);
            httpCacheEntry = (HttpCacheEntry) backStore.getEntry(tempURL);
            if (null == httpCacheEntry) {
                return false;
            }
            if (log.isEnabled(VBLog.XDEBUG3)) {
                log.trace("HttpCache trace Entry was found for Url " +
                    url.toString());
            }
            httpCacheEntry.setIsStale(true);
        }
        catch (CacheException cacheException) {
            if (log.isDebugTraceEnabled()) {
                log.trace("Exception occoured while getting entry");
            }
            if (log.isEnabled(VBLog.XDEBUG5)) {
                log.trace("Exception occoured while getting entry",cacheException);
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean setCacheEntriesStale() {
        // Every listed entry is cast to HttpCacheEntry before it is marked; an empty store returns
        // false even though nothing failed.
        Cachable httpCacheEntry = null;
        if (backStore == null) { // the cache is off: there is no entry to mark
            return false;
        }
        List<Cachable> httpCacheEntryList = backStore.getEntryList();
        if (httpCacheEntryList.isEmpty()) {
            if (log.isEnabled(VBLog.XDEBUG1)) {
                log.trace("Cache List is Empty");
            }
            return false;
        }
        Iterator<Cachable> iterator = httpCacheEntryList.iterator();
        while (iterator.hasNext()) {
            httpCacheEntry = iterator.next();
            ((HttpCacheEntry)httpCacheEntry).setIsStale(true);
        }
        return true;
    }

    @Override
    public String resetBrowserCacheProperties() {
        // The boolean result of resetToDefaults is turned into the string "Success" or "Failure".
        String retValue = "Failure";
	if (this.resetToDefaults()) {
            retValue = "Success";
        }
	log.trace("HttpCacheConnector.resetBrowserCacheProperties() : Returning the value = " + retValue);
        return retValue;
    }

    /**
     * Loads the properties file, resets each of the five keys that is already present, and writes
     * the whole file back. A read failure returns false before anything is written; a missing key
     * makes the result false, but the keys that were found are still reset and saved.
     */
    protected boolean resetToDefaults() {
        boolean isSuccess = true;

        // keys and values are paired by index, so both arrays must keep the same length and order.
        String keys[] = {"com.cisco.voicebrowser.browser.cache.enabled",
        "com.cisco.voicebrowser.browser.cache.size",
        "com.cisco.voicebrowser.browser.cache.maxfilesize",
        "com.cisco.voicebrowser.dynamic.file.extensions",
        "com.cisco.voicebrowser.browser.cache.trace.enabled"};

        String values[] = {"true",
                            "512000",
                            "500",
                            "jsp ircgi nohead",
                            "false"
                        };

        FileReader fr = null;
        FileWriter fw = null;
        Properties prop = new Properties();

        try {
            fr = new FileReader(propertyFileName);
	    prop.load(fr);
        } catch (Exception ioe) {
            log.trace("Exception while reading property file in HttpCacheConnector.resetToDefaults(): " + ioe.getMessage());
            return false;
        } finally {
            try {
                fr.close();
	        fr = null;
	    }catch (Exception ioe) {
		log.trace("Exception while closing property file reader in HttpCacheConnector.resetToDefaults(): " + ioe.getMessage());
                fr = null;
            }
        }

        // Keys absent from the file are not added; only existing ones are overwritten.
        for ( int index = 0; index < keys.length; index++) {
            if ( prop.containsKey(keys[index]) ) {
                prop.setProperty(keys[index], values[index]);
            } else {
                isSuccess = false;
		log.trace("The property by name " + keys[index] + " was not found in the property file " + propertyFileName + " for reset.");
            }
        }

        try {
            fw = new FileWriter(propertyFileName);
            // Properties.store rewrites the entire file with a date comment header, so any
            // comments the file had are lost and the key order may change.
            prop.store(fw,"");
        } catch (Exception ioe) {
            isSuccess = false;
            log.trace("Exception while writing into property file in HttpCacheConnector.resetToDefaults(): " + ioe.getMessage());
        } finally {
            try {
                fw.close();
		fw = null;
	    } catch (Exception ioe) {
		log.trace("Exception while closing property file writer in HttpCacheConnector.resetToDefaults(): " + ioe.getMessage());
		fw = null;
            }
        }

        return isSuccess;
    }
}
