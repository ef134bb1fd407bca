/*
 * Sets up and tears down the voice-browser container for the WF channel. getInstance lazily
 * creates the shared WFContainerImpl. initLog must supply the trace logs before init, because init
 * traces through cLog and destroyLog closes the text streams that initLog opens. init loads
 * VoiceBrowser.properties first, then sets the temp directory, working path, default properties
 * and DTMF preprocessing, moving the state from 0 to 1; destroy sets state 2.
 */
package com.cisco.voicebrowser.wf;

import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.PropConfig;
import com.cisco.voicebrowser.io.TextInput;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.wfapi.WFTracingLog;

import java.io.File;
import java.io.IOException;

/**
 * Implementatin of Container for WF channel
 *
 */
public class WFContainerImpl extends Container {

    /**
     * Temp directory used when the configuration has no com.cisco.voicebrowser.temp entry.
     */
    private static final String DEFAULT_TEMP = "/opt/cisco/uccx/temp";

    public static final String PROPERTIES_FILENAME = "VoiceBrowser.properties";

    public static Container getInstance() {

        // Creates an instance only when none exists; a container already set is returned as it is.
        if(Container.container == null)
            Container.container = new WFContainerImpl();

        return Container.getInstance();

    }

    public void init() throws Exception {

        // Configuration is loaded first because every later step reads cfg.
        initConfig();
        
        setState(0); // Initialisation in progress
        
        if (super.cLog.isDebugTraceEnabled()) {
            super.cLog.trace(cfg.toString());
        }
        
        initTempGenerator(cfg.getParameter("com.cisco.voicebrowser.temp", DEFAULT_TEMP));
        
        // An IOException while resolving the working directory "." is only traced, and init
        // carries on.
        try {
            File f = new File(".");
            setCurrentPathURI(f);
        }catch(IOException e) {
            super.cLog.trace("init() exception: "+e);
        }


        intiDefaultProperties();
        
        initDTMFPreProcess();
        
        setState(1);
    }

    public void destroy() {
        destroyLog();
        setState(2);
    }

    public void initLog(WFTracingLog trace, WFTracingLog textTrace) {
        super.cLog = new WFLogImpl(trace);
        super.textLog = new WFLogImpl(textTrace);
        super.tout = new TextOutput(textLog);
        super.tin = new TextInput();
    }

    /**
     * A failure closing the text input is ignored so that the text output still gets closed.
     */
    protected void destroyLog() {
        try{
            super.tin.close();
        }catch (IOException ioe) {
            // Cannot do anything here
        }
        super.tout.close();
    }


    protected void initConfig() throws IOException {

        super.cfg = new PropConfig();
        ((PropConfig)super.cfg).load(PROPERTIES_FILENAME);

    }


}
