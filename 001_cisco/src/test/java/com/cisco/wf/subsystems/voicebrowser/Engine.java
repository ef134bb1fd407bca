package com.cisco.wf.subsystems.voicebrowser;

import com.cisco.wf.subsystems.voicebrowser.dialog.VoiceBrowserDialogImpl;
import com.cisco.wfapi.subsystem.WFGenericSubsystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import hostexample.RemoteCacheExample;
import standin.engine.Call;
import standin.engine.MediaChannel;
import standin.engine.SubsystemContainer;
import standin.engine.TracingLog;
import standin.engine.UrlDocument;

/**
 * The engine's part for the tests: one subsystem per JVM (the voice browser's container is a JVM
 * singleton), loaded by class name and initialized on first use, and a call run as the engine runs
 * it. Tests that stop or break the subsystem start it again before they end.
 */
final class Engine {
    private static SubsystemVB subsystem;

    private Engine() {
    }

    static synchronized SubsystemVB subsystem() throws Exception {
        if (subsystem == null) {
            // init binds the subsystem's remote object in the engine's RMI registry
            RemoteCacheExample.createRegistry();
            subsystem = (SubsystemVB) Class.forName("com.cisco.wf.subsystems.voicebrowser.SubsystemVB")
                .getDeclaredConstructor().newInstance();
            ((WFGenericSubsystem) subsystem).setContainer(new SubsystemContainer(null, TracingLog.DEBUG));
            subsystem.init();
        }
        return subsystem;
    }

    static TracingLog trace() {
        return (TracingLog) SubsystemVB.getTracingLog();
    }

    /**
     * Writes a VoiceXML document with the body under target/ and returns its URL.
     */
    static String document(String name, String body) throws Exception {
        File file = new File("target/test-docs", name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), vxml(body).getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    static String vxml(String body) {
        return "<?xml version=\"1.0\"?>\n<vxml version=\"2.0\" xmlns=\"http://www.w3.org/2001/vxml\">\n"
            + body + "\n</vxml>\n";
    }

    /**
     * A transcript of what a call's channels report.
     */
    static final class Transcript {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final PrintStream out = new PrintStream(bytes, true);

        public String toString() {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the document for the channel's call, as the engine does, and returns the result.
     */
    static VoiceBrowserDialogImpl.Result run(MediaChannel channel, String url) throws Exception {
        subsystem();
        Call call = (Call) channel.getContact();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CALL_ANI", call.getCallingNumber());
        params.put("CALL_DNIS", call.getCalledNumber());
        VoiceBrowserDialogImpl dialog = new VoiceBrowserDialogImpl();
        dialog.setChannel(channel);
        dialog.setDocument(new UrlDocument(url));
        dialog.setWFParametrs(params);
        return (VoiceBrowserDialogImpl.Result) dialog.invoke();
    }
}
