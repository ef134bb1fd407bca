/*
 * Runs one VoiceXML form or menu through the form interpretation algorithm. traverseDialog pushes
 * the dialog's language and scope, and initDialog declares variables, form item variables,
 * grammars, links and scripts. A loop then repeatedly picks an item (selectPhase), collects it
 * through the form item traverser (collectPhase) and processes the collected result
 * (processPhase). Events raised along the way go to the event handler, and a GotoItemEvent coming
 * out of a phase or the handler names the next item to select. All collaborators come from a
 * shared VBContext through init(). The while(true) loop has no break or return, so it ends only
 * when an exception leaves it.
 */
package com.cisco.voicebrowser;

import com.cisco.app.ApplicationException;
import com.cisco.contact.ContactInactiveException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.core.CallControl;
import com.cisco.voicebrowser.result.VBNlsmlResult;
import com.cisco.voicebrowser.result.VBObjectResult;
import com.cisco.voicebrowser.result.VBRecordResult;
import com.cisco.voicebrowser.result.VBTransferResult;
import com.cisco.voicebrowser.script.FormVar;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.util.NameValuePair;
import com.cisco.voicebrowser.util.Params;

import java.util.Arrays;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DialogTraverser implements VoiceBrowserConsts {

  /**
   * Shared per-call state; every collaborator below is copied from it in init() and stays null
   * until then.
   */
  protected VBContext context = null;
  protected VBLog cLog = null;
  protected JsScript script = null;
  private VBEventHandler vbeventHandler = null;
  private MediaRequestHandler mediaReqHandler = null;
  private CallControl callHandler = null;
  private ExecutableTraverser execTr = null;
  private VBGrammarHandler vbGrammarHandler = null;
  private AudioTraverser audioTr = null;
  private VBResultProcessor vbResultProcessor = null;
  private DocumentTraverser docTr = null;
  private FormItemTraverser FITr = null;

  /**
   * The no-argument constructor is private, so every instance is built with a context.
   */
  private DialogTraverser() {}

  /**
   * Registers itself as context.dialogTr straight away; collaborators are not read here but later
   * by init(), once the context holds them.
   */
  protected DialogTraverser(VBContext context) {
    context.dialogTr = this;
    this.context = context;
  }

  protected void init() {
    this.script = context.getScript();
    this.cLog = context.getVBLog();
    this.mediaReqHandler = context.getMediaHandler();
    this.callHandler = context.getCallControl();
    this.execTr = context.execTr;
    this.vbeventHandler = context.eventHandler;
    this.vbGrammarHandler = context.vbGrammarHandler;
    this.audioTr = context.audioTr;
    this.vbResultProcessor = context.vbResultProcessor;
    this.docTr = context.docTr;
    this.FITr = context.FITr;
  }

  /**
   * Items that take part in selection are the five field items plus block and initial, so elements
   * such as var or filled return false and are never selected.
   */
  private boolean isFormItem(Element node) {
    if (isFieldItem(node)) {
      return true;
    }
    if (isControlItem(node)) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isControlItem(Element node) {
    String name = node.getNodeName();
    if (name.equals("block")) {
      return true;
    } else if (name.equals("initial")) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isFieldItem(Element node) {
    String name = node.getNodeName();
    if (name.equals("field")) {
      return true;
    } else if (name.equals("subdialog")) {
      return true;
    } else if (name.equals("object")) {
      return true;
    } else if (name.equals("record")) {
      return true;
    } else if (name.equals("transfer")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sets properties and registers catch handlers first, so events raised by later children can be
   * caught by this dialog's handlers.
   */
  private void initDialog(Element dialog, Params params, int depth)
      throws VBExecutionException {

    // set properties
    docTr.setProperties(dialog);
    // register catch elements
    vbeventHandler.registerEventHandlers(dialog);
    // Children are walked in document order. A VBEvent from one child goes to the handler at this
    // depth, and the walk then moves on to the next sibling unless the handler throws.
    Node child = dialog.getFirstChild();
    while (child != null) {
      try {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          Element ch = (Element) child;
          String nodeName = ch.getNodeName();
          if (nodeName.equals("var")) {
            execTr.handleVarElement(ch, params);
          } else if (nodeName.equals("data")) {
            execTr.handleDataElement(ch);
          } else if (nodeName.equals("field")) {
            // Type codes passed to defineVarByExpr: field 1, record 2, transfer 3, object 4,
            // subdialog 5, block 6, initial 7.
            initFormItem(ch, 1, params);
          } else if (nodeName.equals("subdialog")) {
            initFormItem(ch, 5, params);
          } else if (nodeName.equals("object")) {
            initFormItem(ch, 4, params);
          } else if (nodeName.equals("record")) {
            initFormItem(ch, 2, params);
          } else if (nodeName.equals("transfer")) {
            initFormItem(ch, 3, params);
          } else if (nodeName.equals("block")) {
            initFormItem(ch, 6, params);
          } else if (nodeName.equals("initial")) {
            initFormItem(ch, 7, params);
          } else if (nodeName.equals("grammar")) {
            vbGrammarHandler.handleGrammarElement(dialog, ch, null, false);
          } else if (nodeName.equals("link")) {
            docTr.handleLinkElement(ch, false);
          } else if (nodeName.equals("script")) {
            execTr.handleScriptElement(ch);
          } else if (nodeName.equals("foreach")) {
            execTr.handleForeachElement(ch);
          }             
        }
      } catch (VBEvent vbe) {
        vbeventHandler.handleEvent(vbe, depth);
      }
      child = child.getNextSibling();
    }

    // check invalid params
    if (params != null) {
      // Throws error.semantic on the first pair that still has a non-null value. This check sits
      // outside the per-child try, so the event goes to traverseDialog's handler rather than being
      // caught here.
      Enumeration e = params.elements();
      while (e.hasMoreElements()) {
        NameValuePair pair = (NameValuePair) e.nextElement();
        if (pair.value != null) {
          if(cLog.isDebugTraceEnabled()){
            cLog.trace("initDialog() remain params: " + params);
          }
          throw new VBEvent("Invalid parameter: " + pair.name,
              "error.semantic");
        }
      }
    }
  }

  /**
   * A form item needs a name. A passed param with the same name as a form item is rejected. A
   * missing expr attribute comes back from DOM getAttribute as an empty string.
   */
  private void initFormItem(Element em, int type, Params params)
      throws VBExecutionException {
    String expr = em.getAttribute("expr");
    String name = em.getAttribute("name");
    if (name == null || name.length() <= 0) {
      throw new VBEvent("Missing name for form item", "error");
    }

    if (params != null && params.get(name) != null) {
      throw new VBEvent("Cannot pass param to form item: " + name,
          "error.semantic");
    }

    context.getForm().defineVarByExpr(type, name, expr, -1);
  }

  /**
   * Select next form item to visit according to the VoiceXML FIA.
   * 
   * @param dialog
   *          the <dialog> or <menu> element containing the current scope.
   * @param gotoItem
   *          next form item indicated in last form iteration. Set to null when
   *          beginning a new scope.
   * @return the next form item to visit
   */
  private Element selectPhase(Element dialog, String gotoItem, int depth)
    throws VBExecutionException {

   // A pending goto overrides selection: the named item is returned even if its variable is
   // already defined or its cond is false.
   if (gotoItem != null && gotoItem.length() > 0) {
      return selectGotoItem(dialog, gotoItem);
    }

    // If 'dialog' is a menu, we do not do the FIA
    if (dialog.getNodeName().equals("menu")){
      // A menu is returned as its own "item", so collectPhase sends it to handleMenuElement.
      return dialog;
    }

    Node child = dialog.getFirstChild();
    while (child != null) {

      if (child.getNodeType() == Node.ELEMENT_NODE) {
        Element ch = (Element) child;
        if (isFormItem(ch)) {
          try {

            String name = ch.getAttribute("name");
            String cond = ch.getAttribute("cond");
            boolean bSelectItem = false;
            //If cond is specified, we use it
            if((cond != null) && !("".equals(cond))) {
               bSelectItem = script.evalBool(cond, -1)
               && !context.getForm().isVarDefined(name);
            } else {
              //cond is not specified: us isDefined
              bSelectItem = !context.getForm().isVarDefined(name);
              if(cLog.isEnabled(VBLog.XDEBUG1))
                cLog.trace("DialogTraverser: selectPhase(): fiv slected = " + name + " is defined = " + !bSelectItem);
            }

            if (bSelectItem) {
              return ch;
            }
          } catch (VBEvent vbe) {
            vbeventHandler.handleEvent(vbe, depth);
          }
        }
      }
      child = child.getNextSibling();
    }
    // Null means every form item was already filled or guarded out; traverseDialog turns this into
    // an exit.
    return null;
  }

  /**
   * Collects the selected form item, pushing its language (if any) for the
   * duration of the collection.
   */
  private void collectPhase(Element formItem, int depth) throws VBExecutionException {
    // push language during item collection
    String lang = formItem.getAttribute("xml:lang");
    // Tracks whether a language was pushed, so the finally block pops only what this call pushed.
    boolean pushed = false;
    String formItemName = formItem.getNodeName();
    try {

      if (lang != null && lang.length() > 0) {
        pushed = true;
        context.pushLang(lang);
      }

      String name = formItem.getAttribute("name");
      FormVar fv = null;
      // Only named items have a form variable to look up; unnamed object and block items get no
      // setDefined call below.
      if (name != null && !"".equals(name)) {
        fv = context.getForm().getFormVar(name);
      }

      // set properties
      docTr.setProperties(formItem);

      if (formItemName.equals("field")) {
        // Field, record, transfer and menu call isAborted before collecting. Exceptions it raises
        // are converted in the catch clauses below.
        context.isAborted();
        // collect field
        FITr.handleFieldElement(formItem,depth);

      } else if (formItemName.equals("record")) {
        context.isAborted();
        FITr.handleRecordElement(formItem,depth);

      } else if (formItemName.equals("object")) {
        // Object and block are marked defined before they run, so selectPhase will not choose them
        // again on later iterations.
        if (fv != null) {
          fv.setDefined(true);
        }
        FITr.handleObjectElement(formItem,depth);

      } else if (formItemName.equals("subdialog")) {
        FITr.handleSubdialogElement(formItem,depth);

      } else if (formItemName.equals("transfer")) {

        context.isAborted();
        FITr.handleTransferElement(formItem,depth);

      } else if (formItemName.equals("initial")) {
        // collect initial
        FITr.handleInitialElement(formItem, depth);

      } else if (formItemName.equals("block")) {
        // collect block
        if (fv != null) {
          fv.setDefined(true);
        }
        FITr.handleBlockElement(formItem);
      } else if (formItemName.equals("menu")) {

		context.isAborted();
        FITr.handleMenuElement(formItem, false, depth);

      } else {
        // An unknown selected element is only logged and nothing is collected.
        if(cLog.isDebugTraceEnabled()){
          cLog.trace("DialogTraverser : collectPhase(): ERROR - an unexpected element "
              + formItemName + ": is selected. It is ignored.");
        }
      }
    } catch(ContactInactiveException e) {
      cLog.trace("ContactInactiveException before entering <" +
          formItemName + ">: " + e.getMessage());
      // Raised as a hangup event rather than a generic error
      throw new VBEvent("Remote party disconnected before entering <" +
          formItemName + ">: ", "connection.disconnect.hangup");
    } catch(ApplicationException e) {
      // When the context is interruptible, the pending interruption is cleared and the flag reset
      // before an InterruptedException is wrapped and thrown. Otherwise the ApplicationException
      // itself is wrapped.
      cLog.trace("ApplicationException in collectPhase(): " + e.getMessage());
      //within "interrupt" context 
      if ( context.isInterruptible() ) {  
           context.getDialogServicesAdapter().clearInterruption();
           context.setInterruptible(false);
           throw new VBExecutionException("Voice Browser is interrupted", 
                      new InterruptedException("Voice Browser is interrupted"));
      }
      throw new VBExecutionException(e.getMessage(), e);
    } finally {
      if (pushed) {           
        context.popLang();        
      }
    }
  } // end collectPhase

  private void processPhase(Element formItem, int depth)
      throws VBExecutionException {
    context.getNextDialog();
    formItem.getNodeName();
    // process collected result
    if (context.getResultType() == 1) {
      VBNlsmlResult nlsmlResult = (VBNlsmlResult) context.getResult();

      if (nlsmlResult != null)
        vbResultProcessor.processNlsmlResult(formItem, nlsmlResult, depth);
    } else if (context.getResultType() == 4) {
      VBRecordResult recordResult = (VBRecordResult) context.getResult();
      if (recordResult != null)
        vbResultProcessor.processRecordResult(formItem, recordResult, depth);
    } else if (context.getResultType() == 2) {
      VBObjectResult objectResult = (VBObjectResult) context.getResult();
      if (objectResult != null)
        vbResultProcessor.processObjectResult(formItem, objectResult, depth);
    } else if (context.getResultType() == 3) {
      VBTransferResult transferResult = (VBTransferResult) context.getResult();
      if (transferResult != null)
        vbResultProcessor.processTransferResult(formItem, transferResult, depth);
    }

  }
  
  /**
   * Element names that make shouldAbortNow run checkAbort.
   */
  private String [] notSupporttedFields = {"transfer", "field", "menu", "record"};

  /**
   * Only transfer, field, menu and record items trigger the abort check; a block or subdialog, for
   * example, passes straight through.
   */
  private void shouldAbortNow(Element formItem) throws VBEvent, VBExecutionException {
	  String formItemName = formItem.getNodeName();
	  if(cLog.isEnabled(VBLog.XDEBUG1))
	        cLog.trace("traverseDialog shouldAbortNow: " + formItemName);
	  if(Arrays.asList(notSupporttedFields).contains(formItemName)) {
		  checkAbort();
	   }
	  if(cLog.isEnabled(VBLog.XDEBUG1))
	        cLog.trace("traverseDialog shouldAbortNow: continue the VXML processing");
	  
   }

  /**
   * Traverse the current dialog following the VoiceXML FIA. Events are caught
   * as defined in the VoiceXML specification.
   * 
   * @param params
   *          params to pass to the dialog
   */
  public void traverseDialog(Params params, VBEvent preEvent, int depth)
      throws VBExecutionException {

    // The dialog to run is taken from the context, not from a parameter.
    Element dialog = context.getNextDialog();
    Element formItem = null;

    // DIALOG_LEVEL is entered before the try; exitDialog in the outer finally leaves both this
    // level and the DIALOG script scope.
    context.enterLevel(DIALOG_LEVEL);

    if(cLog.isEnabled(VBLog.XDEBUG1))
        cLog.trace("traverseDialog: id=" + dialog.getAttribute("id"));

    // used between iterations of the main loop to defer a goto action
    String gotoItem = null;

    // push language of dialog
    String lang = dialog.getAttribute("xml:lang");
    boolean pushed = false;
    try {
      if (lang != null && lang.length() > 0) {
        pushed = true;
        context.pushLang(lang);
      }

      context.enterScope(JsScript.DIALOG);

      // The deferred preEvent is thrown only after initDialog, so the catch handlers that
      // initDialog registered for this dialog are able to handle it.
      try {
        // initialize / declare dialog context
        initDialog(dialog, params, depth);

        if (preEvent != null) {
          if(cLog.isDebugTraceEnabled()){
            cLog.trace("Throwing deferred event:" + preEvent.toString());
          }
          throw preEvent;
        }
      } catch (VBEvent vbe) {
        vbeventHandler.handleEvent(vbe, depth);
      }

      // The prompt flag is set before the first iteration and again after every goto.
      context.setPromptFlag(true);

      // start main loop
      while (true) {
        // Throw exception if Voice Browser has been interrupted prior to the FIA
        if (context.isInterruptible()) {
            throw new VBExecutionException("VoiecBrowser has been interrupted", 
                      new InterruptedException("VoiceBrowser has been interrupted"));
        }

        try {
          // loopCheck receives the same depth that is passed to every handleEvent call.
          context.loopCheck(depth);

          formItem = context.getFormItem();

          context.enterLevel(FIELD_LEVEL);

          if(cLog.isEnabled(VBLog.XDEBUG1))
              cLog.trace("DialogTraverser: traverseDialog(): -- Beginning Select Phase");
          // A goto target applies to one selection only and is cleared right after use.
          formItem = selectPhase(dialog, gotoItem, depth);
          gotoItem = null;
          context.setFormItem(formItem);

          // Running out of selectable items ends the dialog by throwing ExitTagEvent.
          if (formItem == null) {
            throw new ExitTagEvent("explicit exit performed", null);
          }

          // The abort check runs before collection, after collection and after processing, so a
          // hangup is noticed between phases.
          shouldAbortNow(formItem);
          
          // if no result has been collected yet: play pending media before a
          // transfer or subdialog (unless the call is aborted), then collect
          if (context.getResult() == null) {

            String formItemName = formItem.getNodeName();
         
            // Pending media is played before a transfer or subdialog starts, unless the call is
            // already aborted or interrupted.
            if (!isCallAborted() && (formItemName.equals("transfer")
					     || formItemName.equals("subdialog")) ) {
					mediaReqHandler.play();
            }
            

            if(cLog.isEnabled(VBLog.XDEBUG1)) {
              cLog.trace("DialogTraverser: traverseDialog(): Selected element = " + formItem.getNodeName() + " name = " + formItem.getAttribute("name"));
              cLog.trace("DialogTraverser: traverseDialog(): -- Beginning Collect Phase");
            }
            
            collectPhase(formItem, depth);
          }

          shouldAbortNow(formItem);

          if(cLog.isEnabled(VBLog.XDEBUG1))
             cLog.trace("DialogTraverser: traverseDialog(): -- Beginning Process phase");
          processPhase(formItem, depth);

          shouldAbortNow(formItem);

        } catch (VBEvent vbe) {
          // The handler may itself throw GotoItemEvent; it is caught here so that its item becomes
          // the next selection.
          try {
            vbeventHandler.handleEvent(vbe, depth);
          } catch (GotoItemEvent e) {
            gotoItem = e.getAddr().getItem();
            context.setPromptFlag(true);
          }

        } catch (GotoItemEvent e) {
          gotoItem = e.getAddr().getItem();
          context.setPromptFlag(true);
        } finally {
          // Runs on every iteration, including exceptional ones, so FIELD_LEVEL entries stay
          // balanced and no stale form item carries over.
          context.exitLevel(FIELD_LEVEL);
          context.setFormItem(null);
        }
      } // end main loop
    } catch (VBEvent vbe) {
      // Events that escape the loop, including ones the handler rethrows, are handled once more at
      // this depth.
      vbeventHandler.handleEvent(vbe, depth);
    } finally {
      if (pushed) {
        context.popLang();        
      }
      exitDialog();
    }
  }

  /**
   * Returns the first form item, control items included, whose name matches. If no item matches,
   * it raises error.semantic.
   */
  private Element selectGotoItem(Element dialog, String destItem)
      throws VBExecutionException {
    // go to form/menu item
    Node child = dialog.getFirstChild();
    while (child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (isFormItem((Element) child)) {
          if (destItem.equals(((Element) child).getAttribute("name"))) {
            return (Element) child;
          }
        }
      }
      child = child.getNextSibling();
    }
    throw new VBEvent("<goto> next item not found: " + destItem,
        "error.semantic");
  }


  private void exitDialog() {
    context.exitLevel(DIALOG_LEVEL);
    context.exitScope(JsScript.DIALOG);
  }


  /**
   * An inactive contact becomes a hangup event, while other ApplicationExceptions are only logged.
   * An interruptible context also raises the hangup event.
   */
  private void checkAbort() throws VBExecutionException
  {
	 try{
		// Checking Abort
		context.isAborted();
	  } catch(ContactInactiveException cie){
		cLog.trace("ContactInactiveException", cie);
		throw new VBEvent("Remote party disconnected",
			   "connection.disconnect.hangup");
	 } catch(ApplicationException e) {
		   if(cLog.isEnabled(VBLog.XDEBUG1))
			cLog.trace("ApplicationException", e);
	}
   	  if(context.isInterruptible()) {
                 cLog.trace("checkAbort VXML Interrupted");
  		 throw new VBEvent("Remote party disconnected",
  			"connection.disconnect.hangup");
  		 }
  }
  
  /**
   * Returns true for an inactive contact; otherwise the result is the context's interruptible
   * flag.
   */
  private boolean isCallAborted() {
	  try{
	        // Checking Abort
	        context.isAborted();
	      } catch(ContactInactiveException cie){
	        cLog.trace("ContactInactiveException", cie);
	        return true;
	      } catch(ApplicationException e) {
	          if(cLog.isEnabled(VBLog.XDEBUG1))
	            cLog.trace("ApplicationException :" , e);
	      }
  		  return context.isInterruptible();  
	  }


}
