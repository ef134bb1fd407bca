/*
 * Wraps one fetched resource, backed either by a local file (optionally held in a GCF container)
 * with its connection, or by a name object. Accessors check the name object first and fall back to
 * the file. The constructor turns the Expires and Date headers into millisecond times, which
 * isExpired weighs against maxage and maxstale settings. clear releases the file or container and
 * drops the name object, so later accessors take the file branch.
 */
package com.cisco.voicebrowser.browser;

import com.cisco.doc.Document;
import com.cisco.doc.NameDocument;
import com.cisco.grammar.NameGrammar;
import com.cisco.prompt.NamePrompt;
import com.cisco.voicebrowser.browser.cache.GCFContainer;
import com.cisco.wf.cache.http.CachedHttpURLConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;

/**
 * A document fetched by the Browser. Also, used
 * to clear/free the resources associated with the document, such as the file
 * stored in the cache.
 * 
 * @see com.cisco.voicebrowser.browser.Browser
 * @see com.cisco.wf.cache.http.CachedHttpURLConnection
 */
public class URIDocument implements Document
{

    private GCFContainer gcfContainer;
    private File         fetchedFile;
    private URL          url;
    private String       contentType;
    private URLConnection connection;

    /**
     * Both times default to construction time and are kept whenever a header is missing or cannot
     * be parsed.
     */
    long headerExpires = new Date().getTime();
    long headerDate = new Date().getTime();

    // Name Document methods are added so that Liveaudio instance
    // Could be treated as URIDocument
    private Object NameObject ;

    URIDocument(URLConnection cnt, File fetchedFile)
    {
        this.fetchedFile = fetchedFile;
        this.url = cnt.getURL();
        this.contentType = cnt.getContentType();
	this.NameObject = null  ;
        connection = cnt; 
        // For a connection that is not a CachedHttpURLConnection, getHttpHeader returns the
        // current date string, so both times end up at about now.
        String expireTime = getHttpHeader("Expires");
        String fetchedTime = getHttpHeader("Date");
        Date now=null;
        try
        {
            if (expireTime != null && expireTime.length() > 0)
            {
                // The String constructor of Date throws IllegalArgumentException on text it cannot
                // parse; the catch below then keeps whatever time was already set.
                now = new Date(expireTime);
                headerExpires = now.getTime(); //in Milliseconds since 1970
            }
            if (fetchedTime != null && fetchedTime.length() > 0)
            {
                now = new Date(fetchedTime);
                headerDate = now.getTime();
            }
        }
        catch (Exception e)
        {
        }
    }

    URIDocument(URLConnection cnt, GCFContainer fetchedContainer)
    {
        // The file comes from the container, which is kept so that clear closes the container
        // instead of deleting the file.
        this(cnt, fetchedContainer.getFile());
        this.gcfContainer = fetchedContainer;
    }

    // to instantiate URIDocument when namedocument is available... 
    // .. as in the liveaudio case 
    URIDocument(Object NameObject, URL url) {
	// No connection is set here, and the content type is only filled in for a NameDocument.
	this.NameObject = NameObject ; 
        this.url = url;
        this.fetchedFile = null ; 
        if( NameObject instanceof NameDocument ) {    
	    this.contentType = ((NameDocument)NameObject).getContentType() ;
        }
    }

    public URL getURI()
    {
        return url;
    }

    public File getFetchedFile()
    {
        return fetchedFile;
    }


    /** 
     * return  NameDocument 
     */
    public Object getNameObject() {
	return NameObject ;  // this is the alternative to the fetchedFile   
    }

    /** 
     * return and input stream to the fetched document
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
	// A name object that is not a NameDocument yields null instead of a stream.
	if ( getNameObject() != null ) {
	    if( getNameObject() instanceof NameDocument ) {    
		return ((NameDocument)getNameObject()).getInputStream();
	    }  else { return null ; }
	} else {
                File f = getFetchedFile();
                return new FileInputStream(f);
        }
    }

    /**
     * Return a Reader to the fetched document
     */
    public Reader getReader() throws IOException
    {
	if ( getNameObject() != null ) {
	    if( getNameObject() instanceof NameDocument ) {    
		return ((NameDocument)getNameObject()).getReader() ;
	    }  else { return null ; }
	}  // otherwise ...
	// The file stream is decoded with the platform default charset.
	return new InputStreamReader(getInputStream());
    }

    /**
     * Return the name of the resource from which this document has been
     * constructed, or the name of the fetched file.
     */
    public String getName () {
	String name = null ; 
	
        Object nameObj = getNameObject() ;
	// The checks run in order prompt, grammar, document, so an object of several of these types is
	// named by the first that matches.
	if ( nameObj != null ) {  
	    if( nameObj instanceof NamePrompt )   
            {
		name = ((NamePrompt)NameObject).getName() ;
	    }
            else  if( nameObj instanceof NameGrammar )
            {
		name = ((NameGrammar)NameObject).getName() ;
	    }
            else  if( nameObj instanceof NameDocument )
            {
		name = ((NameDocument)NameObject).getName() ;
	    }
            else
            {
		// Any other name object is named by its URI string, or null when there is no URI.
		name = (getURI()!= null)?getURI().toString():null ;   
	    }
	} 
        else
        {
	    name = (fetchedFile!=null)?fetchedFile.getName():null ; 
        }
	 
	return name ;
    }

    public String getContentType()
    {
        return contentType;
    }

    public long getContentLength()
    {
	if ( getNameObject() != null ) {
	    if( getNameObject() instanceof NameDocument ) {    
		return ((NameDocument)getNameObject()).getContentLength() ;
	    }  else { return -1 ; }
	}  // otherwise ...
	File f = getFetchedFile() ;
        // A missing file reports -1.
        return f.exists()? f.length() : -1;
    }

    public long getLastModified()
    {
	if ( getNameObject() != null ) {
	    if( getNameObject() instanceof NameDocument ) {    
		return ((NameDocument)getNameObject()).getLastModified() ;
	    }  else { return 0 ; }
	}  // otherwise ...
	File file = getFetchedFile();
	// File.lastModified gives 0 when the file does not exist.
	return file.lastModified();
    }

    public void clear() throws IOException
    {
	// A container is closed instead of deleting its file.
	if (gcfContainer != null)
        {
            gcfContainer.closeContainer();
        }
        else
        {
            if ( fetchedFile != null )
            {
                // The reference is cleared only when the delete succeeds, so a failed delete
                // leaves the file reachable.
                if (fetchedFile.delete()) 
                {
                    fetchedFile = null;
                }
            }
        }
        NameObject = null;
    }
 
    /** String representation of URIDocument */
    @Override
    public String toString() {

        if ( getNameObject() != null ) {
	    if( getNameObject() instanceof NamePrompt )   
            {
		return "URIDocument("+getURI()+", "+((NamePrompt)NameObject).getName()+")" ;
	    }
            else  if( getNameObject() instanceof NameGrammar )
            {
		return "URIDocument("+getURI()+", "+((NameGrammar)NameObject).getName()+")" ;
	    }
            else  if( getNameObject() instanceof NameDocument )
            {
		return "URIDocument("+getURI()+", "+((NameDocument)NameObject).getName()+")" ;
	    }
            else
            {
		return "URIDocument("+getURI() ;   
	    }
        }
        else
        {
	    return "URIDocument("+getURI()+", "+((fetchedFile!=null)?fetchedFile.getName():null) + ")" ;
        }

    }
    
    
    public boolean isExpired(Hashtable cachingInfo) 
    {
        boolean retVal=true;
        
        // Both settings are strings of seconds; a missing key counts as empty.
        String strMaxage = (String)cachingInfo.get("maxage");
        String strMaxstale = (String)cachingInfo.get("maxstale");
        if (strMaxage == null)
            strMaxage = "";
        if (strMaxstale == null)
            strMaxstale = "";
        
        //Check always reload the page
        if (strMaxage.equals("0"))
            return true;
        
        long currentTime = System.currentTimeMillis();
        long docExpireTime = headerExpires;
        long docDateTime = headerDate;
        
        if (strMaxage != null && strMaxage.length() > 0)
        {
            // A non-numeric maxage makes parseLong throw NumberFormatException out of this method.
            // E.g. "60" gives 60000 ms; a Date 30 s old is within age, and if Expires passed 10 s
            // ago, a maxstale of "20" keeps the document valid.
            long intMaxage = Long.parseLong(strMaxage) * 1000;
            long docAge = currentTime - docDateTime;
            if (docAge <= intMaxage)
            {
                if (currentTime > docExpireTime) 
                {
                    retVal = checkMaxstale(strMaxstale, currentTime - docExpireTime);
                }
                else
                {
                    retVal = false ;
                }
            }
            else
            {
                // Once the document is older than maxage it is expired, whatever Expires says.
                retVal = true;
            }
        }
        else
        {
                if (currentTime > docExpireTime) 
                {
                    retVal = checkMaxstale(strMaxstale, currentTime - docExpireTime);
                }
                else
                 {
                    retVal = false;
                 }
        }
        return retVal ;
    }
   
  
    private boolean checkMaxstale(String strMaxstale, long timeSinceExpire)
    {
        boolean retVal = true;
        if (strMaxstale != null && strMaxstale.length() > 0)
        {
            long intMaxstale = Long.parseLong(strMaxstale) * 1000;
            // Callers pass this only after Expires has passed, so the first test holds; the strict
            // bound means staleness exactly equal to maxstale counts as expired.
            if (timeSinceExpire > 0 && timeSinceExpire < intMaxstale)
            {
                retVal = false;
            }
            else
            {
                 retVal = true;
            }
        }
        else retVal = true;
        
        return retVal;
    }
 
    public String getHttpHeader(String name)
    {
        // The current date string is the default, and a header absent from a cached connection may
        // come back as null, which the constructor checks for.
        String retVal = (new Date()).toString();
        if (connection instanceof CachedHttpURLConnection)
        {
            retVal = ((CachedHttpURLConnection)connection).getHeaderField(name);
        }
        return retVal;
    }
  }
