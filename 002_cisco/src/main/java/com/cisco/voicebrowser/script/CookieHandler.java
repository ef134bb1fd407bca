/*
 * Rhino host object for cookie access from script: each jsFunction_ method forwards to the Browser
 * given to the constructor. Those methods need jsConstructor to have set the browser first.
 */
package com.cisco.voicebrowser.script;

import com.cisco.voicebrowser.browser.Browser;

import org.mozilla.javascript.ScriptableObject;

public class CookieHandler extends ScriptableObject {
    private static final long serialVersionUID = -1258907911668740305L;
    Browser browser = null;

    public void jsConstructor(Object br) {
        System.out.println("CookieHandler -- jsConstructor");
        // The argument must be a Browser or the cast throws ClassCastException.
        this.browser = (Browser)br;
    }

    public void jsFunction_setCookie(String key, String value, String domain) {
        this.browser.setCookie(key, value, domain);
    }

    public String jsFunction_getCookie(String key) {
        return this.browser.getCookie(key);
    }

    public void jsFunction_deleteCookie(String key) {
        this.browser.deleteCookie(key);
    }

    public String getClassName() {
        return "CookieHandler";
    }
}
