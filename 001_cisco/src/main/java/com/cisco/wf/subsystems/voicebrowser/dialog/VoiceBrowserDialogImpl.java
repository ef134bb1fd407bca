/*
 * Runs a voice-browser dialog on a contact's media channel and returns a result holding the
 * collected variables and the exit expression. invoke binds the dialog to the channel and looks up
 * the contact control channel. It then calls run, either through the contact's task as an
 * interruptible action or directly on the calling thread, and always clears the binding
 * afterwards. run chooses a DTMF or MRCP dialog-services adapter, builds call control and a
 * VoiceBrowser, and sends a URI request for the container's current path and the dialog's
 * document. abort and interrupt share the volatile fields vb, dialogServices, hasFinished and the
 * reason fields with run, and run's finally block rethrows any pending abort or interruption.
 */
package com.cisco.wf.subsystems.voicebrowser.dialog;

import com.cisco.app.ApplicationException;
import com.cisco.app.ApplicationInterruption;
import com.cisco.app.ApplicationTask;
import com.cisco.app.InterruptibleAction;
import com.cisco.call.CallContact;
import com.cisco.call.CallControlChannel;
import com.cisco.contact.Contact;
import com.cisco.contact.ContactControlChannel;
import com.cisco.contact.ContactInactiveException;
import com.cisco.dialog.AbstractDialogObject;
import com.cisco.dialog.DialogObject;
import com.cisco.dialog.VoiceBrowserDialog;
import com.cisco.doc.Document;
import com.cisco.prompt.PromptContext;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.PromptQueue;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBException;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.VoiceBrowser;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.util.NameValuePair;
import com.cisco.voicebrowser.util.Params;
import com.cisco.voicebrowser.util.TaskIdLog;
import com.cisco.voicebrowser.wf.WFCallControlImpl;
import com.cisco.voicebrowser.wf.WFContainerImpl;
import com.cisco.voicebrowser.wf.WFDTMFDialogServicesAdapterImpl;
import com.cisco.voicebrowser.wf.WFMRCPDialogServicesAdapterImpl;
import com.cisco.wf.dialog.IVRDialogObject;
import com.cisco.wf.dialog.MediaDialogChannel;
import com.cisco.wf.mrcp.asr.channel.MRCPDialogChannel;
import com.cisco.wf.subsystems.voicebrowser.SubsystemVB;
import com.cisco.wfapi.WFTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementing InterruptibleAction lets invoke hand this object to the contact's task through
 * doInterruptible.
 */
public class VoiceBrowserDialogImpl extends AbstractDialogObject 
            implements VoiceBrowserDialog, IVRDialogObject, InterruptibleAction
{
    ///////////////////////////////
    //	Data Members
    ///////////////////////////////
    private long id = -1;
    private URL uri = null;
    private Document document = null;
    /**
     * Stays null until run creates the browser, so abort or interrupt arriving before that skip
     * interrupting the browser.
     */
    private volatile VoiceBrowser vb = null;
    private VBLog cLog;
    private static final String DEFAULTCOMPILATIONCONFIG = "DefaultCompilationConfig";
    protected volatile ApplicationException abortReason = null;
 	/**
 	 * Set by interrupt and consumed once by isInterrupted, which clears it and then throws it.
 	 */
 	protected volatile ApplicationInterruption interruptReason = null; 
    /**
     * Starts true so an interrupt before run is ignored; run sets it false on entry and back to
     * true in its finally block.
     */
    private volatile boolean hasFinished = true;
    /**
     * Created anew by createDialogServiceAdater on each run; receiveDTMF needs it to be set first.
     */
    private volatile DialogServicesAdapter dialogServices = null;
	private MediaDialogChannel mediaChannel = null;

	private ContactControlChannel contactControlChannel = null;
    /**
     * When non-null, each entry is copied into the URI request, so every key and value must be a
     * String.
     */
    private Map reqParams = null;
    private String reqMethod = "GET";
    /**
     * Created lazily by the add methods, so getCollectVariables returns null until the first add,
     * and removeCollectVariable needs an earlier add.
     */
    private Collection varList = null;
	private boolean bInterruptible = false;
	/**
	 * Passed unchanged to the browser session as its workflow parameters.
	 */
	private Map wfParams = null;

    public class Result implements VoiceBrowserDialog.Result
    {
		private static final long serialVersionUID = -7570516975709350023L;
		Map map = null;
        String expression = null;

        public Result()
        {
            map = new HashMap(20);
        }

        /**
         * Copies each name/value pair into the map, so a later pair with the same name overwrites
         * an earlier one; null params leave the map empty.
         */
        protected void setCollectedVariables(Params params)
        {
            if (params != null)
            {
                Enumeration _enum = params.elements();
                NameValuePair pair = null;
                while (_enum.hasMoreElements())
                {
                    pair = (NameValuePair)_enum.nextElement();
                    map.put(pair.name, pair.value);
                }
            }
        }

        protected void setExitExpression(String expression)
        {
            this.expression = expression;
        }

        public Map getCollectedVariables()
        {
            return map;
        }

        public String getExitExpression()
        {
            return expression;
        }

        /**
         * The result adds no prompts to the queue.
         */
        public void appendTo(PromptQueue queue, PromptContext context) throws PromptException {
        	// do nothing
        }

		public DialogObject getDialogObject() {
			return null;
		}
    }

    /**
     * Fails with NullPointerException unless the container is in state 1. If there is no current
     * application task, the NullPointerException is caught and id stays -1.
     */
    public VoiceBrowserDialogImpl()
    {
        Container ct = WFContainerImpl.getInstance();
        // Subsystem should have been initialized by now
        if (ct.getState() != 1)
        {
            throw new NullPointerException("Voice Browser Subsystem not initialized");
        }
        this.cLog = ct.getContainerLog();
        interruptReason = null;
        try 
        {
            ApplicationTask task = ApplicationTask.currentTask();
            WFTask wftask = task.getTask();
            this.id = wftask.getID();
        }
        catch (NullPointerException e)
        {
            cLog.trace("Unable to get task id: " + e.getMessage());
        }
        // The log is wrapped only after the id lookup, so the trace on the failure path uses the
        // plain container log. Later traces are tagged with the task id.
        cLog = (VBLog)new TaskIdLog(this.cLog);
        ((TaskIdLog) cLog).setTaskId(id);
    }

	public void setChannel(MediaDialogChannel mediaChannel) {
		this.mediaChannel = mediaChannel;
	}
	
	/**
	 * Throws NullPointerException when no channel has been set; invoke, abort and isInterrupted
	 * all depend on this getter.
	 */
	public MediaDialogChannel getChannel() {
		if (this.mediaChannel != null) {
			return this.mediaChannel;
		} else {
			throw new NullPointerException();
		}
	}
    
	public void setContactControlChannel(ContactControlChannel contactControlChannel) {
		this.contactControlChannel = contactControlChannel;
	}

    /**
     * Throws NullPointerException when unset. invoke sets it from the contact before run needs it.
     */
    public ContactControlChannel getContactControlChannel()
    {
        if (this.contactControlChannel != null)
        {
            return this.contactControlChannel;
        }
        else
        {
            throw new NullPointerException();
        }
    }

    public void setURI(URL uri)
    {
        this.uri = uri;
    }

    public URL getURI()
    {
        return uri;
    }

    public Document getDocument()
    {
        return document;
    }

    public void setDocument(Document doc)
    {
        document = doc;
    }

    public void setRequestParameters(Map reqParams)
    {
    }

    public void setRquestMethod(String reqMethod)
    {
        this.reqMethod = reqMethod;
    }

    /**
     * Synchronized so that concurrent adders cannot both create the list.
     */
    public synchronized void addCollectVariable(String name)
    {
        if (this.varList == null)
        {
            //Create new list if null
            this.varList = new ArrayList(20);
        }
        this.varList.add(name);
    }

    public synchronized void addCollectVariables(Collection names)
    {
        if (this.varList == null)
        {
            //Create new list if null
            this.varList = new ArrayList(20);
        }
        this.varList.addAll(names);
    }

    public Collection getCollectVariables()
    {
        return varList;
    }

    public void removeCollectVariable(String name)
    {
        varList.remove(name);
    }

	/**
	 * Forwards the digit to the current adapter, so this needs run to have created dialogServices
	 * first.
	 */
	public boolean receiveDTMF(String digit) 
	{
		dialogServices.injectDTMF(digit);
		return true;
	}
    
    @Override
    public void abort(ApplicationException reason)
    {
		// With MRCP version 2 configured, the TTS client is disconnected before the adapter is
		// aborted.
		if (2 == SubsystemVB.instance().getConfiguredMrcpVersion() && vb != null) {
			vb.disconnectTTSClient();
		}
        // Passes the abort to whichever concrete adapter run created; a null adapter matches
        // neither branch.
        if (dialogServices instanceof com.cisco.voicebrowser.wf.WFDTMFDialogServicesAdapterImpl)	    	       	
            ((com.cisco.voicebrowser.wf.WFDTMFDialogServicesAdapterImpl)
                             dialogServices).abort(reason);
        else if (dialogServices instanceof com.cisco.voicebrowser.wf.WFMRCPDialogServicesAdapterImpl) {
	    	cLog.trace("VoiceBrowserDialogImpl: abort() Calling Abort on MRCP Channel" + " reason =" + reason);
            ((com.cisco.voicebrowser.wf.WFMRCPDialogServicesAdapterImpl)
					         dialogServices).abort(reason);
		}
        super.abort(reason);

        if (cLog.isEnabled(VBLog.XDEBUG2))
        {
            cLog.trace("VoiceBrowserDialogImpl: abort() reason="+reason);
        }

        // The channel's DTMF buffer is told about the abort as well, so abort also needs a channel
        // to be set.
        getChannel().getDtmfBuffer().handleApplicationException(reason);

        abortReason = reason;
		// An abort caused by ContactInactiveException never interrupts the browser. The
		// transferred and non-transferred cases both clear bAbort and differ only in their trace
		// message.
		boolean bAbort = true;

		//Aborts caused by an inactive contact (e.g. after a transfer) do not interrupt the VB.
		if (reason != null && (Object) reason instanceof ContactInactiveException)
		{
			Contact.State state = ((ContactInactiveException)(Object)reason).getContact().getState();
			if (state instanceof CallContact.Transferred)
			{
				bAbort = false;
				if (cLog.isEnabled(VBLog.XDEBUG2))
				cLog.trace("Abort is ignored because it is called due to successful transfer to : " + state.toString());
			}
			else
			{	
				bAbort = false;
				if (cLog.isEnabled(VBLog.XDEBUG2))
				cLog.trace("Abort is ignored because it is called due to ContactInactiveException");
			}
		}
        // Only aborts for other reasons stop a browser session that is still running.
        if (vb != null && bAbort)
        {
            vb.interruptVB();
        }
        // Unbinds this dialog from the channel whether or not the browser was interrupted.
        getChannel().clearDialogObject(this);
    }
    
    /**
     * Ignored once run has finished. Otherwise it stores the reason for run's finally block to
     * rethrow and stops both the browser and the adapter.
     */
    public void interrupt(ApplicationInterruption interruption)
    {
		cLog.trace("VoiceBrowserDialogImpl.interrupt() : Interrupt is called in ");
        if (hasFinished)
        {
            return;
        }

        interruptReason = interruption;

        if (vb != null)
        {
		   vb.interruptVB();
        }

        if (dialogServices != null)
        {
        	dialogServices.interrupt(interruption);
        } 
    }

    /**
     * The channel binding is set before anything else and cleared in finally, even when run
     * throws. If the contact has no task, the call falls through to the direct path. Only that
     * path resets interruptReason before calling run.
     */
    public DialogObject.Result invoke()throws InterruptedException, ApplicationException 
	{
		try {
			getChannel().setDialogObject(this);
        	setContactControlChannel(
				(ContactControlChannel)(Object)getChannel().getContact().getChannel(
				    ContactControlChannel.class));

			if (isInterruptible())
			{
				// Run as Interruptible
				ApplicationTask at = getChannel().getContact().getTask();
				if (at != null)
				{
					return (DialogObject.Result) at.doInterruptible(this);
				}
			}
			// Run on the calling thread
			
			interruptReason = null;
            return (DialogObject.Result) run();
		} finally {
			getChannel().clearDialogObject(this);
		}
	}

    public Object run() throws ApplicationException, ApplicationInterruption
    {
        Result result = null;
        String uniqueId="";
        try
        {
            // Cleared before any setup so that an interrupt during adapter or browser creation is
            // recorded and not ignored.
            hasFinished = false;
            uniqueId = getUniqueId();
            // The log gets a unique id only when a non-empty one was found.
            if (!(uniqueId.equals("")))
            {
                ((TaskIdLog) cLog).setLogUniqueId(uniqueId);
            }

            // The adapter must exist before call control and the VoiceBrowser are built, because
            // both use dialogServices.
            createDialogServiceAdater();    // cLog is used here. TaskIdLog is set with uniqueId

            result = new Result();

            if (dialogServices != null)
            {
                CallControl cc = new WFCallControlImpl(getContactControlChannel(), uniqueId);

                	String defCompConfig = "";
					if (cLog.isEnabled(VBLog.XDEBUG1)) {
						cLog.trace("Here is the DefaultCompilationConfig set in the JVM "
								+ System.getProperty(DEFAULTCOMPILATIONCONFIG, "junk"));
					}

					// The JVM-wide system property is overwritten on every run with the
					// subsystem's default locale; the traces around it print "junk" when the
					// property is unset.
					defCompConfig = SubsystemVB.instance().getDefaultLocale();
					
					if (cLog.isEnabled(VBLog.XDEBUG1)) {
						cLog.trace("DefaultCompilationConfig will be set to "
								+ defCompConfig);
					}
                	System.setProperty(DEFAULTCOMPILATIONCONFIG, defCompConfig);
					if (cLog.isEnabled(VBLog.XDEBUG1)) {
						cLog.trace("DefaultCompilationConfig is now set to JVM "
								+ System.getProperty(DEFAULTCOMPILATIONCONFIG,
										"junk"));
					}

                // The VB is created only now, when the session is run
                vb = new VoiceBrowser(id, cc,
            	    dialogServices, uniqueId);

				// The browser language comes from the locale in the contact's context.
				vb.setLanguage(getChannel().getContact().getContext().
            	    getLocale());

            	URL currentPathURI = WFContainerImpl.getInstance().getCurrentPathURI();

				if (cLog.isEnabled(VBLog.XDEBUG1)) {
					cLog.trace("Here creating currentPathURI="
							+ currentPathURI.toString());
				}
            	// The request targets the container's current path URI with the document given
            	// through setDocument, using reqMethod ("GET" unless changed).
            	URIRequest uriReq = new URIRequest(currentPathURI, getDocument());

				uriReq.setMethod(reqMethod);

				if (reqParams != null)
				{
					java.util.Iterator iterator = reqParams.entrySet().iterator();
					while (iterator.hasNext()) {
						java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
						uriReq.addParameter((String)entry.getKey(), (String)entry.getValue());
					}
				}
                // If task is already aborted, then dont run the VB.
                isAborted();

                // When the contact's context reports a remote disconnect, the session is never
                // invoked. interrupt(null) stops the browser and adapter, because hasFinished is
                // false at this point, and the result carries whatever return params the browser
                // holds.
                Contact ct = this.getContactControlChannel().getContact();
                if (null != ct && null != ct.getContext())				
                {					
                	boolean isRemoteDisconnected = ct.getContext().getRemoteDisconnected(); 
    				if (true == isRemoteDisconnected)
    				{
    					this.cLog.trace(" ERROR: Contact is already in disconnect state. Not invoking VB session.");
                    	interrupt(null);
                    	result.setCollectedVariables(vb.getReturnParams());
                    	return result;

    				}
                }
                // After the session returns, its return params fill the result and a non-null
                // return expression becomes the exit expression in string form.
                this.vb.invokeVBSession(uriReq, getWFParameters());
				Params params = vb.getReturnParams();
				result.setCollectedVariables(params);
				Object expr = vb.getReturnExpr();
				if (expr != null)
				{
					result.setExitExpression(expr.toString());
				}
				// A true "survive" parameter makes this throw, so the caller gets an
				// ApplicationException and not the result already built.
				this.survivabilityHandOff(params);
            }
        }
        catch (VBException vbe)
        {
            // A VBException is always wrapped in an ApplicationException. The trace shows only the
            // message at XDEBUG2, and the full stack only at XDEBUG5 when XDEBUG2 is off.
            if (cLog.isEnabled(VBLog.XDEBUG2))
            {
                cLog.trace("Voice Browser exit with error : "+vbe.getMessage());
            }
            else if (cLog.isEnabled(VBLog.XDEBUG5))
            {
                cLog.trace("Voice Browser exit with error : ", vbe);
            }
            throw new ApplicationException("Voice Browser exit with error:", vbe);
        }
        catch (RuntimeException th)
        {
	        // Any unchecked exception disconnects the call first and is then rethrown unchanged.
	        cLog.trace("ERROR : Voice Browser Dialog Object: Unexpected uncaught exception: ", th);
	        // Disconnect the call
	        disconnectCall();
            throw th;
        }
        finally
        {
            // These checks run after the result or exception is ready. If one of them throws, the
            // pending abort or interruption replaces what would have left the try block, as Java's
            // finally rules require.
            hasFinished = true;
            mediaChannel.isAbortedPublic();
            isAborted();
            isInterrupted();
        }

        return result;
    }

    private String getUniqueId()
    {
        String uid = "";
        // Throws NullPointerException if the contact control channel has not been set, so this
        // must run after invoke has set it.
        ContactControlChannel channel = getContactControlChannel();

        Contact contact = null;
        if (channel != null)
        {
            contact = channel.getContact();
        }
    return uid;
    }

    //  Method to instantiate the dialog services adapter
    // dialogServices is either WFMRCPDialogServicesAdapterImpl or WFDTMFDialogServicesAdapterImpl
    private void createDialogServiceAdater() throws VBException, VBExecutionException, ApplicationException
	{
        // ASR support selects the MRCP adapter, which needs the channel to be an
        // MRCPDialogChannel; without ASR a DTMF adapter wraps the same channel.
        if (this.mediaChannel.isASRSupported())
		{        	  
            if (!((Object) this.mediaChannel instanceof MRCPDialogChannel)) {
                throw new VBExecutionException("Cannot instantiate WFMRCPDialogServicesAdapterImpl; inappropriate mediaChannel class");
            }
            if (cLog.isEnabled(VBLog.XDEBUG1))
            {
                cLog.trace("VoiceBrowserDialogImpl: Instantiating new DialogServicesAdapterImpl");
            }
            selectDialogService();
		}
		else
		{
			cLog.trace("VoiceBrowserDialogImpl: Instantiating new WFDTMFDialogServicesAdapterImpl");
	        dialogServices = new WFDTMFDialogServicesAdapterImpl(mediaChannel);
		}
	}

	private void selectDialogService() throws ApplicationException, VBExecutionException, VBException
	{
	    dialogServices = new WFMRCPDialogServicesAdapterImpl(mediaChannel);
	}

    /**
     * A failover is signalled by throwing an ApplicationException with no cause when the session
     * returned survive=true.
     */
    private void survivabilityHandOff(Params params) throws ApplicationException
    {
		boolean surviveParamValue = this.getSurvivabilityParamValue(params);
        if (cLog.isDebugTraceEnabled())
        { 
        	this.cLog.trace("VoiceBrowserDialogImpl:survivabilityHandOff():: surviveParamValue:"+surviveParamValue);
        }
        if( surviveParamValue )
        {
        	throw new ApplicationException("Voice Browser Survivability Failover:", null);
        }
    }

    /**
     * Gets value of survivability
     */
    private boolean getSurvivabilityParamValue(Params params)
    {
    	// The first pair named "survive" decides, and its value must be a Boolean. Null params or
    	// no such pair give false.
    	boolean surviveParamValue = false;
    	String SURVIVEPARAM = "survive";
    	if( params == null )
    	{
    		return surviveParamValue;
    	}
        Enumeration _enum = params.elements();
        NameValuePair pair = null;
        while (_enum.hasMoreElements())
        {
            pair = (NameValuePair)_enum.nextElement();
            if( pair.name.equals(SURVIVEPARAM) )
            {
            	return (Boolean)pair.value;
            }
        }
        return surviveParamValue;
    }
    // clears the pending interruption and rethrows it, if any
    private void isInterrupted() throws ApplicationInterruption
    {
        // The reason is read and cleared before throwing so it is raised at most once. The adapter
        // and DTMF buffer interruptions are cleared even when none is pending.
        ApplicationInterruption tempAi = interruptReason;
        interruptReason = null;
		if (dialogServices != null)
		{
        	dialogServices.clearInterruption();
		}
        getChannel().getDtmfBuffer().clearInterruption();
	    if (tempAi != null)
	    {
            throw tempAi;
        }
    }

    public void setContinueOnPromptErrors(boolean cont)
    {
	    if (cLog.isDebugTraceEnabled())
	    { 
	    	cLog.trace("VoiceBrowserDialogImpl:setContinueOnPromptErrors:: this method should never be called, it is dummy method");
		}
    }

    public boolean continueOnPromptErrors()
    {
        if (this.cLog.isDebugTraceEnabled())
        {
        	this.cLog.trace("VoiceBrowserDialogImpl:continueOnPromptErrors():: this method should never be called, it is dummy method");
        }
    	// Always reports that prompt errors are continued past; the setter has no effect.
    	return true;
    }

	/**
	 * Chooses between invoke's interruptible path through the contact's task and running directly.
	 */
	public void setInterruptible(boolean bInterruptible)
	{
		this.bInterruptible = bInterruptible;
	}

	public boolean isInterruptible()
	{
		return bInterruptible;
	}

	private void disconnectCall()
	{
	   cLog.trace("cleanupTTS call from VoiceBrowserDialogImpl :: disconnectCall");
	   // Mirrors abort: with MRCP version 2, the TTS client is disconnected before the call.
	   if (2 == SubsystemVB.instance().getConfiguredMrcpVersion() && vb != null) {
		   vb.disconnectTTSClient();		
	   }
		CallControlChannel channel = null;
		try
		{
			// The contact control channel is cast to CallControlChannel and disconnected only
			// while active. A failure is only traced, so run still rethrows the original runtime
			// exception.
			channel = (CallControlChannel) (Object) this.getContactControlChannel();
			if (channel != null && channel.isActive())
			{
				channel.disconnect();
			}
		}
		catch (ApplicationException ae)
		{
			this.cLog.trace("VoiceBrowserDialogImpl:disconnectCall:: ERROR during call disconnect : "+ae.getMessage());
		}
	}

	/**
	 * Stored as given and read by run through getWFParameters when the session is invoked.
	 */
	public void setWFParametrs(Map params)
	{
		this.wfParams = params;
	}
	
	public Map getWFParameters()
	{
		return this.wfParams;
	}
}
