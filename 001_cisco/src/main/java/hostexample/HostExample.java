package hostexample;

import com.cisco.wf.subsystems.voicebrowser.dialog.VoiceBrowserDialogImpl;
import com.cisco.wfapi.subsystem.WFGenericSubsystem;
import com.cisco.wfapi.subsystem.WFSubsystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import standin.engine.Call;
import standin.engine.MRCPChannel;
import standin.engine.MediaChannel;
import standin.engine.SubsystemContainer;
import standin.engine.TracingLog;
import standin.engine.UrlDocument;

/**
 * The engine's part, and no more: starts the voice browser subsystem, runs a document for a call
 * on a DTMF channel and one on an MRCP channel, and stops the subsystem. The engine's media,
 * speech server and telephony are the stand-ins of the standin.engine package.
 *
 * Arguments: DTMF-DOCUMENT DIGITS SPEECH-DOCUMENT WORDS, e.g.
 * examples/pin.vxml 1234 examples/color.vxml red
 */
public class HostExample {
    private static final String SUBSYSTEM_CLASS = "com.cisco.wf.subsystems.voicebrowser.SubsystemVB";

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: HostExample DTMF-DOCUMENT DIGITS SPEECH-DOCUMENT WORDS");
            System.exit(2);
        }
        // the engine's RMI registry, where init binds the subsystem's remote object
        RemoteCacheExample.createRegistry();
        WFSubsystem subsystem = startSubsystem();

        MediaChannel dtmf = new MediaChannel(new Call("1000", "2000", System.out), System.out);
        dtmf.keys(args[1]);
        runCall(dtmf, args[0]);

        MRCPChannel speech = new MRCPChannel(new Call("1001", "2000", System.out), System.out);
        speech.says(args[3]);
        runCall(speech, args[2]);

        // the engine's prompt framework and configuration service with the prompt plug-ins
        PromptPluginsExample.run(System.out);
        // an administrator's view of the document cache through the registry
        RemoteCacheExample.printCache(System.out);

        stopSubsystem(subsystem);
        // the registry's threads would keep the JVM running
        System.exit(0);
    }

    /**
     * Loads the subsystem by class name into a container whose traces go to the configured log
     * file, and initializes it.
     */
    static WFSubsystem startSubsystem() throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("VoiceBrowser.properties")) {
            config.load(in);
        }
        File logFile = new File(config.getProperty("com.cisco.voicebrowser.logfile"));
        logFile.getParentFile().mkdirs();
        PrintStream log = new PrintStream(new FileOutputStream(logFile), true, "UTF-8");

        WFSubsystem subsystem = (WFSubsystem) Class.forName(SUBSYSTEM_CLASS).getDeclaredConstructor().newInstance();
        ((WFGenericSubsystem) subsystem).setContainer(new SubsystemContainer(log, TracingLog.DEBUG));
        subsystem.init();
        printState(subsystem);
        return subsystem;
    }

    /**
     * Runs the document for the call on the channel and prints what the dialog collected.
     */
    static void runCall(MediaChannel channel, String document) throws Exception {
        Call call = (Call) channel.getContact();
        System.out.println("call " + call.getCallingNumber() + " -> " + call.getCalledNumber() + ": "
            + (channel instanceof MRCPChannel ? "MRCP" : "DTMF") + " channel, document " + document);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CALL_ANI", call.getCallingNumber());
        params.put("CALL_DNIS", call.getCalledNumber());

        VoiceBrowserDialogImpl dialog = new VoiceBrowserDialogImpl();
        dialog.setChannel(channel);
        dialog.setDocument(new UrlDocument(document));
        dialog.setWFParametrs(params);
        VoiceBrowserDialogImpl.Result result = (VoiceBrowserDialogImpl.Result) dialog.invoke();
        System.out.println("collected variables: " + result.getCollectedVariables());
        System.out.println("exit expression: " + result.getExitExpression());
    }

    static void stopSubsystem(WFSubsystem subsystem) {
        subsystem.destroy();
        printState(subsystem);
    }

    private static void printState(WFSubsystem subsystem) {
        System.out.println(subsystem.getInfo() + ": state " + subsystem.getState() + " ("
            + WFSubsystem.STATE.toString(subsystem.getState()) + ")");
    }
}
