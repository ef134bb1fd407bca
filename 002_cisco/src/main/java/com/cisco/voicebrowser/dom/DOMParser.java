package com.cisco.voicebrowser.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBEvent;
import com.cisco.voicebrowser.VBExecutionException;
import com.cisco.voicebrowser.core.Container;

import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Simple wrapper class for Xerces parser implementation.
 *
 */
public class DOMParser
    implements DOMParserWrapper, ErrorHandler {
  //
  // Constants
  //
  private static boolean setValidation = false;
  /**
   * These are read only by the constructor, so changing them affects parsers built afterwards, not
   * existing ones.
   */
  private static boolean setNameSpaces = true;
  private static boolean setDeferredDOM = true;

  // The logging object.
  private VBLog log;

  // The parser.
  private org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.
      DOMParser();
  /**
   * Per-parse state held on the instance. One DOMParser must not run two parses at once.
   */
  private int  warningCount;
  private int  errorCount;
  private int  fatalErrorCount;
  /**
   * Holds the first recoverable error, but a fatal error always overwrites it.
   */
  private String firstError;

  /**
   * The sole constructor.
   */
  public DOMParser( Container container ) throws SAXException {
    this.log = container.getContainerLog();
    this.parser.setFeature(
        "http://apache.org/xml/features/dom/defer-node-expansion",
        this.setDeferredDOM );
    this.parser.setFeature( "http://xml.org/sax/features/validation",
                            this.setValidation );
    this.parser.setFeature( "http://xml.org/sax/features/namespaces",
                           this.setNameSpaces );
    // Do not resolve external entities from fetched documents
    this.parser.setFeature( "http://xml.org/sax/features/external-general-entities",
                            false );
    this.parser.setFeature( "http://xml.org/sax/features/external-parameter-entities",
                            false );
    // This instance counts every warning and error. fatalError() rethrows, which is what makes
    // parse() land in its catch block.
    this.parser.setErrorHandler( this );
  }

  /**
   * Parse a InputSource using default log.
   *
   * @param source InputSource to parse.
   * @return Document The generated DOM document.
   * @throws SAXException   If a parsing error occurs.
   * @throws IOException    If an IO error occurs.
   * @throws VBExecutionException If the document is not valid XML.
   */
  @Override
  public Document parse( InputSource source ) throws SAXException,
      IOException,
      VBExecutionException {
    // Reset so the counts and message in any fired event describe only this document.
    this.warningCount    = 0;
    this.errorCount      = 0;
    this.fatalErrorCount = 0;
    this.firstError      = null;
    try {
      this.parser.parse( source );
    } catch( SAXParseException ex ) {
      // The fetched document is malformed
      // Test if the malformed document is a http error code message
      StringTokenizer st = new StringTokenizer( this.firstError );
      if( st != null ) {
        String firstStr = st.nextToken();
        try {
          int errorInt = Integer.parseInt( firstStr );

          // Any status from 400 to 599 inclusive becomes error.badfetch.http.<code>. Other numbers
          // fall through to malformdoc.
          if( errorInt >= 400 && errorInt <= 599 ) {
            fireError( "error.badfetch.http." + firstStr );
          }
        } catch( NumberFormatException e ) {
          // have nothing to do at this point
          // the document is not a http error code message
        }
      }
      // fireError() always throws, so the code below runs only when parsing did not raise a
      // SAXParseException.
      fireError( "error.badfetch.malformdoc" );
    }
    Document doc = this.parser.getDocument();
    DocumentType dt = doc.getDoctype();
    String publicId = null;
    String systemId = null;
    String dtName = null;
    if( dt != null ) {
      publicId = dt.getPublicId();
      systemId = dt.getSystemId();
      dtName = dt.getName();
    }

    // If trace is enabled dump out the documentType
    if( log.isEnabled(VBLog.XDEBUG1) ) {
      log.trace( "XML DocumentType: name=" + dtName +
                 " public id=" + publicId +
                 " system id=" + systemId );
    }

    // Warnings never reject a document. Fatal errors have already thrown, so only recoverable
    // errors reach this check.
    if( this.errorCount <= 0 ) {
      // No errors
      return doc;
    }
    else {
      // At least one error, but that might be to a missing DTD
      // so if it did not have a DOCTYPE, return it.
      //
      if( dt == null ) {
        return doc;
      }

      // A DOCTYPE that names a system id plus any error throws error.badfetch.invaliddoc;
      // fireError() throws instead of returning.
      if( systemId != null && systemId.length() > 0 ) {
        //Fire error.invaliddoc VBEvent
        fireError( "error.badfetch.invaliddoc" );
        return null;
      }
      // A DOCTYPE without a system id tolerates the errors and still returns the document.
      return doc;
    }
  }

  /**
   * Parse a InputSource using the passed in log.
   *
   * @param source InputSource to parse.
   * @return Document The generated DOM document.
   * @throws SAXException   If a parsing error occurs.
   * @throws IOException    If an IO error occurs.
   * @throws VBExecutionException If the document is not valid XML.
   */
  @Override
  public Document parse( VBLog log, InputSource source ) throws SAXException,
      IOException,
      VBExecutionException {
    // The caller's log is used only for this call and restored in finally, even when parsing
    // throws.
    VBLog old_log = this.log;
    try {
      this.log = log;
      return this.parse( source );
    }
    finally {
      this.log = old_log;
    }
  }

  /**
   * Set the state of any feature in a SAX2 parser.  The parser
   * might not recognize the feature, and if it does recognize
   * it, it might not be able to fulfill the request.
   *
   * @param featureId Feature Id
   * @param state  true to set, false to unset
   * @exception SAXNotRecognizedException If the
   *            requested feature is not known.
   * @exception SAXNotSupportedException If the
   *            requested feature is known, but the requested
   *            state is not supported.
   * @see     org.xml.sax.XMLReader#setFeature
   */
  @Override
  public void setFeature( String featureId, boolean state )
      throws SAXNotRecognizedException, SAXNotSupportedException {
    this.parser.setFeature( featureId, state );
  }

  // SAX ErrorHandler methods
  @Override
  public void warning( SAXParseException ex ) {
    this.warningCount++;
    this.log.trace( "[Warning] " + makeMessage( ex ) );
  }

  @Override
  public void error( SAXParseException ex ) throws SAXException {
    this.errorCount++;
    String msg = makeMessage( ex );
    // Later errors are only traced; only the first goes into the event text.
    if( this.firstError == null ) {
      this.firstError = msg;
    }
    this.log.trace( "[Error] " + msg );
  }

  @Override
  public void fatalError( SAXParseException ex ) throws SAXException {
    this.fatalErrorCount++;
    String msg = makeMessage( ex );
    this.firstError = msg;
    this.log.trace( "[Fatal Error] " + msg );
    // Rethrowing ends the parse; parse() turns this into a badfetch event.
    throw ex;
  }

  /**
   * Fire an VBEvent of the specified value.
   *
   * @param sEvent Event to fire.
   * @throws VBEvent Always throws the event to indicate an error.
   */
  private void fireError( String sEvent ) throws VBEvent {
    // The message looks like "[fatal:1, error:0, warning:2] main.vxml (line:12 column:5) <parser
    // text>".
    throw new VBEvent( "[fatal:" + this.fatalErrorCount +
                         ", error:" + this.errorCount +
                         ", warning:" + this.warningCount + "] " +
                         this.firstError,
                         sEvent );
  }

  /** Returns a message describing the specified exception. */
  private String makeMessage( SAXParseException ex ) {
    return getLocationString( ex ) + " " + ex.getMessage();
  } // makeMessage(SAXParseException):String

  /** Returns a string of the location. */
  private String getLocationString( SAXParseException ex ) {
    StringBuffer str = new StringBuffer();

    String systemId = ex.getSystemId();
    if( systemId != null ) {
      // Keeps only the last path segment, e.g. "a/b/main.vxml" becomes "main.vxml". A null system
      // id leaves just the line and column.
      int index = systemId.lastIndexOf( '/' );
      if( index != -1 ) {
        systemId = systemId.substring( index + 1 );
      }
      str.append( systemId );
    }
    str.append( " (line:" );
    str.append( ex.getLineNumber() );
    str.append( " column:" );
    str.append( ex.getColumnNumber() );
    str.append( ")" );

    return str.toString();

  } // getLocationString(SAXParseException):String
} // class DOMParser
