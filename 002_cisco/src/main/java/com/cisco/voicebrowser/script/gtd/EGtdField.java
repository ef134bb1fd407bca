/*
 * Names the fields that can appear inside a GTD parameter and binds each one to an EGtdFieldType
 * that decodes and encodes its text. ENUM_MAP fields also carry forward and reverse maps from
 * IGtdFieldEnum, which that type reaches through getEnumValue and getEnumKey. Other fields keep
 * empty maps. getByName turns a field's text name into its constant.
 */
package com.cisco.voicebrowser.script.gtd;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum EGtdField {
    NOA("noa", EGtdFieldType.TWOCHAR_TO_INT),
    CNI("cni", EGtdFieldType.ENUM_MAP, IGtdFieldEnum.CNI_MAP, IGtdFieldEnum.CNI_REV_MAP),
    NPI("npi", EGtdFieldType.ONECHAR_TO_INT),
    PI("pi", EGtdFieldType.ENUM_MAP, IGtdFieldEnum.PI_MAP, IGtdFieldEnum.PI_REV_MAP),
    SI("si", EGtdFieldType.ONECHAR_TO_INT),
    /**
     * '#' cannot be a constant name, so valueOf never yields NUMBER from it; getByName matches it
     * separately.
     */
    NUMBER("#", EGtdFieldType.TELDIGITCOPY),
    INFO("info", EGtdFieldType.STRCOPY),
    PD("pd", EGtdFieldType.ONECHAR_TO_INT),
    DAT("dat", EGtdFieldType.BINARY),
    DEFAULT("default", EGtdFieldType.STRCOPY);

    private String                   fieldName;
    private EGtdFieldType            fieldType;
    private Map<String, Integer>     enumMap    = new HashMap<String, Integer>();
    private Map<Integer, String>     reverseMap = new HashMap<Integer, String>();

    EGtdField(String name, EGtdFieldType type) {
        this.fieldName = name;
        this.fieldType = type;
    }

    EGtdField(String name, EGtdFieldType type, Map<String, Integer> map, Map<Integer, String> revMap) {
        this.fieldName = name;
        this.fieldType = type;
        this.enumMap = map;
        this.reverseMap = revMap;
    }

    public EGtdFieldType getFieldType() {
        return fieldType;
    }

    public String getName() {
        return fieldName;
    }

    public static EGtdField getByName(String name) {

        try {
            if (name == null) {
                return null;
            }
            // Upper-casing in the English locale makes 'noa' map to NOA under any default locale;
            // 'number' also reaches NUMBER here.
            return EGtdField.valueOf(name.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ex) {
            // the following is required for parsing, because of the '#' sign
            if (NUMBER.getName().equals(name)) {
                return NUMBER;
            }
            return null;
        }
    }

    public Integer getEnumValue(String key) {
        if (enumMap == null) {
            return null;
        }
        if (!enumMap.containsKey(key)) {
            // An unknown key falls back to the mapping for the empty string, or null if there is
            // none. Fields without a map always land here and get null.
            return enumMap.get("");
        }
        return enumMap.get(key);
    }

    public String getEnumKey(Object value) {
        if (value instanceof Number) {
            // intValue truncates, so a script number of 2.7 looks up key 2.
            int i = ((Number) value).intValue();
            if (reverseMap.containsKey(i)) {
                return reverseMap.get(i);
            }
        }
        // Non-numbers and numbers missing from the reverse map both encode as the empty string.
        return "";
    }
}
