/*
 * One cookie parsed from a Set-Cookie header, with name, value, domain, path, secure flag and
 * expiry. The constructor rejects names that are not HTTP tokens or that equal a reserved
 * attribute keyword. It defaults the domain to the request host and the path to the request file.
 * Expiry comes either from a max-age counted from createTime or from a parsed RFC 1036 date, and
 * expired() compares it with the current clock. appendHeaderValue writes the name=value form used
 * in a Cookie request header, and toString adds the attributes for display.
 */
package com.cisco.voicebrowser.browser;

import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Cookie is a container class for a single set-cookie: header.
 * It returns cookie values suitable for the cookie: header
 * of HTTP protocol.
 */
public class Cookie implements Serializable {

    public Cookie (String name, String value, URL reqURI)
	throws ParseException
    {
        if (name == null  || name.length() == 0){
            throw new ParseException ("No cookie name");
		}
        // isToken fails on control characters, non-ASCII and separators, so "a b" or "a=b" are
        // refused. isKeyword lower-cases first, so "Path" is refused too.
        if (! isToken(name) || isKeyword(name)) {
            throw new ParseException ("Illegal cookie name: "+name);
		}
        this.name = name;
        this.value = value;
        domain = reqURI.getHost();
		maxAge = -1;
		// getFile keeps any query string, so a request for "/app/main.vxml?x=1" gives that whole
		// text as the default path.
		path = reqURI.getFile();
		secure = false;
        expires = null;
        // createTime is the base for setMaxAge. setCreateTime therefore affects later setMaxAge
        // calls only, not an expiry already computed.
        createTime = System.currentTimeMillis();
    }

    public void setCreateTime(long createTime) {
		this.createTime = createTime;
    }
    
    public String getName () {
		return name;
    }
    
    public void setValue(String value) {
		this.value = value;
    }
    
    public String getValue () {
		return value;
    }

    public void setDomain(String domain) {
		this.domain = domain;
    }
    
    /**
     * return the domain value set in the cookie.
     * @return the domain value
     **/
    public String getDomain () {
		return domain;
    }

    /**
     * @param seconds the cookie lifetime in seconds.
     * Set expires to seconds after the creation time; a negative
     * value clears the expiry.
     **/
    public void setMaxAge(int seconds) {
		maxAge = seconds;
		if (maxAge < 0) {
			expires = null;
		} else if (maxAge == 0) {
			// A max-age of zero expires at the creation instant, so expired() is already true and
			// CookieSet drops any stored cookie with the same name and domain.
			expires = new Date(createTime);
		} else {
			// For example, 30 seconds gives createTime + 30000 ms. The long literal keeps the
			// product from overflowing int once seconds exceed 2147483.
			expires = new Date(createTime + maxAge*1000L);
		}
    }

    /**
     * Parses the expiry date in RFC 1036 format; an empty value
     * clears the expiry.
     */
    public void setExpires(String value)
		throws java.text.ParseException
    {
		if (value.equals("")) {
			expires = null;
			return;
		}
		try {
		    // The date is read as a full day name, dd-MMM-yyyy, HH:mm:ss and a zone, in the US
		    // locale. A NumberFormatException or ArrayIndexOutOfBoundsException from the parser
		    // clears the expiry, while a java.text.ParseException reaches the caller.
		    expires = rfc1036Format.parse(value);
		} catch (NumberFormatException e) {
	    	expires = null;
		} catch (ArrayIndexOutOfBoundsException e) {
	    	expires = null;
		}
    }
    
    public int getMaxAge () {
		return maxAge;
    }

    public void setPath(String uri) {
		path = uri;
    }
    
    public String getPath () {
		return path;
    }

    public void setSecure(boolean flag) {
		secure = flag;
    }

    public boolean getSecure () {
		return secure;
    }

    public boolean expired() {
		if (expires == null) return false;
		// A cookie counts as expired at the very millisecond of its expiry, not only after it.
		return (System.currentTimeMillis() >= expires.getTime());
    }

    /**
     * append: name=value
     */
    public StringBuffer appendHeaderValue(StringBuffer buf) {
		return buf.append(name).append("=").append(value);
    }

    public String toString () {
		// The capacity is only a starting size, and the buffer grows if the attributes need more
		// room.
		StringBuffer buf = new StringBuffer(name.length() + value.length() + 17 );
		appendHeaderValue(buf);
		if (path != null && path.length() > 0)
	    	buf.append(";Path=").append(path);
		if (domain != null && domain.length() > 0)
			buf.append(";Domain=").append(domain);
		if (secure)
	    	buf.append(";secure");
		if (expires != null)
	    	buf.append(";").append(expires.toString());
		if (expired())
			buf.append("[expired]");
		return buf.toString();
    }

    /*
     *->Data
     */
    private String name;		// field-name
    private String value;		// field-value
    private long createTime;
    private Date expires;
    private boolean secure;
    private String path;		// field-value or file of uri
    private String domain;		// field-value or hostof(uri)
    private int maxAge;			// <0=>null, 0=>now, >0=>seconds

    private static SimpleDateFormat rfc1036Format
		= new SimpleDateFormat("EEEEEEEEE, dd-MMM-yyyy HH:mm:ss z",
							Locale.US);
	static {
		TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
		// The formatter is static and shared by every Cookie, and the GMT zone is set once in this
		// initializer for zone-less parsing.
		rfc1036Format.setTimeZone(GMT_ZONE);
	}

    public static boolean isKeyword(String name) {
		name = name.toLowerCase();
		return name.compareTo("comment") == 0 ||
			name.compareTo("discard") == 0 ||
			name.compareTo("domain") == 0 ||
			name.compareTo("expires") == 0 ||
			name.compareTo("max-age") == 0 ||
			name.compareTo("path") == 0 ||
			name.compareTo("secure") == 0 ||
			name.compareTo("version") == 0
		;
    }

    private static final String tspecials = "()<>@,;:\\\"/[]?={} \t";
    private boolean isToken(String value) {
		int len = value.length();
		for (int i=0; i < len; i++) {
			char c = value.charAt(i);
			// Only characters 0x20 to 0x7e pass, and then only if they are not in tspecials, which
			// includes the space and the tab.
			if (c < 0x20 || c >= 0x7f || tspecials.indexOf(c) != -1) {
				return false;
			}
		}
		return true;
    }
}
