package com.cisco.voicebrowser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBEvent;
import com.cisco.voicebrowser.text.TextContainerImpl;

/** CSS2 times, namelists and audio durations as the traversers use them. */
public class VBUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void css2TimesInMillisecondsAndSeconds() {
		assertEquals(250.0, VBUtils.parseCSS2Time("250ms"), 0.0);
		assertEquals(2500.0, VBUtils.parseCSS2Time(" 2.5s "), 0.0);
		assertEquals(500.0, VBUtils.parseCSS2Time(".5s"), 0.0);
		assertEquals(3000.0, VBUtils.parseCSS2Time("3s", 7.0), 0.0);
	}

	@Test
	public void malformedCss2TimesThrowOrGiveTheDefault() {
		for (String bad : new String[] { "5", "-1s", "5 s", "5min", "1e3ms", "s", "", null }) {
			try {
				VBUtils.parseCSS2Time(bad);
				fail("no NumberFormatException for " + bad);
			} catch (NumberFormatException expected) {
			}
			assertEquals(7.0, VBUtils.parseCSS2Time(bad, 7.0), 0.0);
		}
	}

	@Test
	public void undeclaredNameOfANamelistIsASemanticError() throws Exception {
		File in = tmp.newFile("in.txt");
		TextContainerImpl ct = (TextContainerImpl) TextContainerImpl.getInstance();
		ct.init(this, new String[] { "/i", in.getPath(), "/o", new File(tmp.getRoot(), "out.txt").getPath() });
		VBContext ctx = new VBContext(0L, null, "u1");
		ctx.enter();
		try {
			ctx.getScript().declareVar("a", "x");
			VBUtils.makeParams(ctx, "a nosuch");
			fail("no event for an undeclared name");
		} catch (VBEvent e) {
			assertEquals("error.semantic", e.getEventType());
		} finally {
			ctx.exit();
			ct.destroy();
		}
	}

	/** A Sun audio file whose header leaves the data size open, as one written while streaming has it. */
	@Test
	public void durationOfAudioWithoutLengthIsEstimatedAndOfOtherFilesIsZero() throws Exception {
		ByteBuffer au = ByteBuffer.allocate(24 + 16000);
		// magic ".snd", header size, data size unknown (~0), 16-bit linear, 8000 Hz, mono; then 1 s of samples
		au.putInt(0x2e736e64).putInt(24).putInt(-1).putInt(3).putInt(8000).putInt(1);
		File file = tmp.newFile("open.au");
		Files.write(file.toPath(), au.array());
		// the estimate counts the 24 header bytes as samples (1.5 ms)
		assertEquals(1000, VBUtils.getAudioFileDuration(file), 5);
		File text = tmp.newFile("notes.wav");
		Files.write(text.toPath(), "not audio at all".getBytes("US-ASCII"));
		assertEquals(0, VBUtils.getAudioFileDuration(text));
	}
}
