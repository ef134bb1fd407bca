/*
 * Exposes cache administration and a fetch-timeout setting to remote callers over Java RMI. Each
 * cache method forwards its arguments and result to the connector returned by
 * Browser.getCacheConnector(). The two fetch-timeout methods go instead to the VbSubSystemTunables
 * singleton. The class keeps no state of its own, so any checking of arguments or caching of
 * results happens in those objects.
 */
package com.cisco.wf.subsystems.voicebrowser.remote;

import com.cisco.voicebrowser.browser.Browser;
import com.cisco.voicebrowser.browser.cache.management.CacheEntry;
import com.cisco.voicebrowser.util.VbSubSystemTunables;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

public class RemoteSubsystemVBImpl extends UnicastRemoteObject implements RemoteSubsystemVBIntf
{
   /**
    * UnicastRemoteObject is Serializable, so a fixed value keeps the serialized form stable across
    * rebuilds.
    */
   private static final long serialVersionUID = 1L;

   public RemoteSubsystemVBImpl() throws RemoteException
   {
      // The no-argument UnicastRemoteObject constructor exports this object on an anonymous port,
      // which is why construction can throw RemoteException.
      super();
   }

   @Override
   public int getTotalSizeInKB() throws RemoteException
   {
      // The connector is looked up on every call rather than held in a field, so each request
      // reaches whatever connector Browser returns at that moment.
      return Browser.getCacheConnector().getTotalSizeInKB();
   }

   @Override
   public void setTotalCacheSizeInKB(final int size) throws RemoteException
   {
      Browser.getCacheConnector().setTotalCacheSizeInKB(size);
   }

   @Override
   public List<CacheEntry> getAllCacheEntries() throws RemoteException
   {
      return Browser.getCacheConnector().getAllCacheEntries();
   }

   @Override
   public List<CacheEntry> getCacheEntries(final int start, final int end) throws RemoteException
   {
      // The start and end bounds are passed through unchecked, so their meaning and range rules
      // belong to the connector.
      return Browser.getCacheConnector().getCacheEntries(start, end);
   }

   @Override
   public CacheEntry getCacheEntry(final URL entryURL) throws RemoteException
   {
      return Browser.getCacheConnector().getCacheEntry(entryURL);
   }

   @Override
   public void clearClientCache() throws RemoteException
   {
      Browser.getCacheConnector().clearClientCache();
   }

   @Override
   public int getTotalSizeUsedInKB() throws RemoteException
   {
      return Browser.getCacheConnector().getTotalSizeUsedInKB();
   }

   @Override
   public int getMaxFileSize() throws RemoteException
   {
      return Browser.getCacheConnector().getMaxFileSize();
   }

   @Override
   public int getTotalNumberOfEntries() throws RemoteException
   {
      return Browser.getCacheConnector().getTotalNumberOfEntries();
   }

   @Override
   public boolean setCacheEntryStale(final URL entryURL) throws RemoteException
   {
      return Browser.getCacheConnector().setCacheEntryStale(entryURL);
   }

   @Override
   public boolean setCacheEntriesStale() throws RemoteException
   {
      return Browser.getCacheConnector().setCacheEntriesStale();
   }

   @Override
   public void setTraceLevel() throws IOException
   {
      Browser.getCacheConnector().setTraceLevel();
   }

   @Override
   public String resetBrowserCacheProperties()
   {
      // No throws clause here, which Java allows because it is narrower than the interface's
      // RemoteException.
      return Browser.getCacheConnector().resetBrowserCacheProperties();
   }

   @Override
   public String setFetchTimeout(final String fetchTimeoutInput) throws RemoteException
   {
      // The input string is forwarded unparsed, and the returned string comes straight from the
      // tunables object.
      return VbSubSystemTunables.getInstance().setFetchTimeout(fetchTimeoutInput);
   }

   /* (non-Javadoc)
   * @see com.cisco.wf.subsystems.voicebrowser.remote.RemoteSubsystemVBIntf#getFetchTimeout()
   */
   @Override
   public int getFetchTimeout() throws RemoteException
   {
      return VbSubSystemTunables.getInstance().getFetchTimeout();
   }
}
