/*
 * Turns a grammar ID and a typed utterance into an NLSML result string for the text dialog
 * service. Four exact utterances stand for recognition outcomes and make the constructor throw the
 * matching exception instead of producing a result. Text starting with the nlsml: prefix is passed
 * through as ready NLSML, and anything else is wrapped in an interpretation with confidence 100.
 */
package com.cisco.voicebrowser.text;

import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.RecLangNotSupportedException;
import com.cisco.dialogservices.RecNoInputException;
import com.cisco.dialogservices.RecNoMatchException;
import com.cisco.dialogservices.RecTooMuchSpeechException;

public class TextVBNlsmlResultImpl
{
    private static String NLSML_PREFIX = "nlsml:";
    private String grammar;
    private String nlsmlString;

  protected TextVBNlsmlResultImpl(String grammar, String utterance)
      throws DialogServicesException {
      this.grammar = grammar;
      nlsmlString = "";
      nlsmlString += "<?xml version=\"1.0\"?>\n<result grammar=\"" + grammar + "\">\n";
      // Comparisons are exact, so " ? " with spaces is not a no-match and is wrapped as ordinary
      // input.
      if (utterance.equals("")) {
	  nlsmlString += "  <interpretation>\n    <input mode=\"speech\">\n      <noinput/>\n    </input>\n    <instance/>\n  </interpretation>\n</result>";
	  throw new RecNoInputException();
      }
      if (utterance.equals("?")) {
	  nlsmlString += "  <interpretation>\n    <input mode=\"speech\">\n      <nomatch/>\n    </input>\n    <instance/>\n  </interpretation>\n</result>";
	  throw new RecNoMatchException();
      }
      if (utterance.equals("!")) {
	  nlsmlString += "  <interpretation>\n    <input mode=\"speech\">\n      <nomatch/>\n    </input>\n    <instance/>\n  </interpretation>\n</result>";
	  throw new RecLangNotSupportedException();
      }
      if (utterance.equals(".")) {
	  nlsmlString += "  <interpretation confidence=\"100\">\n    <input mode=\"speech\">\nlots of blah    </input>\n    <instance>\n    </instance>\n  </interpretation>\n</result>";
	  throw new RecTooMuchSpeechException();
      }
      if (utterance.trim().startsWith(NLSML_PREFIX)) {
	  // Example: "  nlsml: <result/> " becomes "<result/>", replacing the XML header built above.
	  nlsmlString = utterance.trim().substring(NLSML_PREFIX.length()).trim();
      }
      else {
	  // The utterance is inserted as is inside the input element.
	  nlsmlString += "  <interpretation confidence=\"100\">\n    <input mode=\"speech\">\n" +
	      utterance + "    </input>\n    <instance>\n    </instance>\n  </interpretation>\n</result>";
      }
  }
  
  public String getGrammar() {
      return grammar;
  }
  
  public String toString() {
      return nlsmlString;
  }
  
  public static class UnitTest
  {
  }
}
