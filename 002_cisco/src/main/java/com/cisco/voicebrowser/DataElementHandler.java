/*
 * Runs one <data> element through resolution, fetch and parsing. process first settles the source
 * URL, evaluating srcexpr through the context's script engine when src is empty, then asks the
 * context's resource map for the document with the element's timeout and caching attributes,
 * parses the fetched file with the container's XML parser, and finally traces the names of the
 * root element's children. Each failing stage raises a VBEvent named error.badfetch, except an
 * unevaluable srcexpr, which skips the element silently.
 */
package com.cisco.voicebrowser;

import com.cisco.util.IOUtil;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.dom.DOMParserWrapper;
import com.cisco.voicebrowser.script.JsScript;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * This class handles the <data> element: it fetches the XML resource from the
 * server and parses it.
 */

public class DataElementHandler
{
   /**
    * Log and script are taken from the context once, at construction, and reused by every stage.
    */
   private VBContext context;
   private JsScript script;
   private VBLog log;

   private DataElement element;

   public DataElementHandler( VBContext context, DataElement element )
   {
      this.context = context;
      this.element = element;
      this.log = context.getVBLog();
      this.script = context.getScript();
   }

   public void process() throws VBExecutionException
   {
      // False means srcexpr evaluated to null or "undefined"; the element is then skipped without
      // fetching or raising an event.
      if ( !setSrcUrl() )
      {
         return;
      }

      File dataFile = fetchDocument();
      Document document = parseDocument( dataFile );
      populateJsDomObjects( document );
   }

   /*
    * Fetch the XML document from the server. We call the ResourceMap to do the 
    * work for us, passing the caching attributes of the element.
    */
   private File fetchDocument() throws VBExecutionException
   {
      log.trace( "Fetching document for data element from URL : " + element.getSrc() );
      // Caching attributes come from the element's maxage and maxstale, passed with the label
      // "data".
      URIDocument doc = context.getResourceMap().getURIDocument( 
            element.getXmlElement(), 
            element.getSrc(), 
            element.getFetchTimeout(), 
            context.getCachingAttr( element.getMaxAge(), element.getMaxStale(), "data" ) );

      File dataFile = doc.getFetchedFile();

      // A document without a fetched file becomes an error.badfetch event instead of failing later
      // when the file is opened.
      if ( dataFile == null )
      {
         throw new VBEvent( "Unable to retrieve data element", "error.badfetch" );
      }

      return dataFile;
   }

   /*
    * Parse the XML document we fetched from the server.
    */
   private Document parseDocument( File dataFile ) throws VBExecutionException
   {
      InputStream dataStream = null;
      Document document = null;

      try
      {
         dataStream = new FileInputStream( dataFile );
         DOMParserWrapper parser = context.getContainer().getXMLParser();
         InputSource inSrc = new InputSource( dataStream );
         // Read errors and parse errors are both mapped to error.badfetch below, keeping the
         // original exception only in the trace.
         document = parser.parse( log, inSrc );
      }
      catch ( IOException e )
      {
         log.trace( "Unable to read XML data file", e );
         throw new VBEvent( "Unable to retrieve data element", "error.badfetch" );
      }
      catch ( SAXException e )
      {
         log.trace( "Exception while parsing XML file", e );
         throw new VBEvent( "Malformed XML, exception while parsing XML file",
               "error.badfetch" );
      }
      finally
      {
         // Runs on success and failure alike; dataStream is still null if the FileInputStream
         // constructor threw.
         IOUtil.close( dataStream );
      }
      return document;
   }

   private void populateJsDomObjects( Document document )
   {
      Element rootElement = document.getDocumentElement();
      NodeList nodes = rootElement.getChildNodes();
      // Only traces each direct child's index and node name, text nodes included; nothing is
      // stored.
      for ( int i = 0; i < nodes.getLength(); i++ )
      {
         Node node = nodes.item( i );
         log.trace( "Node : " + i + ":" + node.getNodeName() );
      }
   }

   private boolean setSrcUrl() throws VBExecutionException
   {
      String src = element.getSrc();
      // A non-empty src is used as is, and srcexpr is then never evaluated.
      if ( ( src == null ) || ( src.isEmpty() ) )
      {
         // src wasn't specified, see if maybe an expr was
         String expr = element.getSrcExpr();
         if ( ( expr == null ) || ( expr.isEmpty() ) )
         {
            // Neither expr nor src specified
            log.trace( "ERROR : Neither expr nor src specified for data element" );
            throw new VBEvent( "Neither expr nor src specified for data element",
                  "error.badfetch" );
         }
         else
         {
            // The result becomes the new src, e.g. an expression yielding "items.xml" makes
            // fetchDocument request "items.xml".
            String value = script.evalString( expr, -1 );
            if ( ( value == null ) || ( "undefined".equals( value ) ) )
            {
               // Expression couldn't be evaluated, so log a warning and skip the element.
               log.trace( "WARNING : Unable to evaluate srcexpr for data element, ignoring this element" );
               return false;
            }
            else
            {
               element.setSrc( value );
            }
         }
      }
      return true;
   }
}
