package com.cisco.wf.cache;

import com.cisco.wf.cache.trace._Trace_;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpCacheEntryValidator {

	public enum CacheEntryStatus {
		ENTRY_EXPIRED, ENTRY_VALID, ENTRY_REVALIDATE
	};

	/**
	 * Returned by getHeaderFieldDate for a missing or unparseable date, and stored by
	 * ExpiresHeader for an unparseable Expires value; code compares against it by equality.
	 */
	protected static final long HDR_EMPTY_NUM = -100000000;

	protected static final String HDR_DATE = "Date";
	protected static final String HDR_ETAG = "ETag";
	protected static final String HDR_EXPR = "Expires";
	protected static final String HDR_CACHE_CONTROL = "Cache-Control";
	protected static final String HDR_PRAGMA = "Pragma";

	/**
	 * A negative maxage sends validate() down the maxstale path, and a negative maxstale turns off
	 * the stale allowance in performStaleCheck().
	 */
	private int maxage;
	private int maxstale;

	private long resp_date; // Date header from response

	private Map reqHeaders; // Request Headers
	private Map respHeaders; // Response Headers

	/**
	 * Storage time of the entry. It is the age origin when the response has no usable Date, and
	 * the base for the Expires difference when Date is missing.
	 */
	private long cacheEntryTime;

	private CacheControlHeader cacheControl;
	private ExpiresHeader expires;
	private PragmaHeader pragma;

	private String uniqueId;

	public HttpCacheEntryValidator(int maxage, int maxstale,
			long cacheEntryTime, Map reqHeaders, Map respHeaders) {
		this.maxage = maxage;
		this.maxstale = maxstale;

		this.cacheEntryTime = cacheEntryTime;

		this.reqHeaders = reqHeaders;
		this.respHeaders = respHeaders;

		cacheControl = getCacheControlHeader();
		pragma = getPragmaHeader();
		expires = getExpiresHeader();

		resp_date = HttpCacheEntryValidator.getHeaderFieldDate(HDR_DATE,
				HDR_EMPTY_NUM, respHeaders);

		if (_Trace_.isDebugEnabled())
			_Trace_.debug("HttpCacheEntryValidator.HttpCacheEntryValidator() "
					+ toString());

		uniqueId = getUniqueId();
	}

	/**
	 * Uses the request's UNIQUEID value when it is a String and an empty string otherwise, so the
	 * trace calls always receive a non-null id.
	 */
	private String getUniqueId() {
		String uniqueId = "";

		if (reqHeaders == null)
			return uniqueId;

		Object objUniqueId = reqHeaders.get("UNIQUEID");

		if (objUniqueId == null)
			return uniqueId;

		if (objUniqueId instanceof String)
			uniqueId = (String) objUniqueId;

		return uniqueId;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("HttpCacheEntryValidator ->");

		buffer.append(" : maxage = " + maxage);
		buffer.append(" : maxstale = " + maxstale);
		buffer.append(" : cacheEntryTime = " + cacheEntryTime);

		buffer.append(" : CacheControHeader = " + cacheControl);
		buffer.append(" : Expiresheader = " + expires);
		buffer.append(" : PragmaHeader = " + pragma);
		buffer.append(" : Date = " + resp_date);

		return buffer.toString();
	}

	public long getMaxage() {
		return maxage;
	}

	public long getMaxstale() {
		return maxstale;
	}

	public long getResourceAge() {
		long age = 0;
		long date;

		date = getHeaderFieldDate(HDR_DATE, HDR_EMPTY_NUM, respHeaders);
		long currentTime = System.currentTimeMillis();

		if (_Trace_.isDebugEnabled()) {
			_Trace_.debug("HttpCacheEntryValidator.getResourceAge() Date = "
					+ new Date(date));
			_Trace_.debug("HttpCacheEntryValidator.getResourceAge() Current Time = "
					+ new Date(currentTime));
		}

		// A Date counts only if it parsed to a positive time before now; a missing Date yields the
		// negative HDR_EMPTY_NUM and a future one is ignored.
		if ((date > 0) && (date < currentTime)) {
			age = currentTime - date;
		}

		// Falls back to time since storage: with no Date and an entry stored 5000 ms ago, the age
		// is 5000.
		if (age <= 0)
			age = currentTime - cacheEntryTime;

		if (_Trace_.isDebugEnabled()) {
			_Trace_.debug("HttpCacheEntryValidator.getResourceAge() Resource age = "
					+ age);
		}

		return age;
	}

	public boolean isExpired() {
		long fLifeTime = getFreshnessLifeTime();
		long age = getResourceAge();

		if (_Trace_.isDebugEnabled()) {
			_Trace_.debug("HttpCacheEntryValidator.isExpired() Resource Freshness Life Time = "
					+ fLifeTime);
			_Trace_.debug("HttpCacheEntryValidator.isExpired() Resource Age = "
					+ age);
		}

		// A zero lifetime, as when no freshness information can be derived, makes any non-negative
		// age count as expired.
		return (fLifeTime <= age);
	}

	protected long getFreshnessLifeTime() {

		long fLifeTime = 0;
		long ccMaxAge = cacheControl.getMaxAge();

		// max-age takes precedence over s-maxage; both already arrive in milliseconds.
		if (ccMaxAge < 0)
			ccMaxAge = cacheControl.getsMaxAge();

		if (ccMaxAge >= 0) {
			fLifeTime = ccMaxAge;
		} else {
			long dateTime = getHeaderFieldDate(HDR_DATE, HDR_EMPTY_NUM,
					respHeaders);

			// Without a parseable Date, the storage time stands in as the base for the Expires
			// difference.
			if (dateTime == HDR_EMPTY_NUM)
				dateTime = cacheEntryTime;

			if (dateTime != HDR_EMPTY_NUM) {
				long expiresTime = expires.getExpires();

				// An absent Expires header leaves getExpires() at 0, which is below any positive
				// base, so that case reaches the maxage branch. Only an unparseable Expires equals
				// HDR_EMPTY_NUM and leaves the lifetime at 0.
				if (expiresTime != HDR_EMPTY_NUM) {
					if (dateTime < expiresTime) {
						// Example: a base of 1000000 and Expires of 1060000 give a lifetime of
						// 60000 ms.
						fLifeTime = expiresTime - dateTime;

						_Trace_.defaultDebug1(uniqueId,
								"HttpCacheEntryValidator.getFreshnessLifeTime() freshness[1] = "
										+ fLifeTime);

					} else {
						// An Expires at or before the base date falls back to the caller's maxage.
						fLifeTime = maxage;

						_Trace_.defaultDebug1(uniqueId,
								"HttpCacheEntryValidator.getFreshnessLifeTime() freshness[2] = "
										+ fLifeTime);
					}
				}
			}
		}

		return fLifeTime;
	}

	private CacheControlHeader getCacheControlHeader() {
		String ccHeader = getHeaderField(HDR_CACHE_CONTROL, respHeaders);
		CacheControlHeader cacheControl = CacheControlHeader.valueOf(ccHeader);

		return cacheControl;
	}

	private ExpiresHeader getExpiresHeader() {
		String eHeader = getHeaderField(HDR_EXPR, respHeaders);
		ExpiresHeader header = ExpiresHeader.valueOf(eHeader);

		return header;
	}

	private PragmaHeader getPragmaHeader() {
		String pHeader = getHeaderField(HDR_PRAGMA, reqHeaders);
		PragmaHeader header = PragmaHeader.valueOf(pHeader);

		return header;
	}

	/**
	 * Get the expiration time for this resource; always 0
	 */
	public long getExpiresTime() {
		long time = 0;

		return time;
	}

	/**
	 * convert an RFC date formated HTTP header field into a timestamp
	 * 
	 * @param name
	 * @param Default
	 * @param headers
	 */

	public static long getHeaderFieldDate(String name, long Default, Map headers) {
		// A missing header arrives as an empty string, which fails to parse, so Default is
		// returned.
		String dateString = getHeaderField(name, headers);

		try {
			return parseDate(dateString);
		} catch (ParseException e) {
			// dateString is improperly formatted
			return Default;
		}
	}

	/**
	 * get the textual value associated with the given named field
	 * 
	 * @param key
	 */
	private static String getHeaderField(String key, Map headers) {
		// Returns an empty string rather than null for a null map, a null or empty key, or a key
		// not in the map. A present value is cast to String.
		String retVal = "";

		if ((headers == null) || (key == null) || key.isEmpty())
			return retVal;

		if (headers.containsKey(key))
			retVal = (String) headers.get(key);

		return retVal;
	}

	/**
	 * returns the date value for this request as a long.
	 * 
	 * @param dateString
	 *            the RFC date formatted string
	 * @param defaultDate
	 *            the default value to use
	 */
	public static long getDateValue(String dateString, long defaultDate) {
		// Unlike getHeaderFieldDate, this takes the date text directly and returns defaultDate
		// both for null and for text that fails to parse.
		long retVal = defaultDate;

		if (dateString == null)
			return retVal;

		try {
			retVal = parseDate(dateString);
		} catch (ParseException e) {
			// dateString is improperly formatted
		}

		return retVal;
	}

	/**
	 * Parses an RFC formatted HTTP date using the US locale and the GMT
	 * time zone. " GMT" is appended when the string does not contain it.
	 * 
	 * @param dateString
	 * @throws ParseException
	 */
	private static long parseDate(String dateString) throws ParseException {
		// Get SimpleDataFormat for RFC compliant date patterns
		if(dateString.indexOf("GMT") == -1)
			dateString += " GMT";
		
		// Text without "GMT" has had " GMT" appended, so the z pattern always finds a zone. A new
		// formatter on each call means no SimpleDateFormat instance, which is not thread-safe, is
		// shared between callers.
		SimpleDateFormat rfc7231Format = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		
		TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
		rfc7231Format.setTimeZone(GMT_ZONE);

		return rfc7231Format.parse(dateString).getTime();
	}

	public boolean isCacheable() {
		boolean cacheable = false;

		// no-cache or no-store rules out storing whatever the max-age.
		if (cacheControl.isNoCache() || cacheControl.isNoStore())
			return cacheable;

		if ((getCacheControlMaxAge() > 0)
				&& (getFreshnessLifeTime() > 0 && !pragma.isNoCache()))
			cacheable = true;

		return cacheable;
	}

	/**
	 * max-age first and s-maxage as the fallback, in milliseconds; the result is negative when
	 * neither is present.
	 */
	private long getCacheControlMaxAge() {
		long age;

		age = cacheControl.getMaxAge();
		if (age < 0)
			age = cacheControl.getsMaxAge();

		return age;
	}

	/**
	 * validate the cache entry
	 * 
	 * The maxstale check is only valid for the case when age <= max-age
	 * specified
	 */
	public CacheEntryStatus validate() {
		CacheEntryStatus status = CacheEntryStatus.ENTRY_EXPIRED;

		if (_Trace_.isDebugEnabled())
			_Trace_.debug("HttpCacheEntryValidator.validate() ENTER");

		if (cacheControl.isNoStore()) {
			return status;
		} else if (cacheControl.isNoCache()) {
			return CacheEntryStatus.ENTRY_REVALIDATE;
		} else if (!cacheControl.isHeaderDefined()
				&& !expires.isHeaderDefined() && pragma.isNoCache()) {
			return CacheEntryStatus.ENTRY_REVALIDATE;
		} 

		if (_Trace_.isDebugEnabled()) {
			_Trace_.debug("HttpCacheEntryValidator.validate() maxage = "
					+ maxage);
			_Trace_.debug("HttpCacheEntryValidator.validate() maxstale = "
					+ maxstale);
		}

		// A non-negative caller maxage selects the age-limit path; otherwise only freshness and
		// maxstale decide.
		if (maxage >= 0) {
			status = validateMaxage();
		} else {
			status = validateMaxstale();
		}

		if (_Trace_.isDebugEnabled())
			_Trace_.debug("HttpCacheEntryValidator.validate() EXIT");

		return status;
	}

	private CacheEntryStatus validateMaxstale() {
		CacheEntryStatus status;

		if (isExpired()) {
			if (_Trace_.isDebugEnabled())
				_Trace_.debug("HttpCacheEntryValidator.validate() maxage not specified. resource expired");

			status = performStaleCheck();
		} else {
			if (_Trace_.isDebugEnabled())
				_Trace_.debug("HttpCacheEntryValidator.validate() maxage not specified. resource NOT expired");

			status = CacheEntryStatus.ENTRY_VALID;
		}

		return status;
	}

	private CacheEntryStatus validateMaxage() {
		long age = getResourceAge();
		int maxAge = cacheControl.getMaxAge();

		// The response's own max-age overrides the caller's maxage; s-maxage is not consulted on
		// this path.
		if (maxAge < 0)
			maxAge = maxage;

		_Trace_.defaultDebug1(uniqueId,
				"HttpCacheEntryValidator.validateMaxage() " + "age=" + age
						+ ";" + "maxage=" + maxAge);

		CacheEntryStatus status;

		// Example: max-age=60 gives 60000. An age of 45000 passes here and is below the 60000
		// lifetime, so the entry is valid.
		if (age <= maxAge) {
			if (isExpired()) {
				if (_Trace_.isDebugEnabled())
					_Trace_.debug("HttpCacheEntryValidator.validate() resource expired");

				status = performStaleCheck();
			} else {
				if (_Trace_.isDebugEnabled())
					_Trace_.debug("HttpCacheEntryValidator.validate() resource NOT expired");

				status = CacheEntryStatus.ENTRY_VALID;
			}
		} else {
			if (_Trace_.isDebugEnabled())
				_Trace_.debug("HttpCacheEntryValidator.validate() "
						+ "resource age (" + age + ") is more than maxage ("
						+ maxage + ").");

			// Past the age limit the entry is expired outright, without the maxstale allowance.
			status = CacheEntryStatus.ENTRY_EXPIRED;
		}

		return status;
	}

	private CacheEntryStatus performStaleCheck() {
		if (_Trace_.isDebugEnabled())
			_Trace_.debug("HttpCacheEntryValidator.performStaleCheck() ENTER");

		CacheEntryStatus status = CacheEntryStatus.ENTRY_EXPIRED;

		if (maxstale >= 0) {
			long age = getResourceAge();
			long freshnessTime = getFreshnessLifeTime();

			// Example: a lifetime of 60000, age 70000 and maxstale 15000 give a staleness of
			// 10000, which is under 15000, so the entry stays valid. A zero age or zero lifetime
			// never qualifies.
			if ((age > 0)
					&& (freshnessTime > 0)
					&& ((age - freshnessTime) < maxstale)) {

				status = CacheEntryStatus.ENTRY_VALID;
			}
		}

		if (_Trace_.isDebugEnabled())
			_Trace_.debug("HttpCacheEntryValidator.performStaleCheck() EXIT");

		return status;
	}

	// --------------- Inner Classes --------------- //

	/**
	 * Pragma header; only no-cache is recognized
	 */
	public static class PragmaHeader {

		boolean cacheable = true;	// Presence of no-cache prevents caching
		boolean headerDefined = true;

		public static PragmaHeader valueOf(String header) {
			return new PragmaHeader(header);
		}

		private PragmaHeader(String pragma) {
			parsePragmaHeader(pragma);

			if (_Trace_.isDebugEnabled())
				_Trace_.debug("PragmaHeader.PragmaHeader() " + toString());
		}

		public String toString() {
			StringBuffer buffer = new StringBuffer();

			buffer.append("PragmaHeader ->");

			buffer.append(" : no-cache = " + !cacheable);

			return buffer.toString();
		}

		private void parsePragmaHeader(String pragma) {
			if ((pragma == null) || pragma.isEmpty()) {
				headerDefined = false;
				return;
			}

			if (pragma.contains("no-cache")) {
				cacheable = false;
			}

		}

		public boolean isNoCache() {
			return !cacheable;
		}

		public boolean isHeaderDefined() {
			return headerDefined;
		}

	}

	public static class ExpiresHeader {

		/**
		 * Stays 0 when no Expires header was given and becomes HDR_EMPTY_NUM when the text cannot
		 * be parsed.
		 */
		long expires;
		boolean headerDefined = false;

		public ExpiresHeader(String header) {
			if (header != null && !header.isEmpty()) {
				headerDefined = true;
				parseExpiresHeader(header);
			}

			if (_Trace_.isDebugEnabled())
				_Trace_.debug("ExpiresHeader.ExpiresHeader() " + toString());
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();

			buffer.append("ExpiresHeader ->");
			buffer.append(" : Expires = " + new Date(expires).toString());

			return buffer.toString();
		}

		public static ExpiresHeader valueOf(String header) {
			return new ExpiresHeader(header);
		}

		private void parseExpiresHeader(String dateString) {
			try {
				this.expires = HttpCacheEntryValidator.parseDate(dateString);
			} catch (Exception e) {
				this.expires = HDR_EMPTY_NUM;
			}
		}

		public long getExpires() {
			return expires;
		}

		public boolean isHeaderDefined() {
			return headerDefined;
		}
	}

}
