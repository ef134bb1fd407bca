/*
 * Checks that the NLSML text a WFDTMFNlslmResult prints, read back by VBNlsmlResult.create with an
 * inputmodes value, gives the expected grammar, no-input and no-match flags and first
 * interpretation.
 */
package com.cisco.voicebrowser.wf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cisco.voicebrowser.result.VBNlsmlResult;

/** The DTMF adapter's NLSML as VBNlsmlResult.create reads it (empty instances: no script objects). */
public class WFDTMFNlslmResultTest {

	@Test
	public void matchIsADtmfInputOfTheGrammarWithFullConfidence() throws Exception {
		WFDTMFNlslmResult dtmf = new WFDTMFNlslmResult();
		// A match fills grammar and utterance, and the expected string shows it read as dtmf with
		// confidence 100, although inputmodes lists both dtmf and voice.
		dtmf.setResult("grammar2", "1234");
		VBNlsmlResult r = VBNlsmlResult.create(dtmf.toString(), "dtmf voice", null, null);
		assertEquals("grammar2", r.getGrammar());
		assertFalse(r.isNoInput() || r.isNoMatch());
		assertEquals("Interpretation[utterance=1234, confidence=100, inputmode=dtmf, interpretation=null]",
				r.getInterpretationAt(0).toString());
	}

	@Test
	public void noInputAndNoMatchAreFlaggedWithZeroConfidence() throws Exception {
		WFDTMFNlslmResult dtmf = new WFDTMFNlslmResult();
		// A result with nothing set reads as no input, not no match.
		VBNlsmlResult noInput = VBNlsmlResult.create(dtmf.toString(), "dtmf", null, null);
		assertTrue(noInput.isNoInput());
		assertFalse(noInput.isNoMatch());
		// an input without a mode takes the only mode the inputmodes property lists
		assertEquals("Interpretation[utterance=, confidence=0, inputmode=dtmf, interpretation=null]",
				noInput.getInterpretationAt(0).toString());
		// Setting a no-match on the same object turns the flags over: no match, not no input, with
		// the rejected digits as the utterance at confidence 0.
		dtmf.setNoMatch("99");
		VBNlsmlResult noMatch = VBNlsmlResult.create(dtmf.toString(), "dtmf voice", null, null);
		assertTrue(noMatch.isNoMatch());
		assertFalse(noMatch.isNoInput());
		assertEquals("Interpretation[utterance=99, confidence=0, inputmode=dtmf, interpretation=null]",
				noMatch.getInterpretationAt(0).toString());
	}
}
