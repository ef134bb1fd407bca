/*
 * Tests menus, moves by goto, submit and link between documents that share a root application, and
 * subdialogs with params and a returned namelist, all through the console browser. Each test
 * writes its documents into the temporary folder, types the first path and the answers, and checks
 * the printed fetches, grammars and logs.
 */
package com.cisco.voicebrowser.text;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Menus, moves between dialogs and documents, subdialogs (J4, J5, J6). */
public class NavigationJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void menuNumbersItsChoicesAndGoesToTheChosenForm() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "j4.vxml", ConsoleRun.vxml(
				"<menu id=\"m\" dtmf=\"true\"><prompt>Say <enumerate/></prompt>"
				+ "<choice next=\"#s\">sports</choice><choice next=\"#n\">news</choice>"
				+ "<nomatch>Choose <enumerate>For <value expr=\"_prompt\"/> press <value expr=\"_dtmf\"/>.</enumerate>"
				+ "<reprompt/></nomatch></menu>"
				+ "<form id=\"s\"><block><log>sports</log></block></form>"
				+ "<form id=\"n\"><block><log>news</log></block></form>"));
		// "weather" is not a choice, so the nomatch handler enumerates the choices; "2" is the
		// DTMF key of the second choice, news.
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "weather", "2", "");
		// With dtmf="true" each choice gets two grammars, its text and its number, so two choices
		// list four grammars.
		assertTrue(out, out.contains("#[choice1@field.grammar] grammar: sports\n"
				+ "          #[choice2@field.grammar] grammar:  1\n"
				+ "          #[choice3@field.grammar] grammar: news\n"
				+ "          #[choice4@field.grammar] grammar:  2\n"));
		// The enumerate body is repeated for each choice, with _prompt set to the choice's text
		// and _dtmf to its key.
		assertTrue(out, out.contains("Play:     Choose For sports press 1 . For news press 2 . \n"));
		assertTrue(out, out.contains("Log:       news\nFinish"));
	}

	@Test
	public void gotoSubmitAndLinkKeepTheApplicationScopeOfTheRoot() throws Exception {
		File dir = tmp.getRoot();
		String app = "application=\"root.vxml\"";
		ConsoleRun.write(dir, "root.vxml", ConsoleRun.vxml("<var name=\"g\" expr=\"'hi'\"/>"
				+ "<link next=\"d.vxml\"><grammar root=\"r\"><rule id=\"r\">leave</rule></grammar></link>"));
		File a = ConsoleRun.write(dir, "a.vxml", ConsoleRun.vxml(app,
				"<form><block><assign name=\"application.g\" expr=\"'set'\"/><goto next=\"b.vxml\"/></block></form>"));
		ConsoleRun.write(dir, "b.vxml", ConsoleRun.vxml(app,
				"<form><block><log expr=\"'b ' + application.g\"/></block><field name=\"f\">"
				+ "<grammar root=\"r\"><rule id=\"r\">stay</rule></grammar>"
				+ "<filled><submit next=\"c.vxml\" namelist=\"f\"/></filled></field></form>"));
		ConsoleRun.write(dir, "c.vxml", ConsoleRun.vxml(app,
				"<form><field name=\"h\"><grammar root=\"r\"><rule id=\"r\">x</rule></grammar></field></form>"));
		ConsoleRun.write(dir, "d.vxml", ConsoleRun.vxml("<form><block><log expr=\"'d ' + typeof g\"/></block></form>"));
		// "stay" fills the field in b.vxml, whose filled submits to c.vxml; "leave" then matches
		// the root's link while c.vxml waits, which goes to d.vxml.
		String out = ConsoleRun.run(dir, a.getAbsolutePath(), "stay", "leave", "");
		String base = dir.toURI().toString();
		// The root is fetched before a.vxml's form runs, and b.vxml reads application.g as "set",
		// so the root's scope lasted through the goto.
		assertTrue(out, out.contains("Fetch:    " + base + "root.vxml\nFetch timeout for GET 300000 ms\n"
				+ "Fetch:    " + base + "b.vxml\nLog:       b set\n"));
		assertTrue(out, out.contains("#[link1@application.grammar] grammar: leave"));
		// submit appends its namelist to the URL as a query string.
		assertTrue(out, out.contains("Fetch:    " + base + "c.vxml?f=stay\n"));
		// d.vxml names no application, so the root's variable g is no longer defined there.
		assertTrue(out, out.contains("Fetch:    " + base + "d.vxml\nLog:       d undefined\nFinish"));
	}

	@Test
	public void subdialogTakesParamsAndReturnsItsNamelist() throws Exception {
		File dir = tmp.getRoot();
		File doc = ConsoleRun.write(dir, "j6.vxml", ConsoleRun.vxml(
				"<form><subdialog name=\"s\" src=\"sub.vxml\"><param name=\"p\" expr=\"'in'\"/>"
				+ "<filled><log expr=\"'got ' + s.r\"/></filled></subdialog></form>"));
		// The var p without an expr takes the param's value "in"; return hands r back, and the
		// caller reads it as s.r.
		ConsoleRun.write(dir, "sub.vxml", ConsoleRun.vxml(
				"<form><var name=\"p\"/><var name=\"r\" expr=\"p + '-out'\"/><block><return namelist=\"r\"/></block></form>"));
		String out = ConsoleRun.run(dir, doc.getAbsolutePath(), "");
		assertTrue(out, out.contains("sub.vxml\nLog:       got in-out\nFinish"));
	}
}
