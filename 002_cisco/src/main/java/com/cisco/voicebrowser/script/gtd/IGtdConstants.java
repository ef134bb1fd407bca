/*
 * String constants for GTD text: input lines split on LF or CRLF, output joined with CRLF, fields
 * separated by commas.
 */
package com.cisco.voicebrowser.script.gtd;

public interface IGtdConstants {

	public static final String EMPTY_STR = "";
	public static final String MSG_TYPE = "message_type";
	public static final String NEW_LINE_REGEX = "\\r?\\n";
	public static final String NEW_LINE = "\r\n";

	public static final String PARM_SEPARATOR = ",";
	public static final String INSTANCE_COUNT = "instance_count";
	public static final String GTD_KEY = "GTD_BODY";
}
