/*
 * Caches synthesized speech audio under a hash of its SSML text. get looks that hash up in the
 * browser's cache back store and returns the path of the file holding the audio. put wraps the
 * bytes in a new entry and stores it under the same hash. With a null back store, get returns null
 * and put stores nothing.
 */
package com.cisco.wf.cache.http;

import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.util.VBUtils;
import com.cisco.wf.cache.Cache;
import com.cisco.wf.cache.CacheException;
import com.cisco.wf.cache.trace._Trace_;

public class TTSCache
{
    /**
     * Returns null when the back store is null, when the key is not found, when a CacheException
     * is raised (it is only logged), or when the entry has no file; callId goes to the back
     * store's caching-policy lookup.
     */
    public static String get(String ssmlStr,String callId)
    {
        // generate key
        String hashedSSMLKey = VBUtils.generateHashKey(ssmlStr);
        String filePath = null;
        try
        {
            Cache backStore = Browser.getCacheConnector().getBackStore();
            // return null if backstore is null means we can't proceed with media
            // cache
            if (backStore != null)
            {
                printDateAndTime("Start Time : get TTS Cache entry with key: " + hashedSSMLKey);
                // Any entry stored under this key must be a TTSCacheEntry, or the cast throws.
                TTSCacheEntry ttsCacheEntry = (TTSCacheEntry) backStore.getEntryWithCachingPolicy(hashedSSMLKey, callId);
                printDateAndTime("End Time : get TTS Cache entry with key: " + hashedSSMLKey);
                if (ttsCacheEntry != null)
                {
                    ttsCacheEntry.accessed();
                    filePath = ttsCacheEntry.getFilePath();
                }
            }
        }
        catch (CacheException e)
        {
            logDebug("TTSCache: get() CacheException :" + e.getMessage());
        }
        return filePath;
    }

    public static void put(String ssmlStr, byte[] content)
    {
        // Hashing is deterministic, so the same SSML text put here and later passed to get lands
        // on the same key.
        String hashedSSMLKey = VBUtils.generateHashKey(ssmlStr);
        // The entry writes content to a temp file in its constructor, so that file exists before
        // the back-store check, even when nothing ends up stored.
        TTSCacheEntry ttsCacheEntry = new TTSCacheEntry(content, hashedSSMLKey);
        Cache backStore = Browser.getCacheConnector().getBackStore();
        if (backStore != null)
        {
            logDebug("TTSCache: putting in cache, ssml: " + ssmlStr + " with generateHashKey key: " + hashedSSMLKey
                    + " and filepath: " + ttsCacheEntry.getFilePath());
            backStore.put(hashedSSMLKey, ttsCacheEntry);
            // The created time is set only for entries that were actually stored, and only after
            // the store call.
            ttsCacheEntry.setCreatedTime();
        }
    }
    
    private static void logDebug(String msg)
    {
        if (_Trace_.isDebugEnabled())
        {
            _Trace_.debug(msg);
        }
    }
    
    // Prints the given text with the current timestamp to standard output
    private static void printDateAndTime(String text)
    {
        java.util.Date startDate = new java.util.Date();
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        java.text.SimpleDateFormat startDateFomrat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        System.out.println(text+ " :" + startDateFomrat.format(startDate));
    }
}
