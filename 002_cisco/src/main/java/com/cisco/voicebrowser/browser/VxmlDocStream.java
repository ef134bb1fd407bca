/*
 * Wraps an input stream opened either from a URL connection, with its type, cache flags and
 * last-modified time, or from a name document. The stream opens in the constructor, so an
 * unreadable source fails there with IOException. changed decides freshness by type, and close
 * releases the stream once.
 */
package com.cisco.voicebrowser.browser;

import com.cisco.doc.NameDocument;
import com.cisco.wf.cache.http.CachedHttpURLConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class VxmlDocStream
    {
    public static final short UNKNOWN_TYPE = -1;
    public static final short HTTP_TYPE = 1;
    public static final short FILE_TYPE = 2;

    private URLConnection cnt = null;

    private InputStream istream = null;
    private boolean isCached = false;
    private long lastModified = 0;
    private short type = UNKNOWN_TYPE;
    private boolean cachable = false;

    private NameDocument NameDocumentObject = null ; 

    private URL url ; 
    /**
     * type should be HTTP_TYPE or FILE_TYPE, since changed treats any other value as always
     * changed.
     */
    VxmlDocStream(short type, URLConnection cnt, boolean cachable, boolean isCached, long lastModified) 
	    throws IOException
	{
	    this.type = type;
	    this.cnt = cnt;
	    // The stream is opened eagerly, so getInputStream hands back this one shared stream.
	    this.istream = cnt.getInputStream();
	    this.isCached = isCached;
	    this.lastModified = lastModified;
	    this.cachable = cachable;
	    this.NameDocumentObject = null ; 
	    this.url = cnt.getURL() ; 
	}

    /** 
     * Stream over a Name Document
     */ 
    VxmlDocStream( NameDocument NameDoc ,  URL url ) throws IOException { 
	// The connection stays null and the type UNKNOWN_TYPE here, so changed always reports true and
	// getLength gives -1.
	NameDocumentObject = NameDoc ;
	istream = NameDoc.getInputStream() ; 
	this.url = url ; 
    }
    
    public boolean isFromCache()
	{
	return isCached;
	}

    public boolean cachable()
    {
	return cachable;
    }

    public NameDocument getNameDocument() { 
	return NameDocumentObject ; 
    }

    /**
     * Tests whether doc has changed, given the old last-modified timestamp.
     * @return true, if has changed; false, otherwise.
     */
    public boolean changed(long oldLastModified)
	{
	if (type == HTTP_TYPE)
	    {
	    // An HTTP document counts as changed unless it was served from the cache.
	    return ! isFromCache();
	    }
	else if (type == FILE_TYPE)
	    {
	    // A non-positive old time counts as changed; otherwise only a newer time does, e.g. old
	    // 1000 against 2000 is changed and equal times are not.
	    if (oldLastModified <= 0) return true;
	    return (getLastModified() > oldLastModified);
	    }
	return true;
	}

    public long getLastModified()
    {
	return lastModified;
    }

    public long getLength() 
    {
	 
	long length = -1; 
	if( getNameDocument() == null ) {
	try
	{
		// The connection reports -1 when the length is unknown.
		length  = cnt.getContentLength();
	} 
	catch(NumberFormatException nfe )
	{

	}
	}
	return length; 
    }


    public URL getURL()
    {     
	return url;
    }

    public InputStream getInputStream()
    {
	return istream;
    }

    public void close()
	{
	if (istream != null)
	    {
	    try {
	    istream.close();
	    // Clearing the field makes a second close a no-op; if close throws, the field stays set.
	    istream = null;
	    }
	    catch (IOException e){}
	    }
	}

    /**
     * @return printable representation of this stream.
     */
    @Override
    public String toString()
	{
	return "VxmlDocStream(" + getURL() + ")";
	}

    
    public String getHttpHeader(String name)
    {
        // Without a CachedHttpURLConnection the current date string is returned; otherwise the
        // header value, which may be null when absent.
        String retVal = (new Date()).toString();
        if (cnt instanceof CachedHttpURLConnection)
        {
            retVal = ((CachedHttpURLConnection)cnt).getHeaderField(name);
        }
        return retVal;
    }
    }
