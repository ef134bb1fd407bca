package com.cisco.voicebrowser;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.script.JsScript;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers and selects event handlers (catch, help, noinput, nomatch, error) and counts how often
 * each throw element has fired. Both are scoped by level, so leaving a level discards its entries.
 */
public class VBEventHandler  implements VoiceBrowserConsts
{

	protected VBContext context =null;
	protected VBLog cLog =null;
        protected JsScript script = null;
	
	//Initialize the eventhandler at appropriate place
	protected VBEventHandler(VBContext ctx)
	{
		// Registering with the context here does not finish setup: init() must still run before
		// any event is handled, because script and cLog stay null until then.
		context=ctx;
		ctx.eventHandler=this;
	}
	
	//Any init operations would go here.
	protected void init()
	{
                script = context.getScript();
		 cLog = context.getVBLog();

		 // Runs after script is set because handler nodes are built with it. The defaults are
		 // added only once, even if init is called again.
		 registerDefaultEventHandlers();
	}

	/**
	 * One entry per throw element; the count starts at 1 for the first throw.
	 */
	private class ThrowElementInformationNode
	{
		Element throwElement;
		int throwLevel;
		int throwCount;
		
		public ThrowElementInformationNode(Element throwElem, int level)
		{
			this.throwElement=throwElem;
			this.throwLevel=level;
			this.throwCount=1;
		}
		
		public int incrementThrowCount()
		{
			this.throwCount++;
			
			return this.throwCount;
		}
	}
	
	private int addThrowElementInformation(Element throwElem, int level)
	{
		VBEventHandler.ThrowElementInformationNode n=new VBEventHandler.ThrowElementInformationNode(throwElem, level);

		// The hashtable gives lookup by element and the stack gives the unwind order, so both must
		// always hold the same nodes.
		context.getThrowElementsHashtable().put(throwElem, n);
    context.getThrowElementsStack().addElement(n);
		
		// Matches the count a new node starts with, so callers always get the count including this
		// throw.
		return 1;
	}
	
	// increments the throw count for a element if the element  is already in the stack
  // Else this method will add the throw element to the stack.  
  public int updateThrowElementCount(Element throwElem, int level)
	{
    // Returns the count after this throw, e.g. 1, 2, 3 on successive throws of the same element.
    // The level is kept from the first throw only.
    VBEventHandler.ThrowElementInformationNode n=(VBEventHandler.ThrowElementInformationNode)context.getThrowElementsHashtable().get(throwElem);
		
    if (n == null)
    {
			return addThrowElementInformation(throwElem, level);
    }
    else
    {
		  return n.incrementThrowCount();
    }
  }
	
	public void unwindThrowElements(int level)
	{
		// unwinds the throw element counts above the given level.  Effectively
		// the equivalent of unwinding event handlers
		
		VBEventHandler.ThrowElementInformationNode n = null;
    
    // Walks down from the top and stops at the first node at or below the level, so nodes must be
    // pushed in non-decreasing level order.
    for (int i = context.getThrowElementsStack().size() - 1; i >= 0; i--)
    {
			n = (VBEventHandler.ThrowElementInformationNode)context.getThrowElementsStack().elementAt(i);
			
			if (n.throwLevel <= level)
      {
				break;
      }
			else
			{
      	// Removing from the hashtable too makes a later throw of the same element start again at
      	// 1. Removing while walking downward keeps the lower indices valid.
      	context.getThrowElementsHashtable().remove(n.throwElement);
   		  context.getThrowElementsStack().removeElement(n);
			}
		}
		
		return;
	}
	
	//structure to hold information about an event handler.
	private class EventHandlerInformationNode
	{
		Element eventHandlerElement;
	
		Element eventParentNode;  // to be used in event handling
		String  eventName;
		int     eventHandlerLevel;
		int     eventCount;
		
		String  msgStr = null;
		String  msgexprStr = null;	
	
		public EventHandlerInformationNode(Element elm, String eventName,int level, int count,JsScript script)
		{
			this.eventHandlerElement=elm;
			this.eventName = eventName;
			this.eventHandlerLevel=level;
			this.eventCount=count;
			// Handlers built by registerDefaultEventHandlers are never attached to the document,
			// so their parent is null and the link search below is skipped.
			this.eventParentNode = (Element)this.eventHandlerElement.getParentNode();
 			
			// for a catch, take the message or messageexpr of a sibling link that throws this event
			if (elm.getNodeName().equals("catch") && 
					this.eventParentNode != null) 
			{
				// getElementsByTagName returns links anywhere below the parent, not only direct
				// children. A later matching link overwrites what an earlier one set.
				NodeList choiceList = this.eventParentNode.getElementsByTagName("link");
				Element choiceElem = null;
				
				for (int k = 0; k  < choiceList.getLength(); k++) 
        {
					choiceElem = (Element)choiceList.item(k);
				
					if (choiceElem != null) 
					{
						// the only attributes of interest are the event and message attributes
						// but narrow by targeted event

						String eventAttr     = choiceElem.getAttribute("event")     + "";
						String eventexprAttr = choiceElem.getAttribute("eventexpr") + "";

						if (eventAttr.equals(eventName)) 
						{
							String messageAttr     = choiceElem.getAttribute("message")     + "";
							String messageexprAttr = choiceElem.getAttribute("messageexpr") + "";

							// message wins over messageexpr on the same link. The expression is
							// only stored here and is evaluated when the handler runs.
							if (!messageAttr.equals(""))
                              { 
								this.msgStr = messageAttr; 
                              }
							else if (!messageexprAttr.equals(""))
                              { 
								this.msgexprStr = messageexprAttr; 
                              }
						} 
						else if(eventAttr.equals("") && !eventexprAttr.equals(""))
						{
							// eventexpr is only tried when event is empty. If evaluating it fails,
							// the link is ignored.
							try
							{
								String eventStr = script.evalString(eventexprAttr, -1);
								if (eventStr.equals(this.eventName)) 
								{
									String messageAttr     = choiceElem.getAttribute("message")     + "";
									String messageexprAttr = choiceElem.getAttribute("messageexpr") + "";

									if (!messageAttr.equals(""))
									{ 
									    this.msgStr = messageAttr; 
									}
									else if (!messageexprAttr.equals(""))
									{ 
									    this.msgexprStr = messageexprAttr; 
									}
								}
							}
							catch(VBExecutionException e)
							{
								
							}
						}

					}
				}
			}
		}
		
		@Override
		public String toString()
		{
			String handlerName = null == eventHandlerElement ? "null" : eventHandlerElement.getNodeName();
			String parentName = null == eventParentNode ? "null" : eventParentNode.getNodeName();
			return	("EventHandlerInformationNode:" +
					"  eventHandlerElement=" + handlerName +
					", eventParentNode=" + parentName +
					", eventName=" + eventName +
					", eventHandlerLevel=" + eventHandlerLevel +
					", eventCount=" + eventCount +
					", msgStr=" + msgStr +
					", msgexprStr=" + msgexprStr);
		}
	}
	
	//structure to hold short listing of event handlers while searching the event handler registrations
	private class EventHandlerShortlistNodeInfo
	{
		EventHandlerInformationNode n;
		int extentOfEventNameMatch;
		int countDiff;
		
		public EventHandlerShortlistNodeInfo(EventHandlerInformationNode n,int extentOfEventNameMatch, int countDiff)
	 	{
			this.n=n;
			this.extentOfEventNameMatch=extentOfEventNameMatch;
			this.countDiff=countDiff;
	 	}
	}
	
	private void addEventHandlerElement(Element eventHandlerElem, String eventName, int level , int count)
	{
		EventHandlerInformationNode n = new EventHandlerInformationNode(eventHandlerElem, eventName,level, count,script);
    // Pushed on top, so unwindEventHandlers removes it first. Registration order also decides ties
    // in handleEvent.
    context.getEventHandlersStack().addElement(n);
	} 
	
	/**
	 * Kept per instance rather than on the context, so unwinding never removes the defaults. They
	 * go first in the search list and so are tried last.
	 */
	private Vector defEventHandlersStack = new Vector();

	private void addDefaultEventHandlerElement(Element eventHandlerElem, String eventName, int level , int count)
	{
		EventHandlerInformationNode n = new EventHandlerInformationNode(eventHandlerElem, eventName,level, count,script);
		defEventHandlersStack.addElement(n);
	} 
	
	
	public void unwindEventHandlers(int level)
	{
		VBEventHandler.EventHandlerInformationNode n = null;
		
		int i = 0;

    
    for (i = context.getEventHandlersStack().size() - 1; i >= 0; i--)
    {
			n = (VBEventHandler.EventHandlerInformationNode)context.getEventHandlersStack().elementAt(i);
			
			// Same rule as unwindThrowElements: entries above the level are removed, and the walk
			// stops at the first one at or below it.
			if (n.eventHandlerLevel <= level)
      {
				break;
      }
    
   		context.getEventHandlersStack().removeElement(n);
		}
		
		return;
	}
	
	public void handleEvent(VBEvent event , int depth) throws VBExecutionException	
	{
		if (cLog.isEnabled(VBLog.XDEBUG5)) {
          cLog.trace("VBEventHandler::handleEvent event =", event);
		}
                else if (cLog.isDebugTraceEnabled()){
                  cLog.trace("VBEventHandler::handleEvent event: "+event.getMessage());
                }
		EventHandlerInformationNode n=null;
		VBEventHandler.EventHandlerInformationNode bestMatchedHandler=null;
		int nMaxHandlerCount = 0;
		int i;
		String s=null;
		String itemName =null; 

		// depth is checked first and then incremented, so a nested dispatch from
		// executeEventHandler sees one level more.
		context.loopCheck(depth++);

		// Counts are kept per item name: the form item's name, else the next dialog's id or
		// "form", else "vxml".
		if(context.getFormItem() == null) 
		{
			if ( context.getNextDialog() == null) 
			{
				itemName = "vxml";
			}
			else 
			{
				itemName =(context.getNextDialog()).getAttribute("id");
				if ((itemName == null) || (itemName.length() == 0))
				{
					itemName= "form";
				}
			}
		}
		else 
		{
			itemName = (context.getFormItem()).getAttribute("name");
		}	
		
		Vector v = context.getEventHandlersStack();
		
		//temporary vector which takes care of the default handlers
		Vector tempVectorOfEventHandlers = new Vector();
		tempVectorOfEventHandlers.addAll(defEventHandlersStack);
		tempVectorOfEventHandlers.addAll(v);
		Vector vectorMatches=new Vector();
		// Walks from the most recently registered handler down to the defaults. An event name may
		// list several names separated by whitespace, and each is tested on its own.
		for (i=tempVectorOfEventHandlers.size()-1; i>=0; i--)
		{
			n= (VBEventHandler.EventHandlerInformationNode)tempVectorOfEventHandlers.elementAt(i);
			//preprocess all the event Names and tokenize
			StringTokenizer st = new StringTokenizer(n.eventName);
		    while (st.hasMoreTokens()) 
			{
		        s = st.nextToken();
				if(event.typeOf(s))
				{
				  
				    String conditionToEvaluate =n.eventHandlerElement.getAttribute("cond");
					if(cLog.isEnabled(VBLog.XDEBUG2) && conditionToEvaluate!=null &&!conditionToEvaluate.isEmpty()) 
						cLog.trace("Here is the condition that will be evaluated: " + conditionToEvaluate);
					boolean condResult =false;                
					if(conditionToEvaluate!=null&&!conditionToEvaluate.equals(""))
                    	{
                        	condResult = script.evalBool(conditionToEvaluate, -1);
                    	} else {
                        	condResult = true;
                	}
			
					if(condResult)
					{
						// The count is read for the full event type before the increments below. A
						// handler qualifies only if its own count is at most that value.
						int x=context.getEventHandlerCounts(itemName,event.getEventType());
						//compare the count and set the maxhandler count and its corr elm
						if(x >= n.eventCount)
						{
							// The strict comparison keeps the first handler met among equal
							// counts, i.e. the most recently registered one. Since the maximum
							// starts at 0, a handler with count 0 or less is never chosen.
							if(n.eventCount > nMaxHandlerCount)
							{
								bestMatchedHandler = n;
								nMaxHandlerCount = n.eventCount;
							}
						}
					}
				
					boolean bFoundName=false;
					for(int x = vectorMatches.size()-1; x>=0 && !bFoundName;x--)
					{
						String strName=(String)vectorMatches.elementAt(x);
						if(strName.equals(s))
							bFoundName=true;
					}
					if(!bFoundName)
						vectorMatches.addElement(s);
				}
		    }	
		}	
		if(bestMatchedHandler==null)
				throw event;
		context.setPromptFlag( false);
		//update the counts for all combo's in the events
		String strEventName ="";
		// Every prefix of the dotted type is counted, e.g. "error.badfetch.http" increments
		// "error", "error.badfetch" and "error.badfetch.http".
		StringTokenizer st=new StringTokenizer(event.getEventType(), ".");
		while (st.hasMoreTokens()) 
		{
			strEventName = strEventName+  st.nextToken();
			if(cLog.isEnabled(VBLog.XDEBUG2))
				cLog.trace("strEventName="+ strEventName );
			context.incEventHandlerCount(itemName,strEventName );
			if(st.hasMoreTokens())
				strEventName = strEventName + ".";
		}	
			
		executeEventHandler(bestMatchedHandler, event, depth);
		
	}
	
	/**********
	  Handles an event based on the filled node: besides the default event
	  handlers, only the event handlers whose parent node is an ancestor of
	  the filled element are considered.  The rest of the processing is the
	  same as in handleEvent().
	**********/
	public void handleFilledEvent(VBEvent event, Element filled, int depth) throws VBExecutionException
	{
		if (cLog.isEnabled(VBLog.XDEBUG2)) 
			cLog.trace("VBEventHandler::handleFilledEvent event=", event);
		
		EventHandlerInformationNode n=null;
		VBEventHandler.EventHandlerInformationNode bestMatchedHandler=null;
		int nMaxHandlerCount = 0;
		int i, j;
		String s = null;
		String itemName =null; 

		if(context.getFormItem() == null) 
		{
			if ( context.getNextDialog() == null) 
			{
				itemName = "vxml";
			}
			else 
			{
				itemName =(context.getNextDialog()).getAttribute("id");
				if ((itemName == null) || (itemName.length() == 0))
				{
					itemName= "form";
				}
			}
		}
		else 
			itemName = (context.getFormItem()).getAttribute("name");

		//find the possible parent nodes for the filled element, all the way up to
		//and including the <vxml> element.  This list is used in the code that
		//follows to filter out event handlers that aren't reachable from the filled
		//element
		Vector filledParents = new Vector();
		Node filledParent = filled.getParentNode();
	
		// Stops at the first vxml ancestor, or at the document root if there is none.
		while (filledParent != null)
		{
			filledParents.addElement(filledParent);
		
			if (filledParent.getNodeName().equalsIgnoreCase("vxml"))
			    break;
		
			filledParent = filledParent.getParentNode();	
		}

		Vector v = context.getEventHandlersStack();
	
		//temporary vector which takes care of the default handlers
		Vector tempVectorOfEventHandlers = new Vector();
		tempVectorOfEventHandlers.addAll(defEventHandlersStack);
		Vector vectorMatches = new Vector();
	
		//Add only the event handlers that have an eventParentNode in our list of possible
		//parent nodes, outermost parents first, so that the handlers nearest the filled
		//node are searched first while the ones higher in the hierarchy can still be reached.
		for(i=filledParents.size()-1;i>=0;i--)
		{
		    filledParent = (Node)filledParents.elementAt(i);
		    
		    for (j = 0; j < v.size(); j++)
		    {
				EventHandlerInformationNode temp = (EventHandlerInformationNode) v.elementAt(j);
			    // Identity comparison: a handler is kept only if it was registered directly under
			    // one of these ancestors. Each handler is added at most once, since it has a
			    // single parent.
			    if (temp.eventParentNode == (Element) filledParent)
			    {
					tempVectorOfEventHandlers.addElement(temp);
			    }
		    }
		}

		//copied from handleEvent() with minor modifications
		for (i = tempVectorOfEventHandlers.size() - 1; i >= 0; i--)
		{
			n = (VBEventHandler.EventHandlerInformationNode) tempVectorOfEventHandlers.elementAt(i);

			//preprocess all the event Names and tokenize
			StringTokenizer st = new StringTokenizer(n.eventName);
		   
			while (st.hasMoreTokens()) 
			{
       			s = st.nextToken();
			
			if (event.typeOf(s))
			{
			    String conditionToEvaluate = n.eventHandlerElement.getAttribute("cond");
				if (cLog.isEnabled(VBLog.XDEBUG2))
				{ 
				    cLog.trace("Here is the condition that will be evaluated: " + conditionToEvaluate);
				}

				boolean condResult = false;

				if(conditionToEvaluate != null && !conditionToEvaluate.equals(""))
				{
					condResult = script.evalBool(conditionToEvaluate, -1);
	            }
	            else
	            {
	                condResult = true;
	        	}
		
				if (condResult)
				{
					int x = context.getEventHandlerCounts(itemName,event.getEventType());
				
					//compare the count and set the maxhandler count and its corr elm
					if (x >= n.eventCount)
					{
						if (n.eventCount > nMaxHandlerCount)
						{
						    bestMatchedHandler = n;
						    nMaxHandlerCount = n.eventCount;
						}
					}
				}

				boolean bFoundName = false;

				for (int x = vectorMatches.size() - 1; x >= 0 && !bFoundName; x--)
				{
				    String strName = (String)vectorMatches.elementAt(x);

				    if (strName.equals(s))
					bFoundName = true;
				}

				if (!bFoundName)
				    vectorMatches.addElement(s);
			    }
			}
		}	
	
		if (bestMatchedHandler == null)
		    throw event;

		//if we got to here, we have an event handler that is to be executed, so
		//count the event, as handleEvent() does
		context.setPromptFlag(false);
		//update the counts for all combo's in the events
		String strEventName = "";
		StringTokenizer st = new StringTokenizer(event.getEventType(), ".");
	
		while (st.hasMoreTokens()) 
		{
			strEventName = strEventName + st.nextToken();

		    if (cLog.isEnabled(VBLog.XDEBUG2))
				cLog.trace("strEventName=" + strEventName);
			
		    context.incEventHandlerCount(itemName, strEventName);
		    
		    if (st.hasMoreTokens())
				strEventName = strEventName + ".";
		}
			
		executeEventHandler(bestMatchedHandler, event, depth);
	}

	private void executeEventHandler(VBEventHandler.EventHandlerInformationNode evHandler, VBEvent event,int depth) throws VBExecutionException
	{
		if (evHandler.eventHandlerElement == null)
			throw new VBExecutionException ("executeEventHandler : No Proper handler registered");
		
		boolean isCatchElem = false;
		try
		{
			// The handler runs in its own scope, so _event and _message vanish afterwards. The
			// finally block exits the scope even when the handler throws.
			context.enterScope(JsScript.ANONYMOUS);
			context.getScript().declareVar("_event", event.getEventType());
			String elmName= evHandler.eventHandlerElement.getNodeName();

			if(cLog.isEnabled(VBLog.XDEBUG2))
				cLog.trace("VBEventHandler.executeEventHandler: Executing " + evHandler);

			if (elmName.equals("catch")) 
			{

				isCatchElem = true;
				//_message to be set here
				String msg     = evHandler.msgStr;
				String msgexpr = evHandler.msgexprStr;
			
				if (msg != null && !msg.equals("")) 
				{  // @message
					cLog.trace("VBEventHandler.executeEventHandler: _message is set to message");
					context.getScript().declareVar("_message", msg);
				} 
				else if (msgexpr != null && !msgexpr.equals("")) 
				{ // @messageexpr
					msg = script.evalString(msgexpr, -1);
					cLog.trace("VBEventHandler.executeEventHandler: after jsscript eval, msg=" + msg + " and _message is set to msg");
					
					context.getScript().declareVar("_message", msg);			
				} 
				else 
				{
					if (event.getMessageForMessageVariable().length()>0)
					{
						context.getScript().declareVar("_message", event.getMessageForMessageVariable());
					}
				}
			}
			else
			{
				if (event.getMessageForMessageVariable().length()>0)
				{
					context.getScript().declareVar("_message", event.getMessageForMessageVariable());
				}		
			}	
					
			
			// Events thrown from this content go to handleVBEventException with the depth already
			// incremented by the caller. Other exceptions propagate after the scope is exited.
			context.execTr.execContentListHandler(evHandler.eventHandlerElement);

		}
		catch(VBEvent vbe)
		{
			//catch other events going to another handler.
			handleVBEventException( depth, isCatchElem, vbe);
		}
		finally
		{
			context.exitScope(JsScript.ANONYMOUS);
		}
			
		return ;
	
		
	}

	private void handleVBEventException(int depth, boolean isCatchElem, VBEvent vbe) throws VBExecutionException
	{

		// An event raised inside a catch is dispatched once. While that nested dispatch runs,
		// catchOnThrow is set, and a further event from a catch is neither dispatched nor
		// rethrown. Non-catch handlers always re-dispatch, bounded only by loopCheck.
		if(isCatchElem)
		{
			if (!context.isCatchOnThrow())
			{
				cLog.trace("VBEventHandler.executeEventHandler: catchOnThrow is not set so handling event");
				context.setCatchOnThrow(true);
				try
				{
					handleEvent(vbe, depth);
				}
				finally
				{
					context.setCatchOnThrow(false);
				}
			}
			context.setCatchOnThrow(false);
		}
		else
			handleEvent(vbe, depth);
	
		
	}

	void registerDefaultEventHandlers()
	{
		// Defaults use level 0 and count 1, the lowest count handleEvent can select.
		int neventLevel=0;
		int neventCount=1;

		if(defEventHandlersStack.size()>0)
				return;
		
		// catch element for exit
		Element exitCatchHandler = (context.getXMLDocument()).createElement("catch")	;
		exitCatchHandler.setAttribute("event","exit");
		exitCatchHandler.appendChild((context.getXMLDocument()).createElement("exit"));
		addDefaultEventHandlerElement(exitCatchHandler,"exit",neventLevel, neventCount);
		//catch element for cancel
		Element cancelCatchHandler = context.getXMLDocument().createElement("catch")	;
		cancelCatchHandler.setAttribute("event","cancel");
		addDefaultEventHandlerElement(cancelCatchHandler,"cancel",neventLevel, neventCount);
		//error element
		Element errorHandler = (context.getXMLDocument()).createElement("error")	;
		errorHandler.appendChild((context.getXMLDocument()).createElement("exit"));
		// This error element is registered under "connection.disconnect", not "error".
		addDefaultEventHandlerElement(errorHandler,"connection.disconnect",neventLevel, neventCount);
		//help element
		Element helpHandler = (context.getXMLDocument()).createElement("help")	;
		helpHandler.appendChild((context.getXMLDocument()).createElement("reprompt"));
		addDefaultEventHandlerElement(helpHandler,"help",neventLevel, neventCount);
		addDefaultEventHandlerElement(helpHandler,"noinput",neventLevel, neventCount);
		addDefaultEventHandlerElement(helpHandler,"nomatch",neventLevel, neventCount);
		addDefaultEventHandlerElement(helpHandler,"maxspeechtimeout",neventLevel, neventCount);
	}
		
	public void registerEventHandlers(Node blockNode)
	{
		Element ch;
		String eventName = null;
		int level;
		int count;

		String message = null;
		String messageexpr = null;
  
		// Children are walked last to first, so the first handler in document order ends on top of
		// the stack and wins ties in handleEvent.
		for (Node cn = blockNode.getLastChild(); cn != null; cn = cn.getPreviousSibling()) 
		{
			//check if the child node is an element.
			//If yes then look for the event handler elements and register them
			if(cn.getNodeType() == Node.ELEMENT_NODE)
			{
				ch = (Element)cn;	
	
				String chName = ch.getNodeName();

				if (chName.equals("catch"))
				{
					eventName = ch.getAttribute("event");

					if (eventName.equals(""))
					{
						// A catch without an event attribute is registered under ".".
						eventName = ".";
					}
				} 
				else if (chName.equals("help"))
				{
					eventName = "help";
				}
				else if (chName.equals("noinput")) 
				{
					eventName = "noinput";
				} 
				else if (chName.equals("nomatch")) 
				{
					eventName =  "nomatch";
				} 
				else if (chName.equals("error")) 
				{
					eventName =  "error";
				} 
				else
				{
					continue;
				}
				
				level=context.getCurrentLevel();;
				count=0;
				String c=ch.getAttribute("count");

				if(c != null && !c.equals(""))
				{
					// A non-numeric count throws NumberFormatException out of this method; a
					// missing or empty count means 1.
					count=Integer.valueOf(c);
				} 
				else 
				{
					count=1;
				}
				addEventHandlerElement( ch, eventName, level, count) ;			
			}
		}

	}

}
