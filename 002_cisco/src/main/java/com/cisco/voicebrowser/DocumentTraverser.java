package com.cisco.voicebrowser;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;
import com.cisco.voicebrowser.util.Params;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Runs one VoiceXML document. It applies root properties, registers grammars and event handlers,
 * runs the top-level var, data, meta, script and link elements, and then traverses dialogs until
 * none is left.
 */
public class DocumentTraverser implements VoiceBrowserConsts {

	private long elements; // element count
	private long attributes; // attributes count
	private long characters; // characters count
	private long ignorableWhitespace; // ignorable whitespace count
	protected VBContext context = null; // voicebrowser context
	protected VBLog cLog = null; // logger
	protected JsScript script = null; // script handler
	protected VBGrammarHandler vbGrammarHandler = null; // grammar handler
	protected VBEventHandler vbEventHandler = null; // event handler
	protected ExecutableTraverser execTr = null; // executable content
													// traverser
	protected DialogTraverser dialogTr = null; // dialog traverser

	public Hashtable VXMLCachingAttr;

	protected Hashtable activatedUniversalGrammars = new Hashtable();

	/**
	 * To create the document traverser.
	 * 
	 * @param context
	 */
	protected DocumentTraverser(VBContext context) {
		// The context points back to this traverser before init() runs. The handler fields stay
		// null until init() is called, so init() must come before any traversal.
		context.docTr = this;
		this.context = context;
		elements = 0;
		attributes = 0;
		ignorableWhitespace = 0;
		characters = 0;
	}

	/**
	 * init the document traverser
	 */
	protected void init() {
		script = context.getScript(); // script handler
		cLog = context.getVBLog(); // logger
		vbGrammarHandler = context.vbGrammarHandler; // grammar handler
		vbEventHandler = context.eventHandler; // event handler
		execTr = context.execTr; // executable content traverser
		dialogTr = context.dialogTr; // dialog traverser

	}

	/**
	 * To initialize a document
	 * 
	 * @param doc
	 *            - the document
	 * @param depth
	 *            - the session depth
	 * @param isRootDoc
	 *            - true if this is the root document
	 * @throws VBExecutionException
	 */
	public void initDocument(Element doc, int depth, boolean isRootDoc) throws VBExecutionException {
		// flag to check for the adaptor grammar
		boolean isAdaptorFound = false;

		// get document properties from the root
		setProperties(doc);

		// initialize for voicexml document
		VXMLCachingAttr = null;
		// A new table per document, so meta values from a previously traversed document are not
		// carried over.
		VXMLCachingAttr = new Hashtable();

		// look ahead the whole document for grammars
		vbGrammarHandler.lookAheadInDocument(doc, depth);

		// activate the universal grammars
		initUniversalGrammars();
		
		// Event handlers are registered before the top-level elements below run.
		vbEventHandler.registerEventHandlers(doc);

		// handle all meta, var, data, script and link elements in the document
		// before traversing the first dialog
		Node child = doc.getFirstChild();

		// Only direct children of the root are visited, in document order, so a script can use a
		// var declared above it.
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element ch = (Element) child;
				String childName = ch.getNodeName();
				if (childName.equals("var"))
					execTr.handleVarElement(ch);
				else if (childName.equals("data"))
					execTr.handleDataElement(ch);
				else if (childName.equals("meta"))
					handleMetaElement(ch);
				else if (childName.equals("script")) {
					execTr.handleScriptElement(ch);
				} else if (childName.equals("link")) {
					// link elements at the vxml top level.
					// Handle document type grammar
					if (isRootDoc) {
						// Any top-level link with a typed grammar sets the flag, so the root
						// grammar type is cleared below only when none has one.
						isAdaptorFound |= findTheRootGrammarType(ch);
					}
					// handle Link element.
					handleLinkElement(ch, false /* not universal grammar */);
				}

			}

			child = child.getNextSibling();
		}// end while

		// If no Adaptor grammar is found, set Root Grammar Type as null
		if (isRootDoc && !isAdaptorFound) {
			// Leaves the context with no root grammar type when no top-level link of this root
			// document carries a typed grammar.
			context.setRootGrammarType(null);
		}

		// store the collected meta data on the document
		if (VXMLCachingAttr.size() != 0) {
			// The document's meta data is set only when at least one meta element was seen.
			context.getVxmlDocument().setMetaData(VXMLCachingAttr);
		}
	}

	/**
	 * To check for the existence of adaptor grammar in the root document. if
	 * found sets the grammar type
	 * 
	 * @param node
	 *            - Child Node
	 * @return - true if adaptor is found , false is not found
	 */

	private boolean findTheRootGrammarType(Element node) {

		// flag to check for the adaptor grammar
		boolean isFound = false;

		if (node == null)
			return isFound;

		Node child = node.getFirstChild();

		Element ch = null;

		String childName = null;

		String rootGrammarType = null;

		// Only direct grammar children of the link are checked. The first one with a non-empty
		// type wins and the loop stops there.
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				ch = (Element) child;
				childName = ch.getNodeName();
				if (childName != null && childName.equals("grammar")) {
					rootGrammarType = ch.getAttribute("type");
					if (rootGrammarType != null && !rootGrammarType.equals("")) {
						context.setRootGrammarType(rootGrammarType);
						isFound = true;
						break;
					}
				}
			}

			child = child.getNextSibling();
		}// end while

		return isFound;

	}

	/**
	 * To traverse from the root document
	 * 
	 * @param depth
	 * @throws VBExecutionException
	 */
	public void traverseRootDocument(int depth) throws VBExecutionException {
		// The root document is only initialized here. Its dialogs are not traversed.
		Element vxmlElement = context.getXMLDocument().getDocumentElement();
		/* it is root document init */
		initDocument(vxmlElement, depth, true);
	}

	/**
	 * Starts to traverse a document
	 * 
	 * @param params
	 *            - the parameters
	 * @param preEvent
	 *            - the previous event
	 * @param isLeafRootTrans
	 *            - the object indicates if this is a leaf root transaction
	 * @param depth
	 *            - the session depth
	 * @throws VBExecutionException
	 */
	public void traverseDocument(Params params, VBEvent preEvent, boolean isLeafRootTrans, int depth) throws VBExecutionException {

		VxmlDocument vxmlDoc = context.getVxmlDocument();

		if (cLog.isEnabled(VBLog.XDEBUG1))
			cLog.trace("traverseDocument: " + vxmlDoc.getURI() + " base=" + vxmlDoc.getBaseURI());

		Element vxmlElement = vxmlDoc.getDocument().getDocumentElement();
		try {
			// On a leaf-root transition, initDocument is skipped, so this document's properties,
			// vars, scripts and links are not run again.
			if (!isLeafRootTrans) {
				/* it is from file or a normal subdoc */
				initDocument(vxmlElement, depth, false);
			} /* if */
		} catch (VBEvent vbe) {
			// An event raised during initialization is handled, and dialog traversal still
			// follows.
			context.eventHandler.handleEvent(vbe, depth);
		}

		// Leaves by return once a dialog traversal completes, or by break when the document has no
		// dialog. A handled VBEvent or GotoDialogEvent goes round again.
		while (true) {
			try {
				Element dialog = vxmlDoc.getDialog();
				if (dialog == null) {
					if (cLog.isDebugTraceEnabled())
						cLog.trace("traverseDocument exit: no dialog specified.");
					break;
				}
				dialogTr.traverseDialog(params, preEvent, depth);

				if (cLog.isDebugTraceEnabled())
					cLog.trace("traverseDocument exit: no next dialog specified.");
				return;
			} catch (VBEvent vbe) {
				context.eventHandler.handleEvent(vbe, depth);
			} catch (GotoDialogEvent e) {
				context.setVxmlDocument(e.getDoc());
			} finally {
				// Runs on every exit from the try, including the return, the break and both caught
				// events.
				context.clearDialogExeContext();
			}

		}
	}

	/**
	 * Prints statistic results
	 * 
	 * @param uri
	 *            - the URI to print
	 * @param time
	 *            - the time used for traverse
	 */
	public void printResults(String uri, long time) {
		// Example: uri "a.vxml" and time 12 give "a.vxml: 12 ms (0 elems, 0 attrs, 0 spaces, 0
		// chars)" while the counters are zero.
		StringBuffer strBuf = new StringBuffer();

		strBuf.append(uri);
		strBuf.append(": ");
		strBuf.append(time);
		strBuf.append(" ms (");
		strBuf.append(elements);
		strBuf.append(" elems, ");
		strBuf.append(attributes);
		strBuf.append(" attrs, ");
		strBuf.append(ignorableWhitespace);
		strBuf.append(" spaces, ");
		strBuf.append(characters);
		strBuf.append(" chars)\r\n");
		cLog.trace("VoiceDomParser:printResults: results =" + strBuf.toString());

	}

	/**
	 * To return details of the startElement node
	 * 
	 * @param node
	 *            - the node to trace
	 * @return String - the information of the node
	 */
	
	String getDetails(Node node) {
		if(node ==  null) {
			return null;
		}
		StringBuffer strBuf = new StringBuffer();
		// For an element, the DOM node value is null, so the text shows "NodeValue=null".
		strBuf.append("NodeName=").append(node.getNodeName());
		strBuf.append(":NodeValue=").append(node.getNodeValue());
		strBuf.append(":LocalName=").append(node.getLocalName());
		return strBuf.toString();
	}

	/**
	 * To return all attributes information
	 * 
	 * @param node
	 *            the node to get the attribute
	 * @return detailed info of the node attributes.
	 */
	private String getAttributes(Node node) {
		StringBuffer strBuf = new StringBuffer();
		NamedNodeMap attrs;
		Node cNode;

		if(node == null) {
			return null;
		}
		attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			cNode = attrs.item(i);
			// The index is zero-based, so the first attribute is labelled "0th Attribute".
			strBuf.append(getDetails(cNode)).append(" " + i + "th Attribute\r\n");
		} /* for */
		return strBuf.toString();
	}

	/**
	 * To handle "meta" element
	 * 
	 * @param node
	 *            - the "meta" element
	 */
	public void handleMetaElement(Element node) {

		cLog.trace("VoiceDomParser:handleMetaElement(): - " + getDetails(node));

		// get the 'http-equiv' attribute value
		String name = node.getAttribute("http-equiv");

		// get the 'content' attribute value
		String value = node.getAttribute("content");

		// The key is lower-cased, so "Expires" and "expires" are the same entry and the later meta
		// element wins.
		VXMLCachingAttr.put(name.toLowerCase(), value);
	}

	/**
	 * To handle "property" element
	 * 
	 * @param property -
	 *            the "property" element
	 */
	public void handleElementProperty(Element property) {
		String name = property.getAttribute("name");
		String value = property.getAttribute("value");

		if (name != null && value != null) {
			context.setProperty(name, value);
		}

	}

	/**
	 * Gets the properties on the root of a document and stores them in the
	 * context.
	 * 
	 * @param parent -
	 *            the parent element of properties
	 */
	public void setProperties(Element parent) {
		Node child = parent.getFirstChild();
		while (child != null) {
			// Matched by node name alone. Text and comment nodes have names such as "#text", so
			// only elements reach the cast. Nested property elements are not seen.
			if (child.getNodeName().equals("property")) {
				handleElementProperty((Element) child);
			}
			child = child.getNextSibling();
		}// end while 

	}// end setProperties

	/**
	 * Handles the "link" element
	 * 
	 * @param node -
	 *            element "link"
	 * @param isUniversl -
	 *            the parameter to indicate if this is a universal link
	 * @throws VBExecutionException
	 */
	public void handleLinkElement(Element node, boolean isUniversl) throws VBExecutionException {

		// get xml:lang
		String lang = node.getAttribute("xml:lang");
		// If the dtmf attribute is present, a grammar is built from it
		String dtmf = node.getAttribute("dtmf");
		// Counts the explicit grammar children. The count becomes the id of the rule built from
		// the dtmf attribute.
		int i = 0;
		// get the lang HashTable from Context and set the value
		try {
			if (lang != null && lang.length() > 0) {
				// The push here and the pop in finally use the same condition, so the language
				// stack stays balanced even when a grammar fails.
				context.pushLang(lang);
			}

			Node child = node.getFirstChild();
			Element ch = null;
			String childName = null;
			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					ch = (Element) child;
					childName = ch.getNodeName();
					if (childName.equals("grammar")) {
						vbGrammarHandler.handleGrammarElement(node, ch, null, isUniversl);
						i++;
					}
				}
				child = child.getNextSibling();
			}// end while

			// If the dtmf attribute is present, construct a grammar element
			// out of it
			if ((dtmf != null) && (dtmf.length() > 0)) {

				try {

					DocumentBuilderFactory dcf = DocumentBuilderFactory.newInstance();
					DocumentBuilder dcb = dcf.newDocumentBuilder();
					Document dc = dcb.newDocument();
					Element newElement = null;
					Element rule = null;
					Node newNode = null;
					// Example: a link with two grammar children gives the rule id "r2".
					String rootId = "r" + i;

					// Code to construct grammar from dtmf attribute
					// START
					rule = dc.createElement("rule");
					rule.setAttribute("id", rootId);
					rule.setAttribute("scope", "public");
					newNode = dc.createTextNode(dtmf);
					rule.appendChild(newNode);
					newElement = dc.createElement("grammar");
					newElement.setAttribute("mode", "dtmf");
					newElement.setAttribute("version", "1.0");
					newElement.setAttribute("root", rootId);
					newElement.appendChild(rule);

					// STOP

					vbGrammarHandler.handleGrammarElement(node, newElement, null,
							isUniversl);

				} catch (ParserConfigurationException pExp) {
					// Parser setup failures are rethrown as execution errors.
					throw new VBExecutionException(pExp);
				}

			}

		} finally {

			if (lang != null && lang.length() > 0) {
				context.popLang();
			}
		}
	}

	/**
	 * Find the vxml dialog by name.
	 * 
	 * @param vxml
	 *            - the document
	 * @param dialogID
	 *            - dialog name
	 * 
	 * @return the dialog element or null
	 */
	public static Element findNamedDialog(Element vxml, String dialogID) {
		Node child = vxml.getFirstChild();

		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element ch = (Element) child;
				String childName = ch.getNodeName();
				// Only top-level form and menu elements are searched. The first one whose id
				// matches is returned.
				if ((childName.equals("form") || childName.equals("menu"))
						&& ch.getAttribute("id").equals(dialogID))
					return ch;
			}
			child = child.getNextSibling();
		}// end while
		return null;
	}

	/**
	 * To find the next dialog
	 * 
	 * @param startNode
	 *            - the nextNode of the current dialog
	 * @return Element - the target dialog
	 */
	public static Element findNextDialog(Node startNode) {
		// The start node itself is tested. Passing the current dialog returns that same dialog, so
		// callers pass the node after it.
		Node child = startNode;
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element ch = (Element) child;
				String childName = ch.getNodeName();
				if (childName.equals("form") || childName.equals("menu"))
					return ch;
			}
			child = child.getNextSibling();
		}
		return null;
	}

	/**
	 * Init Universal Grammars from the "universals" property - "all"
	 * activates the "exit", "help" and "cancel" grammars, otherwise a space
	 * separated list names the grammars to activate. The text of each grammar
	 * is taken from the property universal_{grammar-name}, defaulting to the
	 * grammar name.
	 */
	private void initUniversalGrammars() throws VBExecutionException {
		String property_universals = null;

		// Reads the context property, so setProperties on the root must run before this.
		// initDocument keeps that order.
		property_universals = context.getProperty("universals");

		if (property_universals != null && property_universals.length() > 0) {
			if (property_universals.equalsIgnoreCase("all")) {
				String grammar_exit_string = context.getProperty("universal_exit");
				if (grammar_exit_string == null || grammar_exit_string.length() <= 0) {
					grammar_exit_string = "exit";
				}
				addUniversalGrammar("exit", grammar_exit_string);

				String grammar_help_string = context.getProperty("universal_help");
				if (grammar_help_string == null || grammar_help_string.length() <= 0) {
					grammar_help_string = "help";
				}
				addUniversalGrammar("help", grammar_help_string);

				String grammar_cancel_string = context.getProperty("universal_cancel");
				if (grammar_cancel_string == null || grammar_cancel_string.length() <= 0) {
					grammar_cancel_string = "cancel";
				}
				addUniversalGrammar("cancel", grammar_cancel_string);

			} else {
				// Tokens are split on spaces only. "exit help" activates both, while "exit,help"
				// is one token and matches nothing. Unknown names are ignored.
				StringTokenizer stk = new StringTokenizer(property_universals, " ");
				while (stk.hasMoreTokens()) {
					String grammar_name = stk.nextToken().trim();
					if (grammar_name.equalsIgnoreCase("exit")) {
						String grammar_string = context.getProperty("universal_exit");
						if (grammar_string == null || grammar_string.length() <= 0) {
							grammar_string = "exit";
						}
						addUniversalGrammar("exit", grammar_string);
					} else if (grammar_name.equalsIgnoreCase("help")) {
						String grammar_string = context.getProperty("universal_help");
						if (grammar_string == null || grammar_string.length() <= 0) {
							grammar_string = "help";
						}
						addUniversalGrammar("help", grammar_string);
					} else if (grammar_name.equalsIgnoreCase("cancel")) {
						String grammar_string = context.getProperty("universal_cancel");
						if (grammar_string == null || grammar_string.length() <= 0) {
							grammar_string = "cancel";
						}
						addUniversalGrammar("cancel", grammar_string);
					}
				}
			}
		}
	}

	/**
	 * Builds a link element with a voice grammar for the given universal
	 * grammar and activates it, unless it is already active.
	 * 
	 * @param grammar_name
	 *            the universal grammar name, also used as the link event
	 * @param grammar
	 *            the text to recognize
	 */
	private void addUniversalGrammar(String grammar_name, String grammar)
			throws VBExecutionException {
		try {
			// The table lives as long as the traverser. A name already activated is skipped in
			// later documents, even if its universal_ text property has changed.
			if (activatedUniversalGrammars.containsKey(grammar_name.toLowerCase())) {
				return;
			}
			DocumentBuilderFactory dcf = DocumentBuilderFactory.newInstance();
			DocumentBuilder dcb = dcf.newDocumentBuilder();
			Document dc = dcb.newDocument();
			Element grammarElement = null;
			Element rule = null;
			Element oneOf = null;
			Element item = null;
			Element link = null;

			// <link event="$grammar_name">
			// <grammar mode="voice" version="1.0" root="root">
			// <rule id="root" scope="public">
			// <one-of>
			// <item>$universal_grammar</item>
			// </one-of>
			// </rule>
			// </grammar>
			// </link>
			rule = dc.createElement("rule");
			rule.setAttribute("id", "root");
			rule.setAttribute("scope", "public");

			oneOf = dc.createElement("one-of");

			item = dc.createElement("item");
			item.appendChild(dc.createTextNode(grammar));
			oneOf.appendChild(item);
			rule.appendChild(oneOf);

			grammarElement = dc.createElement("grammar");
			grammarElement.setAttribute("mode", "voice");
			grammarElement.setAttribute("version", "1.0");
			grammarElement.setAttribute("root", "root");
			grammarElement.appendChild(rule);

			link = dc.createElement("link");
			link.setAttribute("event", grammar_name);
			link.appendChild(grammarElement);
			if (cLog.isEnabled(VBLog.XDEBUG1))
				cLog.trace("Adding universal grammar - " + grammar_name);
			// Runs the built link like a top-level link, so its grammar is registered without a
			// language push.
			handleLinkElement(link, false);
			if (cLog.isEnabled(VBLog.XDEBUG1))
				cLog.trace("Adding universal grammar - " + grammar_name + " succeeds.");
			// The name is recorded only after handleLinkElement returns, so a failed activation is
			// tried again next time.
			activatedUniversalGrammars.put(grammar_name.toLowerCase(), "");
		} catch (ParserConfigurationException pExp) {
			throw new VBExecutionException(pExp);
		}
	}

}
