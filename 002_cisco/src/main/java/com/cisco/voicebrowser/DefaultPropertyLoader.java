/*
 * Lazily created process-wide singleton whose two methods each build a fresh TaskIdLog around the
 * caller's log and a new VBProperties: init traces the default fetchtimeout property when one is
 * present, and setFetchTimeout asks the properties to update it.
 */
package com.cisco.voicebrowser;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.util.TaskIdLog;

public class DefaultPropertyLoader
{
   private static DefaultPropertyLoader instance = null;

   private DefaultPropertyLoader()
   {
   }
   
   public static synchronized DefaultPropertyLoader getInstance()
   {
      if ( instance == null )
      {
         instance = new DefaultPropertyLoader();
      }      
      return instance;      
   }
   
   public void init(VBLog log)
   {
      TaskIdLog tLog = new TaskIdLog(log);
      VBProperties prop = new VBProperties(tLog);
      String value = prop.getDefaultProperty("fetchtimeout");
      if (null != value)
      {
         log.trace("DefaultPropertyLoader: Property  fetchtimeout has value "+value);
      }
   }
     
   public void setFetchTimeout( VBLog log )
   {
      TaskIdLog tLog = new TaskIdLog(log);
      VBProperties prop = new VBProperties(tLog);
      try
      {
         prop.setUpdatedFetchtimeout();
      }
      catch (VBExecutionException e)
      {
         log.trace("Exception while updating Fetch timeout");
      }
      
   }
 
   
}
