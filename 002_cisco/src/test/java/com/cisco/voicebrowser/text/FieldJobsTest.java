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
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "maybe", "", "yes", "");
		assertTrue(out, out.contains("#[field1@field.grammar] grammar: yes,no"));
		int nomatch = out.indexOf("Log:       nomatch");
		int noinput = out.indexOf("Log:       noinput");
		int answer = out.indexOf("Log:       answer=yes");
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
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "tea", "true", "1234", "");
		assertTrue(out, out.contains("] option: 1 coffee 2 tea"));
		assertTrue(out, out.contains("] type: boolean"));
		assertTrue(out, out.contains("] type: digits"));
		assertTrue(out, out.contains("Log:       t true 1234\nFinish"));
	}
}
