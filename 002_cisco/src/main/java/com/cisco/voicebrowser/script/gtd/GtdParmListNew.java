/*
 * A parameter list that grows on read: reading the element just past the end appends an empty,
 * writable parameter of the list's type and returns it.
 */
package com.cisco.voicebrowser.script.gtd;

import org.mozilla.javascript.Scriptable;

public class GtdParmListNew extends GtdParameterList {

	private static final long serialVersionUID = 2004745397608554676L;

	public GtdParmListNew(EGtdParameter parmType) {
		super(parmType);
	}

	@Override
	public Object get(int index, Scriptable start) {
		Object value = super.get(index, start);

		if (value != Scriptable.NOT_FOUND) {
			return value;
		}

		// only the next free index creates a new entry
		int currCount = getInstanceCount();
		// With instance_count 2, reading index 2 creates an element; reading index 5 does not.
		if (index != currCount) {
			return Scriptable.NOT_FOUND;
		}

		EGtdParameter parmType = getParmType();
		GtdParameter newParm = new GtdParameter(parmType);

		// Added writable, so scripts can set fields on the new entry.
		add(newParm, false);

		return newParm;
	}
}
