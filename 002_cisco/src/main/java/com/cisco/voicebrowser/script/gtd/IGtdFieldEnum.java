/*
 * Lookup tables that turn single-character codes into integer codes and back. Each REV_MAP is the
 * exact inverse of its forward map, so encoding a decoded value gives back the original text.
 */
package com.cisco.voicebrowser.script.gtd;

import java.util.HashMap;
import java.util.Map;

public interface IGtdFieldEnum {
	public static final Map<String, Integer> CNI_MAP = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("u", 0);
			put("y", 1);
			put("n", 2);
			put("", 255);
		}
	};

	public static final Map<Integer, String> CNI_REV_MAP = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(0, "u");
			put(1, "y");
			put(2, "n");
			put(255, "");
		}
	};

	public static final Map<String, Integer> PI_MAP = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("u", 0);
			put("y", 1);
			put("n", 2);
			// PI_MAP accepts one code that CNI_MAP lacks, "0", which maps to 3.
			put("0", 3);
			put("", 255);
		}
	};

	public static final Map<Integer, String> PI_REV_MAP = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(0, "u");
			put(1, "y");
			put(2, "n");
			put(3, "0");
			put(255, "");
		}
	};
}
