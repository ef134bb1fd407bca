/*
 * Starts the text container once, with an empty input file and an output path in a temporary
 * folder, and then builds separate VBContext objects to check three things. These are property
 * lookup across nested levels, the default values for empty caching attributes, and the event
 * handler counters kept per item. All tests share the container, which is destroyed after them.
 */
package com.cisco.voicebrowser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cisco.voicebrowser.text.TextContainerImpl;

/** Properties by level, caching attributes and event counters of a session's context. */
public class VBContextTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TextContainerImpl ct;

	@BeforeClass
	public static void container() throws Exception {
		ct = (TextContainerImpl) TextContainerImpl.getInstance();
		// "/i" names the input file, which newFile creates empty, and "/o" names the output file.
		ct.init(null, new String[] { "/i", tmp.newFile("in.txt").getPath(), "/o", new File(tmp.getRoot(), "out.txt").getPath() });
	}

	@AfterClass
	public static void destroy() {
		ct.destroy();
	}

	@Test
	public void innerLevelOverridesAPropertyUntilItIsExited() throws Exception {
		VBContext ctx = new VBContext(0L, null, "u1");
		// An unknown property gives the empty string.
		assertEquals("", ctx.getProperty("nosuchproperty"));
		ctx.enterLevel(2);
		ctx.setProperty("fetchtimeout", "9s");
		ctx.enterLevel(3);
		assertEquals("9s", ctx.getProperty("fetchtimeout"));
		ctx.setProperty("fetchtimeout", "11s");
		assertEquals("11s", ctx.getProperty("fetchtimeout"));
		ctx.exitLevel(3);
		assertEquals("9s", ctx.getProperty("fetchtimeout"));
		ctx.exitLevel(2);
		// With both levels left, fetchtimeout falls back to the "300s" the test expects at the
		// outer level.
		assertEquals("300s", ctx.getProperty("fetchtimeout"));
		// datamaxage is the browser's own property, kept by level like the others
		String dataMaxage = ctx.getProperty("datamaxage");
		ctx.enterLevel(3);
		ctx.setProperty("datamaxage", "0");
		ctx.exitLevel(3);
		// The datamaxage set at level 3 disappears with that level, so a data caching attribute
		// with no maxage takes the value read before.
		assertEquals(dataMaxage, ctx.getCachingAttr(null, null, "data").get("maxage"));
	}

	@Test
	public void emptyCachingAttributesTakeTheMaxageAndMaxstaleOfTheirType() throws Exception {
		VBContext ctx = new VBContext(0L, null, "u2");
		ctx.enterLevel(2);
		ctx.setProperty("documentmaxage", "60");
		ctx.setProperty("audiomaxstale", "30");
		// Given an empty maxage and no maxstale, a subdialog takes documentmaxage (60), and its
		// maxstale is expected to be "0" because documentmaxstale was never set.
		Hashtable subdialog = ctx.getCachingAttr("", null, "subdialog");
		assertEquals("60", subdialog.get("maxage"));
		assertEquals("0", subdialog.get("maxstale"));
		// An explicit maxage of "5" is kept, while the empty maxstale takes audiomaxstale (30).
		Hashtable audio = ctx.getCachingAttr("5", "", "audio");
		assertEquals("5", audio.get("maxage"));
		assertEquals("30", audio.get("maxstale"));
	}

	@Test
	public void eventCountsAreKeptPerItemAndClearedPerItem() throws Exception {
		VBContext ctx = new VBContext(0L, null, "u3");
		ctx.incEventHandlerCount("f", "error");
		ctx.incEventHandlerCount("f", "error.badfetch");
		ctx.incEventHandlerCount("f", "error");
		// the count of the event now being handled: one more than those handled before
		assertEquals(3, ctx.getEventHandlerCounts("f", "error"));
		assertEquals(2, ctx.getEventHandlerCounts("f", "error.badfetch"));
		// Counts are kept per item: "error" was never counted on item g, so g reports 1.
		assertEquals(1, ctx.getEventHandlerCounts("g", "error"));
		ctx.clearEventHandlerCounters("f");
		// Clearing item f sets its counts back, so "error" again reports 1.
		assertEquals(1, ctx.getEventHandlerCounts("f", "error"));
	}
}
