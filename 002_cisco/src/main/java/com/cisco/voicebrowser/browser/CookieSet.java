/*
 * A per-browser pool of cookies held in one Vector. processCookieHeader splits a Set-Cookie value
 * on ';', builds Cookies and checks the domain and path attributes against the request URL.
 * processCookie then stores each cookie, keyed by name and domain ignoring case: it replaces a
 * match, removes it when the new cookie has expired, and caps the pool at MAX_NUM.
 * buildCookieHeader prunes expired entries and joins the cookies that match a URL into a Cookie
 * header value. setCookie, getCookie and deleteCookie give script access by name.
 */
package com.cisco.voicebrowser.browser;

import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * CookieSet represents a cookie pool.
 */
public class CookieSet {

    private final static boolean COOKIE_ENABLE = true;
    /**
     * The 101st distinct live cookie is refused with a ParseException.
     */
    private final static int MAX_NUM  = 100;
    /**
     * Values longer than this are cut to their first 4096 characters.
     */
    private final static int MAX_SIZE = 4096; // maximum number of chars in cookie value

    private Vector cookies;

    private static class AvPair {
		public String attr;
		public String value;
		
		public void parse(String avPair) {
			// The split happens at the first '=' only. "a=b=c" gives attr "a" and value "b=c", and
			// "secure" gives attr "secure" with an empty value.
			int index = avPair.indexOf("=");
			if ( index < 0 ) {
				attr = avPair.trim();
				value = "";
			} else {
				attr = avPair.substring(0,index).trim();
				value = avPair.substring(index+1).trim();
			}
		}

		public void truncateValue(int max_size) {
			if ( value.length() > MAX_SIZE ) {
				value = value.substring(0, MAX_SIZE);
			}
		}
    }
    
    public CookieSet() {
		cookies = new Vector();
    }
    
    public void processCookieHeader(URL reqURI, String headerValue)
		throws ParseException
    {
		Cookie c;
		AvPair avPair = new AvPair();
		// Only ';' separates tokens, so commas stay inside a value and several cookies joined by
		// commas are read as one.
		StringTokenizer st = new StringTokenizer(headerValue,";");
		if ( ! st.hasMoreTokens() ) {
			throw new ParseException("processCookie: no cookie");
		} else {
			String kv = st.nextToken();
			avPair.parse(kv);
			avPair.truncateValue(MAX_SIZE);
			c = new Cookie(avPair.attr, avPair.value, reqURI);
		}
		while ( st.hasMoreTokens() ) {
			avPair.parse(st.nextToken());
			// Attribute names match without regard to case, while their values are used as
			// written.
			String attr = avPair.attr.toLowerCase();
			if ( attr.compareTo("comment") == 0 ) {
				// comments are not kept
			}
			else if ( attr.compareTo("discard") == 0 ) {
				// the pool lives for the session only, so the cookie is kept
			}
			else if ( attr.compareTo("domain") == 0 ) {
				// A domain that fails the match aborts the rest of the header with an exception.
				// Cookies already stored from earlier tokens of the same header stay in the pool.
				if ( ! domainMatches(reqURI.getHost(), avPair.value) ) {
					throw
					new ParseException("processCookie: domain does not match request host: "
									   +avPair.value);
				}
				c.setDomain(avPair.value);
			}
			else if ( attr.compareTo("expires") == 0 ) {
				setCookieWithExpires(avPair,c);
			}
			else if ( attr.compareTo("max-age") == 0 ) {
				setCookieWithMaxAge(avPair,c);
			}
			else if ( attr.compareTo("path") == 0 ) {
				// The path must be a prefix of the request file: for "/app/main.vxml", "/app" and
				// "/" pass and "/other" throws.
				setCookieWithPath(reqURI,avPair,c);
			}
			else if ( attr.compareTo("secure") == 0 ) {
				c.setSecure(true);
			}
			else if ( attr.compareTo("version") == 0 ) {
				// ignore it
			}
			else {
				// Any unrecognised attribute starts a new cookie. The current one is stored, then
				// the token becomes the new name=value, so "a=1; b=2" yields two cookies.
				processCookie(reqURI, c);
				avPair.truncateValue(MAX_SIZE);
				c = new Cookie(avPair.attr, avPair.value, reqURI);
			}
		}
		// Stores the last cookie, which is never stored inside the loop.
		processCookie(reqURI, c);
    }

    public void setCookieWithPath(URL reqURI, AvPair avPair, Cookie c)
		throws ParseException
    {
		String path = avPair.value;
		if ( ! reqURI.getFile().startsWith(path) ) {
			throw
			new ParseException("processCookie: path not prefix of request: "
							   +path);
		} else {
			c.setPath(avPair.value);
		}
    }

    public void setCookieWithMaxAge(AvPair avPair, Cookie c)
		throws ParseException
    {
		try {
			// A non-numeric value such as "abc" becomes this package's ParseException.
			int maxage = Integer.parseInt(avPair.value);
			c.setMaxAge(maxage);
		} catch (NumberFormatException e) {
			throw new ParseException(e.getMessage());
		}
    }

    public void setCookieWithExpires(AvPair avPair, Cookie c)
		throws ParseException
    {
		try {
			c.setExpires(avPair.value);
		} catch(java.text.ParseException e) {
			// unparseable date: clear the expiry
			try {
				// An unreadable date clears the expiry, so the cookie lasts as long as the pool.
				// An empty string makes setExpires return before parsing.
				c.setExpires("");
			} catch (java.text.ParseException e1) {
				throw new ParseException(e.getMessage());
			}
		}
    }

    /**
     * POLICY: if new cookie already exists, replace it.
     */
    private synchronized void processCookie(URL reqURI, Cookie c)
		throws ParseException
    {
		boolean newCookie = true;
		for ( int i=0; i < cookies.size(); i++) {
			Cookie ci = (Cookie) cookies.elementAt(i);
			// Path is not part of the key, so the same name and domain under different paths
			// replace each other.
			if ( ci.getName().equalsIgnoreCase(c.getName()) &&
				ci.getDomain().equalsIgnoreCase(c.getDomain()) )
			{
				newCookie = false;
				// An already-expired incoming cookie, for example one with max-age=0, deletes the
				// stored one. The i-- keeps the loop on the element that moved into slot i.
				if (c.expired()) {
					cookies.removeElementAt(i);
					i--;
				} else {
					cookies.setElementAt(c,i);
				}
			}
		}
		// Expired cookies with no stored match are never added.
		if ( newCookie && ! c.expired() ) {
			if ( COOKIE_ENABLE ) {
				if ( cookies.size() >= MAX_NUM ) {
					String s = "processCookie: max number of cookie exceed: "
						+ MAX_NUM + " cookie rejected: " + c.getName();
					throw new ParseException(s);
				} else {
					cookies.addElement(c);
				}
			} else {
				return; // reject all cookies
			}
		}
    }

    /**
     * Iterate over all cookies, remove any expired, and build
     * set string of format: cookieName=cookieValue ...
     * A secure cookie is sent over https only.
     */
    public synchronized String buildCookieHeader(URL reqURI) {
		StringBuffer buf = null;
		// With a null URL the host is null, domainMatches is false for every cookie, and
		// getProtocol is never reached, so the result is null.
		String host = (reqURI != null ? reqURI.getHost() : null);
		for ( int i=0; i < cookies.size(); i++ ) {
			Cookie c = (Cookie) cookies.elementAt(i);
			if ( c.expired() ) {
				cookies.removeElementAt(i);
				i--;
			} else if ( domainMatches(host, c.getDomain())
						&& ( ! c.getSecure() || "https".equalsIgnoreCase(reqURI.getProtocol()) ) ) {
				if ( buf == null )
					buf = new StringBuffer();
				else
					buf.append("; ");
				c.appendHeaderValue(buf);
			}
		}
		// Returns null rather than an empty string when no cookie applies; pairs are joined with
		// "; ".
		return (buf != null ? buf.toString() : null);
    }

    /**
     * Returns true if the host equals the cookie domain or lies
     * within it.
     */
    private static boolean domainMatches(String host, String domain) {
		if ( host == null || domain == null ) return false;
		String h = host.toLowerCase();
		String d = domain.trim().toLowerCase();
		if ( d.startsWith(".") ) d = d.substring(1);
		if ( d.length() == 0 ) return false;
		if ( h.equals(d) ) return true;
		// A suffix match needs a dot inside the domain, so a bare "com" matches only a host that
		// is exactly "com". Requiring "." + d keeps "badexample.com" from matching "example.com".
		return d.indexOf('.') > 0 && h.endsWith("." + d);
    }

    public String toString () {
		// Starts with Object.toString, the class name and hash code, followed by a count and one
		// line per cookie.
		StringBuffer buf = new StringBuffer(super.toString());
		buf.append(": " + cookies.size() + " cookies:");
		for ( int i=0; i < cookies.size(); i++) {
			Cookie c = (Cookie) cookies.elementAt(i); 
			buf.append("\n  ").append(c.toString());
		}
		return buf.toString();
    }


    /*
     * support for JS Cookie object
     */
	public void setCookie ( String key, String value, String domain ) throws Exception
	{
		try {
			// The strings "undefined" and "null" are what a script's undefined and null turn into
			// as text, so they are treated as missing.
			if ( key == null || key.equals("undefined") || key.trim().equals("")
			|| key.trim().equals("null")
			|| value == null || value.equals("undefined") || value.equals("")
			|| value.trim().equals("null")
			|| domain == null || domain.equals("undefined") || domain.equals("")
			|| domain.trim().equals("null") 
			)
			throw new Exception ("Arguments to setCookie() can not be empty");

			URL reqURI = new URL (domain);
			Cookie c = new Cookie (key, value, reqURI);
			// No domain or path check happens here, but replacement, removal and the MAX_NUM cap
			// apply as for headers.
			processCookie (reqURI, c);
		}
		catch(Exception ed){
			// Every failure, including the cap and a malformed URL, is rethrown as a plain
			// Exception carrying the cause's text.
			throw new Exception ("setCookie() - Error in adding cookie: " + ed);
		}
	}

	public String getCookie ( String key ) throws Exception
	{
		if ( key == null || key.equals("undefined") || key.trim().equals("")
			|| key.trim().equals("null")
			)
			throw new Exception ("Arguments to getCookie() can not be empty");

		for (int i=0; i<cookies.size(); i++) {
			Cookie ci = (Cookie) cookies.elementAt (i);
			// Returns the first cookie whose name matches without regard to case, whatever its
			// domain, and does not check expiry. An empty string means no match.
			if ( ci.getName().equalsIgnoreCase(key) ) {
				return ci.getValue();
			}
		}

		return "";
	}

	public void deleteCookie ( String key ) throws Exception {
		if ( key == null || key.equals("undefined") || key.trim().equals("")
			|| key.trim().equals("null")
			)
			throw new Exception ("Arguments to deleteCookie() can not be empty");

		for (int i=0; i<cookies.size(); i++) {
			Cookie ci = (Cookie) cookies.elementAt (i);
			if ( ci.getName().equalsIgnoreCase(key) ) {
				// Removes every cookie with that name across all domains; i-- revisits the slot
				// that the shift refilled.
				cookies.removeElementAt (i);
				i--;
			}
		}
	}
    
}
