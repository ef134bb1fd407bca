package com.cisco.voicebrowser.util;

/**
 * One name and its value, as handed out by Params.elements(). The fields are read directly.
 */
public class NameValuePair {

    public String name;
    public Object value;

    public NameValuePair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String toString() {
        return name + "=" + value;
    }
}
