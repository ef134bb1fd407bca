package com.cisco.voicebrowser;

import com.cisco.voicebrowser.util.Params;

/***
 * Exception thrown by <exit> tag
 */
public class ExitTagEvent extends ControlFlowEvent
{
    /**
     * Either field may be null: rVal when expr was empty, params according to what makeParams
     * returns for the namelist.
     */
    private Object rVal = null;
    private Params params = null;
    /***
     * Constructor
     *
     * @param rVal value of the expr attribute
     * @param params values of the namelist attribute
     */
    public ExitTagEvent (Object rVal, Params params)
    {
        this.rVal = rVal;
        this.params = params;
    }

    public Object getRVal ()
    {
        return rVal;
    }

    public Params getParams ()
    {
        return params;
    }

    /**
     * Null fields are left out of the text.
     */
    public String toString ()
    {
        StringBuffer s = new StringBuffer ("ExitTagEvent ").append (
                super.toString ());
        if (this.rVal != null)
        {
            s.append (" rVal=").append (rVal);
        }
        if (this.params != null)
        {
            s.append (" params=").append (params.toString ());
        }
        return s.toString ();
    }
}
