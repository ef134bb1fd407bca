/*
 * Holds one parsed GTD parameter line as script properties named after its fields, and turns them
 * back into text. The line is split on commas. When the token count equals the type's field count
 * plus one for the leading name, each token is decoded by its field's type. Otherwise the text
 * after the first comma is kept whole under the default field. toString re-encodes the fields
 * without the leading name, which the owning list adds.
 */
package com.cisco.voicebrowser.script.gtd;

import com.cisco.voicebrowser.script.ScriptableObjectImpl;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class GtdParameter extends ScriptableObjectImpl {
	private static final long serialVersionUID = 3382771395871885620L;
	private EGtdParameter parmType;
	/**
	 * Fields stored through put, in the order they were first set; the copy constructor copies
	 * only these.
	 */
	private ArrayList<EGtdField> propList = new ArrayList<EGtdField>();

	public GtdParameter(EGtdParameter parmType) {
		super();
		this.parmType = parmType;
	}

	/** Accept fieldStr '[FieldType,fields]' */
	public GtdParameter(EGtdParameter parmType, String fieldStr) {
		super();
		this.parmType = parmType;

		String[] fieldList = fieldStr.split(IGtdConstants.PARM_SEPARATOR);
		// parmType is Unknown
		if (parmType == EGtdParameter.UNKNOWN) {
			defineReadOnlyProperty(EGtdField.DEFAULT.getName(), fieldStr);
			return;
		}

		List<EGtdField> fields = parmType.getFieldList();
		// String.split drops trailing empty tokens, so for a two-field type "ABC,1," yields two
		// tokens instead of three and is stored raw as "1," under the default field.
		if (fieldList.length != (fields.size() + 1)) {
			parseUnknownFields(fieldStr);
			return;
		}
		// Index 0 is the parameter name, so token i is decoded into field i-1.
		for (int i = 1; i < fieldList.length; i++) {
			parseKnownField(fieldList, fields, i);
		}
	}

	// copy constructor
	public GtdParameter(GtdParameter parm) {
		super();
		// A null source leaves parmType null and no fields defined.
		if (parm == null)
			return;

		parmType = parm.parmType;
		for (EGtdField field : parm.getPropList()) {
			Object value = parm.get(field.getName());
			definePermanentProperty(field.getName(), value);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(IGtdConstants.EMPTY_STR);
		// A known type whose text did not match its declared fields keeps that text unsplit
		// under the default field, so it is written back as ",text".
		Object defaultValue = get(EGtdField.DEFAULT.getName());
		if (parmType != EGtdParameter.UNKNOWN && defaultValue != Scriptable.NOT_FOUND
				&& !parmType.getFieldList().contains(EGtdField.DEFAULT)) {
			return IGtdConstants.PARM_SEPARATOR + defaultValue;
		}
		for (EGtdField field : parmType.getFieldList()) {
			if (parmType != EGtdParameter.UNKNOWN) {
				// For known types every field slot is preceded by a comma, even when empty: a
				// two-field type with only its first value set writes ",v1,". UNKNOWN values are
				// written without a separator.
				result.append(IGtdConstants.PARM_SEPARATOR);
			}
			Object fieldValue = get(field.getName());
			if (fieldValue != Scriptable.NOT_FOUND) {
				String value = field.getFieldType().encode(field, fieldValue);
				result.append(value);
			}
		}
		return result.toString();
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		super.put(name, start, value);

		// Only names that match an EGtdField are tracked, each once; other properties are still
		// stored.
		EGtdField field = EGtdField.getByName(name);
		if (field != null) {
			if (!propList.contains(field)) {
				propList.add(field);
			}
		}
	}

	public List<EGtdField> getPropList() {
		return (List<EGtdField>) propList.clone();
	}

	private void parseUnknownFields(String fieldStr) {
		int firstCommaIdx = fieldStr.indexOf(IGtdConstants.PARM_SEPARATOR);
		String fieldVal = IGtdConstants.EMPTY_STR;
		// Text without a comma leaves the default field empty; "ABC,x,y" keeps "x,y".
		if (firstCommaIdx != -1 && fieldStr.length() > firstCommaIdx) {
			fieldVal = fieldStr.substring(firstCommaIdx + 1, fieldStr.length());
		}
		defineReadOnlyProperty(EGtdField.DEFAULT.getName(), fieldVal);
	}

	private void parseKnownField(String[] fieldList, List<EGtdField> fields, int index) {
		EGtdField field = EGtdField.DEFAULT;
		// Falls back to the default field when the index points past the declared fields.
		if (fields.size() > (index - 1)) {
			field = fields.get(index - 1);
		}
		Object decodedVal = field.getFieldType().decode(field, fieldList[index]);
		defineReadOnlyProperty(field.getName(), decodedVal);
	}
}
