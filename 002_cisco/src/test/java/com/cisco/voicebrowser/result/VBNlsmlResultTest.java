/*
 * Checks that VBNlsmlResult.create turns NLSML text into a result whose grammar, input state and
 * n-best interpretations can be read back, using a live Rhino context. enter creates the context
 * and a scope chain before each test, and exit leaves the context after it, so no test sees
 * another's scope. Each test passes create either the text a TextVBNlsmlResultImpl prints for a
 * typed answer, or that text carrying a recognizer's document behind an "nlsml:" prefix. It then
 * reads the interpretations back by index.
 */
package com.cisco.voicebrowser.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import com.cisco.voicebrowser.script.InstanceSlot;
import com.cisco.voicebrowser.script.ScriptableObjectImpl;
import com.cisco.voicebrowser.text.TextVBNlsmlResultImpl;

/** VBNlsmlResult.create on the NLSML of the text browser and of a W3C/MRCP recognizer. */
public class VBNlsmlResultTest {
	private Context cx;
	private ScriptableObject global;
	/** a dialog-like scope below the global one, as the interpreter's current scope is */
	private Scriptable scope;

	@Before
	public void enter() throws Exception {
		// Context.enter binds a Rhino context to the current thread; the Context.exit in exit must
		// run after every test, or the thread keeps the context.
		cx = Context.enter();
		global = cx.initStandardObjects();
		// defineClass registers InstanceSlot as a script class on the global scope, so it can be
		// reached from the scope that create is given.
		ScriptableObject.defineClass(global, InstanceSlot.class);
		scope = cx.newObject(global);
		// With no prototype and the global scope as parent, names not found in scope are looked up
		// on the global by the scope chain, as in a nested dialog scope.
		scope.setPrototype(null);
		scope.setParentScope(global);
	}

	@After
	public void exit() {
		Context.exit();
	}

	/** What the text browser builds for a typed answer (its constructor is protected). */
	private static String typed(String grammar, String utterance) throws Exception {
		// The empty anonymous subclass is what reaches the protected constructor; its toString
		// gives the NLSML text that create parses.
		return new TextVBNlsmlResultImpl(grammar, utterance) { }.toString();
	}

	@Test
	public void typedUtteranceIsAVoiceInputOfFullConfidenceWithoutInstance() throws Exception {
		// "dtmf voice" is the input-modes value passed to create; a plain typed answer comes back
		// with grammar field1, confidence "100", input mode "voice" and no instance.
		VBNlsmlResult r = VBNlsmlResult.create(typed("field1", "new york"), "dtmf voice", cx, scope);
		assertEquals("field1", r.getGrammar());
		assertFalse(r.isNoInput() || r.isNoMatch());
		VBNlsmlResult.Interpretation ip = r.getInterpretationAt(0);
		assertEquals("new york", ip.getUtterance());
		assertEquals("100", ip.getConfidence());
		assertEquals("voice", ip.getInputmode());
		assertNull(ip.getInterpretation());
	}

	@Test
	public void w3cResultGivesNestedSlotObjectsInNBestOrder() throws Exception {
		String nlsml = "<?xml version=\"1.0\"?><result xmlns=\"urn:ietf:params:xml:ns:mrcpv2\" xmlns:ex=\"http://example.com/ex\">"
				+ "<interpretation grammar=\"session:trip\" confidence=\"0.85\"><input mode=\"speech\">first class to denver</input>"
				+ "<instance><ex:trip><ex:to>Denver</ex:to><ex:seat>first</ex:seat></ex:trip></instance></interpretation>"
				+ "<interpretation grammar=\"session:city\" confidence=\"0.40\"><input mode=\"speech\">first class to denmark</input>"
				+ "<instance>Denmark</instance></interpretation></result>";
		// The recognizer's document travels behind the "nlsml:" prefix of a typed utterance; the
		// result then takes its grammar, "session:trip", from the first interpretation and not
		// from "field1".
		VBNlsmlResult r = VBNlsmlResult.create(typed("field1", "nlsml:" + nlsml), "dtmf voice", cx, scope);
		assertEquals("session:trip", r.getGrammar());
		assertEquals(2, r.getInterpretations().size());
		VBNlsmlResult.Interpretation best = r.getInterpretationAt(0);
		assertEquals("0.85", best.getConfidence());
		// The NLSML input mode "speech" is reported as "voice".
		assertEquals("voice", best.getInputmode());
		assertTrue(best.getInterpretation() instanceof ScriptableObjectImpl);
		// Putting the instance into scope lets script walk it: r.trip.to and r.trip.seat read the
		// children of ex:trip without their prefix, giving "Denver first".
		scope.put("r", scope, best.getInterpretation());
		assertEquals("Denver first", Context.toString(cx.evaluateString(scope, "r.trip.to + ' ' + r.trip.seat", "t", 1, null)));
		assertEquals("0.40", r.getInterpretationAt(1).getConfidence());
		// An instance holding only text, with no child elements, comes back as the plain string
		// "Denmark" rather than as a slot object.
		assertEquals("Denmark", r.getInterpretationAt(1).getInterpretation());
	}
}
