/*
 * Keeps per-call voice browser properties in a stack of scopes and turns them into DialogServices
 * parameters. Level 0 of two parallel stacks starts from defaults that are read once from the
 * container Config and shared by all instances. put() stores an override at a given level:
 * VoiceBrowser-only names go to a plain map, standard or swi-prefixed DialogServices keys go to a
 * parameter object, and other keys go to unscoped non-standard sets. get() walks from the current
 * level down to 0, and getStdParameters() merges the scoped DialogServices parameters.
 * setNonStdParameters() sends pending vendor parameters through the adapter after saving the
 * server's earlier values, and onExit() restores them when goToLevel() is given a negative level.
 */
package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.IncorrectParameterTypeException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.core.Config;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.util.TaskIdLog;
import com.cisco.voicebrowser.util.VbSubSystemTunables;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class represents VoiceBrowser Dialog Controller properties implemented in stack
 * Each property is represented by pair {key: String, value: String}
 * Default value for each property is returned by getDefaultProperty() method.
 * A property is either a VoiceBrowser-only property, a standard DialogServices
 * property, or a non-standard (vendor-specific) property passed to the media server.
 */
public class VBProperties {
    
    /**
     * Size of both scope stacks, so valid levels for put(), get() and goToLevel() are 0 through 4.
     * Level 0 holds the defaults, and higher levels are cleared when the scope moves back down.
     */
    public static final int    NUM_SCOPE_LEVEL    = 5;
    
    /* VoiceBrowser Standard Property names */
    public static final String NAME_CONFIDENCELEVEL = "confidencelevel";
    public static final String NAME_SENSITIVITY = "sensitivity";
    public static final String NAME_SPEEDVSACCURACY = "speedvsaccuracy";
    public static final String NAME_COMPLETETIMEOUT = "completetimeout";
    public static final String NAME_INCOMPLETETIMEOUT = "incompletetimeout";
    public static final String NAME_MAXSPEECHTIMEOUT = "maxspeechtimeout";
    public static final String NAME_INTERDIGITTIMEOUT = "interdigittimeout";
    public static final String NAME_TERMTIMEOUT = "termtimeout";
    public static final String NAME_TERMCHAR = "termchar";
    public static final String NAME_BARGEIN = "bargein";
    public static final String NAME_BARGEINTYPE = "bargeintype";
    public static final String NAME_TIMEOUT = "timeout";
    public static final String NAME_AUDIOFETCHHINT       = "audiofetchhint";
    public static final String NAME_AUDIOMAXAGE          = "audiomaxage";
    public static final String NAME_AUDIOMAXSTALE        = "audiomaxstale";
    public static final String NAME_DATAMAXAGE           = "datamaxage";
    public static final String NAME_DATAMAXSTALE         = "datamaxstale";
    public static final String NAME_DOCUMENTFETCHHINT    = "documentfetchhint";
    public static final String NAME_DOCUMENTMAXAGE       = "documentmaxage";
    public static final String NAME_DOCUMENTMAXSTALE     = "documentmaxstale";
    public static final String NAME_GRAMMARFETCHHINT     = "grammarfetchhint";
    public static final String NAME_GRAMMARMAXAGE        = "grammarmaxage";
    public static final String NAME_GRAMMARMAXSTALE      = "grammarmaxstale";
    public static final String NAME_OBJECTFETCHHINT      = "objectfetchhint";
    public static final String NAME_OBJECTMAXAGE         = "objectmaxage";
    public static final String NAME_OBJECTMAXSTALE       = "objectmaxstale";
    public static final String NAME_SCRIPTFETCHHINT      = "scriptfetchhint";
    public static final String NAME_SCRIPTMAXAGE         = "scriptmaxage";
    public static final String NAME_SCRIPTMAXSTALE       = "scriptmaxstale";
    public static final String NAME_FETCHAUDIO           = "fetchaudio";
    public static final String NAME_FETCHAUDIODELAY      = "fetchaudiodelay";
    public static final String NAME_FETCHAUDIOMINIMUM    = "fetchaudiominimum";
    public static final String NAME_FETCHTIMEOUT         = "fetchtimeout";
    
    public static final String NAME_INPUTMODES = "inputmodes";
    public static final String NAME_UNIVERSALS = "universals";
    
    public static final String NAME_MAXNBEST = "maxnbest";

    /** VoiceBrowser Non-Standard Property names */
    public static final String NAME_SECURE_LOGGING = "com.cisco.secureLogging";
    public static final String NAME_GENDER = "com.cisco.tts.gender";
    public static final String NAME_TTSPROVIDER = "com.cisco.tts.provider";
    public static final String NAME_MEDIALOGGINGID = "com.cisco.media-logging-id";
    public static final String NAME_ASRSERVER = "com.cisco.asr-server";
    public static final String NAME_TTSSERVER = "com.cisco.tts-server";
    public static final String SESSIONXML_LOC = "com.cisco.sessionxml.location";
    public static final String RECORD_UTTERANCE = "recordutterance";
    public static final String RECORD_UTTERANCE_TYPE = "recordutterancetype";
    public static final String RECORD_TRUE = "true";
    public static final String RECORD_WAV = "audio/x-wav";

    // Default values
    public static final String DEFAULT_CONFIDENCELEVEL = "0.5";
    public static final String DEFAULT_SENSITIVITY = "0.5";
    public static final String DEFAULT_SPEEDVSACCURACY = "0.5";
    public static final String DEFAULT_COMPLETETIMEOUT = "700ms";
    public static final String DEFAULT_INCOMPLETETIMEOUT = "1000ms";
    public static final String DEFAULT_MAXSPEECHTIMEOUT = "20s";
    public static final String DEFAULT_INTERDIGITTIMEOUT = "3s";
    public static final String DEFAULT_TERMTIMEOUT = "0s";
    public static final String DEFAULT_TERMCHAR = "#";
    public static final String DEFAULT_BARGEIN = "true";
    public static final String DEFAULT_BARGEINTYPE = "speech";
    public static final String DEFAULT_TIMEOUT = "5s";
    public static final String DEFAULT_AUDIOFETCHHINT       = "prefetch";
    public static final String DEFAULT_AUDIOMAXAGE          = "300";
    public static final String DEFAULT_AUDIOMAXSTALE        = "0";
    public static final String DEFAULT_DATAMAXAGE           = "300";
    public static final String DEFAULT_DATAMAXSTALE         = "0";
    public static final String DEFAULT_DOCUMENTFETCHHINT    = "safe";
    public static final String DEFAULT_DOCUMENTMAXAGE       = "300";
    public static final String DEFAULT_DOCUMENTMAXSTALE     = "0";
    public static final String DEFAULT_GRAMMARFETCHHINT     = "prefetch";
    public static final String DEFAULT_GRAMMARMAXAGE        = "300";
    public static final String DEFAULT_GRAMMARMAXSTALE      = "0";
    public static final String DEFAULT_OBJECTFETCHHINT      = "prefetch";
    public static final String DEFAULT_OBJECTMAXAGE         = "300";
    public static final String DEFAULT_OBJECTMAXSTALE       = "0";
    public static final String DEFAULT_SCRIPTFETCHHINT      = "prefetch";
    public static final String DEFAULT_SCRIPTMAXAGE         = "300";
    public static final String DEFAULT_SCRIPTMAXSTALE       = "0";
    public static final String DEFAULT_FETCHAUDIO           = "";
    public static final String DEFAULT_FETCHAUDIODELAY      = "3s";
    public static final String DEFAULT_FETCHAUDIOMINIMUM    = "3s";
    public static final String DEFAULT_FETCHTIMEOUT         = "300s";

    public static final String DEFAULT_INPUTMODES           = "dtmf voice";
    public static final String DEFAULT_UNIVERSALS           = "none";
    public static final String DEFAULT_MAXNBEST             = "1";

    public static final String DEFAULT_GENDER = "female";
    public static final String DEFAULT_TTSPROVIDER = "none";
    /**
     * Parsed in initDefaultProperties(). Any configured value other than "false", in any letter
     * case, keeps vendor restoration on.
     */
    public static final String DEFAULT_RESTORE_VENDOR_PLATFORM_PROPERTIES = "true";
    
    // Internal
    private TaskIdLog cLog = null;
    /**
     * Stays null until setDialogServicesAdapter() is called. While it is null,
     * setNonStdParameters() and onExit() send nothing to the media server.
     */
    private DialogServicesAdapter dialogServicesAdapter = null;
    /**
     * Scoped DialogServices parameters indexed by level. Slot 0 is built from the shared defaults
     * in the constructor; higher slots are created on first entry by goToLevel() and reused after
     * being cleared.
     */
    private VBDialogParameters dsaPropertyStack[] = new VBDialogParameters[NUM_SCOPE_LEVEL];
    /**
     * Every non-standard parameter put so far, not tied to any level. goToLevel() never clears it,
     * and get() checks it before the stacks, so such a value wins at every level.
     */
    private VBDialogParameters nonStdDsaProperties = new VBDialogParameters();
    /**
     * Filled alongside nonStdDsaProperties but emptied by setNonStdParameters() after sending, so
     * it holds only the changes made since the last send.
     */
    private VBDialogParameters changedNonStdDsaProperties = new VBDialogParameters(); // properties that should be set
    /**
     * Scoped values of VoiceBrowser-only properties, keyed by VoiceBrowser name. Slot 0 starts as
     * a HashMap copy of defaultVBProp.
     */
    private Map<String, String> vbPropertyStack[] = new HashMap[NUM_SCOPE_LEVEL];
    /**
     * Server values captured before the first change of each vendor key. setNonStdParameters()
     * merges them in, and onExit() writes them back and empties the set.
     */
    private DialogParameters savedVendorSpecificProperties = new DialogParameters();
    /**
     * Maps VoiceBrowser names to DialogServices keys. toDialogServicesKey() uses names without an
     * entry unchanged.
     */
    private static Map<String, String> propertyToDialogParameterMap = new HashMap(16);
    /**
     * Holds DialogServices-side names, so put() tests a key only after mapping it. Matching keys
     * are stored per level instead of in the non-standard sets.
     */
    private static Set<String> stdDsaKeys;
    /**
     * Names whose scoped values live in vbPropertyStack. getDefaultProperty() answers these names
     * from defaultVBProp.
     */
    private static Set<String> vbOnlyProperties;
    /**
     * Shared by all instances and assigned under the class lock in initDefaultProperties(). Its
     * being non-null is what marks the defaults as initialized.
     */
    private static VBDialogParameters defaultDSAProp = null;
    /**
     * Shared defaults for VoiceBrowser-only names. Each instance copies the map into level 0 of
     * vbPropertyStack, so a later change to it reaches getDefaultProperty() but not an existing
     * instance's level 0.
     */
    private static Map<String, String> defaultVBProp = null;
    /**
     * Read once with the other defaults and shared by every instance. When false,
     * setNonStdParameters() saves nothing, and onExit() restores only the dtmf.input.mode reset.
     */
    private static boolean restoreVendorProps = true;

    // Keep initialization of maps in one place
    static {
    	// standard
    	// VBProperty       DialogServices Property
    	// ---------------- ------------------------------
    	// some Properties have same names in VB and DSA
        propertyToDialogParameterMap.put(NAME_CONFIDENCELEVEL, "confidence.level");
        propertyToDialogParameterMap.put(NAME_SENSITIVITY, "sensitivity");
        propertyToDialogParameterMap.put(NAME_SPEEDVSACCURACY, "speed.vs.accuracy");
        propertyToDialogParameterMap.put(NAME_COMPLETETIMEOUT, "complete.timeout");
        propertyToDialogParameterMap.put(NAME_INCOMPLETETIMEOUT, "incomplete.timeout");
        propertyToDialogParameterMap.put(NAME_MAXSPEECHTIMEOUT, "max.speech.timeout");
        propertyToDialogParameterMap.put(NAME_INTERDIGITTIMEOUT, "interdigit.timeout");
        propertyToDialogParameterMap.put(NAME_TERMTIMEOUT, "term.timeout");
        propertyToDialogParameterMap.put(NAME_TERMCHAR, "term.char");
        propertyToDialogParameterMap.put(NAME_BARGEIN, "barge.in");
        propertyToDialogParameterMap.put(NAME_BARGEINTYPE, "barge.in.type");
        propertyToDialogParameterMap.put(NAME_TIMEOUT, "no.input.timeout");
        // grammarmaxage, grammarmaxstale and fetchtimeout are also VoiceBrowser-only, so put()
        // keeps their overrides in the VB map. The mapping still names the DialogServices key
        // under which fetchtimeout's default is stored and which get() checks at each level.
        propertyToDialogParameterMap.put(NAME_GRAMMARMAXAGE, "grammar.max.age");
        propertyToDialogParameterMap.put(NAME_GRAMMARMAXSTALE, "grammar.max.stale");
        propertyToDialogParameterMap.put(NAME_FETCHTIMEOUT, "fetch.timeout");
        propertyToDialogParameterMap.put(NAME_MAXNBEST, "nbest.limit");
        
        // The constructor uses this mapping to store the task ID under the Logging-Tag key at
        // level 0.
        propertyToDialogParameterMap.put(NAME_MEDIALOGGINGID, "Logging-Tag");
        propertyToDialogParameterMap.put(NAME_SECURE_LOGGING, NAME_SECURE_LOGGING);
        
        // Set of Standard DSA keys
        stdDsaKeys = new HashSet(17);
        stdDsaKeys.add("confidence.level");
        stdDsaKeys.add("sensitivity");
        stdDsaKeys.add("speed.vs.accuracy");
        stdDsaKeys.add("complete.timeout");
        stdDsaKeys.add("incomplete.timeout");
        stdDsaKeys.add("max.speech.timeout");
        stdDsaKeys.add("interdigit.timeout");
        stdDsaKeys.add("term.timeout");
        stdDsaKeys.add("term.char");
        stdDsaKeys.add("barge.in");
        stdDsaKeys.add("barge.in.type");
        stdDsaKeys.add("no.input.timeout");
        stdDsaKeys.add("grammar.max.age");
        stdDsaKeys.add("grammar.max.stale");
        stdDsaKeys.add("fetch.timeout");
        stdDsaKeys.add("nbest.limit");
        stdDsaKeys.add("Logging-Tag");
        // inputmodes has no entry in propertyToDialogParameterMap, so its DialogServices key is
        // the VoiceBrowser name itself.
        stdDsaKeys.add(NAME_INPUTMODES);	
        
        stdDsaKeys.add(NAME_SECURE_LOGGING);

        vbOnlyProperties = new HashSet(23);
        vbOnlyProperties.add(NAME_AUDIOFETCHHINT);
        vbOnlyProperties.add(NAME_AUDIOMAXAGE);
        vbOnlyProperties.add(NAME_AUDIOMAXSTALE);
        vbOnlyProperties.add(NAME_DATAMAXAGE);
        vbOnlyProperties.add(NAME_DATAMAXSTALE);
        vbOnlyProperties.add(NAME_DOCUMENTFETCHHINT);
        vbOnlyProperties.add(NAME_DOCUMENTMAXAGE);
        vbOnlyProperties.add(NAME_DOCUMENTMAXSTALE);
        vbOnlyProperties.add(NAME_GRAMMARFETCHHINT);
        vbOnlyProperties.add(NAME_GRAMMARMAXAGE);
        vbOnlyProperties.add(NAME_GRAMMARMAXSTALE);
        vbOnlyProperties.add(NAME_OBJECTFETCHHINT);
        vbOnlyProperties.add(NAME_OBJECTMAXAGE);
        vbOnlyProperties.add(NAME_OBJECTMAXSTALE);
        vbOnlyProperties.add(NAME_SCRIPTFETCHHINT);
        vbOnlyProperties.add(NAME_SCRIPTMAXAGE);
        vbOnlyProperties.add(NAME_SCRIPTMAXSTALE);
        vbOnlyProperties.add(NAME_FETCHAUDIO);
        vbOnlyProperties.add(NAME_FETCHAUDIODELAY);
        vbOnlyProperties.add(NAME_FETCHAUDIOMINIMUM);
        vbOnlyProperties.add(NAME_FETCHTIMEOUT);
        // inputmodes is in both sets, so put() writes it to the VB map and also to the
        // DialogServices stack at the same level.
        vbOnlyProperties.add(NAME_INPUTMODES); 
        vbOnlyProperties.add(NAME_UNIVERSALS);
        
        vbOnlyProperties.add(NAME_GENDER);
        vbOnlyProperties.add(NAME_TTSPROVIDER);
        vbOnlyProperties.add(NAME_ASRSERVER);
        vbOnlyProperties.add(NAME_TTSSERVER);
        vbOnlyProperties.add(SESSIONXML_LOC);
    }
    /**
     * Index of the innermost active scope in both stacks. After construction only goToLevel()
     * changes it.
     */
    private int currentLevel = 0;

    @SuppressWarnings("unused")
    private VBProperties() {
    };

    // Default ID
    VBProperties(TaskIdLog cLog)
    {
        // With no task ID, the Logging-Tag at level 0 becomes the string "-1".
        this(cLog, -1);
    }
    
    VBProperties(TaskIdLog cLog, long taskId)
    {
        this.cLog = cLog;
        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            this.cLog.trace("VBProperties::Constructing");
        }
        currentLevel = 0;

        try {
            // Only the first instance reads Config; later instances find the static defaults
            // already set and go straight on.
            initDefaultProperties(); // Set default values

            dsaPropertyStack[currentLevel] = new VBDialogParameters(defaultDSAProp);
            // Sets the Logging-Tag on this instance's level 0; for example, task ID 42 becomes the
            // string "42".
            dsaPropertyStack[currentLevel].setTypedParam(toDialogServicesKey(NAME_MEDIALOGGINGID), Long.toString(taskId));

            vbPropertyStack[currentLevel] = new HashMap<String, String>(defaultVBProp);
        } catch (VBExecutionException e) {
            // The failure is only logged. The level 0 slots not yet assigned stay null, and get()
            // and getStdParameters() skip null levels.
            logXdebug5("VBProperties::Error initializing default properties - ", e);
        }
    }
    
     /**
      * Overwrites the shared fetchtimeout default in both default sets with the tunable value plus
      * "s", so 60 becomes "60s". Both static fields are null until the first instance has
      * initialized the defaults, so this must run after that.
      */
     public synchronized void setUpdatedFetchtimeout() throws VBExecutionException{
    	 defaultDSAProp.setTypedParam(toDialogServicesKey(NAME_FETCHTIMEOUT), VbSubSystemTunables.getInstance().getFetchTimeout() + "s");
         defaultVBProp.put(NAME_FETCHTIMEOUT, VbSubSystemTunables.getInstance().getFetchTimeout() + "s");
     }
     
    /**
     * setDialogServicesAdapter
     */
    protected synchronized void setDialogServicesAdapter(DialogServicesAdapter dialogServicesAdapter) throws VBExecutionException
    {
        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBProperties::Initializing");
        }

        // A null adapter is rejected with an exception, which leaves any previously set adapter in
        // place.
        if (dialogServicesAdapter == null)
        {
            throw new VBExecutionException("VBProperties::setDialogServiceAdapter() adapter object is NULL!");
        }

        this.dialogServicesAdapter = dialogServicesAdapter;
    }

    /**
     * Maps a VoiceBrowser property name to its DialogServices key.
     * @param key - VoiceBrowser property name
     * @return the mapped key, or the given key if there is no mapping
     */
    private String toDialogServicesKey(String key) {
        // Unmapped names pass through unchanged: "timeout" becomes "no.input.timeout", while
        // "foo.bar" stays "foo.bar". Tracing happens only for mapped names.
        String dsKey = propertyToDialogParameterMap.get(key);

        if (dsKey == null) {
            return key;
        }

        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBProperties: Mapping key: " + key + ", to Dialog Services key: " + dsKey);
        }

        return dsKey;
    }

    /**
     * Moves to the given scope level, creating or clearing levels as needed.
     * A negative level restores vendor parameters and moves to level 0.
     * @param level - target scope level
     */
    public void goToLevel(int level) {
        if (cLog.isEnabled(VBLog.XDEBUG1) && currentLevel != level) {
        	cLog.trace("goToLevel:: " + currentLevel + "->" + level);
        }
        // A negative level first restores saved vendor parameters through onExit(), then unwinds
        // to level 0 like any other move down.
        if (level < 0) {
            /* call restore etc; */
            onExit();
            level = 0;
        }
        // Moving up enters each intermediate level in turn, so going from 0 to 3 prepares levels
        // 1, 2 and 3. A level at or above NUM_SCOPE_LEVEL falls outside the arrays.
        if (level > currentLevel) {
            while (level > currentLevel) {
                currentLevel++;

                // Slots are allocated on first use and kept afterwards, since moving down only
                // clears them.
                if (vbPropertyStack[currentLevel] == null) {
                    vbPropertyStack[currentLevel] = new HashMap<String, String>(10);
                }

                if (dsaPropertyStack[currentLevel] == null) {
                    dsaPropertyStack[currentLevel] = new VBDialogParameters();
                }

            }
        } else if (level < currentLevel) {
            // Moving down empties every level above the target; going from 3 to 1 clears levels 3
            // and 2. Level 0 is never cleared here, because the loop stops at the target, which is
            // at least 0.
            while (level < currentLevel) {
                vbPropertyStack[currentLevel].clear();
                dsaPropertyStack[currentLevel].clear();
                currentLevel--;
            }

        }

    }

    /**
     * put(): Adds the (key, value) pair to the specified level.
     * If level == 0 then the key-value pair is NOT stored.
     * @param key - property name
     * @param value - property value
     * @param level - level to store the value at
     */
    protected void put(String key, String value, int level) {
        // Moving to the level first discards any values stored above it, so a put at level 1 after
        // work at level 3 empties levels 2 and 3.
        goToLevel(level);

        if( cLog.isEnabled(VBLog.XDEBUG1)) {
        	cLog.trace("VBProperties.put(): key=" + key + ", value=" + value + ", level=" + level);
        }

        // level 0 holds the defaults and is not changed here
        if (level == 0) {
            // Because goToLevel() has already run, a put at level 0 still unwinds all higher
            // levels even though nothing is stored.
            return;
        }

        // VoiceBrowser-only names are stored under their own name at the current level, which for
        // any non-negative level now equals level.
        boolean isVBKey = vbOnlyProperties.contains(key);
        if (isVBKey) {
            vbPropertyStack[currentLevel].put(key, value);
        }

        // Standard property should be sent to DSA
        if (!isVBKey || NAME_INPUTMODES.equals(key) || NAME_SECURE_LOGGING.equals(key)) {
            // Every name that is not VoiceBrowser-only, plus inputmodes, reaches this branch under
            // its mapped DialogServices key.
            String dsKey = toDialogServicesKey(key);

            // SWI params should be sent as they are if there is no explicit mapping
            String SWI_PARAMS = "swi";
            try {
                // For example, put("timeout", "7s", 2) maps to "no.input.timeout", finds it in
                // stdDsaKeys and stores it at level 2. put("foo.bar", "x", 2) instead goes to both
                // non-standard sets, and the level plays no part.
                if (dsKey != null && (stdDsaKeys.contains(dsKey) || dsKey.substring(0, SWI_PARAMS.length()).equalsIgnoreCase(SWI_PARAMS))) {
                    dsaPropertyStack[level].setTypedParam(dsKey, value);
                } else {
                    // Non-standard properties are passed to the media server.
                    nonStdDsaProperties.setStringParam(dsKey, value);

                    /*
                     * VB property that is not defined in VB property file should go down to
                     * MRCP as vendor-specific parameter
                     */
                    changedNonStdDsaProperties.setStringParam(dsKey, value);
                }
            } catch (Exception e) {
                // A failure to set the parameter is logged and not rethrown, so put() never
                // reports it to the caller.
                logXdebug5("VBProperties.put(): Could not set DialogServices parameter, key=" + key + " dsKey=" + dsKey
                        + " value=" + value + " - ", e);
            }
        }
    }

    /**
     * get(): Returns the properties value stored at the specified level
     * @param key - key of property
     * @param level - level to get the value from
     * @return String - value of key at requested level
     */
    protected String get(String key, int level) {
        // Reading also moves the scope, so get() at a lower level clears every level above it,
        // just as put() does.
        goToLevel(level);

        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBProperties.get(): key=" + key + ", level=" + level);
        }

        // The VB maps are searched by VoiceBrowser name, while the non-standard set and the
        // DialogServices stack are searched by the mapped key.
        String dsKey = toDialogServicesKey(key);
        String retVal = null;
        VBDialogParameters localParams = null;
        // A non-standard value takes precedence over any scoped value, whatever level is
        // requested.
        if (nonStdDsaProperties.containsParam(dsKey)) {
            try {
                retVal = nonStdDsaProperties.getStringParam(dsKey);
            } catch (IncorrectParameterTypeException ex) {
                logXdebug5("VBProperties.get() non-String type for non-Standard property: " + ex.toString(), ex);
                // A non-String value is reported as an empty string rather than null.
                retVal = "";
            }
        } else {
            int localLevel = currentLevel;
            // Searches from the current level down to 0 and stops at the first hit. With bargein
            // put as "false" at level 1 and a get at level 2, level 2 has nothing, and level 1's
            // DialogServices parameters yield "false" under "barge.in".
            while (localLevel >= 0 && retVal == null) {
                Map<String,String> tempMap = vbPropertyStack[localLevel];
                // At each level the VB map is checked before the DialogServices parameters, so for
                // a name stored in both, the VB value wins.
                if (null != tempMap && tempMap.containsKey(key)) {
                    retVal = tempMap.get(key);
                }

                // fall back to the DSA parameters at this level
                if (null == retVal) {
                    localParams = dsaPropertyStack[localLevel];
                    if (null != localParams && localParams.containsParam(dsKey)) {
                        Object outObj = localParams.getParam(dsKey);
                        // A key present with a null value yields an empty string, which also ends
                        // the search.
                        retVal = (null == outObj) ? "" : outObj.toString();
                    }
                }

                localLevel--;
            }
        }

        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBProperties.get(): key=" + key + ", value=" + retVal);
        }

        // Null when neither a level nor the non-standard set has the key.
        return retVal;
    }

    /* Initializes one property in DSA parameters object */
    private void initDSAProperty(Config cfg, String name, String propName, String defValue) throws VBExecutionException {
        // Looks up propName in Config, passing the built-in value as its default, and stores the
        // result under the mapped DialogServices key of name.
        String actualVal = cfg.getParameter(propName, defValue);
        
        if( cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("initDSAProperty(): VB Property: " + name + ", Property ID: " + propName
                    + ", Default value: " + defValue + ", Actual value: " + actualVal);
        }
        defaultDSAProp.setTypedParam(toDialogServicesKey(name), actualVal);
    }

    /**
     * Default properties are initialized only once, first time when object of VBProperties is constructed.
     * Later calls return without changes.
     * @throws VBExecutionException
     */
    private synchronized void initDefaultProperties() throws VBExecutionException {
      // The method lock covers only this instance; the class lock is what keeps two instances from
      // initializing the shared static defaults at the same time.
      synchronized (VBProperties.class) {
        // Once defaultDSAProp has been assigned, later calls return immediately and reuse the same
        // defaults.
        if (null != defaultDSAProp) {
            // No need to re-initialize
            // Default properties are same for all VBProperties objects
            return;
        }

        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBProperties.initDefaultProperties()");
        }

        Config cfg = Container.getInstance().getConfig();

        // DSA properies
        defaultDSAProp = new VBDialogParameters();

        // Each DialogServices default is looked up under its own config key. bargein and timeout
        // use com.cisco.asr keys rather than property keys.
        initDSAProperty(cfg, NAME_CONFIDENCELEVEL, "property.confidencelevel", DEFAULT_CONFIDENCELEVEL);
        initDSAProperty(cfg, NAME_SENSITIVITY, "property.sensitivity", DEFAULT_SENSITIVITY);
        initDSAProperty(cfg, NAME_SPEEDVSACCURACY, "property.speedvsaccuracy", DEFAULT_SPEEDVSACCURACY);
        initDSAProperty(cfg, NAME_COMPLETETIMEOUT, "property.completetimeout", DEFAULT_COMPLETETIMEOUT);
        initDSAProperty(cfg, NAME_INCOMPLETETIMEOUT, "property.incompletetimeout", DEFAULT_INCOMPLETETIMEOUT);
        initDSAProperty(cfg, NAME_MAXSPEECHTIMEOUT, "property.maxspeechtimeout", DEFAULT_MAXSPEECHTIMEOUT);
        initDSAProperty(cfg, NAME_INTERDIGITTIMEOUT, "property.interdigittimeout", DEFAULT_INTERDIGITTIMEOUT);
        initDSAProperty(cfg, NAME_TERMTIMEOUT, "property.termtimeout", DEFAULT_TERMTIMEOUT);
        initDSAProperty(cfg, NAME_TERMCHAR, "property.termchar", DEFAULT_TERMCHAR);
        initDSAProperty(cfg, NAME_BARGEIN, "com.cisco.asr.bargein.default", DEFAULT_BARGEIN);
        initDSAProperty(cfg, NAME_BARGEINTYPE, "property.bargeintype", DEFAULT_BARGEINTYPE);
        initDSAProperty(cfg, NAME_TIMEOUT, "com.cisco.asr.timeout.default", DEFAULT_TIMEOUT);
        // fetchtimeout is stored here and again in the VB defaults below from the same config key,
        // so its DialogServices and VB defaults start out equal.
        initDSAProperty(cfg, NAME_FETCHTIMEOUT, "property.fetchtimeout", DEFAULT_FETCHTIMEOUT);

        initDSAProperty(cfg, NAME_MAXNBEST, "property.maxnbest", DEFAULT_MAXNBEST);
        // inputmodes is likewise kept in both default sets, matching put(), which writes it to
        // both stacks.
        initDSAProperty(cfg, NAME_INPUTMODES, "property.inputmodes", DEFAULT_INPUTMODES);

        // VB properies
        defaultVBProp = new HashMap<String, String>(15);
        // Several VoiceBrowser-only names, such as the fetch hints and the object max-age and
        // max-stale values, get no default here. For them get() and getDefaultProperty() return
        // null unless a value has been put.
        defaultVBProp.put(NAME_GENDER, cfg.getParameter("com.cisco.tts.gender.default", DEFAULT_GENDER));
        defaultVBProp.put(NAME_TTSPROVIDER, cfg.getParameter("com.cisco.tts.provider.default", DEFAULT_TTSPROVIDER));
        defaultVBProp.put(NAME_FETCHTIMEOUT, cfg.getParameter("property.fetchtimeout", DEFAULT_FETCHTIMEOUT));
        defaultVBProp.put(NAME_FETCHAUDIODELAY, cfg.getParameter("property.fetchaudiodelay", DEFAULT_FETCHAUDIODELAY));
        defaultVBProp.put(NAME_FETCHAUDIOMINIMUM, cfg.getParameter("property.fetchaudiominimum", DEFAULT_FETCHAUDIOMINIMUM));
        defaultVBProp.put(NAME_UNIVERSALS, cfg.getParameter("property.universals", DEFAULT_UNIVERSALS));

        defaultVBProp.put(NAME_AUDIOMAXAGE, cfg.getParameter("property.audiomaxage",
                DEFAULT_AUDIOMAXAGE));
        defaultVBProp.put(NAME_AUDIOMAXSTALE, cfg.getParameter("property.audiomaxstale",
                DEFAULT_AUDIOMAXSTALE));
        defaultVBProp.put(NAME_DATAMAXAGE, cfg.getParameter("property.datamaxage",
                DEFAULT_DATAMAXAGE));
        defaultVBProp.put(NAME_DATAMAXSTALE, cfg.getParameter("property.datamaxstale",
                DEFAULT_DATAMAXSTALE));
        defaultVBProp.put(NAME_DOCUMENTMAXAGE, cfg.getParameter("property.documentmaxage",
                DEFAULT_DOCUMENTMAXAGE));
        defaultVBProp.put(NAME_DOCUMENTMAXSTALE, cfg.getParameter("property.documentmaxstale",
                DEFAULT_DOCUMENTMAXSTALE));
        defaultVBProp.put(NAME_GRAMMARMAXAGE, cfg.getParameter("property.grammarmaxage",
                DEFAULT_GRAMMARMAXAGE));
        defaultVBProp.put(NAME_GRAMMARMAXSTALE, cfg.getParameter("property.grammarmaxstale",
                DEFAULT_GRAMMARMAXSTALE));
        defaultVBProp.put(NAME_SCRIPTMAXAGE, cfg.getParameter("property.scriptmaxage",
                DEFAULT_SCRIPTMAXAGE));
        defaultVBProp.put(NAME_SCRIPTMAXSTALE, cfg.getParameter("property.scriptmaxstale",
                DEFAULT_SCRIPTMAXSTALE));
        
        // Uses a literal equal to DEFAULT_INPUTMODES as the fallback.
        defaultVBProp.put(NAME_INPUTMODES, cfg.getParameter("property.inputmodes", "dtmf voice"));
        
        String param = cfg.getParameter("com.cisco.voicebrowser.restore.vendor.platform.properties",
                VBProperties.DEFAULT_RESTORE_VENDOR_PLATFORM_PROPERTIES);
        // Any value other than "false", in any letter case, enables restoring; "FALSE" disables
        // it, while "no" leaves it on.
        restoreVendorProps = !( param.equalsIgnoreCase("false"));
      }
    }

    /**
     * Returns the default value of a property.
     * @param key
     * @return String, or an empty string if defaults are not initialized
     */
    protected synchronized String getDefaultProperty(String key) {
    	
      // VoiceBrowser-only names are answered from defaultVBProp, and all others from
      // defaultDSAProp under their mapped key. Before initialization both paths return an empty
      // string.
      if( vbOnlyProperties.contains(key)) {
        	if( null == defaultVBProp) {

                    if( cLog.isEnabled(VBLog.XDEBUG1)) {
                        cLog.trace("VBProperties.getDefaultProperty() - Default VB properties not available. " );
                    }
        		return "";
        	} else {
        		// May be null for a VoiceBrowser-only name that has no configured default, such as
        		// audiofetchhint.
        		return defaultVBProp.get(key);
        	}
        } else if( null != defaultDSAProp) {
        	VBDialogParameters params = defaultDSAProp;
            String dsKey = toDialogServicesKey(key);
            
            Object outObj = params.getParam(dsKey);
            // A name absent from the DialogServices defaults yields null, not an empty string.
            return (null == outObj) ? null : outObj.toString();
        } else {
		if( cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBProperties.getDefaultProperty() - Default DSA properties not available. " );
		}
        	return "";
        }
    }

    /**
     * Sets only non standard parameters to be set on the media server
     */
    protected void setNonStdParameters() throws DialogServicesException, ApplicationException {
        // Collects the keys whose server value must be read before being overwritten. A key that
        // is already saved is skipped, so the value from before its first change is kept.
        DialogParameters paramsToGet = new DialogParameters();
        Iterator iter = changedNonStdDsaProperties.getKeyIterator();
        // With restoration off, nothing is read or saved, and only the changed values are sent.
        if(restoreVendorProps){
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (savedVendorSpecificProperties.containsParam(key) == false) {
                    paramsToGet.setEmptyParam(key);
                }
            } 
        }
        if (null != dialogServicesAdapter) {
         // Only the read depends on this check; setParams below runs whenever an adapter is
         // present. The values read are merged into savedVendorSpecificProperties for onExit(). A
         // first put of foo.bar reads the server's current foo.bar here, while a second put of the
         // same key reads nothing.
         if (paramsToGet.isEmpty() == false)
            dialogServicesAdapter.getParams(paramsToGet).mergeParams(savedVendorSpecificProperties);
         
        // Set the parameters to the media server through dialogservice
         dialogServicesAdapter.setParams(changedNonStdDsaProperties);
        }
        // Pending changes are cleared whether or not an adapter was present; nonStdDsaProperties
        // keeps their values for get().
        changedNonStdDsaProperties.clear();
    }
    
    /**
     * Merge all DSA properties from all levels up to the current level
     * @return DSAParameters
     */
    protected VBDialogParameters getStdParameters() {
        // Merge all properties from understack
        VBDialogParameters params = new VBDialogParameters();
        VBDialogParameters tempParams;

        // Merges level 0 up to the current level into a fresh object. It reads the current scope
        // as it stands and does not call goToLevel().
        for (int level = 0; level <= currentLevel; level++) {
            tempParams = dsaPropertyStack[level];

            if (cLog.isEnabled(VBLog.XDEBUG1)) {
                cLog.trace("getDSAParameters: Level=" + level + ", Parameters: " + tempParams);
            }

            if (null != tempParams) {
                // Each level's parameters are merged into params, the object that is returned.
                tempParams.mergeParams(params);
            }
        }
        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBProperties.getDSAProperties(): " + params);
        }

        return params;
    }

    /**
     * Set back parameters with saved values
     * All Non-Standard parameters are stored when using setParam
     * so last value from store is used
     */
    private void onExit() {
        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBProperties::onExit()");
        }
        try {
            //cleanup
            if (null != dialogServicesAdapter) {
                // dtmf.input.mode is first sent on its own as false, then recorded as true in the
                // saved set, so the restore batch sets it back to true along with the saved vendor
                // values.
                VBDialogParameters dtmfInputMode = new VBDialogParameters();
                dtmfInputMode.setBooleanParam("dtmf.input.mode", false);
                
                dialogServicesAdapter.setParams(dtmfInputMode);
                savedVendorSpecificProperties.setBooleanParam("dtmf.input.mode", true);

                if (cLog.isEnabled(VBLog.XDEBUG1)) {
                    cLog.trace("VBProperties::onExit() Need to restore parameters: " + savedVendorSpecificProperties);
                }
                dialogServicesAdapter.setParams(savedVendorSpecificProperties);
                // Clearing lets setNonStdParameters() capture fresh pre-change values for the next
                // round of changes.
                savedVendorSpecificProperties.clear();
            }
        } catch (Exception ex) {
            logXdebug5("VBProperties.onExit() Exception ignored: ", ex);
            // The saved values are discarded on failure too, so a failed restore is not attempted
            // again on the next exit.
            savedVendorSpecificProperties.clear();
        }
    }

    /* Logs the exception with its stack trace at the higher debug level, else only its message. */
    public void logXdebug5(String msg, Throwable exception) {
        // Shows the full stack trace only at XDEBUG5. Otherwise the exception message is appended
        // to msg, which gives a trailing "null" when the exception has no message.
        if (cLog.isEnabled(VBLog.XDEBUG5)) {
        	cLog.trace(msg, exception); /* This to show stack trace */
        } else {
        	cLog.trace((msg + exception.getMessage()));
        }
    }
}
