/*
 * Runs VXML applications from a text console: run sets up a text container, then reads one URI per
 * prompt and hands each to a new VoiceBrowser session until a blank or missing line ends the loop.
 * initializeRun must come first, because it fills the log, tin and tout fields that invoke, run
 * and logXdebug5 use. Errors from a session are printed and logged but do not stop the loop. The
 * container is destroyed on every exit, and the controller, when one was given, is shut down after
 * a normal end.
 */
package com.cisco.voicebrowser.text;

import com.cisco.manager.ManagerException;
import com.cisco.manager.Startable;
import com.cisco.manager.StartableController;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBEvent;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.VoiceBrowser;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.io.TextInput;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.util.NameValuePair;
import com.cisco.voicebrowser.util.Params;
import com.cisco.wfapi.WFExecutionException;

import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class TextVoiceBrowserImpl implements Startable {
    private TextOutput  tout = null;
    private TextInput   tin  = null;
    private VBLog       log  = null;

    /**
     * Set only by the one-argument constructor; main leaves it null, so run then skips the
     * shutdown call.
     */
    StartableController controller = null;

    /**
     * Constructs an instance of VoiceBrowser
     */
    public TextVoiceBrowserImpl() {
        super();
    }

    /**
     * Constructs an instance of VoiceBrowser
     *
     * @param controller
     */
    public TextVoiceBrowserImpl(StartableController controller) {
        this();
        this.controller = controller;
    }

    public void start(StartableController controller, String[] args) throws ManagerException {
        try {
            // Runs the console loop on a fresh instance bound to the given controller rather than
            // on this one, so this object's fields stay unset; any failure, checked or not, leaves
            // as a RuntimeException.
            new TextVoiceBrowserImpl(controller).run(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() throws ManagerException {
    }

    public void keepAlive() throws ManagerException {
    }

    /**
     * Invoke a VXML application
     *
     * @param   uri       Initial VXML document URI
     */
    private void invoke(String uri) throws WFExecutionException, VBExecutionException, InterruptedException {
        // Each URI gets its own call control, dialog services and VoiceBrowser, so no session
        // state is shared between URIs.
        CallControl            callCtl              = new TextCallControlImpl();
        DialogServicesAdapter  dialogServicesAdapter = new TextDialogServicesImpl();

        VoiceBrowser           vb                   = new VoiceBrowser(0L, callCtl, dialogServicesAdapter, "");
        vb.setLanguage(Locale.getDefault());
        Params                 params               = vb.invokeVBSession(uri,null);

        // A null result prints just Finish; otherwise each returned pair is printed as name=value
        // on its own indented line, in the order Params.elements gives.
        if (params == null) {
            tout.println("Finish");
        } else {
            tout.println("Finish:   Return value: ");

            for (Enumeration e = params.elements(); e.hasMoreElements(); ) {
                NameValuePair pair = (NameValuePair) e.nextElement();
                tout.println("  " + pair.name + "=" + pair.value);
            }
        }
    }

    /**
     * Get a line of input from the user from tin, and
     * one by one, run them as VXML sessions.
     */
    public void run(String[] argv) throws Exception {

        TextContainerImpl ct = null;
        try {

            ct = initializeRun(argv);

            // Start main loop
            while (true) {
                String uri = tin.readLine("\nURI>      ");

                // A null line (end of input) or an empty one is the only normal way out of the
                // loop.
                if (uri == null || uri.length() <= 0) {
                    break;
                }

                // A VBEvent is reported as an event and any other exception as an error; both are
                // logged and the prompt comes back for the next URI.
                try {
                    invoke(uri);
                } catch (VBEvent e) {
                    tout.println("Event:    " + e.getMessage());
                    logXdebug5("TextVoiceBrowserImpl invokeVBSession Exception: ", e);
                } catch (Exception e) {
                    tout.println("Error:    " + e.toString());
                    logXdebug5("TextVoiceBrowserImpl invokeVBSession Exception", e);
                }
            }
        } finally {
            if (ct != null) {
                try {
                    ct.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when the loop ends normally; an exception thrown earlier skips the
        // shutdown, though the finally block has already destroyed the container.
        if (null != controller) {
            controller.shutdown();
        }
    }

    private TextContainerImpl initializeRun(String[] argv) throws Exception {
        // Get Container instance
        // Initialize container
        TextContainerImpl ct =  (TextContainerImpl) TextContainerImpl.getInstance();
        // init must run before the getters below, which read the log, input and output it sets up.
        ct.init(this, argv);

        // Initialize logger
        log                = ct.getContainerLog();        // Get logger

        // Get tin / tout objects
        tin                = ct.getContainerTextInput();
        tout               = ct.getContainerTextOutput();

        // Print header
        tout.println("# Cisco voice browser [" + new Date() + "]");

        // The base URI and IO details are printed only when output goes to the console.
        if (tout.getOut() == System.out) {
            tout.println("# baseURI: " + ct.getCurrentPathURI());
            tout.println("# baseIO : " + ct.getBaseIO());
        }

        // A base path not ending in '/' only triggers a warning on standard output; startup goes
        // on.
        if (!ct.getCurrentPathURI().getFile().endsWith("/")) {
            System.out.println("Warning: baseURI should ends with '/'");
        }
        return ct;
    }

    public static void main(String[] argv) throws Exception {

        new TextVoiceBrowserImpl().run(argv); // Start main run
    }

    private void logXdebug5(String msg, Throwable exception) {

    // log is null until initializeRun has set it, so a failure before then is not logged.
    if (log == null) {
        return;
   }
    // At XDEBUG5 the whole stack trace is logged; below it only the message, with the exception's
    // message appended directly.
    if (log.isEnabled(VBLog.XDEBUG5)) {
        log.trace(msg, exception);
    } else {
        log.trace(msg + exception.getMessage());
    }
}

}
