/*
 * Holds VoiceBrowser settings as string key/value pairs in one Properties object, with the key
 * names and default values published as constants. The configuration is filled either through the
 * shared com.cisco.config.Config loader (load) or by reading a file straight from disk
 * (loadStandalone, which reloadConfig also uses). getParameter and getParameterNames read from
 * whichever Properties object the last load left in place, and toString walks those names to dump
 * every pair. Both loaders also record the file name, which only toString reads back.
 */
package com.cisco.voicebrowser.core;

import com.cisco.util.Properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Configuration of the VoiceBrowser using property files.
 */
public class PropConfig extends Config
{
  // Configuration parameters
  public final static String DEFAULT_TTS_PROVIDER       = "com.cisco.tts.provider.default";
  /**
   * Key names for TTS defaults and for general browser paths and options; the values are the
   * strings looked up in the properties file.
   */
  public final static String DEFAULT_TTS_GENDER         = "com.cisco.tts.gender.default";
  public final static String VOICEBROWSER_LOGFILE       = "com.cisco.voicebrowser.logfile";
  public final static String VOICEBROWSER_TEMP          = "com.cisco.voicebrowser.temp";
  public final static String SCRIPT_OPTIMIZATIONLEVEL   = "com.cisco.voicebrowser.script.optimizationlevel";
  public final static String VOICEBROWSER_BASEURI       = "com.cisco.voicebrowser.baseURI";
  public final static String VOICEBROWSER_BASEIO        = "com.cisco.voicebrowser.baseIO";
  public static final String DYNAMIC_FILE_EXTENSIONS    = "com.cisco.voicebrowser.dynamic.file.extensions";
  public static final String RESTORE_VENDOR_PLATFORM_PROPERTIES = "com.cisco.voicebrowser.restore.vendor.platform.properties";

  // cache properties
  public static final String CACHE_ENABLE                  = "com.cisco.voicebrowser.browser.cache.enabled";
  /**
   * Browser cache keys; the defaults further down are given as strings so they can stand in
   * directly for a missing property value.
   */
  public static final String CACHE_SIZE                    = "com.cisco.voicebrowser.browser.cache.size";
  public static final String CACHE_MAX_FILE_SIZE           = "com.cisco.voicebrowser.browser.cache.maxfilesize";
  public static final String CACHE_TRACE                   = "com.cisco.voicebrowser.browser.cache.trace.enabled";
  public static final String RESET_BROWSER_CACHE_PROPERTIES= "com.cisco.voicebrowser.browser.cache.reset";

  public static final String CACHE_CONDITIONAL_FETCH       = "com.cisco.voicebrowser.browser.cache.conditional_fetch";

  public static final String DTMF_PREPROCESSING           = "com.cisco.voicebrowser.dtmf.preprocessing";

  // DOM cache properties
  public static final String                 DOM_CACHE_ENABLE               = "com.cisco.voicebrowser.dom.cache.enabled";
  /**
   * DOM cache keys, with DEFAULT_DOM_CACHE_CAPACITY below as the numeric default of 64.
   */
  public static final String DOM_CACHE_CAPACITY = "com.cisco.voicebrowser.dom.cache.capacity";
  public static final String DOM_CACHE_TRACE_ENABLED = "com.cisco.voicebrowser.dom.cache.trace.enabled";

  // Properties for setting max num, time and depth of steps the voicebrowswer engine will perform.
  public static final String PROPERTY_MAXSTEPS_NUM = "com.cisco.voicebrowser.vxml_maxsteps.num";
  /**
   * Limits on how many steps, how much time and how deep the engine may go, one key each.
   */
  public static final String PROPERTY_MAXSTEPS_TIME = "com.cisco.voicebrowser.vxml_maxsteps.time";
  public static final String PROPERTY_MAXSTEPS_DEPTH = "com.cisco.voicebrowser.vxml_maxsteps.depth";

  // ASR properties
  public static final String PROPERTY_SUPPORTED_LANGUAGES  = "property.supportedlanguages";
  /**
   * Plain "property." keys, unlike the "com.cisco." ones above.
   */
  public static final String PROPERTY_SUPPORTED_COUNTRIES  = "property.supportedcountries";
  public static final String PROPERTY_CONFIDENCELEVEL      = "property.confidencelevel";
  public static final String PROPERTY_SENSITIVITY          = "property.sensitivity";
  public static final String PROPERTY_SPEEDVSACCURACY      = "property.speedvsaccuracy";
  public static final String PROPERTY_COMPLETETIMEOUT      = "property.completetimeout";
  public static final String PROPERTY_INCOMPLETETIMEOUT    = "property.incompletetimeout";
  public static final String PROPERTY_MAXSPEECHTIMEOUT     = "property.maxspeechtimeout";
  public static final String PROPERTY_INTERDIGITTIMEOUT    = "property.interdigittimeout";
  public static final String PROPERTY_TERMTIMEOUT          = "property.termtimeout";
  public static final String PROPERTY_TERMCHAR             = "property.termchar";
  public final static String DEFAULT_ASR_BARGEIN     = "com.cisco.asr.bargein.default";
  public static final String PROPERTY_BARGEINTYPE          = "property.bargeintype";
  public final static String DEFAULT_ASR_TIMEOUT     = "com.cisco.asr.timeout.default";

  // Fetch properties
  public static final String PROPERTY_AUDIOFETCHHINT       = "property.audiofetchhint";
  /**
   * Fetch hints, maximum age and maximum staleness keys, one set each for audio, data, documents,
   * grammars, objects and scripts.
   */
  public static final String PROPERTY_AUDIOMAXAGE          = "property.audiomaxage";
  public static final String PROPERTY_AUDIOMAXSTALE        = "property.audiomaxstale";
  public static final String PROPERTY_DATAMAXAGE           = "property.datamaxage";
  public static final String PROPERTY_DATAMAXSTALE         = "property.datamaxstale";
  public static final String PROPERTY_DOCUMENTFETCHHINT    = "property.documentfetchhint";
  public static final String PROPERTY_DOCUMENTMAXAGE       = "property.documentmaxage";
  public static final String PROPERTY_DOCUMENTMAXSTALE     = "property.documentmaxstale";
  public static final String PROPERTY_GRAMMARFETCHHINT     = "property.grammarfetchhint";
  public static final String PROPERTY_GRAMMARMAXAGE        = "property.grammarmaxage";
  public static final String PROPERTY_GRAMMARMAXSTALE      = "property.grammarmaxstale";
  public static final String PROPERTY_OBJECTFETCHHINT      = "property.objectfetchhint";
  public static final String PROPERTY_OBJECTMAXAGE         = "property.objectmaxage";
  public static final String PROPERTY_OBJECTMAXSTALE       = "property.objectmaxstale";
  public static final String PROPERTY_SCRIPTFETCHHINT      = "property.scriptfetchhint";
  public static final String PROPERTY_SCRIPTMAXAGE         = "property.scriptmaxage";
  public static final String PROPERTY_SCRIPTMAXSTALE       = "property.scriptmaxstale";
  public static final String PROPERTY_FETCHAUDIO           = "property.fetchaudio";
  public static final String PROPERTY_FETCHAUDIODELAY      = "property.fetchaudiodelay";
  public static final String PROPERTY_FETCHAUDIOMINIMUM    = "property.fetchaudiominimum";
  public static final String PROPERTY_FETCHTIMEOUT         = "property.fetchtimeout";

  // Input properties
  public static final String PROPERTY_INPUTMODES   = "property.inputmodes";
  public static final String PROPERTY_UNIVERSALS   = "property.universals";
  public static final String PROPERTY_MAXNBEST     = "property.maxnbest";

  // Enable/Disable ASR dynamic selection.
  public final static String PROPERTY_IS_ASR_DYNAMIC_SELECTION = "property.asr.dynamic.selection";

// Default values
  public final static boolean DEFAULT_ASR_DYNAMIC_SELECTION = true;

  //max file size for cache is 500 KiloBytes
  public static final int DEFAULT_CACHE_MAX_FILE_SIZE      = 500*1024;
  //total cache allocation size is 1GB
  public static final int DEFAULT_CACHE_POOL_SIZE          = 1024*1024*1024;
  /**
   * The numeric cache defaults work out as 500*1024 = 512000 bytes per file and 1024*1024*1024 =
   * 1073741824 bytes in total.
   */
  public final static int DEFAULT_DOM_CACHE_CAPACITY       = 64;

  //Default VB Cache properties
  public static final String DEFAULT_BROWSER_CACHE_ENABLED              = "true";
  public static final String DEFAULT_BROWSER_CACHE_TRACE                = "false";
  /**
   * Same numeric text as 500*1024 = 512000, kept as a string like the other browser cache
   * defaults.
   */
  public static final String DEFAULT_BROWSER_CACHE_SIZE                 = "512000";
  /**
   * Plain "500", whereas DEFAULT_CACHE_MAX_FILE_SIZE holds the byte count 512000.
   */
  public static final String DEFAULT_MAX_FILE_SIZE                      = "500";
  /**
   * Space-separated list of three extensions.
   */
  public static final String DEFAULT_NON_CACHEABLE_EXTENSIONS           = "jsp ircgi nohead";

  public final static String PROPERTIES_FILENAME = "VoiceBrowser.properties";
  /**
   * Ends with '/' because reloadConfig joins it directly to PROPERTIES_FILENAME, giving
   * /opt/cisco/uccx/properties/VoiceBrowser.properties.
   */
  public final static String PROPERTIES_FILEPATH = "/opt/cisco/uccx/properties/";

  // Properties
  private Properties config = new Properties();

  /**The Properties filename.*/
  private String filename = null;

  /**
   * Load VoiceBrowser configuration properties file.
   *
   * @param filename Properties filename.
   *
   * @throws IOException Could not read properties filename.
   */
  public void load( String filename )
    throws IOException
  {
    // Recorded before the attempt, so toString shows this name even when loading then fails.
    this.filename = filename;
    try {
      // Swaps in the Properties object returned by the shared loader, so entries from any earlier
      // load are no longer visible.
      this.config = com.cisco.config.Config.getProperties( filename );
    }
    catch( Exception e ) {
      // Any failure from the loader, checked or not, is rethrown as com.cisco.io.IOException,
      // passing its message and the exception itself.
      throw new com.cisco.io.IOException( e.getMessage(), e );
    }
  }

  /**
   * Load VoiceBrowser configuration properties file.
   *
   * @param filename Properties filename.
   *
   * @throws IOException Could not read properties filename.
   */
  public void loadStandalone( String filename )
    throws IOException
  {
    // Set before the file is opened, so a missing file still leaves this name in place.
    this.filename = filename;
    // Opened outside the try: if the file cannot be opened, the constructor throws and there is no
    // stream to close.
    FileInputStream in = new FileInputStream( filename );
    try {
      // Loads into the Properties object this instance already holds rather than building a new
      // one.
      this.config.load( in );
    }
    finally {
      // Closing in finally releases the file handle even when reading or parsing the file throws.
      in.close();
    }
  }

  /**
   * Gets a string parameter.
   *
   * @param name parameter name
   *
   * @return parameter value or <code>null</code> if parameter does not exist
   */
  @Override
  public String getParameter( String name )
  {
    // No default is applied here; callers supply their own fallback, for example from the DEFAULT_
    // constants.
    return this.config.getProperty( name );
  }

  /**
   * Gets the parameter names.
   *
   * @return Enumeration of parameter names
   */
  @Override
  public Enumeration getParameterNames()
  {
    return this.config.propertyNames();
  }

  /**
   * Dump to string.
   *
   * @return string
   */
  @Override
  public String toString()
  {
    // 40 is only the starting capacity; the buffer grows as names and values are appended.
    StringBuffer buf = new StringBuffer( 40 );
    buf.append( "PropConfig: " ).append( this.filename );
    Enumeration e = this.getParameterNames();
    while( e.hasMoreElements() ) {
      String name = (String)e.nextElement();
      buf.append( "\n  " ).append( name ).append( "=" );
      // Each lookup is guarded separately, so one failing value is printed as its exception and
      // the rest of the dump still comes out.
      try {
        String value = this.getParameter( name );
        buf.append( value );
      }
      catch( Exception ex ) {
        buf.append( ex );
      }
    }
    return buf.toString();
  }

  /**
   * Loads by the bare PROPERTIES_FILENAME through the shared loader and prints the dump; a load
   * failure propagates out of main.
   */
  public static void main( String[] argv )
    throws IOException
  {
    PropConfig  cfg = new PropConfig();
    cfg.load( PROPERTIES_FILENAME );
    System.out.println( cfg );
  }// main()

  /**
   * Reloads the configuration from the standard properties file.
   *
   * @throws IOException Could not read properties filename.
   */
  public void reloadConfig() throws IOException
  {
    // Goes through loadStandalone, so the file is read directly from this absolute path rather
    // than through the shared loader, and filename becomes the full path.
    loadStandalone(PROPERTIES_FILEPATH + PROPERTIES_FILENAME);
  }
}
