package com.cisco.voicebrowser.core;

import com.cisco.prompt.PromptContext;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.dom.DOMParser;
import com.cisco.voicebrowser.dom.DOMParserWrapper;
import com.cisco.voicebrowser.io.TextInput;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.util.TempGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * A Container holds a Voice Browser's global configuration data. This base
 * class does not know its implementation platform; see the corresponding
 * subclass for the runtime class.
 */
public abstract class Container {
     //Instance
     protected static Container container = null;

    /** Container is in its Created state */
    public static final int CREATED = 0;

    /** Container is in its Initialized state */
    public static final int INITIALIZED = 1;

    /** Container is in its Destroyed state */
    public static final int DESTROYED = 2;

    /** Buffer size for copying or saving */
    private static final int COPY_BUFFER_SIZE = 4096;

    /** State of Container */
    private int state = 0;

    /** Log for Container related information */
    protected VBLog cLog;

    /** Log dedicated for all text input and output operations. */
    protected VBLog textLog;

    /** Text output class, required by ECMAScript Window object */
    protected TextOutput tout;

    /** Text input class, required by ECMAScript Window object */
    protected TextInput tin;

    /** Global configuration */
    protected Config cfg;

    /** Global prompt context held by the Container. */
    protected PromptContext vbPromptContext;

    /** Current PATH as absolute URL */
    protected URL currentPathURI;

    /** Temp file manager */
    protected TempGenerator tempGenerator;

    /**
     * Parsers released for reuse. Every access synchronizes on the list itself.
     */
    ArrayList xmlParserPool = new ArrayList();
    /**
     * -1 means the limit has not yet been read from the configuration. It is read on the first
     * releaseXMLParser call.
     */
    private int xmlParserPoolMaxSize = -1;
    private int xmlParserNumCreate = 0;
    private int xmlParserNumDiscarded = 0;

    /**
     * Kept true unless initDTMFPreProcess finds the parameter set.
     */
    private boolean bDTMFPreProcess = true;


    /** A cached pool of buffers to minimize allocation overhead */
    ArrayList		bufferPool = new ArrayList();

    /** Object lock for bufferPool */
    Object			bufferPoolLock = new Object();

    /**
     * For debug purpose, record of number of buffers has been allocated. Do not
     * use this value to control number pool size as this currently has no size
     * limit.
     */
    private int			buffersInUse = 0;

    /** Protected constructor; only subclasses create a Container. */
    protected Container() {}

    /** Get container instance, throws NullPointerException if not created yet. */
    public static Container getInstance() {
        // Only a subclass's getInstance, such as the one in BasicContainer, assigns this field.
        if ( container == null) {
            throw new NullPointerException("Container not created.");
        }
        return container;
    }

    /** Finalize called if container is not destroyed during garbage collection. */
    protected void finalize() throws Throwable {
        // Only a container still in INITIALIZED (or an unknown state) is destroyed here. CREATED
        // and DESTROYED are skipped, so destroy is not repeated.
        if ( state != CREATED && state != DESTROYED) {
            destroy();
        }
        super.finalize();
    }

    /**
     * Gets the current state of the Container, will be one of
     * {CREATED, INITIALIZED, DESTROYED}.
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the state of the Container and traces the transition.
     */
    protected void setState(int state){
        this.state = state;
        // setState needs cLog to be non-null, so subclasses must create the log before the first
        // state change.
        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("Container: setState --> " +
                ((state == CREATED) ? "CREATED" :
                ((state == INITIALIZED) ? "INITIALIZED" :
                ((state == DESTROYED) ? "DESTROYED" : "UNKNOWN")))
                );
        }
    }

    /** Clean up resources used by the container, should be called once */
    abstract public void destroy();

    /** Get the VBLog for the Container */
    public VBLog getContainerLog() {
        return cLog;
    }

    /** Get the TextOutput to be used by the ECMAScript Window object */
    public TextOutput getContainerTextOutput() {
        return tout;
    }

    /** Get the TextInput to be used by the ECMAScript Window object */
    public TextInput getContainerTextInput() {
        return tin;
    }

    /** Get the configuration data for the Container */
    public Config getConfig() {
        return cfg;
    }

    /**
     * Gets the global prompt context for the entire application.
     *
     * @see com.cisco.voicebrowser.VBContext#getPromptContext
     */
    public PromptContext getPromptContext() {
        return vbPromptContext;
    }

    /** Stores the <i>current PATH</i> as absolute URL */
    protected void setCurrentPathURI(File currentPath) throws IOException {
        // The trailing "/" makes relative URLs resolve inside the directory. For example, /tmp/x
        // becomes file:/tmp/x/.
        currentPathURI = new URL("file:"+currentPath.getCanonicalPath()+"/");
        // DEBUG
        if (cLog.isEnabled(VBLog.XDEBUG1)) cLog.trace("CurrentPathURI = " + currentPathURI);
    }

    /** Retrieves the currently set <i>current PATH</i> as absolute URL */
    public URL getCurrentPathURI() {
        return currentPathURI;
    }

    /**
     * Initialize the temp file manager
     *
     * @param directory Directory to use for temporary files
     */
    protected void initTempGenerator(String directory) throws IOException {
        tempGenerator = new TempGenerator();
        tempGenerator.initDirectory(directory);
    }

    /**
     * Get the temp file manager
     *
     * @return Temp file manager
     */
    public TempGenerator getTempGenerator() {
        return tempGenerator;
    }

    public DOMParserWrapper getXMLParser() throws VBExecutionException
    {
    	DOMParserWrapper parser = null;
    	// The lock is held only to take a parser from the pool. A new DOMParser is built after the
    	// lock is released.
    	synchronized(xmlParserPool) {
	    	if (xmlParserPool.size() > 0) {
	    		// Removing from the end reuses the most recently released parser and avoids
	    		// shifting the list.
	    		parser = (DOMParserWrapper) xmlParserPool.remove(xmlParserPool.size() - 1);
			return parser;
	    	}
    	}

		try {
			parser = new DOMParser(this);
		} catch (SAXException e) {
			logXdebug5("Unable to create DOMParser",e);
			throw new VBExecutionException("Unable to create DOMParser",e);
		}

		// Counts only newly built parsers, not pool hits.
		xmlParserNumCreate++;
		xmlParserLog();

		return parser;
    }

    public void logXdebug5(String msg, Throwable exception){
        // A stack trace is logged only at level 12. Otherwise the exception message is appended
        // directly to msg, with no separator.
        if(cLog.isEnabled(VBLog.XDEBUG5)){
            cLog.trace(msg, exception);
        }else{
            cLog.trace(msg + exception.getMessage());
        }
    }

    public void releaseXMLParser(DOMParserWrapper parser)
    {
    	boolean log = false;
    	synchronized(xmlParserPool) {
    		if (xmlParserPoolMaxSize == -1) {
    			setXmlParserPoolSize();
    		}

    		// Parsers beyond the limit are dropped. With the default of 1, at most one idle parser
    		// is kept, and a limit of 0 or less keeps none.
    		if (xmlParserPool.size() < xmlParserPoolMaxSize) {
    			xmlParserPool.add(parser);
    		}
    		else {
    			xmlParserNumDiscarded++;
    			log = true;
    		}
    	}

    	if (log) {
    		xmlParserLog();
    	}
    }

    private void setXmlParserPoolSize()
    {
    	xmlParserPoolMaxSize = 1;
    	// The limit stays 1 if there is no configuration yet. Because it is no longer -1, it is
    	// never re-read. A non-numeric value throws out of releaseXMLParser and leaves the limit
    	// at 1.
    	if (cfg != null) {
    		xmlParserPoolMaxSize = cfg.getIntegerParameter("com.cisco.voicebrowser.xmlParserPoolMaxSize", 1);
    		xmlParserLog();
    	}
    }

    private void xmlParserLog()
    {
    	if (cLog.isEnabled(VBLog.XDEBUG1)) {
    		cLog.trace("xmlParser statistics: created=" + xmlParserNumCreate + 
    			   " discarded=" + xmlParserNumDiscarded +
    			   " maxsize=" + xmlParserPoolMaxSize);
    	}
    }

    protected void intiDefaultProperties(){

    }

    public boolean getDTMFPreProcess(){
        return bDTMFPreProcess;
    }


    protected void initDTMFPreProcess(){

        // The current value is the default, so a missing key keeps true. cfg must be set before
        // this is called.
        bDTMFPreProcess = cfg.getBooleanParameter(
            "com.cisco.voicebrowser.dtmf.preprocessing",
            bDTMFPreProcess
        );

    }


        /**
         * Gets a buffer from the buffer pool. If one is not available, then
         * a new one is created.
         */
        public byte[] getBuffer() {
                byte[] buffer = null;

                synchronized (bufferPoolLock) {
			// Buffers are reused last-in first-out. A new buffer is allocated only when the pool
			// is empty.
			if (!bufferPool.isEmpty()) {
				buffer = (byte[])bufferPool.remove(bufferPool.size() - 1);
			}
                        else {
                                buffer = new byte[COPY_BUFFER_SIZE];
                                // Counts allocations only and is never decremented. Every
                                // allocation past 200 logs the warning again.
                                buffersInUse++;
                                if (buffersInUse > 200) {
                                        cLog.trace("**WARNING: too many buffers have been created - #" + buffersInUse);
                                }
                        }
		}

                return buffer;
	}

        /** Releases a buffer to the buffer pool */
        public void releaseBuffer(byte[] buffer) {
		synchronized (bufferPoolLock) {
                        // Null is ignored. Array length is not checked, so any array released here
                        // is later returned by getBuffer as if it were COPY_BUFFER_SIZE bytes.
                        if (buffer != null) {
                                bufferPool.add(buffer);
			}
                }
        }
}
