/*
 * Holds the instances of one parameter type as script elements 0..n-1. nextIndex counts them and
 * is mirrored in the instance_count property. Instances parsed from text are added read-only;
 * copies are added writable. toString writes one line per instance, each led by the type name
 * unless the type is UNKNOWN.
 */
package com.cisco.voicebrowser.script.gtd;

import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import org.mozilla.javascript.PropertyException;

public class GtdParameterList extends ScriptableObjectImpl {
	private static final long serialVersionUID = 8135539148757810209L;

	private EGtdParameter parmType;
	private int nextIndex = 0;

	public GtdParameterList(EGtdParameter parmType) {
		this.parmType = parmType;
		put(IGtdConstants.INSTANCE_COUNT, this, nextIndex);
	}

	/** fieldList is like [FieldType, fields] */
	public GtdParameterList(EGtdParameter parmType, String fieldList) {
		this.parmType = parmType;
		addParameter(parmType, fieldList);
	}

	// copy constructor
	public GtdParameterList(GtdParameterList gtdParmList) {
		super();
		if (gtdParmList == null)
			return;

		parmType = gtdParmList.getParmType();
		// Each element is rebuilt with the GtdParameter copy constructor, so the copy holds new
		// parameter objects.
		int count = (Integer) gtdParmList.get(IGtdConstants.INSTANCE_COUNT);
		for (int i = 0; i < count; i++) {
			GtdParameter parm = (GtdParameter) gtdParmList.get(i, gtdParmList);
			GtdParameter newParm = new GtdParameter(parm);
			add(newParm, false);
		}
	}

	public void addParameter(EGtdParameter parmType, String fieldList) {
		GtdParameter parmObj = new GtdParameter(parmType, fieldList);
		add(parmObj, true);
	}

	protected void add(GtdParameter parmObj, boolean readOnly) {
		try {
			// The element is stored first and the count raised last, so instance_count never
			// includes a slot that put did not fill.
			put(nextIndex, this, parmObj);
			if (readOnly)
				setAttributes(nextIndex, this, READONLY);
			put(IGtdConstants.INSTANCE_COUNT, this, ++nextIndex);
		} catch (PropertyException e) {
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(IGtdConstants.EMPTY_STR);
		for (int i = 0; i < nextIndex; i++) {
			if (parmType != EGtdParameter.UNKNOWN)
				result.append(parmType.name());
			result.append(get(i, this).toString());
			// Lines are joined by CRLF with no trailing break; GtdObject appends its own.
			if (i != nextIndex - 1)
				result.append(IGtdConstants.NEW_LINE);
		}
		return result.toString();
	}

	public EGtdParameter getParmType() {
		return parmType;
	}

	public int getInstanceCount() {
		return nextIndex;
	}
}
