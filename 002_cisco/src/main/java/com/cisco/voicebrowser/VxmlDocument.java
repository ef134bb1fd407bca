/*
 * Fetches the VXML document named by an InvokeAddress, parses it into a DOM, checks the DOM
 * against a set of structural rules, and selects the form or menu that acts as the current dialog.
 * The constructor calls loadAndParse. That method starts a worker thread, which either reads the
 * document from the shared static DomCache (for GET requests when caching is enabled) or fetches
 * it directly, while the calling thread waits up to the request timeout. The two threads exchange
 * inputs and results through a per-thread-name map in objectMaps, and through a state value that
 * moves once from STARTED to a terminal state. The caller then adopts or parses the result and
 * resolves xml:base. gotoDialog later makes shallow copies that share the same DOM but select
 * another dialog.
 */
package com.cisco.voicebrowser;

import com.cisco.util.LoggingInputStream;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.dom.DOMParserWrapper;
import com.cisco.wf.cache.dom.CachedDocument;
import com.cisco.wf.cache.dom.DomCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class represents a parsed VXML document.
 * <p>
 * A VxmlDocument encapsulates the contents of a single VXML dialog
 * specified by a given URI. Operations on a VxmlDocument include fetching and
 * parsing, navigation to a specific dialog (form or menu), etc.
 */
public class VxmlDocument implements Cloneable
{    
   // document state is these constants
   public static final Integer STARTED_STATE = 0;
   /**
    * Apart from STARTED_STATE, each of these is a terminal state, and setState lets only one of
    * them replace STARTED_STATE per load. The boxed constants are compared with ==, which works
    * because state only ever holds one of these same instances.
    */
   public static final Integer DONE_STATE = 1;
   public static final Integer TIMED_OUT_STATE = 2;
   public static final Integer INTERRUPTED_STATE = 3;
   public static final Integer ERROR_STATE = 4;
   /**
    * Count of worker fetch threads currently running across all documents. run() increments it
    * when a worker starts, and the success or error handling decrements it; within this class it
    * is read only for trace output.
    */
   private static int fetchingThreadNumber = 0;   
   /**
    * Sequence used in worker thread names; getSeqNumber cycles it through 1..99999 under the class
    * lock.
    */
   private static int seqNumber = 0;

   /**
    * Outcome of the current load, shared between the waiting caller and the worker thread; it is
    * written only through the synchronized setState.
    */
   protected Integer state = STARTED_STATE;

   /**
    * Maps a worker thread name to that thread's own map of objects keyed by type name
    * ("VxmlDocument", "URIRequest", "URIDocument", "VBEvent" and so on). Every access goes through
    * the synchronized helpers below, and removing a name's entry turns later stores for that name
    * into no-ops.
    */
   private final Map objectMaps = new HashMap(10);

   /**
    * Accept header sent with every document request: the VXML media types at full preference, then
    * any other type at quality 0.2.
    */
   public static final String ACCEPT_VXML  =
       "text/vxml, application/vxml, application/vxml+xml, *; q=.2, */*; q=.2";

   // Used to get Dom caching configuration parameters
   protected static final DomCacheConfig domCacheConfig = new DomCacheConfig();

   // The DOM cache for all parsed VXML documents   
   private static DomCache domCache = new DomCache(domCacheConfig.getCapacity(), domCacheConfig.isCacheTraceEnabled());

   // debugging log 
   private VBLog log = null;

   // VB session context 
   private VBContext ctx = null;

   // VXML document address
   private InvokeAddress addr = null;		

   // final document URI (it may be different from the request URI if
   // server has done redirection)
   private URL uri = null;

   // base uri for reference resolution
   private URL baseURI = null;
	
   // DOM document representing the entire VXML document
   private Document document = null;

   // cached dialog
   private Element dialog = null;

   /**
    * Gets this document's address.
    *
    * @return This document's address.
    */
   public InvokeAddress getAddr () {
      return addr;
   }

   /**
    * Gets this document's source URI.
    *
    * @return The source URI, if any.
    */
   public URL getURI () {
      return uri;
   }

   /**
    * Gets this document's base URI.
    *
    * @return the base URI, if any.
    */
   public URL getBaseURI () {
      return baseURI;
   }

   /**
    * Gets this document's DOM representation.
    *
    * @return This document's DOM 
    */
   public Document getDocument () {
      return document;
   }

   /**
    * Gets representation of the current dialog.
    *
    * @return DOM representation of the current menu or form.
    */
   public Element getDialog () {
      return dialog;
   }

   /** Prevents public default constructor from being used. */
   private VxmlDocument () {
   }

   /**
    * Constructs a new VXML document with a given address.
    *
    * @param ctx      Execution context object
    * @param addr     The VxmlDocument address
    *
    * @throws VBExecutionException on error
    */
   public VxmlDocument (VBContext ctx, InvokeAddress addr)
      throws VBExecutionException
   {
      // log and ctx must be set before loadAndParse, because the load uses both. Exceptions thrown
      // by the load propagate out of the constructor.
      this.log = ctx.getVBLog();
      this.ctx = ctx;
      this.addr = addr;        		            
      loadAndParse(addr);
   }

   /**
    * Given a valid address with <code>gotoDialog</code> defined, find the
    * dialog in this VXML document matching <code>gotoDialog</code> and
    * return a new VxmlDocument instance that shares the same contents
    * as this VxmlDocument, but which uses the new dialog as its current dialog
    *
    * @param addr          Invoke address of the new document.
    *
    * @return A non-null VXML document its dialog set to the found dialog.
    *
    * @throws VBExecutionException on error.
    */
   public VxmlDocument gotoDialog (InvokeAddress addr)
      throws VBExecutionException
   {
      // Only addresses that name a dialog are accepted, and the dialog id must be non-empty, so
      // findDialog below never falls back to the first form or menu here.
      if ( !addr.isDialog() )
         throw new VBEvent("InvokeAddress must point to dialog: " + addr,
                           "error.badfetch");
     
      String id = addr.getDialog();
      if ( id == null || id.length() == 0 )
         throw new VBEvent("dialog id not defined", "error.badfetch");

      VxmlDocument doc;
      // Object.clone makes a shallow copy, so the clone shares this instance's DOM, URIs, context,
      // log and objectMaps, and gotoDialog does no fetching or parsing.
      try {
         doc = (VxmlDocument) clone();
      } catch (CloneNotSupportedException e) {
         throw new VBExecutionException("", e);
      }
      // Only the clone's address and dialog are replaced; this document keeps its own address and
      // dialog.
      doc.addr = addr;

      // The search runs against the shared DOM. An id that matches no top-level form or menu
      // raises error.badfetch, and the clone is discarded.
      doc.dialog = findDialog(id);
      if ( doc.dialog == null )
         throw new VBEvent(addr.toString(), "error.badfetch");

      return doc;
   }

   /**
    * Worker-side load through the shared DomCache. Returns true once the cache yields a
    * CachedDocument, which is stored under "CachedDocument" for the caller. On failure it stores
    * the event or exception for the caller, moves thisDocObj to ERROR_STATE, decrements the
    * fetching-thread counter and returns false. When the root cause is a FileNotFoundException and
    * retryFlag is true, it calls itself once more with retryFlag false instead of reporting; a
    * second file-not-found becomes error.badfetch.http.404.
    */
   private boolean getVxmlDocumentFromDomCache(final VxmlDocument thisDocObj, 
                                                  final URIRequest thisReq, 
                                                  final VBContext thisCtx, 
                                                  final VBLog thisLog, 
                                                  final long startTime, 
                                                  String threadName, 
                                                  boolean retryFlag)  {                                                   
       boolean flag = false;       
       
       try {
           // get the document from dom cache
           if (log.isEnabled(VBLog.XDEBUG1)) 
               thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(): to get Doc from domCache:"+thisReq+":"+thisCtx);             
           
           CachedDocument cdoc = getDomCache().get(thisReq, thisCtx);
           // If the caller has already timed out and cleared this thread's map, this store is
           // silently dropped.
           addObjectToMap(threadName, "CachedDocument", cdoc);

           flag = true;
           return flag; // got a document, we are done
           
       } catch (VBExecutionException vbe){
                                                       
           // for bad Fetch exception                                                   
           if (vbe instanceof VBEvent) {
               
           	    if (thisLog.isDebugTraceEnabled())
           	        thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run(): got vbe (VBEvent type) ="+vbe.getMessage());
           	    
                VBEvent ev = (VBEvent) vbe;
                String evType = ev.getEventType();
                
                // HTTP fetch errors raised directly as events keep their event type, such as
                // error.badfetch.http.404, and are rebuilt with the root cause in the message.
                // Other event types fall through to the root-cause checks below.
                if (evType.startsWith("error.badfetch.http.")) {
                    
                    thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(): to save a badFetch VBEvent");
                    VBEvent retEv = new VBEvent("vxml fetch error=" + vbe.getRootCause(), evType);                                                                  
                    addObjectToMap(threadName, "VBEvent", retEv); // save VBEvent in tName in the map                    
                    
                    // Setting ERROR only takes effect if the caller has not already marked the
                    // load TIMED_OUT or INTERRUPTED.
                    thisDocObj.setState(VxmlDocument.ERROR_STATE);                    
                    // decrease the total number of threads   
                    VxmlDocument.decreaseFetchingThreadNumber();
                    long endTime = System.currentTimeMillis();
                    if (thisLog.isDebugTraceEnabled()) 
                        thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() thread (" + threadName + ") end="
                            + endTime + ", time=" + (endTime - startTime) + " state=" + thisDocObj.getStateString());
                    
                    return flag;
                }                
           } 
                      
           // Second chance to classify the failure. An HTTP badfetch event found as the root cause
           // is stored as it is, and a file-not-found root cause (directly or one level down) is
           // retried or reported as 404.
           Throwable t = vbe.getRootCause();
           if (t != null) {
               if (t instanceof VBEvent) {
                   VBEvent ev2 = (VBEvent) t;
                   if (ev2.getEventType().startsWith("error.badfetch.http.")) {
                       
                       // save error.badfetch event to map with thread name
                       // set fetching state to error
                       // decrease the total number of fetching threads 
                       // return         

                       if (thisLog.isDebugTraceEnabled())
                           thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(), save badFetch VBEvent ev2");
                       addObjectToMap(threadName, "VBEvent", ev2); // save VBEvent in tName in the map
                       
                       thisDocObj.setState(VxmlDocument.ERROR_STATE);
                     
                       // decrease the total number of threads   
                       VxmlDocument.decreaseFetchingThreadNumber();
                       long endTime = System.currentTimeMillis();
                       if (thisLog.isDebugTraceEnabled()) 
                           thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() thread (" + threadName + ") end="
                           + endTime + ", time=" + (endTime - startTime) + " state=" + thisDocObj.getStateString());
                       
                       return flag;
                   }                   
               } else if (t instanceof FileNotFoundException ||
                          (t.getCause()!=null && 
                                  t.getCause() instanceof FileNotFoundException)) {
                   
                   if (thisLog.isDebugTraceEnabled())
                       thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(): caught VBExecutionException, and cause is FileNotFoundException");
                   
                   // don't report error if retry is still enabled
                   if (retryFlag) {
                       if (thisLog.isDebugTraceEnabled())
                           thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(): Retry to get Doc from DomCache:");
                       // Retry once. The recursive call runs with retryFlag false, so the
                       // recursion is at most one level deep, and it does its own state and
                       // counter handling on failure; this call just returns its result.
                       flag = getVxmlDocumentFromDomCache(thisDocObj, thisReq, thisCtx, thisLog, startTime,
                               threadName, false); // turn the retry flag off
                   } else { // we retried, and it still fails
                       // report it as 404: file not found                   
                       VBEvent ev404 = new VBEvent(t.getMessage(), t, "error.badfetch.http.404");
                       // Example: a cache lookup that fails twice with FileNotFoundException ends
                       // here as an error.badfetch.http.404 event carrying the original message
                       // and cause.
                       addObjectToMap(threadName, "VBEvent", ev404); // save VBEvent in tName in the map
    
                       thisDocObj.setState(VxmlDocument.ERROR_STATE);
                     
                       // decrease the total number of threads   
                       VxmlDocument.decreaseFetchingThreadNumber();
                       long endTime = System.currentTimeMillis();
                       if (thisLog.isDebugTraceEnabled()) 
                           thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() thread (" + threadName + ") end="
                               + endTime + ", time=" + (endTime - startTime) + " state=" + thisDocObj.getStateString());
                   }
                   // Both the retry branch and the 404 branch return here, so a file-not-found
                   // never reaches the generic storage below.
                   return flag;
               } 
           } 
           
           // Any remaining failure is stored under the key that loadAndParse checks for its class:
           // events under "VBEvent", plain execution exceptions under "VBExecutionException".
           addObjectToMap(threadName, (vbe instanceof VBEvent) ? "VBEvent" : "VBExecutionException", vbe); // save it in tName in the map

           thisDocObj.setState(VxmlDocument.ERROR_STATE);
           // decrease the total number of threads   
           VxmlDocument.decreaseFetchingThreadNumber();
           long endTime = System.currentTimeMillis();
           if (thisLog.isDebugTraceEnabled()) 
               thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() (throw vbe) thread (" + threadName + ") end="
                   + endTime + ", time=" + (endTime - startTime) + " state=" + thisDocObj.getStateString());
                                       
       } catch (IOException e) { // dom cache exception
           if (thisLog.isDebugTraceEnabled())
               thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(), IOEception from getting domCache e = " + e.getMessage());
           
           // An IOException from the cache is reported as a generic error.badfetch event.
           VBEvent ioev = new VBEvent(e.getMessage(), e, "error.badfetch");          
           addObjectToMap(threadName, "VBEvent", ioev); // save VBEvent in tName in the map
           
           thisDocObj.setState(VxmlDocument.ERROR_STATE);
           // decrease the total number of threads   
           VxmlDocument.decreaseFetchingThreadNumber();
           long endTime = System.currentTimeMillis();
           if (thisLog.isDebugTraceEnabled()) 
               thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() thread (" + threadName + ") end="
                   + endTime + ", time=" + (endTime - startTime) + " state=" + thisDocObj.getStateString());           
       }                   
      
       // Reached only from the catch paths above, because the try block returns directly on
       // success, so the result here is false.
       return flag;
   }        
   
   
   /**
    * Worker-side load without the cache. Returns true when a result is ready for the caller:
    * either a marker string under "Document", meaning the request already carries its document
    * object, or a fetched URIDocument. On an exception it stores the failure under a type key,
    * sets ERROR_STATE, decrements the counter and returns false.
    */
   private boolean getVxmlDocumentFromFetching(final VxmlDocument thisDocObj, 
                                              final URIRequest thisReq,
                                              final VBContext thisCtx, 
                                              final VBLog thisLog, 
                                              final long startTime, 
                                              final String threadName) {
       boolean flag = false;       
       
       try {
           // When the request carries its own document object, nothing is fetched; the caller
           // parses that object's stream itself after the join.
           if (thisReq.getDocObj() != null) {
               // A dummy to tell we need to get Doc directly.
               addObjectToMap(threadName, "Document", "DummyDocument");
           } else {
               if (log.isEnabled(VBLog.XDEBUG1))
                   thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(), get Doc from fetching");
               
               // fetch from URL
               FetchWithAudio fwa = thisReq.getFetchWithAudio();
               if (fwa != null) {
                   if (log.isEnabled(VBLog.XDEBUG1))
                       thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(), to get Doc from fwa.fetchWithAudio(req)");
               } else if (log.isEnabled(VBLog.XDEBUG1))
                   thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(), to get Doc from ctx.getBrowser().fetch(req)");
               
               // A FetchWithAudio attached to the request performs the fetch when present;
               // otherwise the session browser fetches the request.
               URIDocument doc = (fwa != null)?
                       fwa.fetchWithAudio(thisReq):
                           thisCtx.getBrowser().fetch(thisReq);
                                                                     
               // Locks the same VxmlDocument monitor as the map helpers and the timeout branch of
               // loadAndParse. If the caller timed out and cleared this thread's map first, the
               // store is dropped and the read-back returns null instead of doc. This thread then
               // clears the fetched document's temp file, because no other code holds it.
               synchronized (this) {
                   addObjectToMap(threadName, "URIDocument", doc); // save URIDocument in the map
                   if (getObjectFromMap(threadName, "URIDocument") != doc)
                       doc.clear(); // the result was dropped, so clean its temp file here
               }
           }
                                         
       } catch (VBExecutionException vberr) {
           
           // Events and other execution exceptions go under separate keys, so loadAndParse can
           // rethrow each with its own type.
           if ( vberr instanceof VBEvent ) { 
               if (thisLog.isDebugTraceEnabled())
                   thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() thread (" + threadName + ") got VBEvent=" + vberr.getMessage());
               addObjectToMap(threadName, "VBEvent", vberr); // save VBEvent in tName in the map
           } else {
               if (thisLog.isDebugTraceEnabled())
                   thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() thread (" + threadName + ") got VBExecutionException=" + vberr.getMessage());
               addObjectToMap(threadName, "VBExecutionException", vberr); // save VBExecutionException in tName in the map
           }
           
           thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() (vberr) state=" + thisDocObj.getStateString());
           thisDocObj.setState(VxmlDocument.ERROR_STATE);
           
           // decrease the total number of threads   
           VxmlDocument.decreaseFetchingThreadNumber();
           long endTime = System.currentTimeMillis();
           if (thisLog.isDebugTraceEnabled())
               thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() (vberr) thread (" + threadName + ") end="
               + endTime + ", time=" + (endTime - startTime) + " state=" + thisDocObj.getStateString());
           
           return flag;                                       
       } catch (Exception ee) {
           // Any other exception, checked or runtime, is stored under "Exception"; loadAndParse
           // wraps it in an error.badfetch event.
           addObjectToMap(threadName, "Exception", ee); // save Exception in tName in the map
           thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() (ee) state=" + thisDocObj.getStateString() + ee.getMessage());
           
           thisDocObj.setState(VxmlDocument.ERROR_STATE);
           // decrease the total number of threads   
           VxmlDocument.decreaseFetchingThreadNumber();
           long endTime = System.currentTimeMillis();
           if (thisLog.isDebugTraceEnabled())
               thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() (ee) thread (" + threadName + ") end="
               + endTime + ", time=" + (endTime - startTime) + " state=" + thisDocObj.getStateString() + ee.getMessage());

           return flag;    
       }
       
       // Reached only when no exception occurred; run() then moves the state to DONE_STATE.
       flag = true;
       return flag;
   }      

   /**
    * Loads and parses the VXML document specified in a given address.
    * <p>
    * The document is fetched in a separate thread, bounded by the request
    * timeout if one is set. If the address specifies no fragment, the first
    * form or menu becomes the current dialog; if the fragment identifies no
    * dialog, an error.badfetch event is thrown.
    *
    * @param addr            The InvokeAddress that points to the document.
    *
    * @throws VBExecutionException on error.
    */
   private void loadAndParse (InvokeAddress addr)
      throws VBExecutionException
   {
      // Start time, used only for the elapsed-time trace lines.
      long nowTime = System.currentTimeMillis();
      
      if (log.isEnabled(VBLog.XDEBUG1))
          log.trace("VXMLDocumnet.loadbAndParse() start = " + nowTime);      
      
      // Fetch document
      final URIRequest req = addr.getReq();      
      // add accept headers
      req.setAcceptHeader(ACCEPT_VXML);
      
      if (log.isEnabled(VBLog.XDEBUG1))
          log.trace("VXMLDocumnet.loadAndParse(), req.getMethod() = " + req.getMethod());
      
      // Request timeout in milliseconds. Zero or a negative value means the caller waits for the
      // worker without a limit.
      long timeoutValue = req.getTimeout();
       
      // The thread name doubles as the key into objectMaps. The millisecond clock plus the
      // wrapping sequence number keeps names distinct for loads started in the same millisecond,
      // e.g. TimeoutThread_<millis>_42 and TimeoutThread_<millis>_43.
      final String tName = "TimeoutThread_" + System.currentTimeMillis() + '_' + getSeqNumber();

      if (log.isEnabled(VBLog.XDEBUG1))
          log.trace("VXMLDocumnet.loadAndParse(), add thread (" + tName + ") to Map");
      
      // The per-thread map must exist before anything is stored, because addObjectToMap ignores
      // names that have no map.
      addObjectMap(tName);
      
      // The worker reads its inputs back from the map by its own thread name rather than capturing
      // them, so everything it needs is stored here before start().
      addObjectToMap(tName, "VxmlDocument", this);
      addObjectToMap(tName, "URIRequest", req);
      addObjectToMap(tName, "VBContext", ctx);
      
      // The state must be STARTED before the thread starts; otherwise setState would ignore the
      // worker's DONE or ERROR and the caller's TIMED_OUT alike.
      resetState();
      
      // Worker thread: chooses the cache or a direct fetch. On success it sets DONE_STATE and
      // decrements the counter; on failure the helper it called has already recorded the error,
      // set ERROR_STATE and decremented.
      Thread aThread = new Thread(tName) {         
         public void run() {
             String threadName = Thread.currentThread().getName();             
             
             // thisDocObj is the same instance as this, taken from the map entry stored above.
             final VxmlDocument thisDocObj = (VxmlDocument) getObjectFromMap(threadName, "VxmlDocument");
             final URIRequest thisReq = (URIRequest) getObjectFromMap(threadName, "URIRequest");  
             final VBContext thisCtx = (VBContext) getObjectFromMap(threadName, "VBContext");
             final VBLog thisLog = thisCtx.getVBLog(); 
             
             // The state was reset to STARTED before this thread was started.
             
              // increase the total number of threads
              VxmlDocument.increaseFetchingThreadNumber(); 
              long startTime = System.currentTimeMillis();
              if (log.isEnabled(VBLog.XDEBUG1)) 
                  thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() thread (" + threadName + ") start = "
                      + startTime + " state=" + thisDocObj.getStateString());                               
              
              // get a document either from domCache or from fetching directly.
              boolean flag = false;
              // Only GET requests use the DOM cache, and only when the cache configuration enables
              // it; every other method is fetched directly.
              if (thisReq.getMethod().equalsIgnoreCase("GET") && domCacheConfigIsEnabled()) {
                  if (thisLog.isDebugTraceEnabled())
                      thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(): to get Doc from DomCache with retry enabled:");
                  flag = getVxmlDocumentFromDomCache(thisDocObj, thisReq, thisCtx, thisLog,
                                                     startTime, threadName, true); // set the retry flag on
              } else {
                  if (thisLog.isDebugTraceEnabled())
                      thisLog.trace("VXMLDocumnet.loadAndParse().aThread.run(): to get Doc directly");
                  
                  flag = getVxmlDocumentFromFetching(thisDocObj, thisReq, thisCtx, thisLog, 
                                                     startTime, threadName);
              }              
              
              // A false result means the helper has already stored the failure, set ERROR_STATE
              // and decremented the counter, so nothing more is done here.
              if (flag == false) // exception occurred, return directly 
                  return;             

              // set the state to DONE_STATE
              thisDocObj.setState(VxmlDocument.DONE_STATE);
              if (log.isEnabled(VBLog.XDEBUG1)) 
                   thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() thread (" + threadName +") set VxmlDocument's state to DONE, state=" + thisDocObj.getStateString());            
               
              // decrease the total number of threads   
              VxmlDocument.decreaseFetchingThreadNumber();
              long endTime = System.currentTimeMillis();
              if (log.isEnabled(VBLog.XDEBUG1)) 
                  thisLog.trace("VXMLDocumnet.loadbAndParse().aThread.run() (done) thread (" + threadName + ") end="
                   + endTime + ", time=" + (endTime - startTime));                  
         }         
      };       
      
      if (log.isEnabled(VBLog.XDEBUG1)) 
          log.trace("VXMLDocumnet.loadbAndParse(): the total number of fetching threads = " + fetchingThreadNumber);
      
      if (log.isEnabled(VBLog.XDEBUG1)) 
          log.trace("VXMLDocumnet.loadbAndParse(): calling aThread (" +tName+ ") start().");
      
      aThread.start(); 
      
      try {
          if (log.isEnabled(VBLog.XDEBUG1)) 
              log.trace("VXMLDocumnet.loadbAndParse(): fetching (" + req.toString() + ") timeout attribute="+timeoutValue);
          
          // With a positive timeout the caller waits at most that long. The
          // setState(TIMED_OUT_STATE) right after the join only wins if the worker has not yet set
          // DONE or ERROR. Example with a 5000 ms timeout: a fetch that finishes after 1200 ms
          // leaves DONE in place, while one still running at 5000 ms becomes TIMED_OUT, and its
          // later state changes are ignored.
          if ( timeoutValue > 0 ) {
              aThread.join(timeoutValue);  
              setState(TIMED_OUT_STATE);
              long now2Time = System.currentTimeMillis();
              if (log.isEnabled(VBLog.XDEBUG1)) 
                  log.trace("VXMLDocumnet.loadbAndParse(): after join(timeoutValue),  state =" + getStateString() + 
                          " time=" + now2Time + " fetching took=" + (now2Time - nowTime));
          }
          else {
              // Without a timeout the caller waits until the worker ends, so the state is whatever
              // the worker set.
              aThread.join();  
              long now3Time = System.currentTimeMillis();
              if (log.isEnabled(VBLog.XDEBUG1)) 
                  log.trace("VXMLDocumnet.loadbAndParse(): after join(), state=" + getStateString() +
                          " time="+now3Time+" fetching took="+ (now3Time - nowTime));
          }          
             
      } catch (Exception e) {
           // An interrupted join becomes INTERRUPTED_STATE only if the worker has not already
           // finished.
           setState(INTERRUPTED_STATE);
           log.trace("VXMLDocumnet.loadbAndParse(): aThread join was interrupted e=" + e.getMessage());
      } finally {          
          // Runs on every path, and before any map clearing below, because it reads the URIRequest
          // from this thread's map. It waits out the fetchaudio minimum and then stops the
          // fetchaudio.
          fetchAudioTerminate(tName);
      }

      // On DONE, the result comes from one of three map entries, checked in this order: a
      // CachedDocument (DOM already parsed), the "Document" marker (parse the request's own stream
      // here), or a fetched URIDocument (parse its stream here).
      if (state == DONE_STATE) {
          if (log.isEnabled(VBLog.XDEBUG1)) 
              log.trace("VXMLDocumnet.loadbAndParse(): fetching (" + req.toString() + ") was succesful.");
          
          // A cached document brings its own DOM and URL, which becomes both the document URI and
          // the default base URI.
          CachedDocument cdoc = (CachedDocument) getObjectFromMap(tName, "CachedDocument");
          if (cdoc != null) {
              this.document = cdoc.getDocument();              
              uri = cdoc.getURL();
              baseURI = cdoc.getURL ();
              
              clearObjectMap(tName); // clear the map for this thread
          } else {
              // The marker means no fetch took place, so the request URI is used as both the
              // document URI and the base URI.
              String dummydDoc = (String) getObjectFromMap(tName, "Document");
              if (dummydDoc != null) {
                  // parse it here
                  // No fetching result available here, use the original request URI as base URI
                  uri = req.getURI();
                  baseURI = uri;
                  clearObjectMap(tName); // clear the map for this thread, after we got all needed information.
                  
                  try {
                      if (log.isEnabled(VBLog.XDEBUG1))
                          log.trace("VXMLDocumnet.loadAndParse(), now parse a Document from req.getDocObj()");
                      // The map is cleared before parsing, so a parse failure leaves no entry
                      // behind; the request's document object is parsed and validated on this
                      // calling thread.
                      document = parse(req.getDocObj().getInputStream(), ctx, uri, log); // parse it
                  } catch (IOException e) {
                      if (log.isDebugTraceEnabled()) {
                          log.trace("VXMLDocumnet.loadAndParse(), IOException from parse(req...) e = " + e.getMessage());
                      }
                      throw new VBEvent(e.getMessage(), e, "error.badfetch");
                  }
                  
              } else {
                  // A fetched document's URI is used as both the document URI and the default base
                  // URI.
                  URIDocument doc = (URIDocument) getObjectFromMap(tName, "URIDocument");
                  
                  if (doc != null) {
                      uri = doc.getURI();
                      baseURI = uri; // default base URI
                      
                      clearObjectMap(tName); // clear the map for this thread, after we got all needed information.
                      
                      try {
                          try {
                              // Parse and validation errors propagate as VBEvents from parse; the
                              // finally below deletes the temp file whether or not parsing
                              // succeeds.
                              document = parse(doc.getInputStream(), ctx, uri, log);
                          } catch (IOException e) {
                              if (log.isDebugTraceEnabled()) {
                                  log.trace("VXMLDocumnet.loadAndParse(), got IOException when parse(doc.getInputStream(), ..), e=" + e.getMessage());
                              } 
                              throw new VBEvent(e.getMessage(), e, "error.badfetch");
                          }
                      } finally {
                          try {
                              doc.clear(); // clean the temp file
                          } catch (IOException e) {
                              log.trace("VxmlDocument.loadAndParse().aThread.run(): Unable to delete temp file" + e.getMessage());
                          }
                      }
                  }
              }
          }
         
          // An xml:base attribute on the root overrides the base URI and is resolved relative to
          // the document URI. Example: a document at /app/start.vxml with xml:base "sub/" gets the
          // base /app/sub/.
          Element vxml = document.getDocumentElement();
          Attr attr = vxml.getAttributeNode("xml:base");
          if ( attr != null ) {
             String base = vxml.getAttribute("xml:base");
             try {
                baseURI = new URL(uri, base);
             } catch (MalformedURLException e) {
                throw new VBEvent("MalformedURLException base=" + base, e, "error.badfetch");
             }
          }          
          
          // An empty or missing fragment selects the first top-level form or menu, and leaves
          // dialog null without error if there is none. A non-empty fragment that matches no
          // dialog raises error.badfetch.
          String id = addr.getFragment();
          dialog = findDialog(id);
          if ( dialog == null && id != null && id.length() > 0 ) {
              throw new VBEvent(addr.toString(), "error.badfetch");
          }
      } else if (state == TIMED_OUT_STATE) {
          if (log.isEnabled(VBLog.XDEBUG1)) 
              log.trace("VXMLDocumnet.loadbAndParse(): fetching (" + req.toString() + ") was timed out after "
                  + timeoutValue + " milliseconds.");
          
          // A result already stored is taken and its temp file cleaned. The map is cleared so that
          // a later result from the still-running thread is dropped and cleaned by that thread.
          URIDocument lateDoc;
          // Under the same monitor the fetching thread uses, the caller takes any result already
          // stored and clears the map. Either way, one side clears each fetched document's temp
          // file: the caller here, or the worker when its store is dropped.
          synchronized (this) {
              lateDoc = (URIDocument) getObjectFromMap(tName, "URIDocument");
              clearObjectMap(tName);
          }
          if (lateDoc != null) {
              try {
                  lateDoc.clear(); // clean the temp file
              } catch (IOException e) {
                  log.trace("VxmlDocument.loadAndParse(): Unable to delete temp file" + e.getMessage());
              }
          }
          // A timed-out load always ends in error.badfetch, naming the request and the timeout.
          throw new VBEvent("request (" + req.toString() + ") was timed out, after "
                            + timeoutValue + " milliseconds.", "error.badfetch");          
      } else if (state == ERROR_STATE) {
          // On ERROR, the stored failure is rethrown with its own type, checked in order: VBEvent,
          // then VBExecutionException, then a plain Exception wrapped in error.badfetch. The map
          // is cleared before each throw.
          VBEvent ev = (VBEvent) getObjectFromMap(tName, "VBEvent");
          if (ev != null) {
              log.trace("VXMLDocumnet.loadbAndParse(): fetching through aThread.run() returned with error, event= " + ev);
              clearObjectMap(tName);
              throw ev;
          }
          
          VBExecutionException ex = (VBExecutionException) getObjectFromMap(tName, "VBExecutionException");
          if (ex != null) {
              log.trace("VXMLDocumnet.loadbAndParse(): fetching  through aThread.run() returned with exception, ex= " + ex);                
              clearObjectMap(tName);
              throw ex;
          }
          
          Exception ee = (Exception) getObjectFromMap(tName, "Exception");
          log.trace("VXMLDocumnet.loadbAndParse(): fetching with exception ee=" + ee);
          clearObjectMap(tName);
          if (ee != null) {
              VBEvent evt =  new VBEvent("fetching document (" + req + ") got exception", ee, "error.badfetch");
              throw evt;
          }                  
      } else {
          // Any other state, such as INTERRUPTED_STATE, only clears this thread's map.
          clearObjectMap(tName); // clear the map for this thread                               
      }
      
      long endTime = System.currentTimeMillis();
      if (log.isEnabled(VBLog.XDEBUG1))
          log.trace("VXMLDocument.loadbAndParse() end = " + endTime + " time = " + (endTime - nowTime));      
   }    

   /**
    * Waits for the fetchaudio minimum of the request stored for the given
    * thread and then terminates its fetchaudio.
    */
   private void fetchAudioTerminate(String tName) throws VBExecutionException {
       // Looks up the request stored for the thread; returns quietly when the map is already gone
       // or the entry is not a URIRequest.
       Object obj = getObjectFromMap(tName, "URIRequest");  
       URIRequest thisReq = null;
       FetchWithAudio fwa = null;       
       
       if (obj == null)
           return;          
           
       if (obj instanceof URIRequest) {
               thisReq = (URIRequest) obj; 
               fwa = thisReq.getFetchWithAudio();
       }
    
       // Nothing happens for requests without a FetchWithAudio.
       if (fwa != null) {
           fwa.waitFetchaudiominimum();
           fwa.fetchTerminate("fetchTerminate:timeout");
       }
   }

   /**
    * Static helper method for parsing a VXML document from an input stream.
    *
    * @param in    The input stream to be parsed.
    * @param ctx   Session context.
    * @param uri   base URI for references (may be null).
    * @param log   debugging log
    *
    * @throws VBExecutionException on error.
    */
   public static Document parse (InputStream in, VBContext ctx, URL uri, VBLog log)
      throws VBExecutionException
   {
      Document doc = null;
      DOMParserWrapper parser = null;
      try {             
         // The parser is borrowed from the container and returned in the finally, even when
         // parsing or validation fails.
         parser = ctx.getContainer().getXMLParser();
         
         // At XDEBUG1 the stream is wrapped so its content is logged as it is read; if the wrapper
         // cannot be set up, the original stream is kept.
         if (log.isEnabled(VBLog.XDEBUG1)) {
             try {
                 in = new LoggingInputStream(in, log, "Content of VXML Document:" );
             } catch( IOException ex ) {
                 log.trace("VXMLDocument.parse: Exception setting up LoggingInputStream: " + ex.getMessage());
             }   
         }       
         
         InputSource inSrc = new InputSource(in);
         // The system id lets the parser resolve relative references against the document URI;
         // with a null uri, none is set.
         if ( uri != null )
             inSrc.setSystemId(uri.toString());
         
         doc = parser.parse(ctx.getVBLog(), inSrc);

         // Structural validation runs on every parsed document, and its VBEvents propagate to the
         // caller unchanged.
         preprocess(doc); // pre-processing doc. 
         
      } catch (IOException e) {
         // I/O errors and XML syntax errors both become error.badfetch events carrying the
         // original exception.
         throw new VBEvent(e.getMessage(), e, "error.badfetch");
      } catch (SAXException e) {
         throw new VBEvent(e.getMessage(), e, "error.badfetch");
      } finally {
         if (parser != null)
            ctx.getContainer().releaseXMLParser(parser);
      }

      return doc;
   }

   /**
    * Form item element names: children of a form with these names receive a generated name if they
    * lack one.
    */
   private static final Set FORMITEMNAMES = new HashSet(7);
   static {
      FORMITEMNAMES.add("block");
      FORMITEMNAMES.add("field");
      FORMITEMNAMES.add("initial");
      FORMITEMNAMES.add("object");      
      FORMITEMNAMES.add("record");
      FORMITEMNAMES.add("subdialog");
      FORMITEMNAMES.add("transfer");
   }

   /**
    * Validates a parsed VXML DOM and fills in missing identifiers, throwing a VBEvent at the first
    * violation. It checks the root element, version and namespace. It names unnamed forms and form
    * items and collects block and initial names as control items. It then checks filled, grammar,
    * choice, form, menu and return elements anywhere in the document. The DOM is modified in
    * place, so ids generated here are visible to findDialog.
    */
   private static void preprocess (Document doc) throws VBEvent {
       
      // One counter numbers every generated id and name in the document: the first unnamed form
      // becomes _form1000, and an unnamed field after it becomes _field1001.
      int count = 1000;
     
      Element vxml = doc.getDocumentElement();
      String rootName = vxml.getNodeName();
      Set controlItem = new HashSet(10);
      
      // The root element name is compared without regard to case.
      if (! rootName.equalsIgnoreCase("vxml") )
         throw new VBEvent("Invalid VXML element:" + rootName, "error.badfetch.invaliddoc");

      // Only version 2.0 is accepted. DOM getAttribute returns an empty string for an absent
      // attribute, so a missing version also fails here.
      String version = vxml.getAttribute("version");
      if ( version == null || !"2.0".equalsIgnoreCase(version) )
         throw new VBEvent("Invalid or unsupported version:" + version,
                           "error.badfetch.invaliddoc");
      // check namespace
      String xmlns = vxml.getAttribute("xmlns");
      // The xmlns attribute must be the VoiceXML 2.0 namespace.
      if ( xmlns == null ||
           !"http://www.w3.org/2001/vxml".equalsIgnoreCase(xmlns) )
         throw new VBEvent("Invalid or unsupported namespace:" + xmlns,
                           "error.badfetch.invaliddoc");

      // Names of the fields seen in the current form. The list is reset for each form, so field
      // names need only be unique within one form.
      Collection fieldNames = new Vector(10);
      // Decorate all dialogs and their items, with IDs
      for (Node dlg = vxml.getFirstChild(); dlg != null;
                                            dlg = dlg.getNextSibling()) {

         if ( dlg.getNodeType() != Node.ELEMENT_NODE )
            continue;

         String dlgNName = dlg.getNodeName();

         // meta element validation
         if (dlgNName.equals("meta")) {
             // A meta element may carry name or http-equiv, but not both.
             String name = ((Element)dlg).getAttribute("name") + "";
             String http_equiv = ((Element)dlg).getAttribute("http-equiv") + "";
             if (!("".equals(name)) && 
                 !("".equals(http_equiv))) {
                 // if both name and http-equiv are specified, then throw an event
                 throw new VBEvent("Both name and http-equiv are specified in <meta> element", "error.badfetch");
             }
         }
         
         // Only top-level forms get ids and item processing; menus and other top-level elements
         // are skipped here.
         if ( dlgNName.equals("form") ) {
             
            if (dlgNName.equals("form")) {
                String formID = ((Element)dlg).getAttribute("id");            
                // A form without an id gets a generated one, so each form can be addressed; the
                // uniqueness check below also sees these generated ids.
                if ("".equals(formID)) {
                   formID = "_form" + count++; 
                   ((Element)dlg).setAttribute("id", formID);
                }
            }            

            fieldNames.clear();

            for (Node fitem = dlg.getFirstChild(); fitem != null;
                                                   fitem =
                                                   fitem.getNextSibling()) {
                if ( fitem.getNodeType() != Node.ELEMENT_NODE )
                    continue;

                String fNName = fitem.getNodeName();

                // validate form item elements
                if (FORMITEMNAMES.contains(fNName)) {
                    // A form item without a name gets '_' plus the element name plus the counter,
                    // e.g. _block1002.
                    String itemName = ((Element) fitem).getAttribute("name");                
                    if ((itemName == null) || (itemName.length() <= 0)) {
                        itemName = '_' + fNName + count++;
                        ((Element) fitem).setAttribute("name", itemName);
                    }
         
                    // A transfer may not set both dest and destexpr.
                    if (fNName.equals("transfer")) {
                        String dest = ((Element)fitem).getAttribute("dest");
                        String destexpr = ((Element)fitem).getAttribute("destexpr");
                         
                        if ((dest.length()>0) && (destexpr.length()>0)) 
                           throw new VBEvent("<transfer> has both dest and destexpr attributes", "error.badfetch");
                    } else if (fNName.equals("block") || fNName.equals("initial")) {
                        // Block and initial names are recorded in lower case, across all forms in
                        // the document, for the namelist check on filled elements.
                        controlItem.add(itemName.toLowerCase()); // save it to controlItem
                    } else if (fNName.equals("subdialog")) {
                       // Every element child of a subdialog is checked: expr and value may not
                       // both be set.
                       for (Node sdItem = fitem.getFirstChild(); sdItem != null; sdItem = sdItem.getNextSibling()) {
                           if ( sdItem.getNodeType() != Node.ELEMENT_NODE )
                               continue;
                           String expr = ((Element)sdItem).getAttribute("expr");
                           String value = ((Element)sdItem).getAttribute("value");
                    
                           if ( expr.length() > 0 && value.length() > 0 )
                               throw new VBEvent("<param> has both expr and value attributes", "error.badfetch.invaliddoc");
                       }
                    } else if (fNName.equals("field")) {
                       // Field names must be unique within the form. Unnamed fields were just
                       // given generated names, so this check sees every field.
                       String fname = ((Element) fitem).getAttribute("name");
                       if ( fname != null && fname.length() > 0 &&
                            fieldNames.contains(fname) )
                          throw new VBEvent("Field id attribute '" + fname + "' is not unique",
                                            "error.badfetch");
                       fieldNames.add(fname);
                    }
                }
             }
         }  
      } // for (Node dlg...)

      // filled elements validation
      NodeList filledList = vxml.getElementsByTagName("filled");   
      Element filled = null;
      String mode = null;
      String nameList = null;
      // getElementsByTagName returns all descendants in document order, so filled elements at any
      // depth are checked.
      int limit = filledList.getLength();

      for (int i=0; i<limit; i++)
      {
          filled = (Element) filledList.item(i);
        
          if ( filled != null ) {
              mode = filled.getAttribute("mode") + "";
              nameList = filled.getAttribute("namelist") + "";
        
              // check if namelist refers to any control item
              StringTokenizer stok = new StringTokenizer(nameList);              
              String name = null;
              // Namelist tokens are separated by whitespace and compared in lower case: with a
              // block named Intro, a namelist of "a INTRO" fails.
              while (stok.hasMoreTokens()) {
                  name = stok.nextToken().trim().toLowerCase();
                  if (controlItem.contains(name))
                        throw new VBEvent("namelist in <filled> has control item", "error.badfetch");
              }
         
              // A filled element directly inside an input item (field, transfer, record, subdialog
              // or object) may set neither mode nor namelist.
              String filledParent = filled.getParentNode().getNodeName();
              if ( filledParent.equals("field") ||
                      filledParent.equals("transfer") ||
                      filledParent.equals("record") ||
                      filledParent.equals("subdialog") ||
                      filledParent.equals("object") ) {
                  
                  if (!"".equals(mode))
                      throw new VBEvent("<filled> in an input field has defined mode attribute", "error.badfetch");
                
                  if (!"".equals(nameList))
                      throw new VBEvent("<filled> in an input field has defined namelist attribute", "error.badfetch");
              }
          }
      }      
       
      //validate grammar
      NodeList grammarList = vxml.getElementsByTagName("grammar"); 
      Element grammarElem = null;
      String scope = null;
      limit = grammarList.getLength();
      for (int j=0; j<limit; j++)
      {
          grammarElem = (Element) grammarList.item(j);
          
          if (grammarElem != null) {
              scope = grammarElem.getAttribute("scope") + "";                 
              // A grammar with a scope attribute may not sit directly inside a field or link, nor
              // inside a choice whose parent is a menu.
              if (scope != null && !("".equals(scope))) {
                  String grammerParent = grammarElem.getParentNode().getNodeName();
         
                  if ((grammerParent.equals("field")) ||
                      (grammerParent.equals("link"))) {
                      
                      throw new VBEvent("A grammar element specifying a 'scope' attribute as a child of a field or link item", "error.badfetch");
                  }
                  
                  if (grammerParent.equals("choice")) {
                      Node grandParent = grammarElem.getParentNode().getParentNode();                              
                      if (grandParent != null) {
                          String grandParentName = grandParent.getNodeName();         
                          if (grandParentName.equals("menu"))
                              throw new VBEvent("A grammar element specifying a 'scope' attribute as a child of a menu item", "error.badfetch");
                      }                              
                  }
              }
          }
      }
      
      // choice attributes validation
      NodeList choiceList = vxml.getElementsByTagName("choice"); 
      Element choiceElem = null;
      limit = choiceList.getLength();
      // Each choice may set at most one of next, expr, event and eventexpr, and at most one of
      // message and messageexpr. For example, next plus event fails, while next plus message
      // passes.
      for (int k=0; k<limit; k++) { 
          choiceElem = (Element) choiceList.item(k);          
          if (choiceElem != null) {         
              String nextAttr = choiceElem.getAttribute("next") + "";                        
              String exprAttr = choiceElem.getAttribute("expr") + "";
              String eventAttr = choiceElem.getAttribute("event") + "";
              String eventexprAttr = choiceElem.getAttribute("eventexpr") + "";
              String messageAttr = choiceElem.getAttribute("message") + "";
              String messageexprAttr = choiceElem.getAttribute("messageexpr") + "";
          
              // only one of the following can be used
              int attrCount = 0;
              if (nextAttr != null && !("".equals(nextAttr)))
                  attrCount++;
              
              if (exprAttr != null && !("".equals(exprAttr)))
                  attrCount++;
            
              if (eventAttr != null && !("".equals(eventAttr)))
                  attrCount++;
              
              if (eventexprAttr != null && !("".equals(eventexprAttr)))
                  attrCount++;
 
              if (attrCount > 1) 
                  throw new VBEvent("More than one attributes (next, expr, event,eventexpr) defined for choice", "error.badfetch");                              
          
              // only one of the following can be used
              attrCount = 0;
              if (messageAttr != null && !("".equals(messageAttr)))
                  attrCount++;
              
              if (messageexprAttr != null && !("".equals(messageexprAttr)))
                  attrCount++;

              if (attrCount > 1) 
                  throw new VBEvent("More than one attributes (message,messageexpr) defined for choice", "error.badfetch");                                                  
          }         
      }      
      
      // form element validation
      Collection dlgIDs = new Vector(10); 
      // Form ids, including the ones generated above, must be non-empty and unique among forms;
      // forms at any depth are included.
      NodeList dlgList = vxml.getElementsByTagName("form");                                 
      Element dlgElem = null;      
      limit = dlgList.getLength();
      
      for (int k=0; k<limit; k++)
      {
          dlgElem = (Element) dlgList.item(k);
      
          if (dlgElem != null) {
              // whether id is unique among other dialogs.
              Attr attrNode = dlgElem.getAttributeNode("id");
              if (attrNode != null ) {
                  String idValue = attrNode.getValue();
                  if ("".equals(idValue))
                      throw new VBEvent("Form id attribute is an empty string", "error.badfetch");                  

                  if ( dlgIDs.contains(idValue) ) {                    
                        throw new VBEvent("Form id attribute '" + idValue + "' is not unique", "error.badfetch");
                  }
                  dlgIDs.add(idValue);
              }
          }
      } 
      
      // menu element validation
      dlgIDs = new Vector(10); 
      // Menu ids are checked the same way but against a fresh list, so a menu may share an id with
      // a form.
      dlgList = vxml.getElementsByTagName("menu");                             
      limit = dlgList.getLength();
      
      for (int k=0; k<limit; k++)
      {
          dlgElem = (Element) dlgList.item(k);
      
          if (dlgElem != null) {
              // whether id is unique among other dialogs.
              Attr attrNode = dlgElem.getAttributeNode("id");
              if (attrNode != null ) {

                  String idValue = attrNode.getValue();
                  
                  if ("".equals(idValue))
                      throw new VBEvent("Menu id attribute is an empty string", "error.badfetch");
                  
                  if ( dlgIDs.contains(idValue) ) {                    
                      throw new VBEvent("Menu id attribute '" + idValue + "' is not unique", "error.badfetch");                      
                  }
                  dlgIDs.add(idValue);
              }
          }
       }      
 
      dlgIDs = null;
      
      // return element validation
      NodeList rtnList = vxml.getElementsByTagName("return");   
      Element rtnElem = null;
      
      limit = rtnList.getLength();
      // A return may set at most one of event, namelist and eventexpr, and may not set both
      // message and messageexpr.
      for (int k = 0; k < limit; k++) {         
         rtnElem = (Element) rtnList.item(k);
         if ( rtnElem != null ) {
             int nAttrs = 0;
             
         	 String event = rtnElem.getAttribute("event");
         	 String namelist = rtnElem.getAttribute("namelist");
         	 String eventExpr = rtnElem.getAttribute("eventexpr");
         	 String message = rtnElem.getAttribute("message");
         	 String messageExpr = rtnElem.getAttribute("messageexpr");
         	 if (event.length() > 0) {
                 nAttrs++;
         	 }         	 
         	 if (namelist.length() > 0) {
             	 nAttrs++;
         	 }         	 
         	 if (eventExpr.length() > 0) {
             	 nAttrs++;
         	 }  
         	 if ((nAttrs > 1) || (message.length() > 0 && messageExpr.length() > 0)) {
        	     throw new VBEvent("Too many attributes for return", "error.badfetch.invaliddoc");
      	     }   
         }
      }   
   }

   /**
    * Find the dialog with the given identifier, if any.
    *
    * @param id         Dialog identifier to locate. If absent, the first
    *                   found menu or form is returned.
    * @return Dialog element matching the given ID, or <code>null</code>
    *            if none was found. 
    */
   private Element findDialog (String id) {
      // Only direct children of the root are searched, in document order, and ids are compared
      // exactly, including case.
      Element vxml = document.getDocumentElement();  
      
      for (Node child = vxml.getFirstChild(); child != null; child = child.getNextSibling()) { 
         if ( child.getNodeType() != Node.ELEMENT_NODE )
            continue;

         Element ch = (Element) child;
         String name = ch.getNodeName();
        
         // Forms and menus are treated alike, so a menu that precedes every form becomes the
         // default dialog.
         if ( name.equals("form") || name.equals("menu") ) {  
            if ( id == null || id.length() == 0 )
               return ch;            
            if (ch.getAttribute("id").equals(id))
               return ch;     
         }
      }       
      return null;
   }   
   
   /**
    * Resets to the initial starting state.
    */
   protected void resetState() {
       setState(STARTED_STATE);
   }
    
   /**
    * Changes state. STARTED_STATE always resets the state; TIMED_OUT_STATE,
    * DONE_STATE, ERROR_STATE and INTERRUPTED_STATE are only taken if the
    * current state is STARTED_STATE.
    * 
    * @param newState - the new state
    */
   protected synchronized void setState(Integer newState) {
       // Example: the worker sets DONE, then the caller's post-join setState(TIMED_OUT) is ignored
       // because the state is no longer STARTED. Only resetState can leave a terminal state.
       if (newState == STARTED_STATE) {
           state = STARTED_STATE;
       } else if (state == STARTED_STATE &&                 
                  (newState == TIMED_OUT_STATE ||
                   newState == DONE_STATE ||
                   newState == ERROR_STATE ||
                   newState == INTERRUPTED_STATE)) {
           state = newState;  
       } 
   }    
   
   /**
    * Get the state string.   
    */
   protected String getStateString() {
       // Uses identity comparison with the shared constants; any other value reports WRONG STATE.
       if (state == STARTED_STATE) {
           return "STARTED";
       } else if (state == TIMED_OUT_STATE) {
           return "TIMED_OUT";
       }else if (state == DONE_STATE) {
           return "DONE";
       } else if (state == INTERRUPTED_STATE) {
           return "INTERRUPTED";
       } else if (state == ERROR_STATE) {
           return "ERROR";
       } else {
           return "WRONG STATE"; 
       }
   }  
   
   /**
    * Creating a map for a name that already has one keeps the existing map and its entries.
    */
   public synchronized void addObjectMap(String tName) {
       if ( ! objectMaps.containsKey(tName)) {
           Map map = new HashMap(10);
           objectMaps.put(tName, map);
       }
   }
   
   /**
    * Stores or replaces the object under the type key. For a thread name whose map was never
    * created, or was already cleared, the object is dropped without error.
    */
   public synchronized void addObjectToMap(String tName, String type, Object obj) {
       Map map;
       if (objectMaps.containsKey(tName)) {
           map = (Map) objectMaps.get(tName);
           if (map!=null) {
               map.put(type,obj);
           } 
       }
   }    
   
   /**
    * The counter accessors lock on the class, which is separate from the per-instance lock of the
    * map helpers.
    */
   public static synchronized int getFetchingThreadNumber( ) {
       return fetchingThreadNumber;
   }   
   
   public static synchronized void increaseFetchingThreadNumber() {
       fetchingThreadNumber++;
   }
   
   public static synchronized void decreaseFetchingThreadNumber() {
       fetchingThreadNumber--;
   }  
   
   /**
    * Returns null both when the thread's map is gone and when the type key is absent.
    */
   public synchronized Object getObjectFromMap(String tName, String type) {
       final Map map = (Map) objectMaps.get(tName);
       if (map == null)
           return null;
       return map.get(type);       
   }
   
   /**
    * Removes the thread's map so that later stores for that name are dropped; clearing the removed
    * map also drops its references.
    */
   public synchronized void clearObjectMap(String tName) {
       Map objMap = (Map) objectMaps.remove(tName);
       if (objMap!=null) {
           objMap.clear();
           objMap = null;
       }
   }   

   /**
    * Both the configuration and the cache are static, so every VxmlDocument shares one cache.
    */
   public static boolean domCacheConfigIsEnabled() {
       return domCacheConfig.isEnabled();
   }

   public static DomCache getDomCache() {
       return domCache;
   }

   /**
    * Values run 1, 2, ... 99999 and then restart: after 99999 the next call returns 1.
    */
   public static synchronized int getSeqNumber()  {
       if (seqNumber == 99999)
          seqNumber = 1;
       else seqNumber++;
       return seqNumber;
   }
  
   /**
    * Passes the metadata to the shared DOM cache for this document's request; an IOException from
    * the cache is not reported to the caller.
    */
   public void setMetaData(Hashtable vxmlmeta) throws VBExecutionException { 
       try {
           //set metadata
           getDomCache().setMetaData(addr.getReq(), vxmlmeta);
       } catch (IOException e) {
           ;
       }
    }
       
}
