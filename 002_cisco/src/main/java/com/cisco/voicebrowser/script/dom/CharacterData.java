/*
 * Wraps a W3C CharacterData node, the class NodeFactory picks for text, CDATA and comment nodes,
 * so scripts can read its data and length and take substrings. A DOMException from the DOM is
 * turned into a script-level throw. The code builds source text such as "throw new
 * DOMException(1)" and evaluates it in the script, so the script sees the DOMException class from
 * DOMExceptionConstants carrying the same numeric code.
 */
package com.cisco.voicebrowser.script.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;

import org.mozilla.javascript.JavaScriptException;
import org.w3c.dom.DOMException;

public class CharacterData extends Node {

    private static final long serialVersionUID = 7353760014222359325L;

    public static final String CLASS_NAME = "CharacterData";

    private transient JsScript script = null;

    private transient org.w3c.dom.CharacterData charData = null;

    private transient VBLog log = null;

    public CharacterData() {
    }

    /**
     * Create a new CharacterData given a real characterdata.
     * 
     * @param cd
     *            instance of CharacterData to wrap
     * @param scr
     *            the script instance.
     */
    public CharacterData(org.w3c.dom.CharacterData cd, JsScript scr, VBLog vbLog) {
        initCharacterData(cd, scr, vbLog);
    }

    @Override
    public void jsConstructor(Object o1, Object o2, Object o3) {
        initCharacterData((org.w3c.dom.CharacterData) o1, (JsScript) o2, (VBLog) o3);
    }

    protected void initCharacterData(org.w3c.dom.CharacterData cd, JsScript scr, VBLog vbLog) {
        this.charData = cd;
        this.script = scr;
        this.log = vbLog;
        this.initNode(cd, scr, vbLog);
    }

    public String jsGet_data() throws JavaScriptException {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("CharacterData::jsGet_data : charData.getData() - " + charData.getData());
        }

        String scriptString = null;
        try {
            return charData.getData();
        }
        catch (DOMException ex) {
            // ex.code is the DOM's short error code. For example, DOMSTRING_SIZE_ERR (2), raised
            // when the data is too long for a DOMString, gives "throw new DOMException(2)".
            scriptString = "throw new DOMException(" + ex.code + ")";
            script.evaluate(scriptString, -1);
            // Reached only if evaluating the throw statement returns normally, in which case the
            // getter yields null.
            return null;
        }

    }

    public int jsGet_length() {
        if (this.log.isEnabled(VBLog.XDEBUG1)) {
            this.log.trace("CharacterData::jsGet_length : charData.getLength() - " + charData.getLength());
        }

        return charData.getLength();
    }

    /**
     * Rhino converts the script's numeric arguments to int. Per DOM, a negative count or an offset
     * that is negative or past the length raises INDEX_SIZE_ERR. A count running past the end
     * stops at the end, so for data "voice", substringData(1, 10) returns "oice".
     */
    public String jsFunction_substringData(int offset, int count) throws JavaScriptException {
        String scriptString = null;
        try {
            // The trace sits inside the try, so a DOMException from the logged substringData call
            // is converted just like one from the returned call.
            if (this.log.isEnabled(VBLog.XDEBUG1)) {
                this.log.trace("CharacterData::jsFunction_substringData : offset - " + offset);
                this.log.trace("CharacterData::jsFunction_substringData : count - " + count);
                this.log.trace("CharacterData::jsFunction_substringData : charData.substringData() - " + charData.substringData(offset, count));
            }

            return charData.substringData(offset, count);
        }
        catch (DOMException ex) {
            scriptString = "throw new DOMException(" + ex.code + ")";
            script.evaluate(scriptString, -1);
            return null;
        }
    }

}
