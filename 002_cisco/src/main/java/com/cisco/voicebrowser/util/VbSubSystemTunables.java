package com.cisco.voicebrowser.util;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.DefaultPropertyLoader;
import com.cisco.voicebrowser.VBProperties;
import com.cisco.voicebrowser.core.PropConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

/**
 * Voice browser settings that can be changed while the subsystem runs (from the remote
 * administration interface). At present this is the default fetch timeout, kept in whole seconds
 * and stored in the VoiceBrowser properties file as "property.fetchtimeout", the entry the
 * VBProperties defaults are read from.
 */
public class VbSubSystemTunables {

    static final String FETCHTIMEOUT_KEY = "property.fetchtimeout";

    static final String SUCCESS = "Success";
    static final String FAILURE = "Failure";

    private static VbSubSystemTunables instance = null;

    private VBLog log = null;
    private File propertyFile = null;
    private volatile int fetchTimeout = toSeconds(VBProperties.DEFAULT_FETCHTIMEOUT);

    private VbSubSystemTunables() {
    }

    public static synchronized VbSubSystemTunables getInstance() {
        if (instance == null) {
            instance = new VbSubSystemTunables();
        }
        return instance;
    }

    /**
     * Reads the tunables from the properties file. A missing or unusable entry keeps the default.
     *
     * @param log the trace log
     * @param propertiesFile the properties file; a bare name is taken from the VoiceBrowser
     *        properties directory
     */
    public synchronized void init(VBLog log, String propertiesFile) {
        this.log = log;
        this.propertyFile = FileUtil.resolveFile(PropConfig.PROPERTIES_FILEPATH, propertiesFile);

        Properties prop = new Properties();
        FileReader fr = null;
        try {
            fr = new FileReader(propertyFile);
            prop.load(fr);
        } catch (Exception e) {
            log.trace("VbSubSystemTunables.init(): cannot read " + propertyFile + ": " + e.getMessage()
                      + ", fetchtimeout stays " + fetchTimeout + "s");
            return;
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
                log.trace("VbSubSystemTunables.init(): cannot close " + propertyFile + ": " + e.getMessage());
            }
        }

        String value = prop.getProperty(FETCHTIMEOUT_KEY);
        if (value != null) {
            int seconds = toSeconds(value);
            if (seconds > 0) {
                fetchTimeout = seconds;
            } else {
                log.trace("VbSubSystemTunables.init(): invalid " + FETCHTIMEOUT_KEY + "=" + value
                          + ", fetchtimeout stays " + fetchTimeout + "s");
            }
        }
        log.trace("VbSubSystemTunables.init(): fetchtimeout = " + fetchTimeout + "s");
    }

    /**
     * @return the default fetch timeout in seconds
     */
    public int getFetchTimeout() {
        return fetchTimeout;
    }

    /**
     * Changes the default fetch timeout: checks the input (whole seconds, "30" or "30s"), writes it
     * to the properties file, then makes the voice browser defaults use it.
     *
     * @return "Success", or "Failure" when the input is invalid or the file cannot be updated
     *         (the timeout is then unchanged)
     */
    public synchronized String setFetchTimeout(String input) {
        int seconds = toSeconds(input);
        if (seconds <= 0) {
            trace("VbSubSystemTunables.setFetchTimeout(): invalid fetch timeout: " + input);
            return FAILURE;
        }
        if (propertyFile == null) {
            trace("VbSubSystemTunables.setFetchTimeout(): not initialized");
            return FAILURE;
        }

        FileReader fr = null;
        FileWriter fw = null;
        Properties prop = new Properties();
        try {
            fr = new FileReader(propertyFile);
            prop.load(fr);
        } catch (Exception e) {
            log.trace("Exception while reading property file in VbSubSystemTunables.setFetchTimeout(): " + e.getMessage());
            return FAILURE;
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
                log.trace("Exception while closing property file reader in VbSubSystemTunables.setFetchTimeout(): " + e.getMessage());
            }
        }

        prop.setProperty(FETCHTIMEOUT_KEY, seconds + "s");
        try {
            fw = new FileWriter(propertyFile);
            prop.store(fw, "");
        } catch (Exception e) {
            log.trace("Exception while writing into property file in VbSubSystemTunables.setFetchTimeout(): " + e.getMessage());
            return FAILURE;
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Exception e) {
                log.trace("Exception while closing property file writer in VbSubSystemTunables.setFetchTimeout(): " + e.getMessage());
            }
        }

        fetchTimeout = seconds;
        log.trace("VbSubSystemTunables.setFetchTimeout(): fetchtimeout set to " + seconds + "s");
        // the shared VBProperties defaults read getFetchTimeout()
        DefaultPropertyLoader.getInstance().setFetchTimeout(log);
        return SUCCESS;
    }

    private void trace(String msg) {
        if (log != null) {
            log.trace(msg);
        }
    }

    /**
     * "30", "30s" or "30000ms" give 30; anything else, or less than a whole second, gives -1.
     */
    private static int toSeconds(String value) {
        if (value == null) {
            return -1;
        }
        String v = value.trim();
        try {
            double ms;
            if (v.endsWith("s")) {
                ms = VBUtils.parseCSS2Time(v);
            } else {
                ms = Integer.parseInt(v) * 1000.0;
            }
            if (ms < 1000.0 || ms > Integer.MAX_VALUE * 1000.0) {
                return -1;
            }
            return (int) (ms / 1000.0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
