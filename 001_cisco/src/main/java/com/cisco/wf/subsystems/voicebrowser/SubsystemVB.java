package com.cisco.wf.subsystems.voicebrowser;

import com.cisco.cluster.Cluster;
import com.cisco.crs.cluster.config.ClusterSpecificConfig;
import com.cisco.locale.AppLocale;
import com.cisco.services.alarm.ParameterList;
import com.cisco.voicebrowser.DefaultPropertyLoader;
import com.cisco.voicebrowser.util.VbSubSystemTunables;
import com.cisco.voicebrowser.wf.WFContainerImpl;
import com.cisco.wf.subsystems.voicebrowser.remote.RemoteSubsystemVBImpl;
import com.cisco.wf.subsystems.voicebrowser.remote.RemoteSubsystemVBIntf;
import com.cisco.wfapi.WFSubsystemContainer;
import com.cisco.wfapi.WFTracingLog;
import com.cisco.wfapi.subsystem.WFGenericSubsystem;
import com.cisco.wfapi.subsystem.WFSubsystem;
import com.cisco.wfapi.subsystem.WFSubsystemException;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * The Voice Browser Subsystem.
 */
public class SubsystemVB extends WFGenericSubsystem {
    /**
     * Subsystem facility name
     */
    public static final String SUB_FACILITY_NAME = "SS_VB";
    private static final String SUB_FACILITY_NAME_OUTPUT = "SS_VB_OUTPUT";

    // Subsystem Name
    private static final String SUBSYS_VB_DETAIL_NAME = "Voice Browser Subsystem";

    // Trace used to send alarms
    private static WFTracingLog trace = null;
    // Trace used to log messages to trace log
    private static WFTracingLog textTrace = null;

    // Class instance
    private static SubsystemVB instance = null;
    
    private WFContainerImpl wfContainerImpl;
    
    /* property key of the default locale */
    private static final String DEFAULT_LOCALE_PROPERTY = "default.locale";
    
    private String defaultLocale;
    
    /* default set mrcp version as MRCPv1 */
    private int mrcpVersion = MRCPV1;
    public static final int MRCPV1 = 1;
    public static final int MRCPV2 = 2;

	/**
	 * The default security provider
	 */
	private static final String JSAFE_SECURITY_PROVIDER = "JsafeJCE";

	/**
	 * The default X509 trust manager.
	 */
	private static final String X509_TRUST_MGR = "SunX509";

	/**
	 * The default security protocol.
	 */
	private static final String TLS_V1_2 = "TLSv1.2";
	

    /** This is needed in order for the container to instantiate the subsystem */
    public SubsystemVB() {
        super();
        // Only the first object constructed becomes the shared instance. Later ones are not
        // registered, and instance() keeps returning the first.
        if (instance != null) {
            return;
        }

        instance = this;
    }

    /** Gets the instance of the subsystem **/
    public static SubsystemVB instance() {
        return instance;
    }

    /**
     * Gets the tracing log used to send alarms
     */
    public static final WFTracingLog getTracingLog() {
        return trace;
    }

    /**
     * Return information about the subsystem
     * 
     * @return - subsystem info string
     */
    public String getInfo() {
        return SUBSYS_VB_DETAIL_NAME;
    }

    /**
     * This method is called when the subsystem is loaded by the WF Container.
     */
    public void init() throws WFSubsystemException {
        ParameterList paramList = null;

        try {
            // State 1 is set before any other step, so a failure at any later point moves from 1
            // to the failed state 3.
            setState(1);

            /*
             * Initialize tracing and logging
             */
            initTracing();

            // Tracing service should be available now
            trace.trace(SUBSYS_VB_DETAIL_NAME + " Initializing");
            
            // Init SSLContext
            SSLCtxInitializer.getInstance().initContext(trace);
            // Send Startup Alarm
            paramList = trace.createNewParameterList();
            paramList.addParameter("ModuleName", SUBSYS_VB_DETAIL_NAME);
            trace.sendAlarm(6, "ModuleStart",
                            paramList);
            
            // initContext catches its own errors, so a TLS setup failure does not stop the
            // subsystem from reaching state 2. This inner try covers only the voice browser setup.
            try {
                // Get container interface
                wfContainerImpl = (WFContainerImpl) WFContainerImpl.getInstance();

                //Init VB log
                wfContainerImpl.initLog(trace, textTrace);
                //Init VB
                wfContainerImpl.init();
                
                //Set the configured MRCP version
                setConfiguredMrcpVersion();
                
                //Set default locale
                setDefaultLocale();
                trace.trace("SubsystemVB:init() Gettitng DefaultLocale() value :"+this.getDefaultLocale());
                
                //Init Tunables
                VbSubSystemTunables vbtunables = VbSubSystemTunables.getInstance();
                // Runs after the container has been initialised and takes its log from the
                // container.
                vbtunables.init(WFContainerImpl.getInstance().getContainerLog(), "VoiceBrowser.properties");
                
                //Init VB wrapper properties
                DefaultPropertyLoader vbProperties = DefaultPropertyLoader.getInstance();
                vbProperties.init(WFContainerImpl.getInstance().getContainerLog());
                
                trace.trace("Initialized DefaultPropertyLoader ");
                //Init remote object
                initRemoteObj();

                // subsystem is now ready to receive request
                setState(2);
            } catch (Exception e) {
                // Handles Exception from the container setup. The outer catch repeats the same
                // alarms for any Throwable, including Errors raised before this try.
                logXdebug5("Exception during init", e);

                // Subsystem has gone to the failed state
                paramList = trace.createNewParameterList();
                paramList.addParameter("ModuleName", SUBSYS_VB_DETAIL_NAME);
                paramList.addParameter("ModuleRunTimeFailureCause", Integer
                                .toString(9));
                paramList.addParameter("ModuleFailureName",
                                SUBSYS_VB_DETAIL_NAME);
                // The failure alarm is sent before the state changes to 3 and before ModuleStop.
                // The alarm order is ModuleStart, ModuleRunTimeFailure, then ModuleStop.
                trace.sendAlarm(2,
                                "ModuleRunTimeFailure", paramList);
                setState(3);
                trace.trace(SUBSYS_VB_DETAIL_NAME + " shut down");

                paramList = trace.createNewParameterList();
                paramList.addParameter("ModuleName", SUBSYS_VB_DETAIL_NAME);
                trace.sendAlarm(1, "ModuleStop",
                                paramList);
            }
        } catch (Throwable e) {
            logXdebug5("Exception during init", e);

            // Subsystem is in the failed state
            paramList = trace.createNewParameterList();
            paramList.addParameter("ModuleName", SUBSYS_VB_DETAIL_NAME);
            paramList.addParameter("ModuleRunTimeFailureCause", Integer
                            .toString(9));
            paramList.addParameter("ModuleFailureName", SUBSYS_VB_DETAIL_NAME);
            trace.sendAlarm(2, "ModuleRunTimeFailure",
                            paramList);
            setState(3);
            trace.trace(SUBSYS_VB_DETAIL_NAME + " shut down");

            paramList = trace.createNewParameterList();
            paramList.addParameter("ModuleName", SUBSYS_VB_DETAIL_NAME);
            trace.sendAlarm(1, "ModuleStop",
                            paramList);
        }
    }
    
    /**
     * Reads the MRCP setting from the cluster specific config and sets the mrcpVersion attribute
     */
    private void setConfiguredMrcpVersion() {
    	// Defaults to MRCPV1. Only the text MRCPv2, in any letter case, selects MRCPV2. A null
    	// value, any other value or an exception keeps MRCPV1.
    	int version = MRCPV1;
    	try{
    		ClusterSpecificConfig prop = ClusterSpecificConfig.getClusterSpecificConfig();
    		String mrcpValue = prop.getMrcp();
            if("MRCPv2".equalsIgnoreCase(mrcpValue)) {
            	version = MRCPV2;
            }
    	}catch(Exception ex) {
    		trace.trace("Failed to get configured MRCP version ", ex);
    	}
    	
    	// The field is assigned once, after the read, so a failed read still leaves MRCPV1 in
    	// place rather than an earlier value.
    	this.mrcpVersion = version;
    }
    
    /**
     * @return the configured MRCP version
     */
    public int getConfiguredMrcpVersion() {
    	return this.mrcpVersion;
    }
    
    /**
     * Reads the default locale from the application locale properties.
     */
    private void setDefaultLocale() {
    	AppLocale AL = new AppLocale();
    	String defaultlocale = AL.getProperty(DEFAULT_LOCALE_PROPERTY);
    	this.defaultLocale = defaultlocale;
    }
    
    public String getDefaultLocale() {
    	return this.defaultLocale;
    }
    
    private void initRemoteObj() throws WFSubsystemException {
        trace.trace("Voice Browser Subsystem initializing RemoteObj  - ");

        String serverName = null;
        int serverPort = 6999;

        // get inet address
        try {
            serverName = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            serverName = "127.0.0.1";
        }

        RemoteSubsystemVBIntf remoteObj = null;
        try {
            remoteObj = new RemoteSubsystemVBImpl();
            // Bind the remote object in the RMI registry
            LocateRegistry.getRegistry(serverName, serverPort).rebind("com.cisco.wf.subsystems.voicebrowser.remote.RemoteSubsystemVB", remoteObj);
            // The same object is published under the same name in both the RMI registry and the
            // cluster context. A RemoteException from creating or binding it becomes a
            // WFSubsystemException.
            Cluster.getCluster().getLocalService().getContext().put("com.cisco.wf.subsystems.voicebrowser.remote.RemoteSubsystemVB", remoteObj);
        } catch (RemoteException e) {
            trace.trace("Voice Browser Subsystem initRemoteObj failed - " + e.getMessage());
            throw new WFSubsystemException("RMI initialization failed in SubsystemVB", e);
        }
    }

    /**
     * This method is called when the subsystem is destroyed by the WF
     * Container.
     */
    public void destroy() {
        try {
            // The container is destroyed only if init got far enough to set wfContainerImpl. On
            // failure, the failure alarm is sent with severity 3 and no ModuleStop follows.
            setState(4);

            trace.trace("VB Subsystem shutting down");

            if (wfContainerImpl != null) {
                wfContainerImpl.destroy();
            }

            // Manager is shut down
            setState(5);
            trace.trace("VB Subsystem shut down");

            ParameterList paramList = trace.createNewParameterList();
            paramList.addParameter("ModuleName", SUBSYS_VB_DETAIL_NAME);
            trace.sendAlarm(1, "ModuleStop",
                            paramList);
        } catch (Throwable e) {
            logXdebug5("Exception during destroy()", e);

            // Report the failure
            ParameterList paramList = trace.createNewParameterList();
            paramList.addParameter("ModuleName", SUBSYS_VB_DETAIL_NAME);
            paramList.addParameter("ModuleRunTimeFailureCause", Integer
                            .toString(9));
            paramList.addParameter("ModuleFailureName", SUBSYS_VB_DETAIL_NAME);
            trace.sendAlarm(3,
                            "ModuleRunTimeFailure", paramList);
        }
    }

    private void initTracing() {
        // Initialize the trace service
    	WFSubsystemContainer wfSubsystemContainer = SubsystemVB.instance()
				.getContainer();
        trace = wfSubsystemContainer.addTracingService(SUB_FACILITY_NAME);

        // Get an output log
        textTrace = wfSubsystemContainer
                        .addTracingService(SUB_FACILITY_NAME_OUTPUT);
    }

    /**
     * Sets the state of the Subsystem
     * 
     * @param state   - SubSystem state
     */
    protected void setState(int state) {
        int old = getState();
        super.setState(state);
        // Only real changes are traced, and only once trace exists and debug tracing is on. State
        // changes made before initTracing are silent.
        if ((old != state) && (trace != null) && trace.isDebugTraceEnabled()) {
            trace.trace(WFSubsystem.STATE.toString(old) + " -> " + WFSubsystem.STATE.toString(state));
        }
    }

    /**
     * trace
     * 
     * @param msg - trace message
     */
    public static void log(String msg) {
        // Needs init to have run. Before initTracing, trace is null and this call throws
        // NullPointerException.
        trace.trace(msg);
    }

    /**
     * Trace with stack trace
     * 
     * @param msg         - trace message
     * @param exception   - exception
     */
    public void logXdebug5(String msg, Throwable exception) {
        // At level 12 the full stack trace is written. Otherwise only the message is written, with
        // the exception's message appended directly after it.
        if (trace.isEnabled(12)) {
            trace.trace(msg, exception);
        } else {
            trace.trace(msg + exception.getMessage());
        }
    }

}
