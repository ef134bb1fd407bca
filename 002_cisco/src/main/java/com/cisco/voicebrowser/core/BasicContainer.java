package com.cisco.voicebrowser.core;

import com.cisco.voicebrowser.io.TextInput;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.text.TextVBLogImpl;

import java.io.IOException;

/**
 * A basic implementation of the Container. It loads its configuration
 * from VoiceBrowser.properties and uses text based logging.
 */
public final class BasicContainer extends Container {
    /** Properties file for Voice Browser configuration */
        public static final String PROPERTIES_FILENAME = "VoiceBrowser.properties";

        /** Private constructor; use getInstance() instead. */
        private BasicContainer() {
                super();
        }

        /**
         * Creates and initializes the BasicContainer--prefer this method to
         * <code>new BasicContainer()</code>.
         */

        public static Container getInstance() {
                // The field is assigned before init() runs. If init() throws, the field is
                // cleared so a later call creates the container and runs init() again.
                if (container == null) {
                        container = new BasicContainer();
                        try {
                                ((BasicContainer) container).init();
                        } catch (Exception e) {
                                // The cause is printed to stdout only. The RuntimeException thrown
                                // next carries just a message.
                                e.printStackTrace(System.out);
                                container = null;
                                throw new RuntimeException("Error initializing BasicContainer.");
                        }
                }
                return container;
    }

    /** Initialize the container: configuration, logs, text I/O and temp files */
    private void init() throws IOException {
        cfg = new PropConfig();
        ((PropConfig)cfg).loadStandalone(PROPERTIES_FILENAME);
                // cLog must be set before setState() at the end of init, because setState
                // dereferences it.
                cLog  = new TextVBLogImpl();
                textLog = new TextVBLogImpl();
                // textLog is created first because TextOutput is built on it.
                tout = new TextOutput(textLog);
                tin = new TextInput();

                // the temporary directory is set by com.cisco.voicebrowser.temp, by default /opt/cisco/uccx/temp
                initTempGenerator(cfg.getParameter(PropConfig.VOICEBROWSER_TEMP, "/opt/cisco/uccx/temp"));

        // initialization finished
        setState(INITIALIZED);
    }

    /** Clean up resources used by the container, should be called once */
    public void destroy() {

        // destroy finished
        setState(DESTROYED);
    }
}
