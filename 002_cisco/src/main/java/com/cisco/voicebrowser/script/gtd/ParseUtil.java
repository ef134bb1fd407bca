package com.cisco.voicebrowser.script.gtd;

/**
 * Hex conversions for BINARY fields: one character (one byte, ISO-8859-1) is written as two hex
 * digits, so "AB" and "4142" are each other's form.
 */
class ParseUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ParseUtil() {
    }

    /**
     * "4142" gives "AB". Upper and lower case digits are accepted. An odd length or a non-hex
     * digit throws NumberFormatException.
     */
    static String fromHexString(String hex) {
        int len = hex.length();
        if ((len % 2) != 0) {
            throw new NumberFormatException("odd number of hex digits: " + hex);
        }
        StringBuilder sb = new StringBuilder(len / 2);
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new NumberFormatException("not a hex string: " + hex);
            }
            sb.append((char) ((hi << 4) | lo));
        }
        return sb.toString();
    }

    /**
     * "AB" gives "4142". Only the low byte of each character is kept, as ISO-8859-1 does.
     */
    static String encodeHexString(String s) {
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            int b = s.charAt(i) & 0xFF;
            sb.append(HEX_DIGITS[b >> 4]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
