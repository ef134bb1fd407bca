package com.cisco.wf.cache.util;

import com.cisco.wf.cache.trace._Trace_;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * This factory is similar to the "File.createTempFile" set of methods,
 * except that the created file is wrapped in a GarbageCollectedFile,
 * which deletes it once no other users of the file handle exist.
 *
 */
public class GarbageCollectedFileFactory {
   protected static final String LOC_ERR = "Location is invalid";
   
   protected static final String defaultPrefix = "gcff";
   protected static final String defaultSuffix = ".tmp";
   
   protected File storeLoc = null;

   public GarbageCollectedFileFactory() {
       this(new File("").getAbsoluteFile());
   }

   public GarbageCollectedFileFactory(String location) {
       this(new File(location));
   }
   
   /**
    * Setup the factory and then clean up any old files.  Ideally
    * no other GarbageCollectedFileFactory is using this location
    * concurrently.
    *
    */
   public GarbageCollectedFileFactory(File location) {
       if(_Trace_.isDebugEnabled()) {
           _Trace_.debug("GCFFac " + this.hashCode() + ".init(" + location + ") ENTER");
       }
       if(!location.exists()) {
           // mkdir() creates only the last path element, so the parent must already exist.
           // Otherwise construction fails with IllegalArgumentException.
           if(!location.mkdir()) {
               throw new IllegalArgumentException(LOC_ERR);
           }
       } else {
           // clean any old files
           File[] junkFiles = location.listFiles(new TempFileFilter());
           // Startup sweep: every file in the directory whose name matches the temp pattern is
           // deleted, including files held by any other factory using this directory. Each delete
           // result is only logged.
           int junkLen = junkFiles.length;
           for(int i = 0; i < junkLen; i++) {
               boolean success = junkFiles[i].delete();
               if(_Trace_.isDebugEnabled()) {
                   _Trace_.debug("GCFFac " + this.hashCode() + ".init() delete: " + success);
               }
           }
       }
       this.storeLoc = location;
       if(_Trace_.isDebugEnabled()) {
           _Trace_.debug("GCFFac " + this.hashCode() + ".init(" + location + ") EXIT");
       }
   }
   
   public GarbageCollectedFile createTempFile() throws IOException {
      GarbageCollectedFile retVal = null;

      if(_Trace_.isDebugEnabled()) {
         _Trace_.debug("GCFFac " + this.hashCode() + ".createTempFile() ENTER");
      }

      File temp = null;
      try {
         // Names produced here start with "gcff" and end with ".tmp", which is the pattern
         // TempFileFilter matches. Leftovers are therefore removed when the next factory is built
         // on this directory.
         temp = File.createTempFile(defaultPrefix, defaultSuffix, this.storeLoc);
      } catch (IOException e) {
         throw e;
      }

      // The wrapper starts locked and cacheable. The caller must call unlock() and
      // setCacheable(false) before closing streams can delete the file.
      retVal = new GarbageCollectedFile(temp);
      
      if(_Trace_.isDebugEnabled()) {
         _Trace_.debug("GCFFac " + this.hashCode() + ".createTempFile() EXIT");
      }
      
      return retVal;
   }
   
   /**
    * Accepts only the files whose names start with the prefix
    * and end with the suffix.
    * 
    */
   protected static class TempFileFilter implements FilenameFilter {
       public boolean accept(File dir, String name) {
           boolean retVal = false;
           // Matching is by name only. For example, both "gcff123.tmp" and "gcff.tmp" are
           // accepted.
           if(name.startsWith(defaultPrefix) 
                   && name.endsWith(defaultSuffix)) {
               retVal = true;
           } else {
               retVal = false;
           }
           return retVal;
       }
   }
}
