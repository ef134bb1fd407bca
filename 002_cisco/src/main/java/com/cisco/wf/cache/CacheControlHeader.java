/*
 * Parses a Cache-Control header value into directive fields that callers read through getters. The
 * constructor splits the text on commas and splits each directive at "=". It passes the name and
 * optional value to every setter, and each setter acts only when the name matches its own
 * directive, ignoring case. Ages are stored in milliseconds, with -1 meaning the directive was
 * absent, and flags keep their defaults when absent. A null or empty header keeps every default
 * and clears headerDefined.
 */
package com.cisco.wf.cache;

import com.cisco.wf.cache.trace._Trace_;

import java.util.ArrayList;
import java.util.List;

public class CacheControlHeader {

	/**
	 * Both ages hold milliseconds after parsing. The validator treats any negative value as not
	 * set.
	 */
	private int maxAge = -1; // Max-Age=30
	private int sMaxAge = -1; // S-Maxage=60

	private boolean mustRevalidate = false; // Must-Revalidate

	private boolean noCache = false;// No-Cache OR No-Cache="Authorization"
	private boolean noStore = false;// No-Store

	/**
	 * Unlike the other flags this defaults to true, so it reads true even when the directive is
	 * absent.
	 */
	private boolean noTransform = true; // No-Transform

	private boolean _private = false; // Private OR Private="Max-Age"
	private boolean proxyRevalidate = false; // Proxy-Revalidate

	private boolean headerDefined = true; // FALSE if header is not available

	private List<String> noCacheFields = new ArrayList<String>();
	private List<String> privateFields = new ArrayList<String>();

	public static CacheControlHeader valueOf(String cacheControl) {
		return new CacheControlHeader(cacheControl);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("CacheControlHeader ->");

		buffer.append(" : max-age = " + maxAge);
		buffer.append(" : s-maxage = " + sMaxAge);
		buffer.append(" : must-revalidate = " + mustRevalidate);
		buffer.append(" : no-cache = " + noCache);
		buffer.append(" : no-store = " + noStore);
		buffer.append(" : no-transform = " + noTransform);
		buffer.append(" : privat = " + _private);
		buffer.append(" : proxy-revalidate = " + proxyRevalidate);

		return buffer.toString();
	}

	private CacheControlHeader(String cacheControl) {
		parseCacheControlHeader(cacheControl);

		if (_Trace_.isDebugEnabled())
			_Trace_.debug("CacheControlHeader.CacheControlHeader() "
					+ toString());
	}

	private void parseCacheControlHeader(String cacheControl) {
		if ((cacheControl == null) || cacheControl.isEmpty()) {
			headerDefined = false;
			return;
		}

		// Example: "max-age=30, must-revalidate" gives the directives "max-age=30" and "
		// must-revalidate"; after trimming, maxAge becomes 30000 and mustRevalidate true.
		String[] directives = cacheControl.split(",");

		for (String value : directives) {
			value = value.trim();

			// Only the part between the first and second "=" becomes the value. For "max-age="
			// split drops the empty trailing part, so values is null and max-age stays unset.
			String[] pairs = value.split("=");

			String name = pairs[0];
			String values = null;

			if (pairs.length > 1)
				values = pairs[1];

			// Every setter sees every directive, so a repeated directive is applied again and its
			// last valid occurrence wins; "max-age=30, max-age=60" ends with 60000.
			setMaxAge(name, values);
			setSMaxage(name, values);

			setMustRevalidate(name, values);
			setNoCache(name, values);

			setNoStore(name, values);
			setNoTransform(name, values);
			setPrivate(name, values);
			setProxyRevalidate(name, values);

			setNoCacheFields(name, values);
			setPrivateFields(name, values);
		}

	}

	private void setPrivateFields(String name, String values) {
		// TODO implementation

	}

	private void setNoCacheFields(String name, String values) {
		// TODO implementation
	}

	/**
	 * A bare directive sets the flag, an explicit true or false value is honoured, and any other
	 * value leaves the flag unchanged.
	 */
	private void setProxyRevalidate(String name, String values) {
		name = name.trim();

		try {
			if (name.equalsIgnoreCase("proxy-revalidate")) {
				if (values == null) {
					proxyRevalidate = true;
				} else if (values.equalsIgnoreCase("true")
						|| values.equalsIgnoreCase("false"))
					proxyRevalidate = Boolean.parseBoolean(values.trim());
			}

		} catch (NumberFormatException e) {
		}
	}

	private void setPrivate(String name, String values) {
		name = name.trim();

		try {
			if (name.equalsIgnoreCase("private")) {
				if (values == null)
					_private = true;
				else if (values.equalsIgnoreCase("true")
						|| values.equalsIgnoreCase("false"))
					_private = Boolean.parseBoolean(values.trim());
			}

		} catch (NumberFormatException e) {
		}
	}

	private void setNoTransform(String name, String values) {
		name = name.trim();

		try {
			if (name.equalsIgnoreCase("no-transform")) {
				if (values == null)
					noTransform = true;
				else if (values.equalsIgnoreCase("true")
						|| values.equalsIgnoreCase("false"))
					noTransform = Boolean.parseBoolean(values.trim());
			}

		} catch (NumberFormatException e) {
		}
	}

	private void setNoStore(String name, String values) {
		name = name.trim();

		try {
			if (name.equalsIgnoreCase("no-store")) {
				if (values == null)
					noStore = true;
				else {
					values = values.trim();

					if (values.equalsIgnoreCase("true")
							|| values.equalsIgnoreCase("false"))
						noStore = Boolean.parseBoolean(values.trim());
				}
			}

		} catch (NumberFormatException e) {
		}
	}

	private void setNoCache(String name, String values) {
		name = name.trim();

		try {
			// Only a bare no-cache or an explicit true/false value changes the flag; the field
			// form no-cache="Authorization" has a quoted value, so noCache keeps its prior value.
			if (name.equalsIgnoreCase("no-cache")) {
				if (values == null)
					noCache = true;
				else {
					values = values.trim();

					if (values.equalsIgnoreCase("true")
							|| values.equalsIgnoreCase("false"))
						noCache = Boolean.parseBoolean(values.trim());
				}
			}

		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Unlike the other flags, any value goes straight to parseBoolean, so a value other than
	 * "true" (case-insensitive) sets the flag false.
	 */
	private void setMustRevalidate(String name, String values) {
		name = name.trim();

		try {
			if (name.equalsIgnoreCase("must-revalidate")) {
				if (values != null)
					mustRevalidate = Boolean.parseBoolean(values.trim());
				else
					mustRevalidate = true;
			}

		} catch (NumberFormatException e) {
		}
	}

	private void setSMaxage(String name, String values) {
		name = name.trim();

		try {
			if (name.equalsIgnoreCase("s-maxage")) {
				// Seconds become milliseconds in long arithmetic and are clamped to the int range.
				// 60 gives 60000, while 3000000 would give 3000000000 and is clamped to
				// 2147483647. A non-numeric value throws NumberFormatException, which is caught,
				// so the previous value stays.
				if (values != null)
					sMaxAge = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Integer.parseInt(values.trim()) * 1000L));
			}

		} catch (NumberFormatException e) {
		}
	}

	private void setMaxAge(String name, String values) {
		name = name.trim();

		try {
			if (name.equalsIgnoreCase("max-age")) {
				// Same conversion as s-maxage: "max-age=30" stores 30000, and a negative value
				// such as -1 stores -1000, which the validator reads as unset.
				if (values != null)
					maxAge = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Integer.parseInt(values.trim()) * 1000L));
			}

		} catch (NumberFormatException e) {
		}
	}

	public int getMaxAge() {
		return maxAge;
	}

	public List<String> getNoCacheFields() {
		return noCacheFields;
	}

	public List<String> getPrivateFields() {
		return privateFields;
	}

	public int getsMaxAge() {
		return sMaxAge;
	}

	public boolean isMustRevalidate() {
		return mustRevalidate;
	}

	public boolean isNoCache() {
		return noCache;
	}

	public boolean isNoStore() {
		return noStore;
	}

	public boolean isNoTransform() {
		return noTransform;
	}

	public boolean isPrivate() {
		return _private;
	}

	public boolean isProxyRevalidate() {
		return proxyRevalidate;
	}

	public boolean isHeaderDefined() {
		return headerDefined;
	}

}
