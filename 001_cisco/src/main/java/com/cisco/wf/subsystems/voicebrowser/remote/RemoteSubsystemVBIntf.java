/*
 * Declares the RMI contract for inspecting and managing a cache remotely: sizes, entries by URL or
 * index range, staleness, clearing and a properties reset, plus a fetch timeout. Extending Remote
 * makes every method callable through a stub.
 */
package com.cisco.wf.subsystems.voicebrowser.remote;

import com.cisco.voicebrowser.browser.cache.management.CacheEntry;

import java.io.IOException;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface RemoteSubsystemVBIntf extends Remote
{
   /**
    * As an interface constant, it is visible to both server and client code that import this type.
    */
   public static final String SERVICE_NAME = "com.cisco.wf.subsystems.voicebrowser.remote.RemoteSubsystemVB";

   public int getTotalSizeInKB() throws RemoteException;

   public void setTotalCacheSizeInKB(int size) throws RemoteException;

   public List<CacheEntry> getAllCacheEntries() throws RemoteException;

   public CacheEntry getCacheEntry(URL url) throws RemoteException;

   public void clearClientCache() throws RemoteException;

   public int getTotalSizeUsedInKB() throws RemoteException;

   public int getTotalNumberOfEntries() throws RemoteException;

   /**
    * The implementation passes the bounds through unchanged.
    */
   public List<CacheEntry> getCacheEntries(int start, int end) throws RemoteException;

   public int getMaxFileSize() throws RemoteException;

   public boolean setCacheEntryStale(URL url) throws RemoteException;

   public boolean setCacheEntriesStale() throws RemoteException;

   /**
    * IOException is a superclass of RemoteException, so this still meets RMI's rule that remote
    * methods declare it.
    */
   public void setTraceLevel() throws IOException;

   public String resetBrowserCacheProperties() throws RemoteException;

   /**
    * Both the input and the result are strings, so parsing the value and any returned message are
    * left to the implementation.
    */
   public String setFetchTimeout(String fetchTimeoutInput) throws RemoteException;

   public int getFetchTimeout() throws RemoteException;

}
