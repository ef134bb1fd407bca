/*
 * Fetches documents and VoiceXML streams for the voice browser over HTTP, file URLs and a crtp
 * protocol, and posts form data as URL-encoded or multipart bodies. An HTTP or file fetch goes
 * through makeRequest, which picks the action, opens the connection and sets headers, cookies and
 * cache options. Any POST body is then written, the connection is connected, processHttpResponse
 * checks the status, and processHeader stores Set-Cookie values. fetchDoc then wraps a cached disk
 * file or copies the body to a temp file, while fetchVxml hands the open connection to a
 * VxmlDocStream. Cookies and lock-guarded fetch statistics belong to each instance, while the
 * HttpCacheConnector is static and shared by all instances.
 */
package com.cisco.voicebrowser.browser;

import com.cisco.dialogservices.IncorrectParameterTypeException;
import com.cisco.doc.NameDocument;
import com.cisco.net.CrtpURLConnection;
import com.cisco.text.LocaleFormat;
import com.cisco.util.LoggingOutputStream;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.VBDialogParameters;
import com.cisco.voicebrowser.VBEvent;
import com.cisco.voicebrowser.browser.cache.GCFContainer;
import com.cisco.voicebrowser.browser.cache.HttpCacheConnector;
import com.cisco.voicebrowser.browser.cache.management.CacheEntry;
import com.cisco.voicebrowser.core.Config;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.util.TempGenerator;
import com.cisco.wf.cache.http.CachedHttpURLConnection;
import com.cisco.wf.cache.util.GarbageCollectedFile;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;


/**
 * <code>Browser</code> wraps the standard HTTP request processes and
 * some voicebrowser-specific operations. It can retrieve document and 
 * post data to web servers.
 */
public class Browser { 

    private static final int RESPONSE_CODE_500 = 500;
	/**
	 * Size of the local buffer postMultiPart uses to copy file parameters into the request body;
	 * the response copy paths use a pooled buffer from Container instead.
	 */
	private static final int COPY_BUFFER_SIZE = 4 * 1024;

    /**
     * Sent as the User-Agent header on every connection that makeRequest opens.
     */
    private static final String USER_AGENT =
        "Cisco Voice Browser/1.0";

    /**
     * An IOException whose message contains this text triggers the single retry in fetchDoc and
     * fetchVxml.
     */
    public static final String STREAM_CLOSED_ERR = "closed";
    public static final String GET_METHOD =  "GET";
    public static final String POST_METHOD =  "POST";
    /**
     * Header name under which makeRequest sends the context's unique id with every request.
     */
    public static final String UNIQUEID =  "UNIQUEID";
    public static final String URLENCODED = "application/x-www-form-urlencoded"; 
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";	  


    /**
     * Internal action codes that makeRequest picks from the request method and content type, and
     * that fetchDoc, fetchVxml and postRequest use to decide whether and how to write a body.
     */
    private static final int ACTION_GET = 1;
    private static final int ACTION_POST_URLENCODED = 2;
    private static final int ACTION_POST_MULTIPART = 3;
    
    /**
     * Running fetch counters, read by destroy; every update and read goes through statLock because
     * one Browser may fetch from several threads.
     */
    static class Stat {
      long num_fetch;
      long num_cache_hit;
      long num_success_fetch;
      long total_bytes_fetched;
      long total_duration;
    }

    //
    // instance vars
    //
    private Stat stat = new Stat();
    /**
     * Guards every read and write of the stat fields.
     */
    private final Object statLock = new Object();
    
    private VBLog log = null;
    private TextOutput tout = null;
    /**
     * Cookie store for this Browser. Set-Cookie headers from each response feed it, and it
     * supplies the Cookie header for later requests.
     */
    private CookieSet cookies = new CookieSet();
    private Config propConfig = null;
    /**
     * Stays null when the Browser is built with the log and trace constructor. makeRequest,
     * securedLogging, postRequest and the fetchDoc error path all dereference it, so the HTTP and
     * file paths rely on the VBContext constructor.
     */
    private VBContext context = null;
    /**
     * Shared by all Browser instances: makeRequest asks it to make GET connections cacheable, and
     * fetchDoc marks its entries stale before a retry.
     */
    protected static final HttpCacheConnector hcc = new HttpCacheConnector();
    /**
     * Only files whose path starts with this prefix may be deleted by deleteRecordUtteranceFile.
     */
    private static final String TEMP_FILE_PATH = "/opt/cisco/uccx/temp/";

    private Browser() {
    }

    /*
     * Get the HttpcacheConnector
     */
    public static HttpCacheConnector getCacheConnector(){
    	// Returns the one static connector, so callers act on the same cache that every Browser
    	// fetch uses.
    	return hcc;    	
    }

    /**
    * Constructor.  Get a new Browser for a given VoiceBrowser runtime.
    *
    * @param log Logging facility.
    * @param tout Trace output facility.
    */

    public Browser(VBLog log, TextOutput tout) {
        // Leaves context null, so only the paths that guard against a null context can be used
        // with this Browser.
        Container ct = Container.getInstance();
        
        this.log = log;   
        this.tout = tout;
        this.propConfig = ct.getConfig();
    }

     /**
    * Constructor.  Get a new Browser for a given VoiceBrowser runtime & context
    *
    * @param context Voice browser context.
    * 
    */

    public Browser(VBContext context) {
        // Takes the log and trace output from the context, so they stay consistent with the rest
        // of the dialog.
        this.context = context;
        this.log = context.getVBLog();   
        this.tout = context.getTextOutput();
        Container ct = Container.getInstance();
        this.propConfig = ct.getConfig();
    }

    /**
    * Destroy this Browser instance.
    */

    public void destroy() { 
        // Only builds the report when debug trace is on; the counters are copied under statLock so
        // the five values describe one moment.
        if (log.isDebugTraceEnabled()) {
            StringBuffer s = new StringBuffer(80);
            synchronized (statLock) {
                s.append("  num_fetch          : ").append(stat.num_fetch).append('\n')
                 .append("  num_cache_hit      : ").append(stat.num_cache_hit).append('\n')
                 .append("  num_success_fetch  : ").append(stat.num_success_fetch).append('\n')
                 .append("  total_bytes_fetched: ").append(stat.total_bytes_fetched).append('\n')
                 .append("  total_duration     : ").append(stat.total_duration).append('\n');
            }
            logXdebug1("Fetching statistics\n" + s);
        }
    }


    /**
    * Set cookie for this URI
    *
    * @param key cookie key.
	* @param value cookie value.
    * @param domain domain name.
    */
    public void setCookie(String key, String value, String domain) {
		// Any failure inside the cookie store is logged and swallowed, so callers never see an
		// exception from setting a cookie.
		try {
			cookies.setCookie(key, value, domain);
		}
		catch (Exception ed) {
			logXdebug5("Exception :", ed);
		}
    }

    /**
    * Get cookie value for this key
    *
    * @param key cookie key.
    */

    public String getCookie(String key) {
		// Stays the empty string if the cookie store throws. Otherwise it holds whatever the store
		// returns for the key.
		String getCookieValue ="";
		try {
			getCookieValue = cookies.getCookie(key);
		}
		catch (Exception ed) {
			logXdebug5("Exception :", ed);
		}
		return getCookieValue;
    }
	    
    /**
    * Delete cookie for this key
    *
    * @param key cookie key.
    */

    public void deleteCookie(String key) {
		// Failures are logged and ignored, matching setCookie and getCookie.
		try {
			cookies.deleteCookie(key);
		}
		catch (Exception ed) {
			logXdebug5("Exception :", ed);
		}
    }
	  

    /** Create a URI request.
     * @param uriCtx URI context.
     * @param uriSpec URI as a string.
     * @return the request object.
     * @throws VBEvent if the URI is malformed.
     */

    public URIRequest createRequest(URL uriCtx, String uriSpec) throws VBEvent {
        // URI resolution and any malformed-URI VBEvent come from the URIRequest constructor
        // itself.
        return new URIRequest(uriCtx, uriSpec);
    }

    /**
    * Fetch the document referenced by the URI.
    */

    public URIDocument fetch(URIRequest req) throws VBEvent {      
        // Counts the attempt before dispatching, so num_fetch includes failed fetches while
        // num_success_fetch is only raised in fetchDoc's success path.
        URIDocument doc = null; 
        URL tempURL = req.getURI();
		
        synchronized (statLock) {
            stat.num_fetch++;
        }
		logXdebug1("Browser.fetch(): fetch URL=" + tempURL.toString());
        
        // The crtp scheme bypasses makeRequest, the cache and cookies entirely; every other scheme
        // goes through fetchDoc with one retry allowed.
        if ("crtp".equals(tempURL.getProtocol())) {
            doc =fetchCRTP(req,tempURL);
        }
 		else {
            doc =fetchDoc(req,tempURL,true);				
		}
        return doc;
    }

    /**
     * Opens a crtp connection, sets accept headers, builds the document from the connection's name
     * object and then requires status 200. Any IOException becomes an error.badfetch VBEvent, and
     * the message differs for socket errors.
     */
    private URIDocument fetchCRTP(URIRequest req, URL tempURL) throws VBEvent
    {
        URIDocument doc = null;
		try {
			logXdebug1("Browser.fetch(): for crtp get CrtpURLConnection");
			
			CrtpURLConnection cuc = 
			(CrtpURLConnection)tempURL.openConnection();

            String accept = null;
            accept = req.getAcceptHeader();
	        // The accept header is only set when the request carries one, unlike makeRequest,
	        // which always sets it.
	        if (accept != null) {
	            cuc.setRequestProperty("accept", accept);
	        }
            // Set the accept-language header.
            Locale locale = null;
            // accept-language is only sent when there is a context with a current language,
            // formatted by LocaleFormat.parseRFC1766Locale.
            if (context != null) {
                locale = context.getCurrentLang();
                if (locale != null) {
                    cuc.setRequestProperty("accept-language",
                        LocaleFormat.parseRFC1766Locale(locale));
                }
            }
			// The document is created before the status check, but it is discarded when the code
			// is not 200 because the VBEvent is thrown before the return.
			doc = new URIDocument(cuc.getNameObject(), tempURL);
           
			// Throw a VBEvent if response code is not 200
			if(cuc.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String errMsg = "Fetching " + cuc.getURL() + " returns response code " 
							+ cuc.getResponseCode();
				log.trace(errMsg);
				throw new VBEvent(errMsg, new IOException(errMsg), "error.badfetch");
			}
		    if (log.isDebugTraceEnabled()) { 
                log.trace("Fetched document via CRTP: "+doc.getURI());
            }
		} 
        catch (IOException e) {
		    logXdebug5("Browser.fetch(): CRTP IOException: ",e);
            StringBuffer msg = new StringBuffer(80);
			if(e instanceof java.net.SocketException) {
				msg.append("Socket Error fetching req: " + req +
						" For details about Windows Sockets error codes, please refer to Microsoft documentations");
			} else {
				msg.append("Error fetching req: " + req);
			}
			throw new VBEvent(msg.toString(), e, "error.badfetch");
		}
        return doc; 
    }
   	 /**
   	  * Performs one HTTP or file fetch and stores the body as a URIDocument. retryFlag allows
   	  * exactly one recursive retry: the retry passes false, so a second failure is reported
   	  * instead of looping.
   	  */
   	 private URIDocument fetchDoc(URIRequest req,URL tempURL, boolean retryFlag) throws VBEvent
    {
        URIDocument doc = null; 
	   	OutputStreamWriter post_out = null;
        InputStream in = null;
        GCFContainer gcfContainer = null;


		try {
			long startTime = System.currentTimeMillis();
			long num_bytes = 0;
			logXdebug1("Browser.fetchDoc(): try to get URLConnection");
			// makeRequest decides GET or POST, opens the connection and sets headers; the
			// connection is not yet connected, so the request body can still be written.
			ConnectionDetails connection = makeRequest(req, null); 
			URLConnection cnt = connection.getCnt();


			// If post then create an output stream to write form data to
			// client will not see this form data but server will get on input stream
			// handled as part of http request
			if ((connection.getAction() == ACTION_POST_URLENCODED) || 
				(connection.getAction() == ACTION_POST_MULTIPART)) {
				// For POST, the body must be written before connect() and before any response is
				// read, because reading the response sends the request.
				OutputStream out = cnt.getOutputStream();

				// Wraps the stream in a logging copy only when secure logging is off and XDEBUG1
				// is enabled; otherwise the same stream comes back.
				out = securedLogging(out);

				post_out = new OutputStreamWriter(out);
				postRequest(out,post_out,connection.getAction(),req,
								connection.getBoundary());
			}

			logXdebug1("Browser.fetchDoc(): going to connect.");
			cnt.connect();
			logXdebug1("Browser.fetchDoc(): going to process response now.");
			// If HTTP connection, process response.
			processHttpResponse(cnt);
			
			// Runs after the status check, so cookies are only stored from responses that did not
			// raise a VBEvent.
			processHeader(cnt, null);	
			
			if (cnt instanceof CachedHttpURLConnection) {
				CachedHttpURLConnection cCon = (CachedHttpURLConnection) cnt;
				// A response served from cache and backed by a disk file is used in place through
				// a GCFContainer, so no bytes are copied and num_bytes stays 0 for this fetch.
				if (cCon.isResponseCached() &&
						cCon.isDiskWritableFile()) {
					gcfContainer = new GCFContainer((GarbageCollectedFile)cCon.getContent(), log);
					doc = new URIDocument(cnt, gcfContainer);
				}
			}
			// Not cached on disk: the body is copied into a new temp file. HTTP connections go
			// through writeHTTPOutput, which honours chunked and sized transfers, and other
			// schemes are copied until end of stream.
			if(gcfContainer == null) {
				TempGenerator tg=Container.getInstance().getTempGenerator();
				File out_file=new File(tg.getTempFilename());
				in = new java.io.BufferedInputStream(cnt.getInputStream());
				if (cnt instanceof HttpURLConnection) {
					logXdebug2("Browser.fetchDoc(): try to get URLConnection writeHTTPOutput");
					num_bytes += writeHTTPOutput(in, cnt, out_file, null);
				} else {
					logXdebug2("Browser.fetchDoc(): try to get URLConnection writeOutput");
					num_bytes += writeOutput(in, out_file, null);
				}
			logXdebug2("Browser.fetchDoc(): writeOutput() end: ");
				// Fetch successful
				doc = new URIDocument(cnt, out_file);
			}	
			// Statistics are only updated on success; the duration covers connecting, posting and
			// copying the body.
			long duration = System.currentTimeMillis() - startTime;
			synchronized (statLock) {
				stat.total_duration += duration;
				stat.total_bytes_fetched += num_bytes;
				stat.num_success_fetch++;
				if (cnt instanceof CachedHttpURLConnection) {
					CachedHttpURLConnection cCon = (CachedHttpURLConnection) cnt;
					if (cCon.isResponseCached()) {
						stat.num_cache_hit++;
					}
				}
			}
			logXdebug1("Browser.fetchDoc(): Successfully fetched bytes: " +
				num_bytes + ", duration(s): " +
				duration / 1000d + ", URI: "+ doc.getURI());
				
		}
		catch (IOException e) {
			// An interrupted dialog wins over every other error: the interruption is cleared, the
			// context is made non-interruptible and a hangup event is thrown instead of badfetch.
			if(context.isInterruptible()) {
				context.getDialogServicesAdapter().clearInterruption();
                context.setInterruptible(false);
			   	throw new VBEvent("Voice Browser interrupteed while fetching the resource "+req,
                "connection.disconnect.hangup");
			}
    	    // A FileNotFoundException on the first attempt marks the cached entry for this URL
    	    // stale and fetches again with retries disabled, so the retry does not reuse the same
    	    // cached response.
    	    if(e instanceof FileNotFoundException) {
				/* Go for retry if mentioned */
				logXdebug5("Browser.fetchDoc(): FileNotFoundException: ",e);
			   	if (retryFlag == true){
					log.trace("Browser.fetchDoc(): Retry to fetch url again: "+ tempURL);
				   	hcc.setCacheEntryStale(tempURL);
					CacheEntry entry = hcc.getCacheEntry(tempURL);
					if(entry!=null)
					{
					   	log.trace("Browser.fetchDoc():set stale:"+entry.getIsStale());
					}
					else {
					   	log.trace("Browser.fetchDoc():set stale failed as entry does not exist");
					}
					doc=fetchDoc(req,tempURL,false);
					return doc;                
				}
				else {
					StringBuffer msg = new StringBuffer(80);
					msg.append("Error fetching req: " + req);
					throw new VBEvent(msg.toString(), e, "error.badfetch");
				}	
		    } 
		    else {
			    StringBuffer msg = new StringBuffer(80);
				/* Go for retry if mentioned, if exception contains "closed" */
				if (retryFlag == true && e.getMessage()!=null && 
					e.getMessage().contains(STREAM_CLOSED_ERR)) {
			    	log.trace("Browser.fetchDoc(): IOException, Retry to fetch Doc again");
					log.trace("Exception subtype : "+e.getMessage());
					doc = fetchDoc(req,tempURL,false); 
					return doc;
				} else if(e instanceof java.net.SocketException) {
					msg.append("Socket Error fetching req: " + req + 
						" For details about Windows Sockets error codes, please refer to Microsoft documentations");                            
				} else {
					msg.append("Error fetching req: " + req);
				}

				throw new VBEvent(msg.toString(), e, "error.badfetch");
			}						
		}
		finally { 
			// The writer and the response stream are closed whether the fetch succeeded, retried
			// or failed; close errors are only logged. The temp-file stream is closed inside the
			// write methods.
			if (post_out != null) {
				try {
					logXdebug3("Closing output stream");
					post_out.close();
				} catch (IOException e) { 
					logXdebug5("Exception:",e);
				} 
			}
			if (in != null) {
				try {
					logXdebug3("Closing input stream");
					in.close();
				} catch (IOException e) { 
					logXdebug5("Exception:",e);
				} 
			}
		} 
		return doc;
    }

    /**
    * Fetch the document referenced by the URI.
    */

    public VxmlDocStream fetchVxml(URIRequest req, boolean retryFlag) throws VBEvent {      
        // Counts the attempt up front, like fetch, so num_fetch includes failures.
        long startTime = System.currentTimeMillis();
        long num_bytes=0;        
        synchronized (statLock) {
            stat.num_fetch++;
        }

        VxmlDocStream doc =null;
        short type = -1;
        boolean isFromCache = false;
        boolean cachable = false;
        long lastModified = 0;
        URL tempURL = req.getURI();
	OutputStreamWriter post_out = null;
        URLConnection cnt = null;

        // The crtp branch returns straight away with a document built from the connection's name
        // object; it sets no status check, cookies or statistics beyond num_fetch.
        if ("crtp".equals(tempURL.getProtocol())) {
        	logXdebug1("Browser.fetchVxml(): crtp branch");
            try {  
                CrtpURLConnection cuc = 
                   (CrtpURLConnection)tempURL.openConnection();                
          
            
    	        String accept = null;
    	        accept = req.getAcceptHeader();
	            if (accept != null) {
	                cuc.setRequestProperty("accept", accept);
	            }
                // Set the accept-language header.
                Locale locale = null;
                if (context != null) {
                    locale = context.getCurrentLang();
                    if (locale != null) {
                        cuc.setRequestProperty("accept-language",
                            LocaleFormat.parseRFC1766Locale(locale));
                    }
                }

                doc = new VxmlDocStream((NameDocument)cuc.getNameObject(), tempURL);
                logXdebug1("Browser.fetchVxml(): got doc from new VxmlDocStream((NameDocument)cuc.getNameObject(), tempURL");
                logXdebug1("Fetched document via CRTP: "+doc.getURL());
            }
            catch (IOException e) {
        	    logXdebug5("Browser.fetchVxml() CRTP: got IOException e=",e);
                StringBuffer msg = new StringBuffer(80);
                if(e instanceof java.net.SocketException) {
                    msg.append("Socket Error fetching req: " + req +
                        " For details about Windows Sockets error codes," +
                        " please refer to Microsoft documentations");
                } else {
                    msg.append("Error fetching req: " + req);
                }
                throw new VBEvent(msg.toString(), e, "error.badfetch");
            }
            return doc;
        }
            try { 
	        logXdebug1("Browser.fetchVxml(): try to get URLConnection cnt");
            // From here the flow matches fetchDoc up to connect, but the body is never read here:
            // the open connection is handed to VxmlDocStream, so num_bytes stays 0 in the
            // statistics.
            ConnectionDetails connection = makeRequest(req, null); 
			cnt = connection.getCnt();

			int action = connection.getAction(); 
				
			// If post then create an output stream to write form data to
			// client will not see this form data but server will get on input stream
			// handled as part of http request
			if ((action == ACTION_POST_URLENCODED) ||
				(action == ACTION_POST_MULTIPART)) {
				OutputStream out = cnt.getOutputStream();
				out = securedLogging(out);
				post_out = new OutputStreamWriter(out);
				postRequest(out, post_out, 
							action, req, connection.getBoundary());
			}

	        cnt.connect();
			
                // type records how the stream was obtained: 1 for HTTP, 2 for file URLs, and -1 if
                // neither. Only a CachedHttpURLConnection counts as cachable among HTTP
                // connections.
                if (cnt instanceof HttpURLConnection) {  
                    logXdebug1("Browser.fetchVxml(): cnt is HttpURLConnection");
	    	        type = 1;
	    	        if (cnt instanceof CachedHttpURLConnection) {  
	    	            logXdebug1("Browser.fetchVxml(): cnt is CachedHttpURLConnection");
	    	            isFromCache = ((CachedHttpURLConnection)cnt).isResponseCached();
	    	            cachable =true;
	    	        }
                }                 
                /* Support for the file system protocol */
                else if ("file".equalsIgnoreCase(cnt.getURL().getProtocol()))
                {
                        logXdebug1("Browser.fetchVxml(): cnt is FileURLConnection");
                        type = 2;
	    	            cachable = true;
                        // For a file URL with a host, the path is prefixed with a backslash and
                        // the host, so host srv and file /a.vxml give \srv/a.vxml. The file's
                        // last-modified time is then read from that path.
                        URL url = cnt.getURL();
                        String file = url.getFile();
		    	        String host = url.getHost();
                        String fileSpec = file;
                        if (host != null && host.length() > 0) {
                                fileSpec = '\\'+ host + fileSpec;
                        }
			            File f = new File(fileSpec);
                        lastModified = f.lastModified();
                }
					
                // Runs after connect and before the document is built, so HTTP errors surface as
                // VBEvents and cookies are stored before the stream is handed on.
                processHttpResponse(cnt);
		        processHeader(cnt, null);
                doc = new VxmlDocStream(type,cnt, cachable, isFromCache, lastModified);

                logXdebug1("Browser.fetchVxml(): got doc from new VxmlDocStream(type: " 
                    + type + ", cnt: " + cnt + ", cachable: " + cachable 
                    + ", isFromCache: " + isFromCache + ", lastModified: " + lastModified + ")");

   	    	  	long duration = System.currentTimeMillis() - startTime;
	    	    synchronized (statLock) {
	    	        stat.total_duration += duration;
	    	        stat.total_bytes_fetched += num_bytes;
	    	        stat.num_success_fetch++;
	    	        if (cnt instanceof CachedHttpURLConnection) { 
	    	            CachedHttpURLConnection cCon = (CachedHttpURLConnection) cnt;
	    	            if (cCon.isResponseCached()) {
	    		            stat.num_cache_hit++;
	    	            }	
	    	        }	
	    	    }  
                logXdebug1("Successfully fetched bytes: " + num_bytes + ", duration(s): "+ duration/(double)1000 + ", URI: " + doc.getURL());
            } 
	        catch (IOException e) {
			    StringBuffer msg = new StringBuffer(80);
			    /* Go for retry if mentioned, if exception contains "closed" */
				if (retryFlag == true && !(cnt instanceof CachedHttpURLConnection) && e.getMessage()!=null && 
					e.getMessage().contains(STREAM_CLOSED_ERR)) {
			    	log.trace("Browser.fetchVxml(): IOException, Retry to fetch Doc again");
					log.trace("Exception subtype : "+e.getMessage());
					doc = fetchVxml(req, false);
					return doc;
				} else if(e instanceof java.net.SocketException) {
					msg.append("Socket Error fetching req: " + req + 
						" For details about Windows Sockets error codes, please refer to Microsoft documentations");                            
				} else {
					msg.append("Error fetching req: " + req);
				}
			    log.trace("Browser.fetchVxml(): got IOException e=",e);
		        throw new VBEvent(msg.toString(), e, "error.badfetch.http.404");
			}
			finally {
				// Only the POST writer is closed here; the response stream belongs to the returned
				// VxmlDocStream.
				if (post_out != null) {
					try {
						logXdebug3("fetchVxmlDoc :: Closing output stream");
						post_out.close();
					} catch (IOException e) { 
						logXdebug5("Exception while closing stream:",e);
					} 
				}
			} 
        return doc;
    }
	
	/**
	 * Chooses the stream that the POST body is written to. Logging the body needs the
	 * com.cisco.secureLogging parameter to be false and XDEBUG1 to be on. A null parameter set
	 * counts as secure, and the original stream is returned.
	 */
	private OutputStream securedLogging(OutputStream out) {
		OutputStream loggedOut = out;
		VBDialogParameters params = this.context.getStdParameters();

		try {
			if ((params != null) && params.getBooleanParam("com.cisco.secureLogging") == false) {
				if (log.isEnabled(VBLog.XDEBUG1)) {
					try {
						loggedOut = new LoggingOutputStream(out, log, "Content of POST query:");
					} catch (IOException ex) {
						logXdebug5("Browser.postMultiPart: Exception setting up LoggingOutputStream: ",ex);
					} 
				}
			} else {
				logXdebug1("Content of post query is not visible as secured logging is enabled");
			}
		} catch (IncorrectParameterTypeException e) {
			// Not going to happen.
		}
		return loggedOut;
	}
    
    /** Abort all current fetching activity.
     */ 
    public void abort() {
    }
    

    /**
     * Picks the action from the method and content type, opens the connection and sets every
     * request header. It returns the connection unconnected, together with the action and the
     * multipart boundary, so the caller can still write a body. Methods other than GET and POST
     * raise error.badfetch.
     */
    private ConnectionDetails makeRequest(URIRequest req, TimeoutObject timeout)
    throws VBEvent, IOException {
        URL uri = req.getURI();
        String queryString = "";
        String boundary = "";		
        int action;
        // We need to encode the query string according to the
        // content type, provided it has a query string. 
        // For GET method, the query string is the whole request
        // body sent with content type x-www-form-urlencoded
        if (req.getMethod().equalsIgnoreCase(GET_METHOD)) {
			action = ACTION_GET;
			// GET uses the encoded URI, so parameters travel in the query string; POST keeps the
			// plain URI and sends parameters in the body.
			uri = req.getEncodedURI();
			logXdebug1("Browser.makeRequest(): got encoded uri=" + uri);
			long timeoutValue = req.getTimeout();
 	 
			String fileName = uri.getFile();
			String protocol = uri.getProtocol();
			boolean usingHeadCommand = false;

			// Check if protocol is something other than http
			if (!"http".equalsIgnoreCase(protocol)) {
			    usingHeadCommand = false;
			}
						
			// Check if the fetch is for dynamic vxml page ?
			// this is done by looking at the last-dot extension and if it matches
			// one of the dynamic-file-extensions configured in our config-file.
		    
			int query=fileName.indexOf('?');
			String prefix=null;
			if (query>=0) {
				prefix=fileName.substring(0,query);
			} else {
				prefix=fileName;
			}
			int index = prefix.lastIndexOf('.');
			       
			if (index>=0) {
				String ext = prefix.substring(index+1);
				int slashindex = ext.indexOf('/');
				if(slashindex>0) {
					ext = ext.substring(0,slashindex);
				}
				logXdebug1("Browser.makeRequest(): got encoded uri ext = " + ext);
				Iterator it = context.getDynamicFileExtensions().iterator();
				 
				while(it.hasNext()) {
					if (ext.equalsIgnoreCase((String)it.next())) {
						 logXdebug1("Browser.makeRequest(): got encoded uri ext = " + ext + " Matches Dynamice File Extension");
						 usingHeadCommand = false;
						 break;
					}
				}
			}

			// Check if timeoutValue > 0 and less than 5 secs or 5000 millisecond
			if (timeoutValue > 0 && timeoutValue < 5000) {
				usingHeadCommand = false;
			}
            
            // The fetch timeout only goes to the trace output here; no timer is set on the
            // connection in this method.
            if(tout.enabled()) {
                tout.println ("Fetch timeout for GET " + timeoutValue + " ms");
            }
            
			logXdebug1("Browser.makeRequest(): " +
					(usingHeadCommand ? "U" : "Not u") + "sing head command");
			if(usingHeadCommand) {
                processHeadMethod(uri);
            }

        }
        else if (req.getMethod().equalsIgnoreCase(POST_METHOD)) {
			// Any content type other than multipart/form-data is treated as URL-encoded, and only
			// the multipart path needs a generated boundary.
			if (req.getContentType().equalsIgnoreCase(MULTIPART_FORM_DATA)) {
				logXdebug1("Browser.makeRequest(): MULTIPART_FORM_DATA branch");
				action = ACTION_POST_MULTIPART; 
				boundary = getBoundaryForMultiPart(req);
			}
			else {
				logXdebug1("Browser.makeRequest(): else branch");
				action = ACTION_POST_URLENCODED;
			}
        }
        else {
            throw new VBEvent("Unsupported method: " + req.getMethod(),"error.badfetch");
        }
        
        if(tout.enabled()) {
            tout.println ("Fetch:    " + uri);
        }
        // Open the Connection.        
        URLConnection cnt = uri.openConnection();               
        // Check to see if this connection is HTTP protocol type      
        if(cnt instanceof HttpURLConnection) {
			HttpURLConnection hc = (HttpURLConnection) cnt;
			Config cfg = Container.getInstance().getConfig();
			// Caching follows the browser.cache.enabled setting, which is true when it is absent.
			boolean cacheEnabled = Boolean.valueOf(cfg.getParameter(
			"com.cisco.voicebrowser.browser.cache.enabled", "true")).booleanValue();
			hc.setUseCaches(cacheEnabled);
			if(action == ACTION_GET) {  
                // Only URIs without a query string are eligible for caching.
                int pathIndex = uri.toString().indexOf('?');
                if(pathIndex<0) {
                    cnt = hcc.cacheEnable(hc, req.getFetchCachingAttr()); 
               }
            }    
               
            // should we use PUT or POST for multipart?
			if((action == ACTION_POST_URLENCODED) ||
				(action == ACTION_POST_MULTIPART)) {
				// POST requests are not wrapped by the cache connector, so setting the method and
				// enabling output on hc affects the connection that is returned.
				hc.setRequestMethod(POST_METHOD);
				hc.setDoOutput(true);        
			}
        } 

        // for file: and or other protocols, Connection may not have
        // these methods defined simply ignore them.    
        cnt.setRequestProperty("User-Agent", USER_AGENT);
        // Accept and UNIQUEID are set on every connection. Other URLConnection kinds may simply
        // ignore request properties.
        cnt.setRequestProperty("Accept", req.getAcceptHeader());
        cnt.setRequestProperty(UNIQUEID, context.getUniqueId() );

        if (action == ACTION_POST_URLENCODED) {
			cnt.setRequestProperty("Content-Type", req.getContentType());
		}
		else if (action == ACTION_POST_MULTIPART) {	
			// The multipart boundary must appear in the Content-Type so the server can split the
			// parts that postMultiPart writes with the same value.
			cnt.setRequestProperty("Content-Type", req.getContentType() + ";" + " boundary=" + boundary);
        }

        // Cookies are chosen for the final URI, so a GET gets the cookies that match the encoded
        // URI.
        String cheader = cookies.buildCookieHeader(uri);
        if(cheader != null) {
            logXdebug3("Setting cookie : " + cheader);
            cnt.setRequestProperty("Cookie", cheader);
        }

        // Handle Authorization (user:password) passed in the URL
        String userInfo = uri.getUserInfo();
        if(userInfo != null) {
            String authValue = "Basic " + java.util.Base64.getEncoder().encodeToString(userInfo.getBytes());
            cnt.setRequestProperty("Authorization", authValue);
        }
		ConnectionDetails connection =new ConnectionDetails(cnt, action, boundary);
        return connection;
    }
    
    
    /**
     * Checks a URL with a raw HTTP/1.0 HEAD over a socket and throws error.badfetch.http.CODE for
     * any status other than 200. URL.getPort returns -1 when no port is given, so port 80 is used.
     */
    private void processHeadMethod(URL uri) throws VBEvent {
		// Use a socket connection to do HEAD request.
		// This is to figure out if an error occurs
		Socket s=null;      
		OutputStream outs=null;
		InputStream ins=null;
		try {
			String host = uri.getHost();
			int port = uri.getPort();
			if(port<=0)port=80;
			s=new Socket(host,port);
			String testReq="HEAD "+
			uri.getFile()+
			" HTTP/1.0"+
			"\r\n"+
			"host: "+host+":"+port+" "+
			"\r\n"+"\r\n";
			outs=s.getOutputStream();
			ins=s.getInputStream();
			outs.write(testReq.getBytes());
			outs.flush();
			
			byte[] buffer = new byte[128];
			// Only one read of up to 128 bytes is made, which is enough for a status line such as
			// HTTP/1.0 404 Not Found.
			int bytesRead = ins.read(buffer);
			String rets=new String(buffer,0,bytesRead);
			logXdebug1("Browser.makeRequest(): head command, socket return string="+rets);
			StringTokenizer st=new StringTokenizer(rets);
			if(st!=null){
				String code=st.nextToken();//skip HTTP/1.0
				// The first token is the protocol version and the second is the status code, so
				// that reply gives 404 and the event error.badfetch.http.404.
				code=st.nextToken();
				int intcode=Integer.parseInt(code);
				if(intcode!=HttpURLConnection.HTTP_OK)
				throw new VBEvent("fetch error, http code="+code,"error.badfetch.http."+code);
			}
		}
        catch(IOException ee){
        	logXdebug5("Browser.makeRequest(): test socket got exception ee=",ee);
        	throw new VBEvent("exception",ee,"error.badfetch");
        }
        finally{
        	try{
            	// All three resources are closed in one try, so a close failure is logged and the
            	// rest of that try is skipped.
            	if(ins!=null)ins.close();
        		if(outs!=null)outs.close();
        		if(s!=null)s.close();
        	}
            catch(IOException eee){
            	logXdebug5("Browser.makeRequest(): got exception when close socket, e=",eee);
            }
        }
    }
    
    //
    // VXML spec does not provide much guidance over the
    // use of multipart in POST requests. RFC2388 defines 
    // how we encode the query string in the body of the
    // message when the content type is multipart
    private String getBoundaryForMultiPart(URIRequest req) throws IOException {
		// Default boundary template. A random hex value replaces its tail, so the boundary keeps
		// the template's length.
		String line = "_---------------------------------------";
		// generate random boundary string
		// from a 64-bit random value in hex
		long r = (long)(Math.random() * 9223372036854775807L);
		// check for file content
        boolean check_boundary = propConfig.getBooleanParameter("com.cisco.voicebrowser.browser.check_boundary", false);
		String boundary;
		String bound = propConfig.getParameter("com.cisco.voicebrowser.browser.boundary", null);
        if ((bound == null) || bound.length() == 0) {
	    	// r is non-negative, so its hex form has at most 16 digits. With 15 digits, the first
	    	// length-15 characters of line are kept and the 15 digits are appended.
	    	boundary = Long.toHexString(r);
	    	boundary=line.substring(0,line.length()-boundary.length())+boundary;
		}	
		else
	    	boundary = bound;
		
		// With check_boundary on, each String parameter that contains the boundary, ignoring case,
		// adds one '*' to it. File parameters are scanned by FileMatchProcessor, whose boundary is
		// then used.
		if (check_boundary) { 
	    	// make sure the boundary does not occur in the posted parameters
	    	List values = req.getParamValues();
	    	Collection names = req.getParamNames();
	    	FileMatchProcessor fp = new FileMatchProcessor();
	    	int i;
	    	int limit = names.size();
	    	// Parameter names and values are parallel lists read by the same index, so values must
	    	// have at least as many entries as names.
	    	for(i = 0; i < limit; i++) {
	        	fp.setBoundary(boundary);
	        	Object obj = values.get(i);
			 	if (obj instanceof File) {
					if(processMatching(fp, (File)obj,boundary))
		    		boundary = fp.getBoundary();	
					}
				else if (obj instanceof String) {	
					String param = (String)obj;
					if(param.toUpperCase(Locale.ENGLISH).indexOf(boundary.toUpperCase(Locale.ENGLISH)) >= 0)
					{
						boundary += '*';
					}
		    	} 
			} 
		}		
        return boundary;
    }

    /**
     * Writes the POST body before connect. URL-encoded bodies are written as one query string
     * through the writer and flushed, and multipart bodies go to postMultiPart.
     */
    private void postRequest(OutputStream out, OutputStreamWriter post_out, 
			int action, URIRequest req, String boundary) throws IOException, VBEvent {
		try {
			logXdebug3("Browser.postRequest():: Entered");
			if (action == ACTION_POST_URLENCODED) {
		    	try {    
		        	String queryString = URIRequest.getQueryString(req.getParamNames(), 
												req.getParamValues());                                

		        	post_out.write(queryString);
		        	post_out.flush();
					VBDialogParameters params = this.context.getStdParameters();
					// log the write operation on the socket, only logXdebug3 & Property enabled
					if ((params != null) && params.getBooleanParam("com.cisco.secureLogging") == false) {
						logXdebug3("Browser.postRequest(): POST URL Encoded" +
							" query (unencoded): " + "\r\n"
		            		        + URLDecoder.decode(queryString, "UTF-8"));
					} else {
						logXdebug3("Browser.postRequest(): post request will not be visible as secured logging is enabled");
					}
		    	}
		    	catch(java.io.UnsupportedEncodingException ex) {
			    	logXdebug5("Encoding exception during POST tracing (ignored): ",ex);
		    	}	
		    	
			}
			else if (action == ACTION_POST_MULTIPART) {	
				logXdebug3("Browser.postRequest(): POST multi part");
		    	postMultiPart(out,post_out, req, boundary, null); 
			}
		} catch (IncorrectParameterTypeException e) {
			logXdebug5("Incorrect parameter type exception during post tracing (ignored): ",e);
		}
	}	

    /**
     * Runs the processor over one file and closes it even when reading fails. The result is always
     * true, so the caller always adopts the processor's boundary.
     */
    private boolean processMatching(FileMatchProcessor processor, 
		    						File browseFile, String boundary) 
								throws IOException {
		try {
             processor.open(browseFile);
	     	 processor.readAndMatch();
        }
		finally {
           processor.close();
		}
        return true;  
    }
	
    /**
     * Each parameter becomes one part: --boundary, a Content-Disposition header, a blank line, the
     * content and CRLF. String values are written as text. Files are sent as
     * application/octet-stream with their file name. Values of other types get only the boundary
     * line.
     */
    private void postMultiPart(OutputStream out, OutputStreamWriter post_out, URIRequest req, 
				String boundary, TimeoutObject timeout) 
				throws IOException, VBEvent { 
	List names = req.getParamNames();
	List values = req.getParamValues();
	byte[] buffer = new byte[COPY_BUFFER_SIZE];
	int i;
	int limit = names.size();
	for(i = 0; i < limit; i++) {
	    String name = (String) names.get(i);
	    Object obj = values.get(i);
	    // post name-value pairs of content disposition
	    post_out.write("--");
	    post_out.write(boundary);
	    post_out.write("\r\n");
	    // check if input content is string or file content
	    if(obj instanceof String) {
		String param = (String) obj;
		// write name-value pair and string data of content disposition
		post_out.write("Content-Disposition: form-data; name=\"" + name + "\"");
	        post_out.write("\r\n");
	        post_out.write("\r\n");  
		post_out.write(param);
		post_out.write("\r\n"); 
	    } else if(obj instanceof File) {
	        File file = (File) obj;
	        // write name-value pair, filename, and content type
		post_out.write("Content-Disposition: form-data; name=\"" + name + "\"" + "; filename=\"" + file.getName() + "\"");
		post_out.write("\r\n");

				post_out.write("Content-Type: application/octet-stream");
	        post_out.write("\r\n");
	        post_out.write("\r\n");  
				// make sure contents in the post writer are output before posting binary contents 			  
				post_out.flush();
				FileInputStream in=null;
				try {
					 in = new FileInputStream(file);
					 int len;

					  while((len = in.read(buffer,0,buffer.length)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
				}
				finally {
					if(in!=null) {
				  		in.close();
					}
					// Runs even when copying fails, so a temp recording is removed after one
					// attempt to post it.
					deleteRecordUtteranceFile(file);
				}  
				// terminate file contents with crlf
				post_out.write("\r\n");			  
	    }
	}
	// terminate the whole multipart data with extra two hyphens: "--"
	post_out.write("--");
	post_out.write(boundary);	
	// terminate boundary string with extra two hyphens: "--"
	post_out.write("--");
	post_out.write("\r\n");		
	post_out.write("\r\n");
	// make sure post writer contents are output
	post_out.flush();
    }

    /**
     * Deletes a posted file only when its path string starts with TEMP_FILE_PATH, so files
     * elsewhere are never removed. A null file, a null path or a missing file does nothing.
     */
    private void deleteRecordUtteranceFile(File file) {
		// Null check
		if (file == null) {
			return;
		}
		
		String path = file.getPath();
		if (path == null) {
			return;
		}
		// only files from the temp directory are deleted
		if (!path.startsWith(TEMP_FILE_PATH)) {
			return;
		}
	
		// delete the file only if it exists
		if (file.exists() && file.delete()) {
			// file deleted successfully
			log.trace("File is deleted:" + file.getPath());
		}
    }

    
  /*
   * This method logs the full exception trace only if trace level 12 is enabled,
   * otherwise it logs just the exception message.
   * 
   * This helps avoid long exception traces in the log in case of errors.
   * 
   */
  public void logXdebug5(String msg, Throwable exception) {
    // Only at XDEBUG5 is the full throwable passed to the log; otherwise just its message is
    // appended, and that message may be null.
    if(log.isEnabled(VBLog.XDEBUG5)) { 
      log.trace(msg , exception);
    }
    else {
      log.trace(msg + exception.getMessage());
    }
  }
	
    //
    // internal routines
    //
    // Get the status line from a HTTP response 
    // 200 OK
    // 404 Not Found
    // 401 Unauthorized
	
    private void processHttpResponse(URLConnection cnt) throws IOException, VBEvent {  
		// Non-HTTP connections such as file URLs have no status, so they always pass.
		if(!(cnt instanceof HttpURLConnection)) {
		    // simply return if this is not a HttpURLConnection
		    return; 
		}
		HttpURLConnection hc = (HttpURLConnection) cnt;
		// process response code
		int code = 200;
		try {
		    // Asking for the response code sends the request if it has not been sent yet, and the
		    // connection may signal a missing resource with FileNotFoundException here.
		    code = hc.getResponseCode();	
		    logXdebug1("Fetch: HTTP " + code + ' ' + hc.getResponseMessage());
            if (hc instanceof CachedHttpURLConnection) {
                logXdebug1("Browser.processHttpResponse() hc is CachedHttpURLConnection");
                boolean respFromCache=((CachedHttpURLConnection)hc).isResponseCached();
                if(respFromCache==true) {
                    if(log.isEnabled(VBLog.XDEBUG1)) {
                        log.trace("Fetch: HTTP Response is from Cache");
				    }
                }
			    else {
                    if(log.isEnabled(VBLog.XDEBUG1)) {
					log.trace("Fetch: HTTP Response is not from Cache");
                    }
				}
	 	    }	
		}
        catch (FileNotFoundException fe) {
            logXdebug5("Browser.processHttpResponse() got FileNotFoundException e=",fe);
			// On FileNotFoundException the status line is parsed by hand. HTTP/1.1 404 Not Found
			// has spaces at 8 and 12, so the code is 404 and the message is Not Found, giving
			// error.badfetch.http.404.
			String status = hc.getHeaderField(0);
			logXdebug1(status);
			// status line is in the form: VERSION WHITESPACE CODE WHITESPACE STATUSSTRING
			int i1 = status.indexOf(' ');
			// A status line without two spaces gives the generic error.badfetch.http event.
			if(i1 < 0) {
				throw new VBEvent(status + ": " + hc.getURL(), "error.badfetch.http");
			}
			int i2 = status.indexOf(' ', i1 + 1);
			if(i2 < 0) {
				throw new VBEvent(status + ": " + hc.getURL(), "error.badfetch.http");
			}
			String codestr = status.substring(i1 + 1, i2);
			String message = status.substring(i2 + 1);

            logXdebug1("Browser.processHttpResponse() throw VBEvent (error.badfetch.http." + codestr+ ')');
            throw new VBEvent(message + ": " + hc.getURL(), "error.badfetch.http." + codestr);
		}	    
		/*
		 * At this point we didn't get a FileNotFoundException, but the
		 * response code may still report an error
		 */
		if(code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            logXdebug1("Browser.processHttpResponse(): code"
            		+ " >= HttpURLConnection.HTTP_BAD_REQUEST");
            
			throw new VBEvent(hc.getResponseMessage() + ": " + hc.getURL(),
                    "error.badfetch.http." + code);
		}
    }

	private void logXdebug1(String printMsg) {
		if(log.isEnabled(VBLog.XDEBUG1)) {
			log.trace(printMsg);
		}
	}
    
	 private void logXdebug3(String printMsg){
		if(log.isEnabled(VBLog.XDEBUG3)) {
			log.trace(printMsg);
		}
    }
	private void logXdebug2(String printMsg) {
		if(log.isEnabled(VBLog.XDEBUG2)) {
			log.trace(printMsg);
		}
	}

    /**
     * Copies the connection's input stream into the trace line by line; the reader is closed even
     * if reading fails, and close errors are ignored.
     */
    private void logErrorStream(HttpURLConnection hc) throws IOException {
        // READ HTTP ERROR MESSAGE
        // Simply log the error stream in trace
        InputStream es = hc.getInputStream();
        SafeBufferedReader in = new SafeBufferedReader(new InputStreamReader(es));
		try {
          while(true) {
            String line = in.readLine();
            if (line == null) {
               break;
            }
            log.trace(line);
		  }
        }
		finally {
		  try {
		    in.close();
		  }
		  catch (IOException e) {}
		}
    }
    
    /**
     * Header keys are lower-cased before being compared with this name, so Set-Cookie matches in
     * any case.
     */
    private static final String SET_COOKIE_HEADER_NAME = "set-cookie";



    /**
     * Walks the response headers by index until the first null key. Each set-cookie value goes to
     * the cookie store, and a header that fails to parse is logged and skipped.
     */
    private void processHeader(URLConnection cnt, TimeoutObject timeout) throws IOException, VBEvent {
        String key, value;
        int numCookieHeader = 0;

        int headerCounter = 0;
        for(;;) {
            key = cnt.getHeaderFieldKey(headerCounter);
            value = cnt.getHeaderField(headerCounter);
            // HTTP connections report the status line at index 0 with a null key, so a null key at
            // 0 is skipped. A null key at any later index ends the loop.
            if(key == null) {
                // some implementations use the 0th entry to
                // indicate no key/value. Others simply 
                // start with number 1
                if(headerCounter == 0) {
                    headerCounter++;
                    continue;
                }
                break;
            }
            
            key = key.toLowerCase(Locale.ENGLISH);
            try {
                if (key.compareTo(SET_COOKIE_HEADER_NAME) == 0) {
                    cookies.processCookieHeader(cnt.getURL(), value);
                    numCookieHeader++;
                }
            }
            catch(ParseException e) {
				logXdebug5("Browser: exception parsing header: " + key + '=' + (value != null ? value : ""),e);
            }
			headerCounter++;
        }
		
        if(numCookieHeader > 0) {
            logXdebug1("Browser: " +  cookies.toString());
        }
    }

    // This version of writeOutput copies all bytes from in to the given out_file file. 
    // Design issue: do we want for each request a stand alone thread and queue, to decouple
    //               the fetch thread from the processing of these bytes?
    
    long writeOutput(InputStream in, File out_file, TimeoutObject timeout) 
    throws IOException, VBEvent {
        // Copies the stream to out_file until end of stream and returns the byte count. The pooled
        // buffer is always given back to Container and the file stream is always closed; the input
        // stream is left for the caller to close.
        long num_bytes = 0;
        FileOutputStream out = null;
        byte[] buffer = null;
		Container ct = Container.getInstance();

		try {
			buffer = ct.getBuffer();
			out = new FileOutputStream(out_file);
			int len;
			while ((len = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, len);
				num_bytes += len;
			}
		}
		finally {
			if (buffer != null) {
				try {
					ct.releaseBuffer(buffer);
				} catch (Exception e) { 
					logXdebug5("Exception while releasing buffer",e);
				} 
			}
			if (out != null) {
				try {
					out.close();
				}
                catch (IOException e) {
					logXdebug5("Exception:", e);
				} 
			}
		}
		return num_bytes;
	}
	
	//与上一个函数的区别在于 是否需要考虑chunked传输的问题
	long writeHTTPOutput(InputStream in, URLConnection cnt, File out_file, TimeoutObject timeout) 
    throws IOException, VBEvent {
		// Copies an HTTP body to out_file in one of three ways. A chunked body is read to end of
		// stream. A body with no Transfer-Encoding and a positive Content-Length is read to
		// exactly that length. Anything else is read to end of stream.
		long num_bytes=0;
        int content_length = 0;
        int len=0;
        byte[] buffer = null;
        FileOutputStream out = null;
        Container ct = null;
	HttpURLConnection connection = null;
		
        try {
            out = new FileOutputStream(out_file);
            connection = (HttpURLConnection) cnt;
            String transfer_encode=cnt.getHeaderField("Transfer-Encoding");

			// check for Chunked encoded Transfer
            if(transfer_encode != null && "chunked".equalsIgnoreCase(transfer_encode)) {
                ct = Container.getInstance();
                buffer = ct.getBuffer();
				
                // A read of 0 bytes also ends the chunked copy.
                while ((len = in.read(buffer, 0, buffer.length)) != -1 && (len != 0)) {
                    out.write(buffer, 0, len);
                    num_bytes += len;
                }
                logXdebug2("Chunked Transfer:"+num_bytes+"File Size:"+out_file.length());
            }
	    else{
			// check for a Sized transfer
				content_length = connection.getContentLength();
                // transfer encoding is null, without Chunked Encoding 
				if( transfer_encode==null && content_length > 0){
				
					int total_length;
					ct = Container.getInstance();
					buffer = ct.getBuffer();
					total_length = content_length;
					// Reads are capped at the bytes still expected: 10000 bytes with a 4096-byte
					// buffer are read as 4096, 4096 and 1808. A stream that ends early raises
					// EOFException with the count so far.
					while(total_length != 0){
						len=in.read(buffer,0,Math.min(buffer.length, total_length));
						if (len == -1) {
							throw new EOFException("Unexpected end of stream after " + num_bytes
								+ " of " + content_length + " bytes");
						}
						out.write(buffer, 0, len);
						num_bytes += len;
						total_length=total_length-len;
					}
					log.trace("Non Chunked Transfer, with Content Length:"+content_length+"File Size:"+out_file.length());
					// check for a Unsized transfer
				}else {
				// For unsized requests, read till end of stream.
	    			ct = Container.getInstance();
                	buffer = ct.getBuffer();
					while ((len = in.read(buffer, 0, buffer.length)) != -1) {
						out.write(buffer, 0, len);
						num_bytes += len;
					}
                	log.trace("Non Chunked Transfer, without Content Length:"+num_bytes+"File Size:"+out_file.length());
				}
            }				  
        } 
        finally {
			// The buffer is only taken inside the branches, so it is released only if one was
			// obtained; the output file is closed in every case.
			if (buffer != null) {
               try {
                    ct.releaseBuffer(buffer);
               } catch (Exception e) { 
                    logXdebug5("Exception while releasing buffer", e);
               } 
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    logXdebug5("Exception:", e);
                } 
            } 
        }
        return num_bytes;
    }
	
	/**
	 * Deadline helper measured from a given start time; with no positive timeout set, the expiry
	 * stays at Long.MAX_VALUE and it never expires.
	 */
	static class TimeoutObject {
		
        private long startTime;
        private long timeout;
        private long expiryTime;
        
        public TimeoutObject(long startTime) {
            this.startTime = startTime;
            this.timeout = 0L;
            this.expiryTime = Long.MAX_VALUE;
        }
        
        /**
         * Zero or negative timeouts are ignored and keep the earlier deadline. Start 1000 with
         * timeout 500 gives an expiry of 1500.
         */
        public void setTimeout(long timeout) {
            if(timeout > 0L) {
                this.timeout = timeout;
                this.expiryTime = startTime + timeout;
            }
        }
        
        /**
         * Thread.interrupted clears the thread's interrupt flag, so an interruption is reported
         * once as a badfetch event.
         */
        public void checkTimeout() throws VBEvent {
            if (Thread.interrupted()) {
                throw new VBEvent("Timeout: interrupted", "error.badfetch");
            }
            if (System.currentTimeMillis() > expiryTime) {
                throw new VBEvent("Timeout: " + timeout, "error.badfetch");    
            }
        }
    }
    
}
