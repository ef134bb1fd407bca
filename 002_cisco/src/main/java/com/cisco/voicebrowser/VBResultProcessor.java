package com.cisco.voicebrowser;

import com.cisco.dialogservices.FileAudioDocument;
import com.cisco.dialogservices.IncorrectParameterTypeException;
import com.cisco.util.VBLog;
import com.cisco.voicebrowser.core.Config;
import com.cisco.voicebrowser.core.Container;
import com.cisco.voicebrowser.result.VBNlsmlResult;
import com.cisco.voicebrowser.result.VBObjectResult;
import com.cisco.voicebrowser.result.VBRecordResult;
import com.cisco.voicebrowser.result.VBTransferResult;
import com.cisco.voicebrowser.script.FieldVar;
import com.cisco.voicebrowser.script.FormVar;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.script.LastResultInterpretation;
import com.cisco.voicebrowser.script.LastResultObj;
import com.cisco.voicebrowser.script.RecordVar;
import com.cisco.voicebrowser.script.ScriptableObjectImpl;
import com.cisco.voicebrowser.script.TransferVar;
import com.cisco.voicebrowser.util.VBUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process results from the recognizer. In the VoiceXML applications
 * results can be an NLSMLResult, a VBObjectResult, a VBRecordResult or a VBTransferResult.
 * Correspondingly, there is a function to process each type of results.
 *
 * <p/>
 * The VoiceXML result processing is specified in
 * <a href="http://www.w3.org/TR/voicexml20/#dml1.4">
 * VoiceXML 2.0 specification, Section 1.4: Processing Results</a>.
 */
class VBResultProcessor implements VoiceBrowserConsts
{
	/**
	 * These stay false until init reads the "universals" property. Universals are then handled
	 * only for the form with id "form0".
	 */
	boolean bDoHelp = false;
	boolean bDoCancel = false;
	boolean bDoExit = false;

	static final float DEFAULT_CONFIDENCETHRESHOLD = 85f;

	/**
	 * The value -1 means not yet loaded. The field is static, so it is read from the configuration
	 * once and then shared by all instances.
	 */
	static float confidenceThreshold = -1f;

	protected VBContext context = null;

	protected VBLog cLog = null;

	protected JsScript script = null;

	protected DialogTraverser dialogTraverser = null;

	protected VBGrammarHandler vbGrammarHandler = null;

	protected VBEventHandler vbEventHandler = null;

	protected ExecutableTraverser execTr = null;

	/**
	 * Keys are lowercased form item names filled by the current result. This map is emptied before
	 * filling and in every finally, so it never outlives one result.
	 */
	private Map<String, String> justFilledFlags = new HashMap<String, String>(10);

	VBResultProcessor() {}

    /**
     * Constructor.
     *
     * @param context The context this result processor is registered with
     *
     */
    public VBResultProcessor(VBContext context) {
        // The context must point to this processor before init runs, since init reads other
        // context members.
        context.vbResultProcessor = this;
        this.context = context;
    }

    /**
    * It would be nice to have this function called from the constructor.
    * But it can not be done because the context.VBResultProcessor has
    * to be set before it can be done.
    *
    */
    protected void init() {

    	script = this.context.getScript();
        cLog = this.context.getVBLog();

        dialogTraverser = context.dialogTr;
		vbGrammarHandler = context.vbGrammarHandler;
		execTr = this.context.execTr;
		vbEventHandler = context.eventHandler;

		//universals processing for built-in grammar
		String universalsProp = this.context.getProperty("universals");

		if (null != universalsProp) {
			//looking for one of the values "all", "help", "exit", "cancel";
			//all is the same as setting all individual values
			//which makes the logic quite simple.
			try {
				//leading and trailing spaces may be used.
				bDoHelp = universalsProp.matches("(?s)(?:.*\\s)?(?:all|help)(?:\\s.*)?");
				bDoCancel =  universalsProp.matches("(?s)(?:.*\\s)?(?:all|cancel)(?:\\s.*)?");
				bDoExit = universalsProp.matches("(?s)(?:.*\\s)?(?:all|exit)(?:\\s.*)?");

			} catch (PatternSyntaxException e) {
				//universals remain disabled
			}

		}
	}

    /*
     * Determines whether or not the grammar is a "built-in" boolean
     * grammar whose parent is the given element.
     */
    private boolean isGrammarBuiltinBoolean(VBGrammarHandler.GrammarTrackingNode grNode,
                                            Element gmParent)
    {
        if ((null == grNode) || (null == gmParent)) {
            return false;
        }

        Element builtinParent = grNode.getBuiltinParent();
        if (null == builtinParent) {
            return false;
        }

        String type = builtinParent.getAttribute("type");
        if (!type.startsWith("boolean")) { //handle booleans
            return false;
        }

        return (builtinParent == gmParent);
    }

	/**
	 * Processes VoiceXML NLSML result. VoiceXML 2.0 spec, Section 1.4
	 *
	 * <p/>
	 * The VoiceXML <grammar> element can contain the scope attribute.
	 * If the scope is "document" or "form", then one can make <link>'s
	 * to the grammars of the documents.
	 * If the scope is the document scope, it is possible to go to a
	 * different document and process it there. That different document grammar
	 * must contain the processed phrase.
	 *
	 * Next, get the interpretation from the result and handle it, based on the
	 * form item which is in the execution mode.
     */
    void processNlsmlResult(Element formItem, VBNlsmlResult nlsmlResult, int depth)
    	throws VBExecutionException
	{
		// This is false only when the grammar belongs to another document or dialog, so the result
		// survives the transit for the target to consume.
		boolean bClearResult = true;

		try {
			Element dialog = context.getNextDialog();

			//From the grammar, find the GrammarTrackingNode corresponding to that grammar
			String grName = nlsmlResult.getGrammar();

			VBGrammarHandler.GrammarTrackingNode grNode = vbGrammarHandler.getGrammarTrackingNode(grName);

			String dialogID = null;
			Element gmParent = vbGrammarHandler.getParentElementForGrammar(grName);

			String gmParentName = gmParent.getNodeName();

            boolean isboolGrammar = isGrammarBuiltinBoolean(grNode, gmParent);

			//Log if needed
			if (cLog.isEnabled(VBLog.XDEBUG3)) {
				VBDialogParameters params = context.getStdParameters();
				try {
					if (params != null && !params.getBooleanParam("com.cisco.secureLogging")) {
						cLog.trace("VBResultProcessor.processNlsmlResult(): gmParentName=" +
								gmParentName +
								", id=" + gmParent.getAttribute("id") +
								", name=" + gmParent.getAttribute("name") +
								", type=" + gmParent.getAttribute("type") +
								", slot=" + gmParent.getAttribute("slot") +
								", result=" + nlsmlResult);
					} else {
						cLog.trace("VBResultProcessor.processNlsmlResult(): gmParentName=" +
								gmParentName +
								", id=" + gmParent.getAttribute("id") +
								", name=" + gmParent.getAttribute("name") +
								", type=" + gmParent.getAttribute("type") +
								", slot=" + gmParent.getAttribute("slot"));
					}
				} catch (IncorrectParameterTypeException e) {
					cLog.trace("VBResultProcessor.processNlsmlResult() failed", e);
				}
			}

			// Universals are handled first
			processUniversals(gmParent, nlsmlResult);

			// Assign non-empty result from recognition to lastresult$
			setLastResult(nlsmlResult);

			//handle based on the type of grammar parent:
			//link, then choice, then the usual way
			// any of these can raise an exception

			if (gmParentName.equals("link")) {
				// A non-empty event attribute takes precedence over eventexpr. When neither yields
				// an event, the link transition is taken.
				String sEvent = gmParent.getAttribute("event");
				String sEventExpr = gmParent.getAttribute("eventexpr");
				if ("".equals(sEvent) && !"".equals(sEventExpr)) {
					sEvent = context.getScript().evalString(sEventExpr, -1);
				}

				if (!"".equals(sEvent)) {
					String sMsg = "Event thrown by " + gmParentName;
					throw new VBEvent(sMsg, sEvent);
				}

				//Handle <link> transition
				context.getTransitHandler().handleLinkTransit(gmParent);
			} // handle <link> here

			if (gmParentName.equals("choice")){
				// Choice follows the same event rules as link before its transition is taken.
				String sEvent = gmParent.getAttribute("event");
				String sEventExpr = gmParent.getAttribute("eventexpr");
				if ("".equals(sEvent) && !"".equals(sEventExpr)) {
					sEvent = context.getScript().evalString(sEventExpr, -1);
				}

				if (!"".equals(sEvent)) {
					String sMsg = "Event thrown by " + gmParentName;
					throw new VBEvent(sMsg, sEvent);
				}

			   //Handle choice transition
			   context.getTransitHandler().handleChoiceTransit(gmParent);
		   } // handling <choice> completed
			else if (gmParentName.equals("field")
				|| gmParentName.equals("transfer")
				|| gmParentName.equals("record")
				|| gmParentName.equals("form")) {

				if (!gmParentName.equals("form")) {
					// For field, transfer and record, the dialog id comes from the enclosing form.
					// For a form grammar, it is the form's own id.
					dialogID = ((Element) gmParent.getParentNode()).getAttribute("id");
                } else {
					dialogID = gmParent.getAttribute("id");
				}

				//Note that you must compare strings to know that the documents are different, not objects.
				if (grNode.getDocURI() == null ||
							!grNode.getDocURI().toString().equals(this.context.getVxmlDocument().getURI().toString())
							|| dialogID == null || !dialogID.equals(dialog.getAttribute("id"))) {
					//the grammar belongs to a different document or a different dialog:
					//transit there, keeping the result
					if (grNode.getDocURI() == null) {
						// A grammar from another document or dialog cannot be reached without its
						// URI.
						throw new VBExecutionException("Unexpected error: URI for GrammarTrackingNode " +
						grNode.toString()
						+ " is null");
					}
						// The result is kept so the dialog reached by transitTo can process it.
						// The finally below skips clearing it.
						bClearResult = false;
						context.getTransitHandler().transitTo(grNode.getDocURI(), dialogID);
					} else {
					// Flags left from an earlier result must not trigger filled blocks for this
					// one.
					clearJustFilled();

					// Fill in the form items, then call executeFilled()
					if (gmParentName.equals("field")) {

						String name = gmParent.getAttribute("name");
						String slot = gmParent.getAttribute("slot");
						// When the slot attribute is missing or empty, the field name is used as
						// the slot.
						if ("".equals(slot)) {
							slot = name;
						}

						//if the form item is not the one the grammar belongs to
						if (formItem != gmParent) {
							// re-enter the form item level
							context.exitLevel(FIELD_LEVEL);
							// Re-entering level 4 replaces the current item's level, so the field
							// owning the grammar gets its own event handlers.
							context.enterLevel(FIELD_LEVEL);

							//register event handlers at the field level
							vbEventHandler.registerEventHandlers(gmParent);
						}
						setFieldVar(name, slot, nlsmlResult, gmParent, true, isboolGrammar);
					}
					else if (gmParentName.equals("form")) {
						//form
                        for (Node node = dialog.getFirstChild(); null != node; node = node.getNextSibling()) {
                            // Only direct field children of the dialog are considered.
                            if ((node.getNodeType() == Node.ELEMENT_NODE) &&
                                node.getNodeName().equals("field")) {

                                Element child = (Element) node;

                                String name = child.getAttribute("name");
                                String slot = child.getAttribute("slot");
                                if ("".equals(slot)) {
                                    slot = name;
                                }

                                // the result will have top level field names,
                                // and these will tell you, when field is not yet there
                                Object interpretation = nlsmlResult.getInterpretationAt(0).getInterpretation();

								// The field is skipped only when the interpretation is a
								// ScriptableObjectImpl lacking the slot. A null or plain
								// interpretation fills every direct field child of the form.
								if ((null == interpretation)
									|| (!(interpretation instanceof ScriptableObjectImpl))
									|| (Scriptable.NOT_FOUND != ((ScriptableObjectImpl) interpretation).get(slot))) {
									setFieldVar(name, slot, nlsmlResult, child, false, isboolGrammar);
								}
                            } // if field
                        }
					} else if (gmParentName.equals("transfer")) {
						// The possible transfer state value is passed as the transfer result
						processTransferResult(formItem, new VBTransferResult(5), depth);
					}

					// For a transfer grammar, processTransferResult has already run the filled
					// blocks and its finally cleared the just-filled flags and the result, so on
					// that path executeFilled below finds no flag set and runs nothing.
					setInitial(dialog);
					executeFilled(dialog, gmParent, depth);
				}
			} else { //handle the case of inappropriate parent of this grammar.
				String sMsg = "Grammar node can not be contained by " + gmParentName;
				throw new VBEvent(sMsg, "error.semantic");
			}
		} finally {
			//clear last recognition result and FileAudioDoc
			if (bClearResult) {
				// This clears both the NLSML result and the recorded utterance document. It also
				// runs when an event was thrown.
				context.setResult(null, null, 0);
				log("VBResultProcessor.processNlsmlResult(): NLSML and FileAudioDoc cleaned");
			} else {
				log("VBResultProcessor.processNlsmlResult(): NLSML and FileAudioDoc not cleaned");
			}

			// Flags are cleared on every exit path, including thrown events.
			clearJustFilled();
		}
    }

    /**
    * Log message if log is enabled
    * @param msg
    */
    private void log(String msg) {
		if (cLog.isEnabled(VBLog.XDEBUG3)) {
			cLog.trace(msg);
		}
	}

    /*
     * processUniversals
     *
     * - only for form0 with any of help, cancel or exit enabled
     *   - the interpretation determines the event to throw: help, cancel,
     *     exit, or nomatch when the exit confidence is too low
     */
    void processUniversals(Element gmParent, VBNlsmlResult nlsmlResult)
    	throws VBExecutionException
    {
        /*
         * any universals? they have no formItem...
         */
        if (!("form0".equals(gmParent.getAttribute("id")))
              || !(bDoHelp || bDoCancel || bDoExit))
        {
            // Universals apply only to grammars whose parent has id "form0", and only when at
            // least one universal is enabled.
            return; // nothing to do...
        }

        Object slotValue = null;

        Object interpretation = nlsmlResult.getInterpretationAt(
            0).getInterpretation();

        // Universals always end by throwing: either an event for the caller to handle or an
        // execution error.
        if (null == interpretation) {
        	throw new VBExecutionException("VBResultProcessor.processUniversals() Null interpretation");
        }

        if (interpretation instanceof ScriptableObjectImpl) {
			slotValue = ((ScriptableObjectImpl) interpretation).get(
				"MEANING");
		}
        else if (interpretation instanceof String) {
            slotValue = (String) interpretation;
		} else {
			throw new VBExecutionException(
					"VBResultProcessor.processUniversals() invalid interpretation class: " + interpretation.getClass());
		}

        if (slotValue.equals(Scriptable.NOT_FOUND)) {
			throw new VBExecutionException("VBResultProcessor.processUniversals() Could not find slot");
		}

        if (!(slotValue instanceof String)) {
			throw new VBExecutionException("VBResultProcessor.processUniversals() Invalid slotValue class: " + slotValue.getClass());
		}

        /*
         *  raise the event here
         *   the callers expect to get "exception" for processing
         *      1) event = help, or not
         *      2) event = cancel, or not
         *      3) exit with confidence not above the threshold => NOMATCH
         */
        if (bDoHelp
            && ((String) slotValue).equals("help")) {
            throw new VBEvent("User asked for help", "help");
        } else if (bDoCancel
        	 && ((String) slotValue).equals("cancel")) {
            throw new VBEvent("User asked to cancel this dialog", "cancel");
        } else if (bDoExit
        		&& ((String) slotValue).equals("exit")) {
				float confidence = 0;
				String sConfidence = nlsmlResult.getInterpretationAt(0).getConfidence();

				try {
					confidence = Float.parseFloat(sConfidence);
				} catch (NumberFormatException ex) {
					throw new VBExecutionException("VBResultProcessor.processUniversals() illegal numeric value: " + sConfidence, ex);
				}

				// The confidence must be strictly above the threshold. With the default 85, "85"
				// gives nomatch and "85.5" gives exit.
				if (confidence > getConfidenceThreshold()) {
					throw new VBEvent("User asked to Exit this application", "exit");
				} else {
					context.getTextOutput().println("Heard: NOMATCH (recognition confidence too low)");
					throw new VBEvent("Nomatch - recognition confidence too low", "nomatch");
				}
        }
		else {
			// This is reached by any other value, and also by a universal keyword whose flag is
			// off. For example, "help" with bDoHelp false ends here as an execution error rather
			// than an event.
			String sMsg = "Unknown value: " + slotValue;
			throw new VBExecutionException("VBResultProcessor.processUniversals() " + sMsg);
		}
	}

    /**
     * Processes VoiceXML Object result. VoiceXML 2.0 spec, Section 1.4.2
     * @param formItem The form item referencing the object.
     *
     */
    void processObjectResult(Element formItem, VBObjectResult objResult, int depth)
    	throws VBExecutionException
	{
		try {
			Element dialog = context.getNextDialog();

			// The object item is marked filled, and then the form's filled blocks are evaluated.
			// The result is always cleared afterwards.
			setJustFilled(formItem);

			executeFilled(dialog, null, depth);
		} finally {
			context.setResult(null, null, 0);
			clearJustFilled();
		}
	}

    /**
     * Processes VoiceXML Record result. VoiceXML 2.0 spec, Section 1.4.3
     * This is where the record variable is prepared for it to be
     * accessible from ECMAScript.
     *
     * @param formItem The form item referencing the record variable.
     *
     */
    void processRecordResult(Element formItem, VBRecordResult recordResult, int depth)
    	throws VBExecutionException
    {
		//get the name of the record variable
		String name = formItem.getAttribute("name");
		FormVar fmv = context.getForm().getFormVar(name);
		if (fmv instanceof RecordVar) {

			RecordVar rv = (RecordVar) fmv;

			// Determine parameters for recorded file
			FileAudioDocument ad = rv.getFileAudioDocument();

			// Size and duration are read from the file the recording wrote.
			long duration = VBUtils.getAudioFileDuration(ad.getFile());

			//reseting file reference from the dialog to variable
			rv.setFileAudioDocument(ad);
			rv.setSize(ad.getFile().length());
			rv.setDuration(duration);
			rv.setTermchar(ad.getTermChar());
			rv.setMaxtime(ad.isTimedOut());

			// if an utterance was recognized during recording,
			// also set utterance and confidence
			float confidence = 0;
			if (null != ad.getUtterance() && !"".equals(ad.getUtterance())) {
				confidence = ad.getConfidence().floatValue();
				// A recording utterance confidence must lie in the range 0 to 1 inclusive.
				if (confidence < 0.0 || confidence > 1.0) {
					throw new NumberFormatException("confidence = '"
						+ ad.getConfidence().toString() + '\'');
				}
				rv.setUtterance(ad.getUtterance());
				rv.setConfidence(confidence);
			}
		} else {
			// A form item that is not a record variable is only marked defined.
			fmv.setDefined(true);
		}

		try {
			Element dialog = context.getNextDialog();

			setJustFilled(formItem);

			executeFilled(dialog, null, depth);
		} finally {
			context.setResult(null, null, 0);
			clearJustFilled();
		}
	}

    /**
     * Processes VoiceXML Transfer result. VoiceXML 2.0 spec, Section 1.4.5
     *
     * @param formItem The form item referencing the object.
     *
     */
    void processTransferResult(Element formItem, VBTransferResult transferResult, int depth)
    	throws VBExecutionException
	{
		// a dropped call raises a hangup event instead of filling the item
		try {
			String result = transferResult.getTransferResult();

			// A dropped call raises hangup instead of filling the item. The finally still clears
			// the result and flags.
			if (result.equals("dropped")) {
				throw new VBEvent("call has been dropped", "connection.disconnect.hangup");
			}

			// the transfer result is the value of the form item
			FormVar fmv = context.getForm().getFormVar(formItem.getAttribute("name"));
			if (fmv instanceof TransferVar) {
				((TransferVar) fmv).setValue(result);
			}

			Element dialog = context.getNextDialog();

			setJustFilled(formItem);

			executeFilled(dialog, null, depth);

			// On caller_disconnect the filled blocks run first, and the transfer disconnect event
			// is handled afterwards.
			if (transferResult.getTransferResult().equals(
				"caller_disconnect")){
				vbEventHandler.handleFilledEvent(
					new VBEvent("call has been transferred", "connection.disconnect.transfer"),
					formItem, depth);
			}
		} finally {

			context.setResult(null, null, 0);
			clearJustFilled();
		}
	}

    /**
     * Returns Confidence Threshold value
     * This value is created once.
     *
     * @return float - confidence Threshold value
     */
    private synchronized float getConfidenceThreshold()
    {
        // An unparsable configured value falls back to 85.
        if (confidenceThreshold == -1f) {
            Config cfg = Container.getInstance().getConfig();
            try {
                confidenceThreshold = cfg.getFloatParameter(
                    "com.cisco.voicebrowser.confidencethreshold",
                    DEFAULT_CONFIDENCETHRESHOLD);
            } catch (NumberFormatException e) {
                confidenceThreshold = DEFAULT_CONFIDENCETHRESHOLD;
            }
        }
        return confidenceThreshold;
    }

    /**
     * Sets the field variable and its shadow variables from the
     * recognition result.
     *
     * @param name The name of the field variable.
     * @param slot The slot to take from the interpretation.
     * @param nlsmlResult The VBNlsmlResult from the recognizer.
     */
    private void setFieldVar(String name, String slot,
        VBNlsmlResult nlsmlResult, Element element, boolean bIsFieldLevel, boolean builtinBool)
    	throws VBExecutionException
	{
		// variable to determine if field var should be assigned at top level
		boolean bAssignFieldVar = false;
		VBNlsmlResult.Interpretation nlsmlInterpretation = null;

		FormVar fmv = context.getForm().getFormVar(name);

   		if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBResultProcessor.setFieldVar(): About to set field var: name=" + name);
        }

		// Non-field items such as record or transfer are only marked defined. No value or shadow
		// variables are set for them.
		if (!(fmv instanceof FieldVar)) {
    		// consider this form item as filled
			if (cLog.isEnabled(VBLog.XDEBUG1)) {
                cLog.trace("Process phrase: form item defined due to grammar input (" + name + " <- " + slot + ')');
            }
    		fmv.setDefined(true);
			return;
		}

		FieldVar fv = (FieldVar) fmv;

		// On no input, neither the field nor its shadow variables change.
		if (nlsmlResult.isNoInput()) {
			return;
		} else {
		    // there is some input...
			nlsmlInterpretation = nlsmlResult.getInterpretationAt(0);
		}

		// A nomatch leaves the field unassigned. A form-level grammar assigns the field only when
		// its slot is present in the interpretation.
		if (!nlsmlResult.isNoMatch())
		{
			if (bIsFieldLevel)
			{
				// this is a field level grammar, assign
				// field var directly
				bAssignFieldVar = true;
			} else {
				// this is a form level grammar, search
				// interpretation for the top level field
				// with the particular name/slot

				if (nlsmlInterpretation.getInterpretation() instanceof ScriptableObjectImpl)
				{
					Object slotValue =
						((ScriptableObjectImpl)nlsmlInterpretation.getInterpretation()).get(slot);
					if (!slotValue.equals(Scriptable.NOT_FOUND))
					{
						bAssignFieldVar = true;
					}
				}
			}
		}

		if (bAssignFieldVar)
		{
			// Shadow variables are set before the field value. Both come from the best
			// interpretation, index 0.
			nlsmlInterpretation = setFieldForShadowFieldVariable(name, nlsmlResult, fv);
			setFieldForActualFieldVariable(name, slot, element, builtinBool, nlsmlInterpretation, fmv);
		}
	}

    /**
	 * Set the actual variable we are filling, based on the
	 * interpretation.
	 */
	private void setFieldForActualFieldVariable(String name,
			String slot, Element element, boolean builtinBool,
			VBNlsmlResult.Interpretation nlsmlInterpretation, FormVar fmv)
			throws VBExecutionException {
		Object ecmaInter =
		    getEcmaInterpretation(nlsmlInterpretation, slot, "field var");

		String optionValue = null;
		// The option lookup key is "option.<name>.<interpretation>". For example, name "drink" and
		// interpretation "coffee" give "option.drink.coffee". When that property exists, its value
		// replaces the interpretation.
		if (ecmaInter instanceof String) {
			StringBuffer sb = new StringBuffer(40);
			sb.append("option.").append(name);
			sb.append('.').append((String) ecmaInter);
			optionValue = context.getForm().getOptionValueProperty(sb.toString());
		}

		if (null != optionValue) {
			((FieldVar) fmv).setValue(optionValue);
		} else if (builtinBool && ecmaInter instanceof String) {
            if (!("true".equals(ecmaInter) || "false".equals(ecmaInter))) {
                // neither "true" nor "false": keep the value as is
                ((FieldVar) fmv).setValue(ecmaInter);
            } else {
                // "true" or "false"
		        ((FieldVar) fmv).setValue(Boolean.parseBoolean((String) ecmaInter));
            }
		} else {
			((FieldVar) fmv).setValue(ecmaInter);
		}

		// Marking the item as filled lets executeFilled pick up its filled blocks.
		setJustFilled(element);
	}

	/**
	 * Set the shadow field variable interpretation. The result
	 * of the actual interpretation, if present, is returned.
	 */
	private VBNlsmlResult.Interpretation setFieldForShadowFieldVariable
		(String name, VBNlsmlResult nlsmlResult, FieldVar fv) throws VBExecutionException {

		VBNlsmlResult.Interpretation nlsmlInterpretation = nlsmlResult.getInterpretationAt(0);
		// Shadow variables always come from the best interpretation, index 0.
		fv.setConfidence(nlsmlInterpretation.getConfidence());
		fv.setUtterance(nlsmlInterpretation.getUtterance());
		fv.setInputmode(nlsmlInterpretation.getInputmode());
		FileAudioDocument fileAudioDocument = (FileAudioDocument)context.getRecUtterance();
		if (fileAudioDocument != null) {
		    File file = fileAudioDocument.getFile();
			if(file != null) {
				fv.setRecording(fileAudioDocument.getFile().toString());
				long duration = VBUtils.getAudioFileDuration(fileAudioDocument.getFile());
				fv.setRecordingDuration(duration);
				fv.setRecordingSize(fileAudioDocument.getFile().length());
			}
		}

		//set shadowVar interpretation
		Object ecmaInter = getEcmaInterpretation(nlsmlInterpretation, null, "shadow field var");

		String optionValue = null;
		StringBuffer sb = new StringBuffer(40);
		// The shadow lookup uses the whole interpretation with no slot. When an option value
		// matches, lastresult$ is rebuilt so its best interpretation shows the option value too.
		if (ecmaInter instanceof String) {
			sb.append("option.").append(name);
			sb.append('.').append((String) ecmaInter);
			optionValue = context.getForm().getOptionValueProperty(sb.toString());
		}
		if (null != optionValue) {
			fv.setInterpretation(optionValue);
			resetLastResult(nlsmlResult, optionValue);
		} else {
			fv.setInterpretation(ecmaInter);
		}

		return nlsmlInterpretation;
	}

	/**
	 * Processes VoiceXML 2.0 specification, Section 5.5.1
	 * Sets lastresult internal variable.
	 */
	private void setLastResult(VBNlsmlResult nlsmlResult)
			throws VBExecutionException {

		// Index 0 also fills the top-level lastresult$ properties. Every interpretation fills its
		// own indexed entry.
		int i = 0;
		int length = nlsmlResult.getInterpretations().size();

		LastResultObj lro = new LastResultObj().getLastResultObj(length, context);

		if (lro == null) {
			return;
		}

		if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBResultProcessor.setLastResult(): About to set lastresult: length=" + length);
        }

		// No input leaves lastresult$ unchanged.
		if (nlsmlResult.isNoInput()) {
			// lastresult$ is left unset when no input is received
			return;
		} else {
			// there is some input...
			for(Iterator<VBNlsmlResult.Interpretation> e = nlsmlResult.getInterpretations().iterator(); e.hasNext(); ) {
				VBNlsmlResult.Interpretation nlsmlInterpretation = e.next();
				if (0 == i) {
					lro.setConfidence(nlsmlInterpretation.getConfidence());
					lro.setUtterance(nlsmlInterpretation.getUtterance());
					lro.setInputmode(nlsmlInterpretation.getInputmode());

					FileAudioDocument fileAudioDocument = (FileAudioDocument)context.getRecUtterance();
					if (fileAudioDocument != null) {

						File file = fileAudioDocument.getFile();
						if (file != null) {
							lro.setRecording(fileAudioDocument.getFile().toString());
							long duration = VBUtils.getAudioFileDuration(fileAudioDocument.getFile());
							lro.setRecordingDuration(duration);
							lro.setRecordingSize(fileAudioDocument.getFile().length());
						}
					}

					lro.setInterpretation(
						getEcmaInterpretation(nlsmlInterpretation, null, "lastresult object"));
				}
				LastResultInterpretation lri = (LastResultInterpretation) lro.get(i, lro);
				lri.setConfidence(nlsmlInterpretation.getConfidence());
				lri.setUtterance(nlsmlInterpretation.getUtterance());
				lri.setInputmode(nlsmlInterpretation.getInputmode());
				lri.setInterpretation(
					getEcmaInterpretation(nlsmlInterpretation, null, "lastresult interpretation (" + i + ')'));
				i++;
			}
			// lastresult$ is stored only after every entry has been filled.
			context.setLastResult(lro);
		}
	}

    private Object getEcmaInterpretation(
        VBNlsmlResult.Interpretation nlsmlInterpretation,
        String slot,
        String description)
        throws VBExecutionException
    {
		Object ecmaInterpretation = null;

        // 1. interpretation == null -> give back utterance
        // 2. slot != null and interpretation is not a String
        //      -> it must be a ScriptableObjectImpl; return the slot value,
        //         or the whole interpretation if the slot is not there
        // 3. otherwise return the interpretation as is

        // case 1.
        if (null == nlsmlInterpretation.getInterpretation()) {
			// assign utterance as value
			ecmaInterpretation = nlsmlInterpretation.getUtterance();
		}
        // case 2.
        else if ((null != slot)
            && !(nlsmlInterpretation.getInterpretation() instanceof String)) {

            if (!(nlsmlInterpretation.getInterpretation() instanceof ScriptableObjectImpl)) {
                throw new VBExecutionException("Invalid interpretation class: " +
                    nlsmlInterpretation.getClass());
            }

			Object slotValue = ((ScriptableObjectImpl)
                (nlsmlInterpretation.getInterpretation())).get(slot);

			// For example, with slot "city", an interpretation {city: "Paris"} gives "Paris". A
			// slot absent from the object gives the whole object.
			if (slotValue.equals(Scriptable.NOT_FOUND)) {
				ecmaInterpretation = nlsmlInterpretation.getInterpretation();
			} else {
				ecmaInterpretation = slotValue;
			}
		}
        // case 3.
        else {
            // the builtin "boolean" cases come through here...

			ecmaInterpretation = nlsmlInterpretation.getInterpretation();
		}

        if (cLog.isEnabled(VBLog.XDEBUG3)) {
            VBDialogParameters params = context.getStdParameters();
            try {
                if (params!=null && !params.getBooleanParam("com.cisco.secureLogging")) {
                    cLog.trace("VBResultProcessor.getInterpretationForEcma() for "
                        + description
                        + ": nlsmlInterpretation=" + nlsmlInterpretation
                        + ", slot=" + slot
                        + ", ecmaInterpretation=" + ecmaInterpretation);
                } else {
                    // Under secure logging the value is masked character by character, so "yes" is
                    // logged as "***".
                    cLog.trace("VBResultProcessor.getInterpretationForEcma() for "
                        + description
                        + ": slot=" + slot
                        + ", ecmaInterpretation=" + ecmaInterpretation.toString().replaceAll(".", "*"));
                }
            } catch (IncorrectParameterTypeException e) {
                cLog.trace("VBResultProcessor.getInterpretationForEcma() Exception", e);
            }
        }

		return ecmaInterpretation;
	}

	private void clearJustFilled()
    {
		// A new map is used rather than clearing the old one.
		justFilledFlags = new HashMap<String, String>(10);
	}

	private void setJustFilled(Element fieldItem)
    {
		// Names are lowercased, so lookups ignore case. Only the presence of the key matters; the
		// stored value is unused.
		justFilledFlags.put(fieldItem.getAttribute("name").toLowerCase(), "");
	}

	private boolean isJustFilled(Element fieldItem)
    {
		String name = fieldItem.getAttribute("name").toLowerCase();
		return justFilledFlags.get(name) != null;
	}

	private boolean isJustFilled()
    {
		// This is true when any form item was filled by the current result. executeFilled does
		// nothing otherwise.
		return !justFilledFlags.isEmpty();
	}

    /**
     * Processes the <code>filled</code> tags of the dialog, if any
     * form item has just been filled.
     */
   void executeFilled(Element dialog, Element grmParent, int depth)
   		throws VBExecutionException
   {
        // <1> Check if filling of a form item has happened...

        boolean bJustFilled = isJustFilled();
        FormContext fCtx = context.getForm();

        if (bJustFilled) {

            Element filled = null;
            boolean bFilledAll = true;
            boolean bFilledAny = false;
            // getElementsByTagName returns every descendant filled, both form-level ones and those
            // inside form items, in document order. Each one is judged separately below.
            NodeList nlist = dialog.getElementsByTagName("filled");

            String mode = null;
            boolean bModeAny = false;
            boolean bExecuteFilled = true;

            // <2> Getting filled blocks
            for (int i = 0, limit = nlist.getLength(); i < limit; i++) {

                filled = (Element) nlist.item(i);
                // reset flags. The checking (checking filled mode, namelist stuff) will be started from these values..
                bFilledAll = true;
                bFilledAny = false;
                mode = null;
                bModeAny = false;
                bExecuteFilled = false; // by default do not execute <filled>

                // <3> Checking parent of the found <filled> block
                if (filled != null && filled.getParentNode().getNodeName().equals("form")) {

                    mode = filled.getAttribute("mode");
                    // A missing mode attribute comes back as an empty string and means "all".
                    if (mode == null || "".equals(mode)) {
                        mode = "all"; // default value
                    }
                    else if (mode.equals("any")){
                        bModeAny = true;
                    }
                    String nameList = filled.getAttribute("namelist");
                    // <filled> belongs to <form>

                    if (grmParent != null && !grmParent.getNodeName().equals("form")) {
                        // grammar parent is a form item
                        String fieldName = grmParent.getAttribute("name");
                        if (mode.equals("any")) {
                            if (nameList != null && !"".equals(nameList)) {
                                // the filled item must be named in the nameList
                                if (Arrays.asList(nameList.trim().split("\\s+")).contains(fieldName)) {
                                    bExecuteFilled = true;
                                }
                            }
                            else {
                                // mode any, no nameList => execute filled
                                bExecuteFilled = true;
                            }
                        }
                        else if (nameList != null && !"".equals(nameList)) {
                            // mode all with nameList
                            if (!nameList.trim().equalsIgnoreCase(fieldName)) {
                                // Check if nameList contains names of the vars that were not defined
                                StringTokenizer stok = new StringTokenizer(nameList);
                                String name = null;
                                boolean flag = true;
                                while (stok.hasMoreTokens()) {
                                    name = stok.nextToken().trim();
                                    if (!fCtx.isVarDefined(name)) {
                                        //Not all vars in the nameList are filled now
                                        flag = false;
                                        break;
                                    }
                                }
                                bExecuteFilled = flag;
                            }
                            else {
                                // nameList contains only the name of the just filled item
                                bExecuteFilled = true;
                            }
                        }
                        else {
                            // mode all, no nameList:
                            // execute if the form has a single form item
                            // or all form item vars are defined
                            Node child = dialog.getFirstChild();
                            // Only field, transfer, record, subdialog and object children count as
                            // form items.
                            int childNumber = 0;
                            while (child != null) {
                                if (child.getNodeType() == Node.ELEMENT_NODE) {
                                    String name = child.getNodeName();
                                    if (name.equals("field") || name.equals("transfer") ||
                                            name.equals("record") || name.equals("subdialog") ||
                                            name.equals("object")) {
                                        childNumber++;
                                        if (!fCtx.isVarDefined(((Element) child).getAttribute("name")))
                                            bFilledAll = false;
                                    }
                                }
                                child = child.getNextSibling();
                            }
                            // With mode all and no namelist, the filled runs when the form has a
                            // single form item or when every form item variable is defined.
                            if (childNumber == 1 || bFilledAll) {
                                bExecuteFilled = true;
                            }
                        }
                    }
                    else {
                        // grammar parent is the form, or there is none
                        if (nameList != null && !"".equals(nameList)) {
                            StringTokenizer stok = new StringTokenizer(nameList);
                            String name = null;
                            while (stok.hasMoreTokens()) {
                                name = stok.nextToken().trim();
                                if (!fCtx.isVarDefined(name))
                                    bFilledAll = false;
                                else
                                    bFilledAny = true;
                            }
                        }
                        else {
                            Node child = dialog.getFirstChild();
                            while (child != null) {
                                if (child.getNodeType() == Node.ELEMENT_NODE) {
                                    String name = child.getNodeName();
                                    if (name.equals("field") || name.equals("transfer") ||
                                            name.equals("record") || name.equals("subdialog") ||
                                            name.equals("object")) {

                                        if (!fCtx.isVarDefined(((Element) child).getAttribute("name")))
                                            bFilledAll = false;
                                        else
                                            bFilledAny = true;
                                    }
                                }
                                child = child.getNextSibling();
                            }
                        }

                        // Mode all needs every counted variable defined. Mode any needs at least
                        // one.
                        if (bFilledAll || (bModeAny && bFilledAny)) {
                            bExecuteFilled = true;
                        }
                    }
                }
                else if ( filled != null && isJustFilled((Element)filled.getParentNode())) {
                    bExecuteFilled = true;
                }

                // execute the filled
                if (bExecuteFilled) {
                    try {
                        // Each filled runs in its own scope-4 level. An event it raises goes to
                        // the filled event handler, and the scope is always left again.
                        context.enterScope(JsScript.ANONYMOUS);
                        execTr.execContentListHandler(filled);
                    } catch (VBEvent vbe) {
                        vbEventHandler.handleFilledEvent(vbe, filled, depth);
                    } finally {
                        context.exitScope(JsScript.ANONYMOUS);
                    }
                }
            }
        }
	}

    /**
     * processes <initial>
     *
     */
    void setInitial(Element dialog) throws VBExecutionException
    {
        Element initial = null;
		// Every initial under the dialog has its variable marked defined, whether or not that
		// initial ran.
		NodeList nodeList = dialog.getElementsByTagName("initial");

		for (int i = 0, limit = nodeList.getLength(); i < limit; i++)
		{
			initial = (Element) nodeList.item(i);

			if (initial != null)
			{
				String name = initial.getAttribute("name");
				FormVar fv = context.getForm().getFormVar(name);
				fv.setDefined(true);
			}
		}
    }

	/**
	 * Sets lastresult$ again, using the option value as the
	 * interpretation of the best result.
	 */
	private void resetLastResult(VBNlsmlResult nlsmlResult, String optionValue)
			throws VBExecutionException {

		// This mirrors setLastResult, but the best interpretation is replaced by the option value
		// in both the top-level and the index-0 entry.
		int i = 0;
		VBNlsmlResult.Interpretation nlsmlInterpretation = null;
		int length = nlsmlResult.getInterpretations().size();

		LastResultObj lro = new LastResultObj().getLastResultObj(length, context);

		if (lro == null) {
			return;
		}

		if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("VBResultProcessor.resetLastResult(): About to set lastresult: length=" + length);
        }

		if (nlsmlResult.isNoInput()) {
			// lastresult$ is left unset when no input is received
			return;
		} else {
			// there is some input...
			for(Iterator<VBNlsmlResult.Interpretation> e = nlsmlResult.getInterpretations().iterator(); e.hasNext(); ) {
				nlsmlInterpretation = e.next();
				if (0 == i) {
					lro.setConfidence(nlsmlInterpretation.getConfidence());
					lro.setUtterance(nlsmlInterpretation.getUtterance());
					lro.setInputmode(nlsmlInterpretation.getInputmode());
					lro.setInterpretation(optionValue);

					FileAudioDocument fileAudioDocument = (FileAudioDocument)context.getRecUtterance();
					if (fileAudioDocument != null) {

						File file = fileAudioDocument.getFile();
						if (file != null) {
							lro.setRecording(fileAudioDocument.getFile().toString());
							long duration = VBUtils.getAudioFileDuration(fileAudioDocument.getFile());
							lro.setRecordingDuration(duration);
							lro.setRecordingSize(fileAudioDocument.getFile().length());
						}
					}
				}

				LastResultInterpretation lri = (LastResultInterpretation) lro.get(i, null);
				lri.setConfidence(nlsmlInterpretation.getConfidence());
				lri.setUtterance(nlsmlInterpretation.getUtterance());
				lri.setInputmode(nlsmlInterpretation.getInputmode());
				// Only index 0 takes the option value. Later entries keep their own
				// interpretations.
				if(i == 0){
					lri.setInterpretation(optionValue);
				}
				else {
					lri.setInterpretation(getEcmaInterpretation(nlsmlInterpretation, null, "lastresult interpretation (" + i + ')'));
				}
				i++;
			}
			context.setLastResult(lro);
		}
	}
}
