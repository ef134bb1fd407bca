/*
 * Parses multi-line GTD text into a script object and can write it back out. Each line is
 * classified by its first comma-separated token. A message-type token becomes the message_type
 * property. Any other token picks a parameter type, and all lines of that type collect into one
 * GtdParameterList property. parameterList records property names in first-seen order, and
 * toString follows that order, so output is grouped by parameter rather than by input position.
 */
package com.cisco.voicebrowser.script.gtd;

import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.Scriptable;

public class GtdObject extends ScriptableObjectImpl {
	private static final long serialVersionUID = -7035067984586175171L;
	private ArrayList<String> parameterList = new ArrayList<String>();

	public GtdObject() {
		super();
	}

	/** Accept GTD String */
	public GtdObject(String gtdValue) {
		String[] gtdLines = gtdValue.split(IGtdConstants.NEW_LINE_REGEX);

		for (String line : gtdLines) {
			String[] parmList = line.split(IGtdConstants.PARM_SEPARATOR);
			// Only the first token decides what kind of line this is; trimming and English
			// upper-casing make " abc" and "ABC" the same key.
			String parmName = parmList[0].trim().toUpperCase(Locale.ENGLISH);
			if (parmName == null || parmName.isEmpty()) {
				continue;
			}
			if (EGtdMsgType.contains(parmName)) {
				defineReadOnlyProperty(IGtdConstants.MSG_TYPE, parmName);
				addParameter(IGtdConstants.MSG_TYPE);
			} else {
				EGtdParameter gtdParm = EGtdParameter.getValue(parmName);
				Object gtdParameterList = get(gtdParm.name());
				// An undefined property reads as NOT_FOUND, so the first line of a type creates
				// the list and later lines append to it; two such lines give instance_count 2.
				if (gtdParameterList == null || gtdParameterList == Scriptable.NOT_FOUND) {
					gtdParameterList = new GtdParameterList(gtdParm, line);
					defineReadOnlyProperty(gtdParm.name(), gtdParameterList);
					addParameter(gtdParm.name());
				} else {
					((GtdParameterList) gtdParameterList).addParameter(gtdParm, line);
				}
			}
		}
	}

	public List<String> getParameterList() {
		// The clone keeps callers from changing the order toString relies on.
		return (List<String>) parameterList.clone();
	}

	protected void addParameter(String parameter) {
		if (!parameterList.contains(parameter)) {
			parameterList.add(parameter);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(IGtdConstants.EMPTY_STR);
		for (String parameter : parameterList) {
			Object obj = get(parameter);
			result.append(obj.toString());
			if (IGtdConstants.MSG_TYPE.equals(parameter)) {
				// The message type writes only its name, so the comma after it is added here.
				result.append(IGtdConstants.PARM_SEPARATOR);
			}
			result.append(IGtdConstants.NEW_LINE);
		}
		return result.toString();
	}

	@Override
	public Object getDefaultValue(Class typeHint) {
		// Converting this object to a string in script yields the serialized GTD text.
		return toString();
	}
}
