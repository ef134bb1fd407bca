/*
 * Connects voice-browser execution to a dialog-services adapter. It queues prompts, plays them,
 * plays them with barge-in, and plays them while recognizing caller input. Consecutive TTS text is
 * buffered into one prompt under a shared gender, provider and barge-in setting, and that buffer
 * is flushed before any other prompt is queued so playback order matches call order. The play
 * methods read session XML content through the browser's resource map and pass it as a parameter.
 * The adapter, prompt and contact exceptions become either VBEvent names such as "nomatch" or
 * "connection.disconnect.hangup" or a VBExecutionException. The play methods also reset the
 * context's prompt timeout to 0 when they finish.
 */
package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.contact.ContactInactiveException;
import com.cisco.dialogservices.DialogParameters;
import com.cisco.dialogservices.DialogServicesException;
import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.IncorrectParameterTypeException;
import com.cisco.dialogservices.RecLangNotSupportedException;
import com.cisco.dialogservices.RecNoActiveGrammarException;
import com.cisco.dialogservices.RecNoInputException;
import com.cisco.dialogservices.RecNoMatchException;
import com.cisco.dialogservices.RecTooMuchSpeechException;
import com.cisco.dialogservices.RecognitionException;
import com.cisco.dialogservices.URIAccessFailureException;
import com.cisco.prompt.Playable;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.TTSPrompt;
import com.cisco.prompt.TTSTextPrompt;
import com.cisco.prompt.UndefinedPromptException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.browser.URIDocument;
import com.cisco.voicebrowser.browser.URIRequest;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.core.DialogServicesAdapter;
import com.cisco.voicebrowser.io.TextOutput;
import com.cisco.voicebrowser.result.VBNlsmlResult;
import com.cisco.voicebrowser.script.LastResultObj;
import com.cisco.voicebrowser.util.VBUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * One instance works with a single CallControl, adapter and VBContext, all fixed at construction.
 * The TTS buffer fields are its only changing state.
 */
class MediaRequestHandler {

   private VBLog cLog = null;
   private CallControl callCtl = null;
   /**
    * Supplies properties, the current language, the JavaScript context and scope, the prompt
    * timeout and the interruptible flag that the methods below read and reset.
    */
   private VBContext context = null;

   private DialogServicesAdapter dialogServicesAdapter = null;
   private TextOutput tout = null;

   // Bufferring support for TTS prompts.
   private StringBuffer ttsText = null;

   /**
    * Gender, provider and barge-in values the buffered text was collected under. A change in any
    * of them flushes the buffer before new text joins it.
    */
   private String ttsGender = null;

   private String ttsProvider = null;

   private String ttsBargein = null;

   /**
    * Exact PromptException messages that checkPromptException maps to VBEvent names. A message
    * matching none of them is mapped to error.noresource.
    */
   public static final String LANGUAGE_UNSUPPORTED = "language-unsupported";
   public static final String PARSE_FAILURE = "parse-failure";
   public static final String LEXICON_LOAD_FAILURE = "lexicon-load-failure";
   public static final String GRAMMAR_COMPILATION_FAILURE = "grammar-compilation-failure";
   public static final String GRMMAR_DEFINITION_FAILURE = "grammar-definition-failure";
   public static final String URI_FAILURE = "uri-failure";
   public static final String GRAMMAR_LOAD_FAILURE = "grammar-load-failure";
   public static final String ERROR = "error";

   /**
    * Leaves every collaborator null and is callable only inside this class.
    */
   private MediaRequestHandler() {
      this.cLog = null;
      this.callCtl = null;
      this.context = null;
      this.dialogServicesAdapter = null;
      this.tout = null;
   }

   /**
    * A null call or adapter fails with a NullPointerException. vbcontext is dereferenced at once,
    * so a null context also fails here.
    */
   public MediaRequestHandler(CallControl call, DialogServicesAdapter dialogServicesAdapter, VBContext vbcontext) {
      if ((call == null) || (dialogServicesAdapter == null)) {
         throw new NullPointerException();
      }
      callCtl = call;
      this.dialogServicesAdapter = dialogServicesAdapter;
      tout = vbcontext.getTextOutput();
      context = vbcontext;
      cLog = vbcontext.getVBLog();
   }

   public CallControl getCallControl() {
      return callCtl;
   }

   /**
    * @return the dialogServicesAdapter
    */
   public DialogServicesAdapter getDialogServicesAdapter() {
      return dialogServicesAdapter;
   }

   /**
    * Flushes buffered TTS text first so that earlier text plays before this prompt. A TTSPrompt
    * gets its gender from the context property and its locale from the current language. An
    * UndefinedPromptException, or a message containing "TTS Server is Unavailable", becomes an
    * error.noresource event. Any other failure becomes a VBExecutionException.
    */
   public void appendPrompt(Playable prompt, DialogParameters params) throws VBExecutionException {
      flushTTSPrompts();

      if (prompt instanceof TTSPrompt) {
         setProperties((TTSPrompt) prompt, null);
      }
      try {
         dialogServicesAdapter.appendPrompt(prompt, params);
         if (tout.enabled()) {
            if (prompt instanceof TTSPrompt) {
               tout.println("Play:   TTS Prompt");
            } else {
               tout.println("Play:   " + prompt);
            }
         }
      } catch (DialogServicesException e) {
          cLog.trace("DialogServicesException in appendPrompt ");
         throw new VBExecutionException(e);
      } catch (PromptException e) {
         if (e instanceof UndefinedPromptException) {
            throw new VBEvent(e.getMessage(), "error.noresource");
         } else if (e.getMessage().contains("TTS Server is Unavailable")) {
            cLog.trace("PromptException in appendPrompt due to TTS server Unavailablity");
            throw new VBEvent(e.getMessage(), "error.noresource");
         }
         cLog.trace("PromptException in appendPrompt ");
         throw new VBExecutionException(e);
      }
   }

   /**
    * Same queuing as the other overload, but the trace shows the given source label. Every
    * PromptException, including an undefined prompt, becomes a VBExecutionException here rather
    * than an event.
    */
   public void appendPrompt(Playable prompt, String source, DialogParameters params) throws VBExecutionException {
      flushTTSPrompts();

      if (prompt instanceof TTSPrompt) {
         setProperties((TTSPrompt) prompt, null);
      }
      try {
         dialogServicesAdapter.appendPrompt(prompt, params);
         if (tout.enabled()) {
            tout.println("Play:     " + source);
         }
      } catch (DialogServicesException e) {
          cLog.trace("DialogServicesException in appendPrompt ");
         throw new VBExecutionException(e);
      } catch (PromptException e) {
          cLog.trace("PromptException in appendPrompt ");
         throw new VBExecutionException(e);
      }
   }

   // Returns true if the new status is not the same as the old status.
   private boolean statusChanged(String oldStatus, String newStatus) {
      // null compared with null is unchanged, and null compared with "male" is changed. The
      // comparison is case-sensitive, so "Male" after "male" counts as a change and forces a
      // flush.
      if (newStatus == null) {
         return (oldStatus != null);
      }
      if (oldStatus == null) {
         return true;
      }
      return !newStatus.equals(oldStatus);
   }

   // Buffers TTS text; a change of gender, provider or barge-in flushes what is buffered first.
   public synchronized void appendTTSPrompt(String text, String gender, String bargein) throws VBExecutionException {
      // reformat as single line if the text contains newline chars.
      text = text.replace('\n', ' ');
      // Only '\n' is replaced, and trim removes leading and trailing whitespace, so "Hello\nworld
      // " becomes "Hello world".
      text = text.trim();
      // Blank text returns before the stored status is touched, so it never forces a flush.
      if (text.length() <= 0) {
         return;
      }
      String provider = context.getProperty("com.cisco.tts.provider");
      // "none" is treated as no provider so that it compares equal to an unset provider.
      if ("none".equals(provider)) {
         provider = null;
      }
      // The comparison uses the old status before it is overwritten below. Assigning first would
      // flush the old text under the new gender or barge-in.
      if (statusChanged(ttsGender, gender) || statusChanged(ttsProvider, provider)
            || statusChanged(ttsBargein, bargein)) {
         flushTTSPrompts();
      }
      ttsGender = gender;
      ttsProvider = provider;
      ttsBargein = bargein;
      // A space follows every fragment, so "Hello" then "world" buffers "Hello world ".
      if (ttsText == null) {
         ttsText = new StringBuffer(text).append(' ');
      } else {
         ttsText.append(text).append(' ');
      }
   }

   /**
    * Does nothing when the buffer is empty, which makes it cheap to call before every append.
    * Otherwise it queues one TTSTextPrompt with the buffered gender and with barge-in passed as
    * "barge.in". The finally block empties the buffer even when queuing fails, so failed text is
    * never resent with the next prompt.
    */
   public synchronized void flushTTSPrompts() throws VBExecutionException {
      if (ttsText == null) {
         return;
      }
      String provider = ttsProvider;
      if ("none".equals(provider)) {
         provider = null;
      }
      String text = ttsText.toString();
      try {
         Playable p = new TTSTextPrompt(text, text, provider);
         setProperties((TTSPrompt) p, ttsGender);
         VBDialogParameters dialogParams = new VBDialogParameters();
         dialogParams.setTypedParam("barge.in", ttsBargein);
         try {
            dialogServicesAdapter.appendPrompt(p, dialogParams);
            if (tout.enabled()) {
               tout.println("Play:     " + p);
            }
         } catch (DialogServicesException e) {
            cLog.trace("DialogServicesException in flushTTSPrompts ");
            throw new VBExecutionException(e);
         } catch (PromptException e) {
            if (e instanceof UndefinedPromptException) {
               throw new VBEvent(e.getMessage(), "error.noresource");
            }
            cLog.trace("PromptException in flushTTSPrompts ");
            throw new VBExecutionException(e);
         }
      } finally {
         ttsText = null;
      }
   }

   /**
    * Resets the prompt timeout and drops prompts already queued in the adapter. Text still held in
    * ttsText is left as it is.
    */
   public void clearPrompts() {
      context.setPromptTimeout(0);
      dialogServicesAdapter.clearPrompts();
   }

   /**
    * A non-empty gndr argument wins over the "com.cisco.tts.gender" property. "male" in any case
    * gives 1. "female", a missing value or anything else, such as "neutral", gives 2. The locale
    * comes from the context's current language.
    */
   private void setProperties(TTSPrompt p, String gndr) {
      String propGender = null;
      if ((gndr != null) && (gndr.length() > 0)) {
         propGender = gndr;
      } else {
         propGender = context.getProperty("com.cisco.tts.gender");
      }

      // 2 = female, 1 = male
      int gender = 2;
      if (propGender != null) {
         if ("female".equalsIgnoreCase(propGender)) {
            gender = 2;
         } else if ("male".equalsIgnoreCase(propGender)) {
            gender = 1;
         }
      }
      if (cLog.isEnabled(VBLog.XDEBUG1)) {
         cLog.trace("Setting gender as " + (gender == 2 ? "female" : "male") + " for prompt = "
               + p.toString());
      }
      p.setGender(gender);

      Locale locale = context.getCurrentLang();
      p.setLocale(locale);
   }

   /**
    * Not flushing, so a disconnect surfaces as a hangup event.
    */
   public void play() throws VBExecutionException {
      play(false);
   }

   /**
    * Always throws and never returns normally, so callers treat the call as the end of their catch
    * block. Matching is exact: "parse-failure" gives error.badfetch.malformdoc and "uri-failure"
    * gives error.noresource.
    */
   private void checkPromptException(PromptException e) throws VBEvent {
      if (e.getMessage().equals(LANGUAGE_UNSUPPORTED)) {
         throw new VBEvent(e.getMessage(), "error.unsupported.language");
      } else if (e.getMessage().equals(PARSE_FAILURE)
            || e.getMessage().equals(LEXICON_LOAD_FAILURE)
            || e.getMessage().equals(GRAMMAR_COMPILATION_FAILURE)
            || e.getMessage().equals(GRMMAR_DEFINITION_FAILURE)) {
         throw new VBEvent(e.getMessage(), "error.badfetch.malformdoc");
      } else if (e.getMessage().equals(URI_FAILURE)
            || e.getMessage().equals(GRAMMAR_LOAD_FAILURE)) {
         throw new VBEvent(e.getMessage(), "error.noresource");
      } else if (e.getMessage().equals(ERROR)) {
         throw new VBEvent(e.getMessage(), "error");
      } else {
         throw new VBEvent(e.getMessage(), "error.noresource");
      }

   }

   /**
    * A failure stored in thrown is rethrown from the finally block as a VBExecutionException. That
    * path covers a ContactInactiveException while bFlushing is true, and an ApplicationException
    * when the context is not interruptible. When interruptible, an ApplicationException clears the
    * interruption and the flag and becomes a hangup event.
    */
   public void play(boolean bFlushing) throws VBExecutionException {
      Throwable thrown = null;
      try {
         if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("MediaRequestHandler: play():  before DialogServicesAdapter.play()");
         }
         VBDialogParameters params = context.getStdParameters();

         String sessionxmlPath = context.getProperty("com.cisco.sessionxml.location");

         // Skipped only when the property is the empty string. getFileContent returns null when
         // the fetch fails, and that null is then set as the parameter.
         if (!"".equals(sessionxmlPath)) {
            String sessionxmlContent = getFileContent(sessionxmlPath);
            if (cLog.isEnabled(VBLog.XDEBUG2)) {
               cLog.trace("MediaRequestHandler::play SESSION_XML_CONTENT : " + "\n" + sessionxmlContent);
            }
            params.setStringParam("session_xml_content", sessionxmlContent);
         }

         dialogServicesAdapter.play(params);

         if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("MediaRequestHandler: play(): after DialogServicesAdapter.play()");
         }
      } catch (DialogServicesException e) {
         cLog.trace("MediaRequestHandler.play(): got DialogServicesException in play(): " + e.getMessage());
         throw new VBExecutionException(e.getMessage(), e);
      } catch (ContactInactiveException e) {
         // When flushing, a disconnect is deferred to the finally block and reported as an
         // execution failure instead of a hangup event.
         if (bFlushing) {
            thrown = e;
         } else {
            cLog.trace("ContactInactiveException in play(): " + e.getMessage());
            throw new VBEvent("Telephone disconnected in play()", "connection.disconnect.hangup");
         }
      } catch (PromptException pe) {
         cLog.trace("PromptException in play() ");
         // checkPromptException always throws, so this branch ends in a VBEvent.
         checkPromptException(pe);
      } catch (ApplicationException ae) {
         if (context.isInterruptible()) {
            cLog.trace("ContactInactiveException in play(): " + ae.getMessage());
            context.getDialogServicesAdapter().clearInterruption();
            context.setInterruptible(false);
            throw new VBEvent("Telephone disconnected in play()", "connection.disconnect.hangup");
         } else {
            thrown = ae;
         }
      } finally {
         // Throwing here leaves the method before the timeout reset on the next statement runs.
         if (thrown != null) {
            cLog.trace("play(): " + thrown);
            throw new VBExecutionException(thrown.getMessage(), thrown);
         }
         context.setPromptTimeout(0);
      }
   }

   /**
    * The session XML is fetched before the try block, and getFileContent handles its own fetch
    * failures. Every ApplicationException ends as a hangup event. When the context is
    * interruptible, the interruption and flag are first cleared unless the call was dropped. The
    * finally block resets the prompt timeout in all cases.
    */
   public void playAndBargeIn() throws VBExecutionException {

      VBDialogParameters params = context.getStdParameters();

      if (tout.enabled()) {
         tout.println("playAndBargeIn Listen:   ");
      }

      String sessionxmlPath = context.getProperty("com.cisco.sessionxml.location");

      if (!"".equals(sessionxmlPath)) {
         String sessionxmlContent = getFileContent(sessionxmlPath);
         if (cLog.isEnabled(VBLog.XDEBUG2)) {
            cLog.trace("MediaRequestHandler::play SESSION_XML_CONTENT : " + "\n" + sessionxmlContent);
         }
         params.setStringParam("session_xml_content", sessionxmlContent);
      }

      try {

         if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("MediaRequestHandler: playAndBargeIn():  before DialogServicesAdapter.playAndBargeIn()");
         }
         dialogServicesAdapter.playAndBargeIn(params);
         if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("MediaRequestHandler: playAndBargeIn(): after DialogServicesAdapter.playAndBargeIn()");
         }
      } catch (DialogServicesException e) {
         cLog.trace("MediaRequestHandler.playAndBargeIn(): got DialogServicesException in playAndBargeIn(): "
               + e.getMessage());
         throw new VBExecutionException(e.getMessage(), e);
      } catch (ContactInactiveException e) {
         cLog.trace("ContactInactiveException in playAndBargeIn(): " + e.getMessage());
         throw new VBEvent("Telephone disconnected in playAndBargeIn()", "connection.disconnect.hangup");
      } catch (PromptException e) {
         cLog.trace("PromptException in playAndBargeIn() ");
         checkPromptException(e);
         return;
      } catch (ApplicationException ae) {
         cLog.trace("ApplicationException in playAndBargeIn(): " + ae.getMessage());
         if (context.isInterruptible()) {
            cLog.trace("ContactInactiveException in playAndBargeIn(): " + ae.getMessage());
            checkCallDropped();
            throw new VBEvent("Telephone disconnected in playAndBargeIn()", "connection.disconnect.hangup");
         }
         throw new VBEvent("Telephone disconnected in playAndBargeIn()", "connection.disconnect.hangup");
      } finally {
         context.setPromptTimeout(0);
         if (tout.enabled()) {
            tout.println("playAndBargeIn done.");
         }
      }
   }

   /**
    * When the call has been dropped, the interruptible flag stays set.
    */
   private void checkCallDropped() {
      // clear the interruption and the interruptible flag unless the call was dropped
      if (!context.getCallControl().isCallDropped()) {
         context.getDialogServicesAdapter().clearInterruption();
         context.setInterruptible(false);
      }
   }

   /**
    * Unlike checkCallDropped, this keeps the interruptible flag and clears only the adapter's
    * interruption state.
    */
   private void checkCallDroppedForPlayAndRecognize() {
      // in case of playandrecognize we need not reset the interruptible flag but only clear the status of
      // clearInterruption
      if (!context.getCallControl().isCallDropped()) {
         context.getDialogServicesAdapter().clearInterruption();
      }
   }

   /**
    * The check covers an instance built with the private constructor, whose adapter is null.
    */
   public void clearDtmfBuffer() {
      // clear old dtmf digits if any.
      if (dialogServicesAdapter != null) {
         dialogServicesAdapter.clearDtmfBuffer();
      }
   }

   /**
    * Clears any previous recorded utterance, then builds parameters from the standard set plus
    * recordutterance, the ASR server and the session XML. The adapter's raw result is wrapped
    * using the "inputmodes" property and the current JavaScript scope. Every failure branch ends
    * in a throw, so the result is returned only after a successful call.
    */
   public VBNlsmlResult playAndRecognize(FileAudioDocument fileAudioDoc) throws VBExecutionException {
      context.setRecUtterance(null);
      VBNlsmlResult nlsmlResult = null;

      VBDialogParameters params = context.getStdParameters();
      setRecordUtterance(params);
      setASRServer(params);
      setSessionXMLPath(params);

      try {
         // A timeout of 0 keeps the standard parameter's no.input.timeout value. Any other value,
         // set earlier for this prompt, overrides it.
         if (context.getPromptTimeout() != 0) {
            params.setIntParam("no.input.timeout", context.getPromptTimeout());
         }

         if (tout.enabled()) {
            tout.println("playAndRecognize Listen:   ");
         }

         context.setNonStdParameters();
         Context jsContext = context.getJSContext();
         ScriptableObject jsScope = context.getJSCurrentScope();
         
         nlsmlResult = VBNlsmlResult.create(dialogServicesAdapter.playAndRecognize(params, fileAudioDoc),
               context.getProperty("inputmodes"),  jsContext, jsScope);
         // The utterance is traced only when a first interpretation exists and the XDEBUG3 level
         // is on.
         if (nlsmlResult.getInterpretationAt(0) != null) {
            if (cLog.isEnabled(VBLog.XDEBUG3)) {
               printDTMFDigits(nlsmlResult, params);
            }
         }
      } catch (RecognitionException re) {
         // The recording is kept on this path so that a nomatch can attach it to the last result.
         // Every other failure branch deletes it first.
         handleRecognitionException(re, fileAudioDoc);
      } catch (DialogServicesException e) {
         deleteRecordUtteranceFile(fileAudioDoc);
         cLog.trace("MediaRequestHandler in playAndRecognize(): " + e.getMessage());
         throw new VBExecutionException(e.getMessage(), e);
      } catch (ContactInactiveException e) {
         deleteRecordUtteranceFile(fileAudioDoc);
         cLog.trace("ContactInactiveException in playAndRecognize(): " + e.getMessage());
         throw new VBEvent("Telephone disconnected in playAndRecognize()", "connection.disconnect.hangup");
      } catch (PromptException e) {
         deleteRecordUtteranceFile(fileAudioDoc);
         checkPromptException(e);
         cLog.trace("PromptException in playAndRecognize() ");
      } catch (ApplicationException ae) {
         deleteRecordUtteranceFile(fileAudioDoc);
         handleApplicationException(ae);
      } finally {

         // Runs on success and on every exception, so one prompt's timeout never carries into the
         // next recognition.
         context.setPromptTimeout(0);
         if (tout.enabled()) {
            tout.println("playAndRecognize done.");
         }
      }

      return nlsmlResult;
   }

   /**
    * A null document or a null file returns without clearing the context's utterance. Otherwise
    * the utterance is cleared even when the file is missing or cannot be deleted.
    */
   private void deleteRecordUtteranceFile(Object fileAudioDoc) {
      if (fileAudioDoc == null) {
         return;
      }

      FileAudioDocument lclFileAudioDocument = (FileAudioDocument) fileAudioDoc;
      File file = lclFileAudioDocument.getFile();
      if (file == null) {
         return;
      }
      if (file.exists()) {
         if (file.delete()) {
            cLog.trace("Record Utterance file is deleted:" + file.getPath());
         }
      }
      context.setRecUtterance(null);
   }

   /**
    * Unlike the play paths, this also skips a null property value.
    */
   private void setSessionXMLPath(VBDialogParameters params) {
      String sessionxmlPath = context.getProperty("com.cisco.sessionxml.location");
      if (sessionxmlPath != null && !"".equals(sessionxmlPath)) {
         String sessionxmlContent = getFileContent(sessionxmlPath);
         if (cLog.isEnabled(VBLog.XDEBUG2)) {
            cLog.trace("MediaRequestHandler::playAndRecognize SESSION_XML_CONTENT : " + "\n" + sessionxmlContent);
         }
         params.setStringParam("session_xml_content", sessionxmlContent);
      }
   }

   /**
    * The ASR server parameter is added only when the property is set and non-empty.
    */
   private void setASRServer(VBDialogParameters params) {
      String asrServer = context.getProperty("com.cisco.asr-server");
      if (asrServer != null && !"".equals(asrServer)) {
         params.setStringParam("asr_server", asrServer);
         if (cLog.isEnabled(VBLog.XDEBUG2)) {
            cLog.trace("MediaRequestHandler::playAndRecognize "+ " Adding ASR server in properties" + asrServer);
         }
      }
   }

   private void setRecordUtterance(VBDialogParameters params) {
      String recordUtterance = context.getProperty("recordutterance");
      if (recordUtterance != null && !recordUtterance.isEmpty()) {
         params.setStringParam("recordutterance", recordUtterance);
      }
   }

   // Logs the utterance, masked when secure logging is enabled or no parameters are given.
   private void printDTMFDigits(VBNlsmlResult nlsmlResult, VBDialogParameters params) {
      // Masking happens when params is null or when com.cisco.secureLogging is true. The regex "."
      // replaces each character, so "1234" is traced as "****". If the parameter has the wrong
      // type, only a stack trace is printed and nothing is traced.
      try {
         if (params != null && !params.getBooleanParam("com.cisco.secureLogging")) {
            cLog.trace("playAndRecognize returns: " + nlsmlResult.getInterpretationAt(0).getUtterance());
         } else {
            cLog.trace("playAndRecognize returns: " + nlsmlResult.getInterpretationAt(0).getUtterance().replaceAll(".", "*"));
         }
     } catch (IncorrectParameterTypeException e) {
        e.printStackTrace();
     }
   }

   /**
    * Resolves the path against the current document's URI, fetches it through the resource map
    * with caching enabled, and reads the fetched file line by line. It returns null when an
    * IOException, VBEvent or VBExecutionException occurs. The reader is closed in the finally
    * block whether or not reading succeeded.
    */
   private String getFileContent(String sessionxmlPath) {
      boolean cacheRequest = true;
      BufferedReader reader = null;
      String fileContent = null;
      
      try {  
         
         URIRequest req = context.getBrowser().createRequest(context.getURI(), sessionxmlPath);

         URIDocument doc = null;
         doc = context.getResourceMap().getURIDocument(req, cacheRequest);
         File sessionxmlFile = doc.getFetchedFile();
         
         String line = null;
         StringBuilder stringBuilder = new StringBuilder();
         // Every line, including the last, is followed by the platform separator, so "a\r\nb" read
         // on Linux becomes "a\nb\n".
         String ls = System.getProperty("line.separator");
         
         reader = new BufferedReader( new FileReader (sessionxmlFile));
         
         while( ( line = reader.readLine() ) != null ) {
             stringBuilder.append( line );
             stringBuilder.append( ls );
         }   
         fileContent = stringBuilder.toString();
         
         if (cLog.isEnabled(VBLog.XDEBUG2)) {
            cLog.trace("MediaRequestHandler getFileContent sessionxml contents.. : " + "\n" + fileContent);
         }
        
      } catch (IOException e) {
         cLog.trace("getFileContent : " + "\n" + e.getMessage());
      } catch (VBEvent e) {
         cLog.trace("getFileContent : " + "\n" + e.getMessage());
      } catch (VBExecutionException e) {
         cLog.trace("getFileContent : " + "\n" + e.getMessage());
      } finally {
         try {
            if (reader != null) {
               reader.close();
            }
         } catch (IOException e) {
            cLog.trace("getFileContent : " + "\n" + e.getMessage());
         }
      }
      return fileContent;
      
   }

   /**
    * Always throws. An interruptible context gives a hangup event after the interruption is
    * cleared, unless the call was dropped. Otherwise the exception becomes a VBExecutionException.
    */
   private void handleApplicationException(ApplicationException ae) throws VBEvent, VBExecutionException {
      cLog.trace("playAndRecognize(): " + ae.getMessage());
      if (context.isInterruptible()) {
         cLog.trace("playAndRecognize(): " + ae.getMessage());
         checkCallDroppedForPlayAndRecognize();
         throw new VBEvent("Telephone disconnected in playAndRecognize()", "connection.disconnect.hangup");
      } else {
         throw new VBExecutionException(ae.getMessage(), ae);
      }
   }

   /**
    * Builds the last-result entry at index 0. When a recorded file exists, the entry also gets its
    * path, its duration from VBUtils and its size in bytes from File.length().
    */
   private void setLastResultForNoMatch(FileAudioDocument fileAudioDoc) {
      LastResultObj lro = new LastResultObj().getLastResultObj(0, context);
      if (fileAudioDoc != null) {
         File file = fileAudioDoc.getFile();
         if (file != null) {
            lro.setRecording(fileAudioDoc.getFile().toString());
            long duration = VBUtils.getAudioFileDuration(fileAudioDoc.getFile());
            lro.setRecordingDuration(duration);
            lro.setRecordingSize(fileAudioDoc.getFile().length());
         }
      }
      context.setLastResult(lro);
   }

   /**
    * @param re
    * @param fileAudioDoc
    * @throws VBEvent
    * @throws VBExecutionException
    */
   private void handleRecognitionException(RecognitionException re, FileAudioDocument fileAudioDoc) throws VBEvent,
         VBExecutionException {
      // Every branch throws, so the first match ends the method. No input stores a fresh last
      // result without a recording. A RecognitionException type not listed below is treated like
      // nomatch and keeps the recording. RecTooMuchSpeechException, for example, gives
      // "maxspeechtimeout" and leaves the last result untouched.
      if (re instanceof RecNoInputException) {
         context.setLastResult(new LastResultObj().getLastResultObj(0, context));
         throwEventForRecognitionException(re, "noinput");
      }

      if (re instanceof RecNoMatchException) {
         setLastResultForNoMatch(fileAudioDoc);
         throwEventForRecognitionException(re, "nomatch");
      } else if (re instanceof RecLangNotSupportedException) {
         throwEventForRecognitionException(re, "error.unsupported.language");
      } else if (re instanceof RecTooMuchSpeechException) {
         throwEventForRecognitionException(re, "maxspeechtimeout");
      } else if (re instanceof RecNoActiveGrammarException) {
         throwEventForRecognitionException(re, "error.semantic");
      } else if (re instanceof URIAccessFailureException) {
         throwEventForRecognitionException(re, "error.noresource");
      } else {
         setLastResultForNoMatch(fileAudioDoc);
         throwEventForRecognitionException(re, "nomatch");
      }

   }

   /**
    * @param re
    * @param vbEvent
    * @throws VBEvent
    */
   private void throwEventForRecognitionException(RecognitionException re, String vbEvent) throws VBEvent {
      // Always throws. For "nomatch", the event message is "nomatch - recognition failed", with
      // the recognition exception attached as the cause and the same name used as the event type.
      if (cLog.isEnabled(VBLog.XDEBUG3)) {
         cLog.trace("Heard:    " + vbEvent + (re.getMessage() != null ? " - " + re.getMessage() : ""));
      }
      throw new VBEvent(vbEvent + " - recognition failed", re, vbEvent);
   }

}
