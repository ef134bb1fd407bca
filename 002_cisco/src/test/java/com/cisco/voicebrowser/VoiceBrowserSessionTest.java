/*
 * Writes a small VXML document and a one-line input file into a temporary folder, starts the text
 * container with them, and runs the document through VoiceBrowser.invokeVBSession. The test then
 * checks the namelist returned at exit. The container is destroyed in the finally block, so a
 * failed assertion does not leave it running.
 */
package com.cisco.voicebrowser;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cisco.voicebrowser.text.ConsoleRun;
import com.cisco.voicebrowser.text.TextCallControlImpl;
import com.cisco.voicebrowser.text.TextContainerImpl;
import com.cisco.voicebrowser.text.TextDialogServicesImpl;
import com.cisco.voicebrowser.util.NameValuePair;
import com.cisco.voicebrowser.util.Params;

/** A session through VoiceBrowser.invokeVBSession with the classes the console browser creates. */
public class VoiceBrowserSessionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sessionRunsToItsExitAndReturnsTheNamelist() throws Exception {
		File dir = tmp.getRoot();
		// n starts at 2, the block assigns n*3, and exit returns n, so the expected value is 6.
		File doc = ConsoleRun.write(dir, "s.vxml", ConsoleRun.vxml(
				"<var name=\"n\" expr=\"2\"/><form><block><assign name=\"n\" expr=\"n*3\"/><exit namelist=\"n\"/></block></form>"));
		File in = ConsoleRun.write(dir, "in.txt", "\n");
		TextContainerImpl ct = (TextContainerImpl) TextContainerImpl.getInstance();
		ct.init(this, new String[] { "/i", in.getAbsolutePath(), "/o", new File(dir, "out.txt").getAbsolutePath() });
		try {
			VoiceBrowser vb = new VoiceBrowser(0L, new TextCallControlImpl(), new TextDialogServicesImpl(), "");
			Params params = vb.invokeVBSession(doc.getAbsolutePath(), null);
			// The first element of the returned Params is expected to be the pair for n; its value
			// is compared as a Number.
			NameValuePair pair = (NameValuePair) params.elements().nextElement();
			assertEquals("n", pair.name);
			assertEquals(6, ((Number) pair.value).intValue());
		} finally {
			ct.destroy();
		}
	}
}
