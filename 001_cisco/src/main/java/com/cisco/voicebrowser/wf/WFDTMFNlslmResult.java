/*
 * Holds the outcome of one DTMF recognition and renders it as an XML result document. A new object
 * reports no input. setResult switches it to a match with a grammar and utterance, setNoMatch
 * switches it to no match, and toString builds the XML for whichever status was set last.
 */
package com.cisco.voicebrowser.wf;

/**
 * NLSLM result for DTMF grammar recognition.
 * Used to provide an XML result based on the status of a DTMF recognition.
 *
 */
public class WFDTMFNlslmResult
{
    static final int NO_INPUT = 0;
    static final int NO_MATCH = 1;
    static final int MATCH = 2;

    /**
     * Starts as NO_INPUT, so an object that is never set renders the noinput result.
     */
    private int Status = NO_INPUT;
    private String grammarID = null;
    private String utterance = null;

    public WFDTMFNlslmResult()
    {
    }

    public void setResult(String grammarID, String utterance)
    {
        this.grammarID = grammarID;
        this.utterance = utterance;
        Status = MATCH;
    }

    /**
     * The utterance is kept, but the noinput output never includes it.
     */
    public void setNoInput()
    {
        Status = NO_INPUT;
    }

    /**
     * grammarID keeps whatever an earlier setResult stored; only the match output uses it.
     */
    public void setNoMatch(String utterance)
    {
        this.utterance = utterance;
        Status = NO_MATCH;
    }

    /**
     * A match is the case where both isNoInput and isNoMatch are false.
     */
    public boolean isNoInput()
    {
        return(Status == NO_INPUT);
    }

    public boolean isNoMatch()
    {
        return(Status == NO_MATCH);
    }

    public String getUtterance()
    {
        return(utterance);
    }

    public String getGrammarID()
    {
        return grammarID;
    }

    @Override
    public String toString()
    {
        String result = new String();

        // The utterance is inserted verbatim, not XML-escaped, and a match always reports
        // confidence 100. For example, grammar "g1" with utterance "12" gives a result element
        // with grammar="g1" confidence="100" and "12 " inside the input element.
        switch(Status) {
            case NO_INPUT:
                result += "<result>"
                            + "   <interpretation>"
                            + "     <instance/>"
                            + "     <input>"
                            + "       <noinput/>"
                            + "     </input>"
                            + "   </interpretation>"
                            + " </result>";
                break;

            case NO_MATCH:
                result += "<result>"
                            + "  <interpretation>"
                            + "     <instance/>"
                            + "     <input mode=\"dtmf\">"
                            + "       <nomatch/> ";
                if(utterance != null) {
                    result += utterance + " ";
                }
                result +="    </input>"
                        + "   </interpretation>"
                        + " </result>";
                break;

            case MATCH:
                result += "<result grammar=\"" + grammarID + "\" confidence=\"100\">"
                        + "  <interpretation>"
                        + "     <instance/>"
                        + "     <input mode=\"dtmf\" confidence=\"100\"> ";
                if(utterance != null) {
                    result += utterance;
                    result += " ";
                }
                result += "    </input>"
                        + "   </interpretation>"
                        + " </result>";
                break;
        }

        return result;
    }
}
