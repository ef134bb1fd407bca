/*
 * Turns VoiceXML prompt content into an SSML document and hands it, along with recordings and
 * fetched audio, to the media request handler in document order. handlePromptElement opens a fresh
 * speak document through initDom, then walks the prompt's children through the entity handlers.
 * Those handlers push shallow copies of SSML structure onto the current insertion point (speakEl),
 * append text and leaf nodes, and pop back; at the end outputSSMLPrompt wraps the whole document
 * in a TTSDomPrompt. An audio or recorded value met mid-prompt first flushes the SSML gathered so
 * far and prunes the nodes already sent, so playback keeps its order. State shared across calls
 * lives in fields (ssmlDoc, speakEl, noSSMLText, the barge-in attributes, inEnumerate), and init
 * must run before any handler; while speakEl is null, text and values go straight to
 * appendTTSPrompt instead.
 */
package com.cisco.voicebrowser;

import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.IncorrectParameterTypeException;
import com.cisco.prompt.DocumentPrompt;
import com.cisco.prompt.FilePrompt;
import com.cisco.prompt.NamePrompt;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.TTSDomPrompt;
import com.cisco.prompt.UnsupportedTTSPromptException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.script.FormVar;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.RecordVar;
import com.cisco.voicebrowser.util.SimpleAudioValidator;
import com.cisco.voicebrowser.util.VBUtils;
import com.cisco.voicebrowser.util.XMLEditor;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.javascript.NativeArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps the document under construction in instance fields, so each instance builds one prompt at
 * a time, and nested handlers share it only through the push/pop discipline on speakEl.
 */
class AudioTraverser implements VoiceBrowserConsts
{
  /**
   * Set by the constructor; script, cLog, mediaReqHandler and docTr stay null until init runs.
   */
  protected VBContext context = null;
  protected VBLog cLog = null;
  protected JsScript script = null;
  protected DocumentTraverser docTr = null;


  // AudioTraverser keeps an instance of the media server interface
  private MediaRequestHandler mediaReqHandler = null;


  //static objects
  static final DocumentBuilderFactory factory =
	    DocumentBuilderFactory.newInstance();

  //	 Audio SSML DOM tree
  private Document ssmlDoc = null;
  /**
   * Current insertion point inside ssmlDoc. Null means no speak document is open, which sends text
   * and values directly as TTS prompts instead of into SSML.
   */
  private Element speakEl = null;
  /**
   * Stays true until text or a leaf element is added; while it is true, outputSSMLPrompt sends
   * nothing, so a prompt holding only structure or only audio produces no TTS request.
   */
  private boolean noSSMLText = true;

  /**
   * Set while an enumerate is being expanded, so that a nested enumerate can be detected and
   * rejected.
   */
  private boolean inEnumerate = false;

  /**
   * Captured from the prompt element for initCommonParams. DOM getAttribute yields an empty string
   * when the attribute is absent, and getBargeInStatus then falls back to the context property.
   */
  private String bargein = null;
  private String bargeinType = null;
  private String typeAheadFlush = null;
  
  // Constants for URI interception
  private static final String FLASH_URI = "flash:";
  /**
   * The slash form is checked first: "flash:/x.wav" becomes "crtp:/Prompts/x.wav", whereas
   * replacing only "flash:" would leave a double slash.
   */
  private static final String FLASH_URI_FS = "flash:/";
  private static final String USER_PROMPTS = "crtp:/Prompts/";
  /**
   * Prefixed to absolute paths under the temp files directory so they are fetched as file URIs.
   */
  private static final String FILE_COLON = "file:";

  // temp files dir
  private final static String TEMP_FILE_PATH = "/opt/cisco/uccx/temp/";

  //****************************************************************************
  private AudioTraverser()
  {
  }

  /**
   * Registers this instance on the context as audioTr; the other collaborators are fetched later
   * by init, not here.
   */
  protected AudioTraverser(VBContext vbc)
  {
    vbc.audioTr = this;
    context = vbc;
  }

  /**
   ****************************************************************************
   ** Called at the end of a prompt. Initiates actual playing of audio.
   **
   */
  protected void finishAudioSequence() throws VBExecutionException
  {
    // Delegates to the media handler's TTS flush and therefore needs init to have set
    // mediaReqHandler first.
    mediaReqHandler.flushTTSPrompts();
  }

  //****************************************************************************

  protected void init()
  {
    // Must run before any handler is used, because until then script, cLog and mediaReqHandler are
    // null.
    script = context.getScript();
    cLog = context.getVBLog();
    mediaReqHandler = context.getMediaHandler();

    docTr = context.docTr;
  }

  //****************************************************************************
  // TYPE INFORMATION ABOUT ELEMENTS - AUDIO CONTENT
  //****************************************************************************
  //---------------------------------------------------------------------------
  protected boolean isAudioEntity(Node n)
  {
    // Accepts exactly the nodes that audioEntityHandler consumes: any text node, or an element
    // named audio, value or enumerate, matched by plain name with no namespace handling.
    String tn = n.getNodeName();
    return n.getNodeType() == Node.TEXT_NODE ||
        (n.getNodeType() == Node.ELEMENT_NODE &&
        (tn.equals("audio") || tn.equals("value") || tn.equals("enumerate")));
  }

  /**
   ****************************************************************************
   ** This is also the single interface method. If the element is audio related
   ** the passed node is processed, and if necessary audio is buffered
   **
   */
  protected boolean audioEntityHandler(Node n1) throws VBExecutionException
  {
    // Text
    if (n1.getNodeType() == Node.TEXT_NODE)
    {
      // Text is consumed here, so every caller that tries this handler first never passes text to
      // the structure or sentence handlers.
      handlePCDATAHandler(n1);
      return true;
    }
    else if (n1.getNodeType() == Node.ELEMENT_NODE)
    {
      Element e1 = (Element) n1;

      if (n1.getNodeName().equals("audio"))
      {
        handleAudioElement(e1);
        return true;
      }
      else if (n1.getNodeName().equals("enumerate"))
      {
        handleEnumerateElement(e1);
        return true;
      }
      else if (n1.getNodeName().equals("value"))
      {
        handleValueElement(e1);
        return true;
      }
    }
    // False means not consumed: comments, processing instructions and any other element name fall
    // through to the caller's remaining checks.
    return false;
  }

  //****************************************************************************
  //  TYPE INFORMATION ABOUT ELEMENTS - STRUCTURE
  //****************************************************************************
  //---------------------------------------------------------------------------

  private boolean structureEntityHandler(Node n1) throws VBExecutionException
  {
    String tn = n1.getNodeName();

    // STRUCTURE elements
    // p | s
    if (n1.getNodeType() == Node.ELEMENT_NODE)
    {
      Element e1 = (Element) n1;

      // p may hold s, while s is handled like emphasis and takes only sentence-level content, so a
      // p nested inside an s is dropped.
      if (tn.equals("p"))
      {
        handlePElement(e1);
      }
      else if (tn.equals("s"))
      {
        handleLimitedBranchElement(e1);
      }
      else
      {
        return false;
      }
      return true;
    }

    // Non-element nodes are never structure; callers reach this only after the audio handler has
    // already taken any text.
    return false;
  }


  //****************************************************************************
  // TYPE INFORMATION ABOUT ELEMENTS - allowed content within SENTENCE
  //****************************************************************************
  //---------------------------------------------------------------------------

  private boolean allowedWithinSentenceEntityHandler(Node n1)
      throws VBExecutionException
  {
    // AUDIO
    if (audioEntityHandler(n1))
    {
      // Audio entities, text included, are tried before the SSML sentence elements, so a value or
      // audio element is never copied verbatim.
      return true;
    }
    return sentenceElementsEntityHandler(n1);
  }


  /**
   * Maps sentence-level SSML names to a handler that matches each element's allowed content,
   * returning false for any other name.
   */
  private boolean sentenceElementsEntityHandler(Node n1)
      throws VBExecutionException
  {
    if (n1.getNodeType() == Node.ELEMENT_NODE)
    {
      Element e1 = (Element) n1;
      String tn = n1.getNodeName();

      // sentence leaf elements
      // break mark
      // sub phoneme
      if (tn.equals("break") || tn.equals("mark") || tn.equals("sub") ||
          tn.equals("phoneme"))
      {
        // Leaf elements are copied whole, children included, and they count as speakable content.
        handleLeafElement(e1);
        return true;
      }

      // sentence branch elements
      // prosody
      else if (tn.equals("prosody") || tn.equals("voice"))
      {
        // prosody and voice also accept p and s, because handleBranchElement tries the structure
        // handler as well.
        handleBranchElement(e1);
        return true;
      }

      // sentence limited branch elements
      // emphasis
      else if (tn.equals("emphasis"))
      {
        handleLimitedBranchElement(e1);
        return true;
      }
      // say-as element
      else if (tn.equals("say-as"))
      {
        // say-as gets its own handler, which rewrites VoiceXML-style interpret-as values before
        // copying.
        handleSayAsElement(e1);
        return true;
      }
    }
    return false;
  }

  //****************************************************************************
  // VXML ELEMENT HANDLERS
  //****************************************************************************

  //----------------------------------------------------------------------------
  // Prompt element
  // Handles playing of prompt that may be in Text or SSML format.
  //----------------------------------------------------------------------------
  protected void handlePromptElement(Element pe) throws VBExecutionException
  {
    // A false cond skips the prompt before any state is touched: no language is pushed, no
    // attributes are captured and no document is opened.
    String cond = pe.getAttribute("cond");
    if (cond != null && cond.length() > 0)
    {
      if (!script.evalBool(cond, -1))
      {
        return;
      }
    }

    boolean pushedLang = false;
    VBDialogParameters vbParams = null;

    // Add a new language scope if an xml:lang attribue is present.
    try
    {
      // Records whether a language scope was added, so the finally block pops exactly what was
      // pushed.
      pushedLang = condPushLang(pe);
      // get barge in attribute
      bargein = pe.getAttribute("bargein");
      bargeinType = pe.getAttribute("bargeintype");
      typeAheadFlush = pe.getAttribute("cisco-typeaheadflush");
      // there is no information whether this is really text or SSML
      String timeout = pe.getAttribute("timeout");
      if (timeout != null && timeout.length() > 0)
      {
        // initDom parses and sets this same timeout a second time.
        context.setPromptTimeout((int) VBUtils.parseCSS2Time(timeout));
      }
      // assume Ssml may be present (default)
      String docEncoding =  pe.getOwnerDocument().getXmlEncoding();
      // Replaces ssmlDoc and speakEl and resets noSSMLText, discarding anything left from an
      // earlier document.
      vbParams = initDom(pe, docEncoding);

      for (Node n1 = pe.getFirstChild(); n1 != null; n1 = n1.getNextSibling())
      {
        // Children that no handler claims are checked below: desc, meta and metadata are copied
        // verbatim, foreach is expanded, and anything else is dropped.
        if (allowedWithinSentenceEntityHandler(n1) ||
            structureEntityHandler(n1))
        {
          // the children are already processed by the handler
          continue;
        }

        if (n1.getNodeType() == Node.ELEMENT_NODE)
        {
          if (n1.getNodeName().equals("desc") ||
              n1.getNodeName().equals("meta") ||
              n1.getNodeName().equals("metadata"))
          {
            addSSMLSubtree(n1);
          }
          else if (n1.getNodeName().equals("foreach"))
          {
            handleForeachForPrompt((Element) n1);
          }
        }

      }
      // Sends whatever SSML remains after all children have run; audio or value children may
      // already have flushed earlier parts.
      outputSSMLPrompt(vbParams, docEncoding);
    }
    finally
    {
      // Clearing speakEl makes later text outside a prompt go straight to TTS, and clearing
      // bargein makes getBargeInStatus fall back to the context property.
      speakEl = null;
      bargein = null;
      condPopLang(pushedLang);
    }
  }

  //----------------------------------------------------------------------------
  // Helper method to obtain the barge-In for this interaction.  If the value
  // is not set on the prompt then it is retrieved from the context.
  //----------------------------------------------------------------------------
  private String getBargeInStatus()
  {

    // For example, bargein="false" on the prompt returns "false", while an absent attribute (an
    // empty string) returns the context's bargein property.
    if (bargein != null && bargein.length() != 0)
    {
      return bargein;
    }

    return context.getProperty("bargein");
  }

  //----------------------------------------------------------------------------
  // Helper method to add parameters common to dialog_start and dialog_append
  // messages.
  //----------------------------------------------------------------------------
  private void initCommonParams(VBDialogParameters ttsParams)
      throws VBExecutionException
  {
      String genderForPrompt;

      // These typed parameters come from fields captured by handlePromptElement, so outside a
      // prompt they hold whatever the last prompt left, or null.
      ttsParams.setTypedParam("barge.in", getBargeInStatus());
      ttsParams.setTypedParam("barge.in.type", bargeinType);
      ttsParams.setTypedParam("type.ahead.flush", typeAheadFlush);

      genderForPrompt = context.getProperty("com.cisco.tts.gender");
      ttsParams.setTypedParam("com.cisco.tts.gender", genderForPrompt);
      
      String mediaLoggingTag = context.getProperty("com.cisco.media-logging-id");
      // The logging tag is added only when the property is non-empty, and as a plain string
      // parameter rather than a typed one.
      if(!mediaLoggingTag.isEmpty()){
          ttsParams.setStringParam("Logging-Tag", mediaLoggingTag);
      }
  }

  //----------------------------------------------------------------------------
  // DOM initialization from speak tag
  //----------------------------------------------------------------------------
  private VBDialogParameters initDom(Element vxmlElem,String xmlEncodingtype) throws VBExecutionException
  {
    // Builds fresh dialog parameters and a new SSML document whose root is speak; it becomes both
    // ssmlDoc and the insertion point.
    VBDialogParameters vbParams = new VBDialogParameters();
    initCommonParams(vbParams);

    String lang = vxmlElem.getAttribute("xml:lang");
    String timeout = vxmlElem.getAttribute("timeout");
    // The raw timeout string, possibly empty, is passed as a typed parameter without being parsed.
    vbParams.setTypedParam("no.input.timeout", timeout);
    
    try
    {
      if (timeout != null && timeout.length() > 0)
      {
        context.setPromptTimeout((int) VBUtils.parseCSS2Time(timeout));
      }

      String xmlBaseStr = vxmlElem.getAttribute("xml:base");
      String vxmlVersion = "";

      // vxmlVersion carries the xml:lang value. An absent attribute yields an empty string, which
      // passes this check and is then filtered out by the empty-string test further down.
      if (lang != null)
      {
        vxmlVersion = lang;      	
      }


      DocumentBuilder builder = factory.newDocumentBuilder();
      // Reset before the new document is built, so only content added from now on can enable
      // output.
      noSSMLText = true;
      ssmlDoc =  XMLEditor.setXMLEncodingForXMLDocument(cLog,builder.newDocument(),xmlEncodingtype);
      speakEl = ssmlDoc.createElement("speak");

      speakEl.setAttribute("version", "1.0");

	  if (!"".equals(vxmlVersion)) {
	    speakEl.setAttribute("xml:lang", vxmlVersion);
		}
      // xml:base is copied only when present, so the TTS side can resolve relative references
      // against the same base.
      if(!"".equals(xmlBaseStr)) {
        speakEl.setAttribute("xml:base",xmlBaseStr);  
	    }
      // Declares the SSML namespace on the root so the serialized document is valid SSML.
      speakEl.setAttribute("xmlns", "http://www.w3.org/2001/10/synthesis");
      ssmlDoc.appendChild(speakEl);
    }
    catch (ParserConfigurationException pce)
    {
    	// On parser configuration failure the error is only traced, and ssmlDoc, speakEl and
    	// noSSMLText keep their previous values.
    	if(cLog.isDebugTraceEnabled()){
      cLog.trace("Parser with specified options cannot be built. " + pce.getMessage());
      }
      if(cLog.isEnabled(VBLog.XDEBUG5)){
    	cLog.trace("Parser with specified options cannot be built. ", pce);
      }
    }
    return vbParams;
  }

  //----------------------------------------------------------------------------
  // adds subtree(from vbDom) to dialog handler
  //----------------------------------------------------------------------------
  private void addSSMLSubtree(Node k)
  {
    // Deep-imports a copy at the current insertion point; the source VoiceXML node is left
    // unchanged.
    speakEl.appendChild(ssmlDoc.importNode(k, true));
  }

  //----------------------------------------------------------------------------
  // adds a copy of the element and makes it the current SSML insertion point
  //----------------------------------------------------------------------------
  private void pushSSMLElement(Element temp)
  {
    // Only a shallow copy (the element and its attributes) is made, because the handlers process
    // the children one by one. With no open document, nothing is pushed.
    if (speakEl != null)
    {
      temp = (Element) ssmlDoc.importNode(temp, false);
      speakEl.appendChild(temp);
      // The copy becomes the insertion point; every caller pairs this with popSSMLElement in a
      // finally block, which keeps the nesting balanced.
      speakEl = temp;
    }
  }

  private void popSSMLElement()
  {
    if (speakEl != null)
    {
      // Balanced push/pop keeps speakEl from climbing above the speak root, so the parent here is
      // always an Element.
      Element temp = (Element) speakEl.getParentNode();

      // Wrappers that ended up empty are removed so no contentless structure reaches TTS; audio
      // copies are kept even when empty.
      if (!speakEl.hasChildNodes() && !speakEl.getNodeName().equals("audio"))
      {
        temp.removeChild(speakEl);
      }
      speakEl = temp;
    }
  }

  // Set the current language if scoping exists
  private boolean condPushLang(Element elm) throws VBExecutionException
  {
    // An empty attribute is treated as absent, so no scope is added.
    String lang = elm.getAttribute("xml:lang");

    if (lang != null && lang.length() > 0)
    {
      context.pushLang(lang);
      return true;
    }
    return false;
  }

  // Remove language scope if it was added
  private void condPopLang(boolean removeLang)
  {
    if (removeLang)
    {
      context.popLang();
    }
  }

  //----------------------------------------------------------------------------
  // outputs prompt to dialog server
  //----------------------------------------------------------------------------
  private void outputSSMLPrompt(VBDialogParameters ttsParams,String xmlEncToType) throws VBExecutionException
  {
    // Nothing is sent when no document is open, when only structure was added, or when the root
    // has no children (for example, after pruning).
    if (speakEl == null || noSSMLText ||
        !ssmlDoc.getDocumentElement().hasChildNodes())
    {
      return;
    }

    String tts_provider = context.getProperty("com.cisco.tts.provider");

    // A provider of "none" is treated as no provider, and in that case no language is passed to
    // the prompt either.
    if ("none".equals(tts_provider))
    {
      tts_provider = null;
    }

    TTSDomPrompt p;
    try
    {
      p = new TTSDomPrompt(
          ssmlDoc,
          context.getVxmlDocument().getBaseURI(),
          tts_provider == null ? null : context.getCurrentLang(),
          tts_provider);

      p.setTtsEncoding(xmlEncToType);
      try
      {
        // Serializing once before sending confirms the DOM can be turned into SSML; a null result
        // or an IOException becomes a VBExecutionException.
        if (null == p.toSSML(null))
        {
         throw new VBExecutionException("Cannot generate SSML from DOM tree.");
        }
      }
      catch (IOException ex1)
      {
        throw new VBExecutionException("Exception while generating SSML from DOM tree: ", ex1);
      }

      String tts_server_url = context.getProperty("com.cisco.tts-server");
      if(cLog.isEnabled(VBLog.XDEBUG1)){
      cLog.trace("set the tts-server url from the cisco property to the dialog params ::" + tts_server_url);
      }
      // The TTS server URL and the unique id travel as parameters alongside the prompt itself.
      ttsParams.setParam("tts_server", tts_server_url);

      ttsParams.setParam("tts_unique_id", context.getUniqueId());
      mediaReqHandler.appendPrompt(p, ttsParams);

    }
    catch (UnsupportedTTSPromptException ex)
    {
      cLog.trace("An exception occured, see error logs: ", ex);
    }
  }

  //---------------------------------------------------------------------------
  // removes the nodes, that already have been played
  //---------------------------------------------------------------------------
  private void removeNodesAlreadyPlayed()
  {
    // Prunes everything already sent while keeping the path from the root down to speakEl. With
    // speak > p > s as the current point: all children of s go, then the children of p before s,
    // then the children of speak before p.
    Node last = null;
    Node top = speakEl.getOwnerDocument();
    noSSMLText = true;

    for (Node node = speakEl; node != top; node = node.getParentNode())
    {
      // The loop stops at the path node kept from the level below, or empties the node entirely at
      // the innermost level, where last is null.
      for (Node m = node.getFirstChild(); m != null && m != last;
           m = node.getFirstChild())
      {
        node.removeChild(m);
      }
      last = node;
    }
  }

  //****************************************************************************
  // SSML ELEMENT HANDLERS
  //****************************************************************************

  //---------------------------------------------------------------------------
  // p element
  //---------------------------------------------------------------------------
  private void handlePElement(Element e1) throws VBExecutionException
  {
    // p accepts sentence content plus s; nested p, prosody and other elements are dropped.
    try
    {
      pushSSMLElement(e1);
      for (Node n1 = e1.getFirstChild(); n1 != null; n1 = n1.getNextSibling())
      {
        if (allowedWithinSentenceEntityHandler(n1))
        {
          continue;
        }

        if (n1.getNodeType() == Node.ELEMENT_NODE)
        {

          if (n1.getNodeName().equals("s"))
          {
            handleLimitedBranchElement((Element) n1);
          }
        }
      }
    }
    finally
    {
      // Popping in finally restores the insertion point even when a child throws, so outer content
      // is not nested inside this p.
      popSSMLElement();
    }
  }

  //---------------------------------------------------------------------------
  // prosody or voice element
  //---------------------------------------------------------------------------
  private void handleBranchElement(Element e1) throws VBExecutionException
  {
    // Unlike p and s, prosody and voice also accept p and s as children.
    try
    {
      pushSSMLElement(e1);
      for (Node n1 = e1.getFirstChild(); n1 != null; n1 = n1.getNextSibling())
      {
        if (allowedWithinSentenceEntityHandler(n1) ||
            structureEntityHandler(n1))
        {
          // Children that neither handler claims are simply skipped.
          continue;
        }
      }
    }
    finally
    {
      popSSMLElement();
    }
  }

  //---------------------------------------------------------------------------
  // emphasis or s element
  //---------------------------------------------------------------------------
  private void handleLimitedBranchElement(Element e1)
      throws VBExecutionException
  {
    // emphasis and s accept only sentence-level content and audio entities; structure elements
    // inside them are dropped.
    try
    {
      pushSSMLElement(e1);
      for (Node n1 = e1.getFirstChild(); n1 != null; n1 = n1.getNextSibling())
      {
        if (allowedWithinSentenceEntityHandler(n1))
        {
          continue;
        }
      }
    }
    finally
    {
      popSSMLElement();
    }
  }

  //---------------------------------------------------------------------------
  // adds SSML text to dialog handler
  //---------------------------------------------------------------------------
  private void addSSMLText(String s)
  {
    // The trailing space separates adjacent pieces: "Your balance is" followed by the value "42"
    // becomes "Your balance is 42 ".
    addSSMLSubtree(ssmlDoc.createTextNode(s + ' '));
    noSSMLText = false;
  }

  //---------------------------------------------------------------------------
  // text element, just add to request
  //---------------------------------------------------------------------------
  private void handlePCDATAHandler(Node n1)
      throws VBExecutionException
  {
    String s1 = n1.getNodeValue();
    String genderForPrompt;
    // Trimming drops whitespace-only nodes, such as indentation between elements.
    s1 = s1.trim();
    if (s1.length() > 0)
    {
      if (speakEl != null)
      {
        addSSMLText(s1);
      }
      else
      { 
         // With no open document, the text goes straight to TTS with the context's gender property
         // and the current barge-in status.
         genderForPrompt = context.getProperty("com.cisco.tts.gender");
    	 mediaReqHandler.appendTTSPrompt(s1,genderForPrompt, getBargeInStatus());
      }
     }
  }

  //---------------------------------------------------------------------------
  // leaf elements, just add to the root
  //---------------------------------------------------------------------------
  private void handleLeafElement(Element n1) throws VBExecutionException
  {
    // The element is deep-copied as it is, and it counts as content for outputSSMLPrompt.
    addSSMLSubtree(n1);
    noSSMLText = false;
  }

  //---------------------------------------------------------------------------
  // copies subtree to dialog engine
  //---------------------------------------------------------------------------
  private void handleAudioSubtree(Element n1)
      throws VBExecutionException, PromptException
  {
    // Validation runs before the push, so an unsupported URI raises PromptException before
    // anything is added to the SSML.
    validateAudioSource(n1);

    try
    {
      pushSSMLElement(n1);
      for (Node n2 = n1.getFirstChild(); n2 != null; n2 = n2.getNextSibling())
      {
        // handle PCDATA elements
        if (allowedWithinSentenceEntityHandler(n2) ||
            structureEntityHandler(n2))
        {
          continue;
        }

        // <desc> element
        if (n2.getNodeType() == Node.ELEMENT_NODE)
        {
          // desc inside audio is copied as a leaf, which also marks the document as having
          // content.
          if (n2.getNodeName().equals("desc"))
          {
            handleLeafElement((Element) n2);
          }
        }
      }
    }
    finally
    {
      popSSMLElement();
    }
  }

  /**
      ****************************************************************************
      ** Validates the audio URI to check if it can be interpreted.
      **
   * @param n - The <audio> element representing a prompt from the script
   * @throws PromptException - If the URI is not supported.
       */
  private void validateAudioSource(Element n) throws PromptException
  {
    // A new validator is made for each call, given the SSML document, the base URI of the current
    // VoiceXML document and the element.
    new SimpleAudioValidator(ssmlDoc, this.context.getVxmlDocument().getBaseURI(), n, this.cLog).validate();
  }

  //---------------------------------------------------------------------------
  // audio element, prompt has to be streamed to the ASR/TTS server.
  // it must be validated and the correct content should be appended, replacing
  // the internals of  this of this element.
  //   dynamic audio destination switches from  prompt type to audio recording
  //---------------------------------------------------------------------------
  private void handleAudioElement(Element e1) throws VBExecutionException
  {
    String src = e1.getAttribute("src") + "";
    String fetchtimeout = e1.getAttribute("fetchtimeout");
    String maxage = e1.getAttribute("maxage");
    String maxstale = e1.getAttribute("maxstale");
    String expr = e1.getAttribute("expr") + "";
    boolean generateDom = false; 
    VBDialogParameters ttsParams = new VBDialogParameters();
    ttsParams.setParam("tts_unique_id", context.getUniqueId());

    // src and expr are mutually exclusive: when both are non-empty, error.badfetch is raised.
    if (expr.length() > 0 && src.length() > 0)
    {
      throw new VBEvent("Both expr and src specified for audio element",
                        "error.badfetch");
    }
    // Neither attribute is present
    if (!e1.hasAttribute("src") && !e1.hasAttribute("expr"))
    {
      cLog.trace("Neither expr nor src specified for audio element");
      throw new VBEvent("Neither expr nor src specified for audio element",
                        "error.badfetch");
    }

    initCommonParams(ttsParams);
    if(cLog.isEnabled(VBLog.XDEBUG2)){
    cLog.trace("<audio> src:" + src + " expr:" + expr);
    }
    String docEncoding = e1.getOwnerDocument().getXmlEncoding();
    if(cLog.isEnabled(VBLog.XDEBUG2)){
    cLog.trace("[EncType]AudioTraverser handleAudioElement : " + docEncoding);
    }

    try
    {
      if (expr.length() > 0)
      {
        // A form variable holding a recording is played as a document prompt instead of being
        // evaluated as a script string.
        FormVar fv = context.getForm().tryGetFormVar(expr);
        if (fv != null)
        {
          if (fv instanceof RecordVar)
          {
            FileAudioDocument ad = ( (RecordVar) fv).getFileAudioDocument();
            // A recording variable with no audio document plays nothing, and no fallback content
            // is used.
            if (ad == null)
            {
            	if(cLog.isDebugTraceEnabled()){
              cLog.trace("<audio> " + expr + " -> null");
              }
              return;
            }
            // handle any play that has happened prior to the
            // audio element TTS prompt
            if (speakEl != null)
            {
              try
              {
            	outputSSMLPrompt(ttsParams,docEncoding); 
              }
              finally
              {
                removeNodesAlreadyPlayed();
              }
            }

            Playable p = new DocumentPrompt(ad);
            // The label is "File:" followed by the recording's file name.
            mediaReqHandler.appendPrompt(p, "File:" + ad.getFile().getName(),
                                         ttsParams);
            if(cLog.isDebugTraceEnabled()){
            cLog.trace("<audio> " + expr + " -> " + ad.getFile() );
            }
            return;
          }
        }

        // Any other expr is evaluated as a string and replaces src; a null result plays nothing
        // and skips the fallback.
        String value = script.evalString(expr, -1);
        if (value == null)
        {
          return;
        }
        src = value;
      }
      // paths in the temp files dir are turned into file URIs
      if(src.startsWith(TEMP_FILE_PATH))
      {
    	  src = FILE_COLON+src;
      }
      // An empty src, whether from the attribute or an expr that evaluated to "", skips the fetch
      // and goes directly to the fallback content.
      if (src.length() > 0)
      {
    	  // flash: URIs are mapped to the user prompts location
    	  if( src.startsWith(FLASH_URI_FS) )
    	  {  
    		  // String.replace swaps every occurrence, not only the prefix; for example,
    		  // "flash:/greeting.wav" becomes "crtp:/Prompts/greeting.wav".
    		  src = src.replace(FLASH_URI_FS, USER_PROMPTS);
    	  }
    	  else if(  src.startsWith(FLASH_URI) ) {
    		  src = src.replace(FLASH_URI, USER_PROMPTS);
    	  }
        try
        {
          // The SSML gathered so far is flushed and pruned before the fetched audio is queued,
          // which keeps playback in document order.
          if (speakEl != null)
          {
            try
            {
              outputSSMLPrompt(ttsParams,docEncoding);
            }
            finally
            {
              removeNodesAlreadyPlayed();
            }
          }
          // maxage and maxstale become caching attributes for the resource map's fetch.
          Hashtable attr = context.getCachingAttr(
              maxage, maxstale, "audio");

          URIDocument d = context.getResourceMap()
              .getURIDocument(e1, src, fetchtimeout, attr);
          Playable p;
          // A fetched file is played as a FilePrompt; otherwise the document's name object is used
          // as a NamePrompt.
          if (d.getFetchedFile() != null)
          {
            File f = d.getFetchedFile();
            p = new FilePrompt(f);
          }
          else
          {
            p = (NamePrompt) d.getNameObject();
          }

          // When the fetched document has a URI, it is passed as the prompt's label.
          if (d.getURI() != null)
          {
            mediaReqHandler.appendPrompt(p, d.getURI().toString(), ttsParams);
            return;
          }
          mediaReqHandler.appendPrompt(p, ttsParams);
          return;
        }
        catch (VBEvent e)
        {
          // Only error.badfetch is absorbed: it is logged, and control falls through to the
          // element's inline fallback content. Every other event is rethrown.
          if (!e.typeOf("error.badfetch"))
          {
            throw e;
          }
          if(cLog.isDebugTraceEnabled()){
          cLog.trace("Warning - <audio>: " + e.getMessage());
          }
          if(cLog.isEnabled(VBLog.XDEBUG5)){
          cLog.trace("Warning - <audio>: ", e);
          }
        }
        catch (VBExecutionException e)
        {
          // Execution errors during the fetch are reported to the dialog as error.badfetch.
          throw new VBEvent("Prompt Play Exception", e,
                            "error.badfetch");
        }
      }

      // The fallback works on a deep clone whose source is blanked (expr is replaced by an empty
      // src), so the copy placed in the SSML carries only the element's inline content.
      Element n = (Element) e1.cloneNode(true);
      // remove the src 
      if (n.hasAttribute("src"))
      {
        n.setAttribute("src", "");
      }
      else if (n.hasAttribute("expr"))
      {
        n.removeAttribute("expr");
        n.setAttribute("src", "");
      }
      // Outside a prompt the fallback gets a speak document of its own.
      if (speakEl == null)
      {
        generateDom = true;
        ttsParams = initDom(e1, docEncoding);
      }
      handleAudioSubtree(n);
      if (generateDom)
      {
        outputSSMLPrompt(ttsParams,docEncoding);
      }
    }
    catch (PromptException e)
    {
      // An unsupported audio URI found during validation surfaces as error.badfetch.http.
      throw new VBEvent(e.getMessage(), "error.badfetch.http");
    }
    finally
    {
      if (generateDom)
      {
        // speakEl is cleared only when this method opened the document, leaving an enclosing
        // prompt's document untouched.
        speakEl = null;
      }
    }
  }

  private void handleEnumerateElement(Element enumerate)
      throws VBExecutionException
  {
    // Checked before the flag is set, so the outer enumerate's finally still resets it.
    if (inEnumerate)
    {
      throw new VBEvent(
          "Cannot have an <enumerate> element within another <enumerate> element",
          "error.semantic");
    }

    boolean bUsedEnum = false;

    try
    {
      inEnumerate = true;

      Element eFormItem = context.getFormItem();
      String FIName = eFormItem.getNodeName();
      // Here to support DTMF attribute for <enumerate>
      boolean bGenerateDTMF = false;
      // With dtmf="true" on the menu or field, options that have no dtmf of their own are numbered
      // 1, 2, 3 and so on, in order.
      bGenerateDTMF = "true".equals(eFormItem.getAttribute("dtmf"));
      int dtmfCount = 1;
      // The current form item must be a menu or a field; otherwise error.semantic is raised, and
      // inEnumerate is still reset by finally.
      if (!FIName.equals("menu") && !FIName.equals("field"))
      {
        throw new VBEvent("Enumerate is not inside of a <menu> nor <field> element.",
            "error.semantic");
      }

      Element e1 = null;

      for (Node n1 = eFormItem.getFirstChild(); n1 != null;
           n1 = n1.getNextSibling())
      {
        if (n1.getNodeType() != Node.ELEMENT_NODE)
        {
          continue;
        }
        String chName = n1.getNodeName();
        // Only option and choice children are enumerated; each one is rendered through the
        // enumerate's template.
        if (chName.equals("option") || chName.equals("choice"))
        {
          e1 = (Element) n1;

          Node n2 = enumerate.getFirstChild();
          bUsedEnum = true;
          // An empty enumerate speaks each option's own text nodes in turn.
          if (n2 == null)
          {
            for (Node n3 = e1.getFirstChild(); n3 != null;
                n3 = n3.getNextSibling())
            {
              if (n3.getNodeType() == Node.TEXT_NODE)
              {
                handlePCDATAHandler(n3);
              }
            }
          }
          else
          {
            while (n2 != null)
            {
              if (n2.getNodeType() == Node.ELEMENT_NODE &&
                  n2.getNodeName().equals("value"))
              {
                String expr = ( (Element) n2).getAttribute("expr");
                // _prompt speaks the option's text and _dtmf speaks its key; any other value expr
                // is evaluated normally while the loop is on this option.
                if (expr != null && "_prompt".equals(expr))
                {
                  for (Node n3 = e1.getFirstChild(); n3 != null;
                      n3 = n3.getNextSibling())
                  {
                    if (n3.getNodeType() == Node.TEXT_NODE)
                    {
                      handlePCDATAHandler(n3);
                    }
                  }
                }
                else if (expr != null && "_dtmf".equals(expr))
                {
                  // Here to handle _dtmf inside <enumerate>
                  String dtmf = e1.getAttribute("dtmf");
                  if (dtmf != null && dtmf.length() > 0)
                  {
                    // An explicit dtmf on the option wins and does not advance dtmfCount. For
                    // example, with three choices where only the second has dtmf="9" and numbering
                    // is on, the keys spoken are "1", "9", "2".
                    handlePCDATAHandler(enumerate.getOwnerDocument().createTextNode(dtmf));
                  }
                  else if (bGenerateDTMF)
                  { // Here to support DTMF attribute for <enumerate>
                    handlePCDATAHandler(enumerate.getOwnerDocument().createTextNode(Integer.toString(dtmfCount++)));
                  }
                }
                else
                {
                  handleValueElement((Element) n2);
                }
              }
              else if (allowedWithinSentenceEntityHandler(n2) ||
                       structureEntityHandler(n2))
              {
                ;
              }
              n2 = n2.getNextSibling();
            }
          }
        }
      }
    }
    finally
    {
      // The flag is reset even when an error.semantic is thrown, so a later enumerate is not
      // rejected.
      inEnumerate = false;
    }
    // Thrown after the reset when the form item had no option or choice children.
    if (!bUsedEnum)
    {
      throw new VBEvent("There is no info to do Enumeration on.",
                        "error.semantic");
    }
  }

  private void handleValueElement(Element e1) throws VBExecutionException
  {
    String expr = e1.getAttribute("expr");

    // An empty or absent expr contributes nothing.
    if (expr.length() <= 0)
    {
      return;
    }

    // check for FileAudioDocument in form, if not get value.
    FormVar fv = context.getForm().tryGetFormVar(expr);
    // The recording branch mirrors the one in handleAudioElement, except that its parameters carry
    // only the barge-in settings, not gender, type-ahead or the logging tag.
    if (fv != null && fv instanceof RecordVar)
    {
      FileAudioDocument ad = ( (RecordVar) fv).getFileAudioDocument();
      if (ad == null)
      {
    	if(cLog.isDebugTraceEnabled()){
        cLog.trace("<value> " + expr + " -> null");
        }
        return;
      }

      // set the context attributes for this interaction into the set of
      // standard dialog parameters.
      VBDialogParameters vbParams = new VBDialogParameters();
      vbParams.setTypedParam("barge.in", getBargeInStatus());
      vbParams.setTypedParam("barge.in.type", bargeinType);

      // generate TTS prompt if speakEl is ready
      if (speakEl != null)
      {
        // Pending SSML is sent before the recording and then pruned, so the text before this value
        // plays first and is not repeated.
        try
        {
          String encToType =  e1.getOwnerDocument().getXmlEncoding();
          outputSSMLPrompt(vbParams, encToType);
        }
        finally
        {
          removeNodesAlreadyPlayed();
        }
      }

      Playable p = new DocumentPrompt(ad);
      vbParams.setParam("tts_unique_id", context.getUniqueId());
      mediaReqHandler.appendPrompt(p, "File:" + ad.getFile().getName(),
                                   vbParams);


      if(cLog.isDebugTraceEnabled()){
      cLog.trace("<value> " + expr + " -> " + ad.getFile());
      }
      return;
    }

    String value = script.evalString(expr, -1);
    VBDialogParameters params = context.getStdParameters();
    boolean isSecureLogging = false;
    try
    {
      // Missing standard parameters, or a value of the wrong type, leave masking off.
      isSecureLogging = params != null && params.getBooleanParam("com.cisco.secureLogging");
    }
    catch(IncorrectParameterTypeException e)
    {
      cLog.trace("Failed to get value for com.cisco.secureLogging", e);
    }

    if(cLog.isDebugTraceEnabled()){
      if(!isSecureLogging)
        cLog.trace("value ->" + value);
      else
    	cLog.trace("value ->" + value.replaceAll(".","*"));
    }

    // Inside a prompt the value becomes SSML text; outside one it becomes a direct TTS prompt.
    if (speakEl != null)
    {
      addSSMLText(value);
    }
    else
    {
    	 String genderForPrompt;
    	 genderForPrompt = context.getProperty("com.cisco.tts.gender");
         mediaReqHandler.appendTTSPrompt(value,genderForPrompt,getBargeInStatus());
    }

    if(cLog.isDebugTraceEnabled()){
      if(!isSecureLogging)
        cLog.trace("<value> " + expr + " -> " + value);
      else
    	cLog.trace("<value> " + expr + " -> " + value.replaceAll(".","*"));
    }
  }

  // Here to handle element i.e. say as
  private void handleSayAsElement(Element e1) throws VBExecutionException
  {
	// The method works on a deep clone, so the rewritten interpret-as never touches the source
	// VoiceXML DOM.
	Element temp = (Element)e1.cloneNode(true);

    String intepretAs = e1.getAttribute("interpret-as");

    // Only values containing "vxml" are rewritten, matched by their last colon-separated part; for
    // example, "vxml:phone" becomes interpret-as="number" with format="telephone". Other values
    // are copied unchanged.
    if (intepretAs.length() != 0 && intepretAs.contains("vxml"))
    {
      if (isElementPresent(intepretAs, "date"))
      {
        temp.setAttribute("interpret-as", "date");
      }
      else if (isElementPresent(intepretAs, "digits"))
      {
        temp.setAttribute("interpret-as", "digits");
      }
      else if (isElementPresent(intepretAs, "number"))
      {
        temp.setAttribute("interpret-as", "number");
      }
      else if (isElementPresent(intepretAs, "phone"))
      {
        temp.setAttribute("interpret-as", "number");
        temp.setAttribute("format", "telephone");
      }

    }
	try
    {
      pushSSMLElement(temp);
      // Only text and value children of say-as are processed; any other child element is dropped
      // from the copy.
      for (Node n1 = temp.getFirstChild(); n1 != null;
           n1 = n1.getNextSibling())
      {
        if (n1.getNodeType() == Node.TEXT_NODE)
        {
          handlePCDATAHandler(n1);
        }
        else if (n1.getNodeType() == Node.ELEMENT_NODE &&
                 n1.getNodeName().equals("value"))
        {
            Element valueElement = (Element)n1;
      	  handleValueElement(valueElement);
        }
      }
    }
    finally
    {
      popSSMLElement();
    }
  }

  private boolean isElementPresent(String content, String toCheck)
  {
    boolean flag = false;
    // For example, "vxml:digits" splits into ["vxml", "digits"], and the last part is compared
    // exactly against the name being checked.
    String[] arrStr = content.split(":");
    if (arrStr != null && arrStr.length > 0)
    {
      String lastStr = arrStr[arrStr.length - 1];
      if(lastStr.equals(toCheck)) {
    	  cLog.trace("SayAs element has;"+toCheck);
    	  flag = true;
      }
      return flag;
    }
    else {
      return flag;
    }

  }

  private boolean handleForeachForPrompt(Element enumerate)
      throws VBExecutionException
  {

    NativeArray objectArrayReceived = null;
    NativeArray objectArrayReceivedOrig = null;
    Object recievedJsObject = null;

    // item names the script variable that receives each element, and array is a script expression
    // that must evaluate to a JavaScript array.
    String item = enumerate.getAttribute("item");
    String arrayName = enumerate.getAttribute("array");

    // A missing or empty item or array raises error.semantic before anything is evaluated.
    if (!checkMandatoryAttributeForForeach(item, arrayName))
    {
      throw new VBEvent(
          "<foreach> Mandatory tag attributes are not defined.",
          "error.semantic");

    }

    // Any result other than a NativeArray, including null, raises error.semantic.
    recievedJsObject = script.eval(arrayName, -1);
    // check type received
    if (recievedJsObject instanceof NativeArray)
    {
      objectArrayReceivedOrig = (NativeArray) recievedJsObject;
      objectArrayReceived = objectArrayReceivedOrig;

    }
    else
    {
      throw new VBEvent(
          "<foreach> Mandatory tag attribute type is not array.",
          "error.semantic");
    }

    long length = objectArrayReceived.jsGet_length();
    for (int i = 0; i < length; i++)
    {
      Object temp = null;
     
      // Missing indexes (holes in a sparse array) declare the item as null, so the body still runs
      // once for every index below the length.
      if (objectArrayReceived.has(i, null))
      {
         temp = objectArrayReceived.get(i, null);
         // The variable is redeclared on each pass, so value expressions in the body see the
         // current element.
         script.declareVar(item, temp);
      }else
      {
      script.declareVar(item, null);
      }
        
      // The body is processed like the prompt's own children; desc is copied verbatim and other
      // unclaimed elements are dropped.
      for (Node n = enumerate.getFirstChild();
           n != null; n = n.getNextSibling())
      {
        if (allowedWithinSentenceEntityHandler(n)
            || structureEntityHandler(n))
        {
          continue;
        }

        if (n.getNodeType() == Node.ELEMENT_NODE)
        {
          if (n.getNodeName().equals("desc"))
          {
            addSSMLSubtree(n);
          }
        }
        else {
          throw new VBEvent(
              "Executable content is not allowed under prompt->foreach tag","error.semantic");
        }
       
      }
    }
    // The result is true on every normal return; failures are reported through VBEvent instead.
    return true;

  }

  private boolean checkMandatoryAttributeForForeach(String item, String arrayName)
  {
    // Both item and array must be non-empty for foreach to run.
    if (item == null || (item != null && item.length() <= 0))
    {
      return false;
    }

    if (arrayName != null && arrayName.length() > 0)
    {
      return true;
    }

    return false;
  }

}
