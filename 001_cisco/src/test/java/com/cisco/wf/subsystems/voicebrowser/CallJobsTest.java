/*
 * Runs documents through Engine on a Call and checks how the transfer and disconnect elements
 * reach that call. The transfer test checks the result code each transfer stores in its form item.
 * The disconnect test checks the hang-up event, the transcript line and the call state after the
 * disconnect.
 */
package com.cisco.wf.subsystems.voicebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cisco.wf.subsystems.voicebrowser.dialog.VoiceBrowserDialogImpl;

import java.util.TreeMap;

import org.junit.Test;

import standin.engine.Call;
import standin.engine.CallChannel;
import standin.engine.MediaChannel;

/**
 * Blind transfer and disconnect of the call, through the engine's call channel.
 */
public class CallJobsTest {

    @Test(timeout = 30000)
    public void blindTransferGivesTheResultCodes() throws Exception {
        Call call = new Call("1000", "2000", null);
        CallChannel channel = (CallChannel) call.getChannel(CallChannel.class);
        // Each refuse pairs a number with a code, and the expected result maps 4 to busy, 6 to
        // invalid and 1 to noanswer. The document writes these numbers with punctuation and a
        // country prefix, so tel:+1-(404)-555-0101 must reach the channel as 14045550101 for busy
        // to come out.
        channel.refuse("14045550101", 4);
        channel.refuse("5550102", 6);
        channel.refuse("5550103", 1);
        String url = Engine.document("transfer.vxml", "<form>"
            + "<transfer name=\"busy\" dest=\"tel:+1-(404)-555-0101\"/>"
            + "<transfer name=\"invalid\" dest=\"tel:555.0102\"/>"
            + "<transfer name=\"noanswer\" dest=\"tel:5550103\"/>"
            + "<transfer name=\"ok\" dest=\"sip://5550104\"/>"
            + "<transfer name=\"gone\" dest=\"tel:5550103\"/>"
            + "<block><exit namelist=\"busy invalid noanswer ok gone\"/></block></form>");
        VoiceBrowserDialogImpl.Result result = Engine.run(new MediaChannel(call, null), url);
        // after the transfer to 5550104 the call has left: a failure then counts as near end disconnect
        assertEquals("{busy=busy, gone=near_end_disconnect, invalid=invalid, noanswer=noanswer, ok=success}",
            new TreeMap(result.getCollectedVariables()).toString());
    }

    @Test(timeout = 30000)
    public void disconnectHangsUpTheCall() throws Exception {
        Engine.Transcript t = new Engine.Transcript();
        // The call and the channel write into the same transcript, so the exact-string assertion
        // below holds only if the disconnect produces that single line.
        Call call = new Call("1000", "2000", t.out);
        String url = Engine.document("disconnect.vxml", "<form>"
            + "<catch event=\"connection.disconnect.hangup\"><exit expr=\"'hung up'\"/></catch>"
            + "<block><disconnect/></block></form>");
        VoiceBrowserDialogImpl.Result result = Engine.run(new MediaChannel(call, t.out), url);
        // The disconnect raises connection.disconnect.hangup, whose catch exits with 'hung up',
        // and the call is then no longer active.
        assertEquals("hung up", result.getExitExpression());
        assertEquals("call 1000 -> 2000: disconnected\n", t.toString());
        assertFalse(call.isActive());
    }
}
