/*
 * Runs VoiceXML dialogs through Engine.run, which initializes the shared subsystem once and
 * invokes a VoiceBrowserDialogImpl with the call's numbers as CALL_ANI and CALL_DNIS. Each test
 * queues the caller's keys or words on a channel before the run, then checks the variables the
 * document's exit returns and, where a Transcript is attached, what the channel reported.
 */
package com.cisco.wf.subsystems.voicebrowser;

import static org.junit.Assert.assertEquals;

import com.cisco.wf.subsystems.voicebrowser.dialog.VoiceBrowserDialogImpl;

import java.io.File;
import java.util.TreeMap;

import org.junit.Test;

import standin.engine.Call;
import standin.engine.MRCPChannel;
import standin.engine.MediaChannel;

/**
 * Dialogs run for a call: DTMF through the media channel, speech through the MRCP channel.
 */
public class DialogJobsTest {

    @Test(timeout = 30000)
    public void dtmfDialogCollectsThePinAndExits() throws Exception {
        Engine.Transcript t = new Engine.Transcript();
        MediaChannel channel = new MediaChannel(new Call("1000", "2000", t.out), t.out);
        // Queued before the run; the transcript shows them after the prompt.
        channel.keys("1234");
        VoiceBrowserDialogImpl.Result result =
            Engine.run(channel, new File("examples/pin.vxml").toURI().toString());
        assertEquals("{caller=1000, pin=1234}", result.getCollectedVariables().toString());
        assertEquals("play: Please enter your four digit PIN.\ncaller presses 1234\n", t.toString());
    }

    @Test(timeout = 30000)
    public void dtmfOptionsMatchTheKeyPressedOrGoToNomatch() throws Exception {
        String url = Engine.document("drink.vxml", "<form><field name=\"drink\">"
            + "<prompt>Press 1 for coffee, 2 for tea.</prompt>"
            + "<option dtmf=\"1\" value=\"c\">coffee</option><option dtmf=\"2\" value=\"t\">tea</option>"
            + "<catch event=\"noinput nomatch\"><exit expr=\"'no answer'\"/></catch>"
            + "<filled><exit namelist=\"drink\"/></filled></field></form>");
        MediaChannel channel = new MediaChannel(new Call("1000", "2000", null), null);
        channel.keys("2");
        // Key 2 matches the second option, so drink takes that option's value "t", not its text.
        assertEquals("{drink=t}", Engine.run(channel, url).getCollectedVariables().toString());
        // The second run gets its own call and channel.
        channel = new MediaChannel(new Call("1000", "2000", null), null);
        channel.keys("7");
        // Key 7 matches no option, so the nomatch catch exits with an expression rather than a
        // namelist.
        assertEquals("no answer", Engine.run(channel, url).getExitExpression());
    }

    @Test(timeout = 60000)
    public void dtmfBuiltinsGiveTheirValues() throws Exception {
        // Each row is field name, builtin type and the keys pressed for it, and the keys array
        // follows the same order as the fields.
        String[][] fields = { { "b", "boolean", "1" }, { "d", "digits?length=3", "123" }, { "g", "digits", "4567#" },
            { "n", "number", "007*5#" }, { "c", "currency", "12*5#" }, { "p", "phone", "555*12#" },
            { "dt", "date", "20240229" }, { "t", "time", "2359" } };
        StringBuilder body = new StringBuilder("<form>");
        String[] keys = new String[fields.length];
        String names = "";
        for (int i = 0; i < fields.length; i++) {
            body.append("<field name=\"" + fields[i][0] + "\" type=\"" + fields[i][1] + "\"><prompt>"
                + fields[i][1] + "</prompt></field>");
            keys[i] = fields[i][2];
            // Names are joined with a trailing space, e.g. "b d ", and trimmed for the exit
            // namelist.
            names += fields[i][0] + " ";
        }
        body.append("<block><exit namelist=\"" + names.trim() + "\"/></block></form>");
        MediaChannel channel = new MediaChannel(new Call("1000", "2000", null), null);
        channel.keys(keys);
        VoiceBrowserDialogImpl.Result result = Engine.run(channel, Engine.document("builtins.vxml", body.toString()));
        // The TreeMap sorts by name for a stable string; # ends the input, and * acts as the
        // decimal point for number and currency (007*5# gives 7.5, 12*5# gives 12.50) and as x for
        // phone (555*12# gives 555x12).
        assertEquals("{b=true, c=12.50, d=123, dt=20240229, g=4567, n=7.5, p=555x12, t=2359}",
            new TreeMap(result.getCollectedVariables()).toString());
    }

    @Test(timeout = 30000)
    public void speechDialogRecognizesTheWordsOfItsGrammar() throws Exception {
        Engine.Transcript t = new Engine.Transcript();
        MRCPChannel channel = new MRCPChannel(new Call("1001", "2000", t.out), t.out);
        channel.says("green");
        VoiceBrowserDialogImpl.Result result =
            Engine.run(channel, new File("examples/color.vxml").toURI().toString());
        assertEquals("{color=green}", result.getCollectedVariables().toString());
        assertEquals("play: Say red, green or blue.\ncaller says: green\n", t.toString());
    }
}
