/*
 * Holds the attributes of a resource-fetching XML element, read once from its DOM element, and
 * checks and normalizes them before a fetch. The constructor copies every attribute as a string;
 * validateResourceElement then enforces the src/srcexpr rule and fills defaults for method,
 * enctype and fetchhint, so getters return the normalized values only after it has run. setSrc
 * lets a caller replace the source later, for example with an evaluated srcexpr.
 */
package com.cisco.voicebrowser;

import org.w3c.dom.Element;

public class ResourceElement  implements VoiceBrowserConsts {

    EResourceType elemType;
    private Element xmlElement;
    private String name;
    private String src;
    private String srcExpr;
    private String fetchAudio;
    private String fetchInt;
    private String fetchTimeout;
    private String maxAge;
    private String maxStale;
    private String method;
    private String encType;
    private String namelist;

    public final static String GET = "get";
    public final static String POST = "post";
    public final static String PREFETCH = "prefetch";
    public final static String ENCTYPE_APP = "application/x-www-formurlencoded";
    public final static String ENCTYPE_APP_FORMURL = "application/x-www-form-urlencoded";
    public final static String ENCTYPE_MULTIPART = "multipart/form-data";


    /**
     * DOM getAttribute returns an empty string for an absent attribute, so every string field
     * starts non-null and empty means "not specified".
     */
    public ResourceElement(Element element, EResourceType type) {
	this.xmlElement = element;
	this.elemType = type;
	this.name = element.getAttribute("name");
	this.src = element.getAttribute("src");
	this.srcExpr = element.getAttribute("srcexpr");
	this.fetchAudio = element.getAttribute("fetchaudio");
	this.fetchInt = element.getAttribute("fetchhint");
	this.fetchTimeout = element.getAttribute("fetchtimeout");
	this.maxAge = element.getAttribute("maxage");
	this.maxStale = element.getAttribute("maxstale");
	this.method = element.getAttribute("method");
	this.encType = element.getAttribute("enctype");
	this.namelist = element.getAttribute("namelist");

    }

    public EResourceType getElemType() {
        return elemType;
    }

    public Element getXmlElement() {
        return xmlElement;
    }

    public String getName() {
	return name;
    }

    public String getSrc() {
	return src;
    }

    /**
     * Overwrites the value read from the element; validateResourceElement checks whatever src
     * holds at call time.
     */
    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrcExpr() {
	return srcExpr;
    }

    public String getFetchAudio() {
	return fetchAudio;
    }

    public String getFetchInt() {
	return fetchInt;
    }

    public String getFetchTimeout() {
	return fetchTimeout;
    }

    public String getMaxAge() {
	return maxAge;
    }

    public String getMaxStale() {
	return maxStale;
    }

    public String getMethod() {
	return method;
    }

    public String getEncType() {
	return encType;
    }

    public String getNamelist() {
	return namelist;
    }

    /**
     * Never returns false: a failed check is reported only by the thrown VBEvent, and defaults are
     * written into the fields in place.
     */
    public boolean validateResourceElement() throws VBEvent {
	// Either one of src / srcexpr should be present
	if(srcExpr.isEmpty() && src.isEmpty()) {
	    // Both empty, e.g. neither attribute present, fails with error.badfetch.
	    throw new VBEvent(
		    "Either 'srcExpr' or 'src' attribute should be specified for audio element",
		    "error.badfetch");
	}

	// Both srcexpr and src could not be present
	if(!(srcExpr.isEmpty() || src.isEmpty())) {
	    // Both non-empty also fails, so exactly one source attribute is allowed.
	    throw new VBEvent(
		    "Both srcExpr and src specified for audio element",
		    "error.badfetch");
	}

	// Validate remaining attributes, if attr not specified
	// set to the default value

	if(! ( method.equals(GET) || method.equals(POST) ) ) {
	    // The check is case-sensitive against "get" and "post", so "POST" or an empty method both
	    // become "GET".
	    method = "GET";
	}

	if( ! ( ENCTYPE_APP_FORMURL.equals(encType) ||
		ENCTYPE_MULTIPART.equals(encType) )) {
	    // Any other value, including empty, falls back to form-urlencoded.
	    encType = ENCTYPE_APP_FORMURL;
	}

	if(fetchInt.isEmpty() ) {
	    // An empty fetchhint defaults to "prefetch".
	    fetchInt = PREFETCH;
	}

	return true;
    }

    public String toString() {
	// Each field is placed on its own line after a leading newline, for trace output.
	StringBuffer result = new StringBuffer();
	result.append("\n Name::: " + name);
	result.append("\n Src::: " + src);
	result.append("\n SrcExpr::: " + srcExpr);
	result.append("\n FetchAudio::: " + fetchAudio);
	result.append("\n FetchInt::: " + fetchInt);
	result.append("\n FetchTimeout::: " + fetchTimeout);
	result.append("\n MaxAge::: " + maxAge);
	result.append("\n MaxStale::: " + maxStale);
	result.append("\n Method::: " + method);
	result.append("\n EncType::: " + encType);
	result.append("\n Namelist::: " + namelist);
	return result.toString();
    }
}
