/*
 * Named values kept in insertion order in a LinkedHashMap, readable by name, as a live iterator of
 * entries, or as a snapshot Enumeration of NameValuePair objects.
 */
package com.cisco.voicebrowser.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class Params {

    private LinkedHashMap<String,Object> paramsMap =
        new LinkedHashMap<String,Object>();

    /**
     * Null values are refused here but accepted by set; putting an existing name replaces its
     * value but keeps its original position.
     */
    public void add(String name, Object value) {
        if (value == null) throw new NullPointerException("value cannot be null");
    	paramsMap.put(name, value);
    }

    public Object get(String name) {
    	return paramsMap.get(name);
    }

    public void set(String name, Object value) {
    	paramsMap.put(name, value);
    }

    private static class NVPairEnumeration implements Enumeration<NameValuePair> {

        List<NameValuePair> nvPairs;
        int counter = 0;

        /**
         * Copies every entry into a list when created, so later changes to the Params do not show
         * up in this enumeration.
         */
        NVPairEnumeration(LinkedHashMap<String,Object> mapParams) {
            nvPairs = new ArrayList<NameValuePair>(mapParams.size());
            for (Map.Entry<String, Object> entry : mapParams.entrySet()) {
                nvPairs.add(new NameValuePair(entry.getKey(), entry.getValue()));
            }
        }

        public boolean hasMoreElements() {
            return counter < nvPairs.size();
        }

        public NameValuePair nextElement() {
            if (counter >= nvPairs.size()) {
                throw new NoSuchElementException();
            }
            return nvPairs.get(counter++);
        }
    }

    public Enumeration<NameValuePair> elements() {
    	return new NVPairEnumeration(paramsMap);
    }

    /**
     * Unlike elements, this walks the map itself, so it sees changes made during iteration and is
     * subject to the map's rules on concurrent modification.
     */
    public Iterator<Map.Entry<String, Object>> iterator() {
    	return paramsMap.entrySet().iterator();
    }

    public int size() {
    	return paramsMap.size();
    }

    public String toString() {
        return paramsMap.toString();
    }
}
