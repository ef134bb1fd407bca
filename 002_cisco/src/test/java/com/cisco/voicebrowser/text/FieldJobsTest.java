/*
 * Checks how the console browser fills fields from typed answers: an inline grammar with nomatch
 * and noinput handlers, option lists and builtin types, a parameterized boolean, a form-level
 * filled with a namelist, and an unknown grammar scope. Each test writes a document, types its
 * path and then the answers, and finds pieces of the printed trace, in order where the order
 * matters.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Fields filled from typed answers (J2). */
public class FieldJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void inlineGrammarFillsTheFieldAfterNomatchAndNoinput() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "j2.vxml", ConsoleRun.vxml(
				"<form><field name=\"ans\"><prompt>Yes or no?</prompt>"
				+ "<grammar root=\"r\"><rule id=\"r\"><one-of><item>yes</item><item>no</item></one-of></rule></grammar>"
				+ "<nomatch><log>nomatch</log><reprompt/></nomatch><noinput><log>noinput</log><reprompt/></noinput>"
				+ "<filled><log expr=\"'answer=' + ans\"/></filled></field></form>"));
		// "maybe" is outside the grammar (nomatch), the empty line is silence (noinput), and "yes"
		// fills ans.
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "maybe", "", "yes", "");
		// The browser lists each active grammar under a generated name; the inline one-of is
		// printed as its items joined by commas.
		assertTrue(out, out.contains("#[field1@field.grammar] grammar: yes,no"));
		int nomatch = out.indexOf("Log:       nomatch");
		int noinput = out.indexOf("Log:       noinput");
		int answer = out.indexOf("Log:       answer=yes");
		// indexOf gives -1 for a missing line, so this chain also fails when any of the three
		// lines is absent.
		assertTrue(out, nomatch > 0 && noinput > nomatch && answer > noinput);
		assertTrue(out, out.contains("Log:       answer=yes\nFinish"));
	}

	@Test
	public void optionListAndBuiltinTypesGiveTheirValues() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "j3.vxml", ConsoleRun.vxml(
				"<form><field name=\"drink\"><option dtmf=\"1\" value=\"c\">coffee</option>"
				+ "<option dtmf=\"2\" value=\"t\">tea</option></field>"
				+ "<field name=\"ok\" type=\"boolean\"/><field name=\"pin\" type=\"digits\"/>"
				+ "<filled mode=\"all\"><log expr=\"drink + ' ' + (ok === true) + ' ' + pin\"/></filled></form>"));
		// "tea" matches an option's text and stores that option's value, "t"; "true" fills the
		// boolean field with a script true, which === checks; the digits field keeps "1234".
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "tea", "true", "1234", "");
		assertTrue(out, out.contains("] option: 1 coffee 2 tea"));
		assertTrue(out, out.contains("] type: boolean"));
		assertTrue(out, out.contains("] type: digits"));
		assertTrue(out, out.contains("Log:       t true 1234\nFinish"));
	}

	@Test
	public void parameterizedBooleanAndFilledNamelistOfWholeNames() throws Exception {
		File dir = tmp.getRoot();
		// A boolean type with parameters must still yield a script boolean, which typeof checks.
		File yesNo = ConsoleRun.write(dir, "yn.vxml", ConsoleRun.vxml("<form><field name=\"ok\" type=\"boolean?y=7;n=9\"/>"
				+ "<filled><log expr=\"'ok ' + (ok === true) + ' ' + typeof ok\"/></filled></form>"));
		File city = ConsoleRun.write(dir, "city.vxml", ConsoleRun.vxml(
				"<form><field name=\"ci\"><grammar root=\"r\"><rule id=\"r\">a</rule></grammar></field>"
				+ "<field name=\"city\"><grammar root=\"r\"><rule id=\"r\">b</rule></grammar></field>"
				+ "<filled mode=\"any\" namelist=\"city\"><log expr=\"'form filled ' + ci + ' ' + city\"/></filled></form>"));
		// Both documents run in one session: "true" answers yn.vxml, and then city.vxml gets "a"
		// for ci and "b" for city.
		String out = ConsoleRun.run(dir, yesNo.getAbsolutePath(), "true", city.getAbsolutePath(), "a", "b", "");
		assertTrue(out, out.contains("Log:       ok true boolean\nFinish"));
		// filling ci, whose name is a part of city, does not run the form's filled
		assertTrue(out, !out.contains("form filled a undefined"));
		assertTrue(out, out.contains("Log:       form filled a b\nFinish"));
	}

	@Test
	public void unknownGrammarScopeIsABadfetch() throws Exception {
		File dir = tmp.getRoot();
		// A grammar scope the browser does not support ends the document in error.badfetch, before
		// the field is visited.
		File doc = ConsoleRun.write(dir, "scope.vxml", ConsoleRun.vxml(
				"<form><grammar scope=\"bogus\" root=\"r\"><rule id=\"r\">yes</rule></grammar><field name=\"f\"/></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		assertTrue(out, out.contains("Event:    error.badfetch: Grammar scope = bogus not supported"));
	}
}
