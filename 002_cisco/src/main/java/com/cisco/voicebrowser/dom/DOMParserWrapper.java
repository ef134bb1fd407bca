package com.cisco.voicebrowser.dom;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBExecutionException;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Simple wrapper class for Xerces parser implementation.
 *
 */
public interface DOMParserWrapper {
  /**
   * Parse a InputSource possible using default log.
   *
   * @param source InputSource to parse.
   * @return The generated DOM document.
   * @throws SAXException   If a parsing error occurs.
   * @throws IOException    If an IO error occurs.
   * @throws VBExecutionException If the document is not valid XML.
   */
  Document parse( InputSource source ) throws SAXException,
      IOException,
      VBExecutionException ;

  /**
   * Parse a InputSource possibly using just this log.
   *
   * @param source InputSource to parse.
   * @return The generated DOM document.
   * @throws SAXException   If a parsing error occurs.
   * @throws IOException    If an IO error occurs.
   * @throws VBExecutionException If the document is not valid XML.
   **/
  public Document parse( VBLog log, InputSource source ) throws SAXException,
      IOException,
      VBExecutionException;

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
  public void setFeature( String featureId, boolean state )
      throws SAXNotRecognizedException, SAXNotSupportedException ;
}
