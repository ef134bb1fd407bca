// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered store of typed dialog parameters. An empty parameter is a key held with a null value.
 */
public class DialogParameters {
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public DialogParameters() {
	}

	public synchronized void setParam(String key, Object value) {
		params.put(key, value);
	}

	public void setStringParam(String key, String value) {
		setParam(key, value);
	}

	public void setBooleanParam(String key, boolean value) {
		setParam(key, Boolean.valueOf(value));
	}

	public void setIntParam(String key, int value) {
		setParam(key, Integer.valueOf(value));
	}

	public void setFloatParam(String key, float value) {
		setParam(key, Float.valueOf(value));
	}

	public void setCharParam(String key, char value) {
		setParam(key, Character.valueOf(value));
	}

	public void setEmptyParam(String key) {
		setParam(key, null);
	}

	public synchronized Object getParam(String key) {
		return params.get(key);
	}

	public synchronized boolean containsParam(String key) {
		return params.containsKey(key);
	}

	/**
	 * True for an empty parameter and for an absent one.
	 */
	public synchronized boolean isNullParam(String key) {
		return params.get(key) == null;
	}

	/**
	 * Returns null when the parameter is absent or empty.
	 */
	public String getStringParam(String key) throws IncorrectParameterTypeException {
		Object value = getParam(key);
		if (value != null && !(value instanceof String)) {
			throw new IncorrectParameterTypeException("Parameter " + key + " is not a string: "
					+ value.getClass().getName());
		}
		return (String) value;
	}

	/**
	 * Returns false when the parameter is absent or empty.
	 */
	public boolean getBooleanParam(String key) throws IncorrectParameterTypeException {
		Object value = getParam(key);
		if (value == null) {
			return false;
		}
		if (!(value instanceof Boolean)) {
			throw new IncorrectParameterTypeException("Parameter " + key + " is not a boolean: "
					+ value.getClass().getName());
		}
		return ((Boolean) value).booleanValue();
	}

	/**
	 * Copies every parameter of this set into the target, replacing the target's values for the
	 * same keys.
	 */
	public void mergeParams(DialogParameters target) {
		Map<String, Object> copy;
		synchronized (this) {
			copy = new LinkedHashMap<String, Object>(params);
		}
		synchronized (target) {
			target.params.putAll(copy);
		}
	}

	/**
	 * Iterator over the keys, in insertion order.
	 */
	public synchronized Iterator getKeyIterator() {
		return new LinkedHashMap<String, Object>(params).keySet().iterator();
	}

	/**
	 * Iterator over the Map.Entry pairs, in insertion order.
	 */
	public synchronized Iterator getParameterIterator() {
		return new LinkedHashMap<String, Object>(params).entrySet().iterator();
	}

	public synchronized boolean isEmpty() {
		return params.isEmpty();
	}

	public synchronized void clear() {
		params.clear();
	}

	@Override
	public synchronized String toString() {
		return params.toString();
	}
}
