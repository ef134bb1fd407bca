package com.cisco.voicebrowser.script.gtd;

/**
 * Constants without a body use the default decode and encode below. Every decode trims its input
 * first, so a null value throws NullPointerException.
 */
public enum EGtdFieldType {
    STRCOPY,
    DIGITCOPY,
    TELDIGITCOPY,

    ONECHAR_TO_INT {
        // implicit type = Integer
        @Override
        public Object decode(EGtdField f, String value) {
            try {
                // "3" decodes to Integer 3, and "1=3" does too. Text that is not a number comes
                // back unchanged as a String.
                return Integer.valueOf(removeTagInfo(value.trim()));
            } catch (NumberFormatException e) {
                return value; // not a number, leave it as String
            }
        }

        @Override
        public String encode(EGtdField f, Object value) {
            if (value instanceof Number) {
                int i = ((Number) value).intValue();
                // Values above 9 encode as the empty string. Negatives are not checked, so -1
                // gives "-1".
                if (i > 9) {
                    return "";
                } else {
                    return String.valueOf(i);
                }
            }
            return value.toString();
        }
    },
    TWOCHAR_TO_INT {
        // implicit type = Integer
        @Override
        public Object decode(EGtdField f, String value) {
            try {
                return Integer.valueOf(removeTagInfo(value.trim()));
            } catch (NumberFormatException e) {
                return value;
            }
        }

        @Override
        public String encode(EGtdField f, Object value) {
            String result = value.toString();
            if (value instanceof Number) {
                int i = ((Number) value).intValue();
                // Values above 99 encode as ""; the rest are padded to two digits, so 7 gives
                // "07".
                if (i > 99) {
                    result = "";
                } else {
                    result = String.format("%02d", i); // prefix leading 0's
                }
            }
            return result;
        }
    },

    ENUM_MAP {
        @Override
        public Object decode(EGtdField f, String value) {
            return f.getEnumValue(removeTagInfo(value.trim()));
        }

        @Override
        public String encode(EGtdField f, Object value) {
            return f.getEnumKey(value);
        }
    },

    // 1 byte is represented as 2 characters, so implicit ONECHAR_TO_HEX
    BINARY {
        @Override
        public Object decode(EGtdField f, String value) {
            return ParseUtil.fromHexString(removeTagInfo(value.trim()));
        }

        @Override
        public String encode(EGtdField f, Object value) {
            // Only String values are accepted; any other type throws ClassCastException.
            return ParseUtil.encodeHexString((String) value);
        }
    },
    THREECHAR_TO_INT,
    ONECHAR_TO_HEX,
    TWOCHAR_TO_HEX,
    KEYFIELD_MAP,

    COMPOUNDVAL_BEGIN,
    COMPOUNDVAL_END,

    // a value is a set of multiple sub-values, each in the format of
    // "{subval#ofValue}{separator}"
    MULTIVAL_BEGIN,
    MULTIVAL_END;

    private static final String EQUALS = "=";

    /**
     * the default decode doesn't perform any conversion, just remove sub-tag
     * info
     * 
     * @param f
     * @param value
     * @return the value without sub-tag info
     */
    public Object decode(EGtdField f, String value) {
        return removeTagInfo(value.trim());
    }

    /**
     * default encode converts number to String and any other object by calling it's
     * toString() method
     * 
     * @see EGtdFieldType#ONECHAR_TO_INT
     * @see EGtdFieldType#TWOCHAR_TO_INT
     * @see EGtdFieldType#ENUM_MAP
     * @param value
     *            - an object
     * @return String representation of the value
     */
    public String encode(EGtdField f, Object value) {
        if (value instanceof Number) {
            // Numbers are rounded to whole digits with no exponent, so 7.0 gives "7" and 7.6 gives
            // "8".
            return String.format("%.0f", ((Number) value).doubleValue());
        } else {
            return value.toString();
        }
    }

    /**
     * removeTagInfo method is ued to remove sub-tag info from the value. Some
     * of the tag values contains sub tag info as <tag> 1= value and 2= value
     * For core tag fields, we need to extract only value
     * 
     * @param s
     * @return the value part after the first '=', or s if it has none
     */
    public String removeTagInfo(String s) {
        // Only the text between the first and second '=' is kept. "1=5" gives "5" and "a=b=c"
        // gives "b". "1=" gives "" because split drops trailing empty parts.
        if (s.contains(EQUALS)) {
            String valArr[] = s.split(EQUALS);
            if (valArr.length > 1) {
                return valArr[1];
            } else
                return "";
        } else
            return s;
    }
}
