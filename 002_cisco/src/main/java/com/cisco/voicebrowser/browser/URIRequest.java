package com.cisco.voicebrowser.browser;

import com.cisco.doc.Document;
import com.cisco.doc.FileDocument;
import com.cisco.doc.URLDocument;
import com.cisco.voicebrowser.FetchWithAudio;
import com.cisco.voicebrowser.VBEvent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One fetch request: target URL, method, headers and parallel name/value parameter lists.
 */
public class URIRequest
{
    private URL uriCtx;
    private String uriSpec;
    private String method;
    private String contentType;
    private String acceptHeader;
    private ArrayList paramNames = new ArrayList();
    private ArrayList paramValues = new ArrayList();
    private long timeout;
    private FetchWithAudio fwa;

    private URL uri;
    private URL uriEncoded;
    private Hashtable fetchCachingAttr = new Hashtable(); 
    private Document document;

    public URIRequest(URL uriCtx, String uriSpec) throws VBEvent
	{
	this.uriCtx = uriCtx;
	this.uriSpec = uriSpec;
	// defaults
	this.method = "GET";
	this.contentType = "application/x-www-form-urlencoded";
	this.acceptHeader = "*, */*";
	this.timeout = 0;
	this.fwa = null;

	this.document = null;

	try
	    {
            // crtp: specs are parsed on their own. All others resolve against uriCtx, so a null
            // context needs an absolute spec.
            if ( (uriSpec.startsWith("crtp:")))
            {
                uri = new URL(uriSpec);
            }
            else
            {
                uri = new URL(uriCtx, uriSpec);
            }
	    }
	catch(MalformedURLException mfe)
	    {
	    // Any malformed spec surfaces as the error.badfetch event.
	    throw new VBEvent("MalformedURLException: [URI:"+uriCtx+","+uriSpec+"] ",
		    "error.badfetch");
	    }
	}

    /**
     * Leaves acceptHeader and the fetch-with-audio null.
     */
    public URIRequest(URL uri)
	{
	this.uriCtx = null;
	this.uriSpec = uri.toString();
	// defaults
	this.method = "GET";
	this.contentType = "application/x-www-form-urlencoded";
	this.timeout = 0;

	this.uri = uri;
	this.document = null;
	}

    // URIRequest built from a URL or file document
    public URIRequest(URL uriCtx, Document doc ) throws VBEvent
	{
	this.uriCtx = uriCtx;
	if ( doc instanceof URLDocument ) {
	    this.uriSpec = ((URLDocument)doc).getURL() ;
	    try
		{
		uri = new URL(uriCtx, uriSpec);
		}
	    catch(MalformedURLException mfe)
		{
		throw new VBEvent("MalformedURLException: [URI:"+uriCtx+","+uriSpec+"] ",
		    "error.badfetch");
		}
	} else if ( doc instanceof FileDocument ) { 
	    this.uriSpec = ((FileDocument)doc).getFile().getAbsolutePath() ;
	    try
		{
		uri = ((FileDocument)doc).getFile().toURL() ;
		}
	    catch(MalformedURLException mfe)
		{
		throw new VBEvent("MalformedURLException: [URI:"+uriCtx+","+uriSpec+"] ",
		    "error.badfetch");
		}
	} else { 
	    // Other document types leave both spec and URI null, so getEncodedURI returns null.
	    this.uriSpec = null ; 
	    this.uri = null ;
	}

	this.timeout = 0;

	// nothing on method and contentType
	this.method = "" ;
	// An empty method is not GET, so makeEncodedURI returns the plain URI and never adds
	// parameters to it.
	this.contentType = "" ;

	// to store the instance of Stream Document
	this.document = doc ; 
	}


    public Document getDocObj() { 
	return document ; 
    }

    public URL getURI()
	{  return uri; }

    public URL getURICtx()
	{  return uriCtx; }

    public String getURISpec()
	{
	return uriSpec;
	}

    public URL getEncodedURI() throws VBEvent
	{
	// Computed once, so parameters added after the first call are not reflected. A null result is
	// recomputed on every call.
	if (uriEncoded == null)
	    {
	    uriEncoded = makeEncodedURI();
	    }
	return uriEncoded;
	}

    public String getMethod()
	{ return method; }

    public void setMethod(String method)
	{
	this.method = method;
	}

    public String getAcceptHeader()
	{ return acceptHeader; }

    public void setAcceptHeader(String acceptHeader)
	{
	this.acceptHeader = acceptHeader;
	}

    public String getContentType()
	{ return contentType; }

    public void setContentType(String contentType)
	{
	this.contentType = contentType;
	}

    public void addParameter(String name, String value)
	{
	// Names and values stay index-aligned: value i belongs to name i.
	paramNames.add(name);
	paramValues.add(value);
	}

    public void addFileParameter(String name, File file)
	{
	paramNames.add(name);
	// File values are left out of the query string.
	paramValues.add(file);
	}

    public ArrayList getParamNames()
	{ return paramNames; }

    public ArrayList getParamValues()
	{ return paramValues; }

    public long getTimeout()
	{ return timeout; }

    public void setTimeout(long timeout)
	{
	this.timeout = timeout;
	}

    public FetchWithAudio getFetchWithAudio()
	{
	return fwa;
	}

    public void setFetchWithAudio(FetchWithAudio fwa)
	{
	this.fwa = fwa;
	}

    @Override
    public String toString()
	{
	// do not print spec
	return (getURI() != null)? getURI().toString() : "";
	}

    /**
     * URIEncoder
     * -- encodes query string params into the URL, if method is GET
     */
    private URL makeEncodedURI() throws VBEvent
	{
	// cannot encode, if spec is null
	if (getURISpec() == null) return null;
	// cannot encode, if method is not GET
	if (!getMethod().equalsIgnoreCase("GET"))
	    {
	    // return unencoded uri
	    return getURI();
	    }

	String queryString = getQueryString(getParamNames(), getParamValues());
	if (queryString.length() > 0)
	    {
	    // get rid of fragment part of spec
	    String origURISpec = getURISpec();
	    int i;
	    i = origURISpec.indexOf('#');
	    // Split off the fragment so the query goes before it. Example: "a.vxml#f" with a=1 becomes
	    // "a.vxml?a=1#f".
	    String uriSpec = (i < 0)? origURISpec : origURISpec.substring(0,i);
	    String fragment = (i < 0)? "" : origURISpec.substring(i);

	    // add query string
	    String uriAndQuery = uriSpec + "?" + queryString + fragment;
	    if (uriAndQuery.startsWith("?"))
		{
		// prefix the file part of the context
		uriAndQuery = getURICtx().getFile() + uriAndQuery;
		}

	    try
		{
		// parse encoded uri with context,
		// (else absolute uri decomposition not possible)
		return new URL(getURICtx(), uriAndQuery);
		}
	    catch(MalformedURLException mfe)
		{
		throw new VBEvent("MalformedURLException: [URI:"+getURICtx()+","+uriAndQuery+"] ",
		"error.badfetch");
		}
	    }
	else
	    {
	    // return unencoded uri
	    return getURI();
	    }
	}

    /**
     * Formats the string parameters as a URL-encoded query string.
     */
    public static String getQueryString(ArrayList names, ArrayList values)
	{
	StringBuffer queryString = new StringBuffer();
	for (int i = 0; i < names.size(); i++)
	    {
	    String name = (String)names.get(i);
	    Object obj = values.get(i);
	    // skip file-type parameters
	    if (obj instanceof String)
		{
		String value = (String)obj;
		String encodedName = null;
		String encodedValue = null;
		try {
		    // Spaces become '+' and other reserved characters become %XX. UTF-8 is always
		    // supported, so the catch never runs.
		    encodedName = URLEncoder.encode(name, "UTF-8");
		    encodedValue = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException uee) { }
		if (queryString.length() > 0) queryString.append("&");
		queryString.append(encodedName).append("=").append(encodedValue);
		}
	    }
	return queryString.toString();
	}

    /**
     * Set the native  httpheader from vrowser to browse
     * since cannot map this to INHTTpCachingCAtt Directly
     * @param ht Hashtable of cachingPolicy
     */

    public void setFetchCachingAttr(Hashtable ht)
    {
        this.fetchCachingAttr = ht;
    }

    /**
     * Retrieve the cachingInfo from vbrowser from browse
     * @return Hashtable of cachingPolicy
     */

    public Hashtable getFetchCachingAttr()
    {
        return fetchCachingAttr;
    }

    }
