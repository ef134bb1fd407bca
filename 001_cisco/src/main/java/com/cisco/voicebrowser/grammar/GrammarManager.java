/*
 * Keeps three collections of grammars: a FIFO queue of dialog grammars plus two lists of universal
 * grammars, one regex-based and one SRGS. Callers enqueue or add grammars, consume the queue from
 * the front, and remove grammars by id from all three at once or clear everything. isSRG scans the
 * queue to decide whether any queued grammar is a speech grammar, and isRootGrammarTypeIsSRGS
 * reads the root grammar type from a VBContext that has to be set beforehand, otherwise SRGS is
 * assumed. Tracing goes through the VBLog given to the constructor.
 */
package com.cisco.voicebrowser.grammar;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.VBContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * GrammarManager keeps the queued dialog grammars and the universal grammars
 */
public class GrammarManager {
	private LinkedList<Grammar> grammarQueue;
	private List<Grammar> ciscoRegexUniverslGrammarList;
	private List<Grammar> srgsUniverslGrammarList;
	
	private VBLog vbLog;
	/**
	 * Stays null until setVbContext is called; only isRootGrammarTypeIsSRGS reads it.
	 */
	private VBContext vbContext;
	
	public GrammarManager(VBLog vbLog) {
		this.vbLog = vbLog;
		grammarQueue = new LinkedList<Grammar>();
		ciscoRegexUniverslGrammarList = new ArrayList<Grammar>();
		srgsUniverslGrammarList = new ArrayList<Grammar>();
	}
	
	
	
	public VBContext getVbContext() {
		return vbContext;
	}

	public void setVbContext(VBContext vbCtxt) {
		this.vbContext = vbCtxt;
	}

	public void enqueueGrammar(Grammar grammar) {
		grammarQueue.addLast(grammar);
	}
	
	/**
	 * Takes from the front, so grammars come out in enqueue order; returns null when the queue is
	 * empty.
	 */
	public Grammar dequeueGrammar() {
		return grammarQueue.poll();
	}
	
	public int grammarQueueSize() {
		return grammarQueue.size();
	}
	
	public boolean grammarQueueEmpty() {
		return grammarQueue.isEmpty();
	}
	
	

	/**
	 * Returns the live list, not a copy, so changes made by the caller show up here.
	 */
	public List<Grammar> getCiscoRegexUniverslGrammarList() {
		return ciscoRegexUniverslGrammarList;
	}

	public void addCiscoRegexUniverslGrammar(Grammar grammar) {
		ciscoRegexUniverslGrammarList.add(grammar);
	}
	
	public List<Grammar> getSrgsUniverslGrammarList() {
		return srgsUniverslGrammarList;
	}

	public void addSrgsUniverslGrammar(Grammar grammar) {
		srgsUniverslGrammarList.add(grammar);
	}
	
	
	public void deActivitateGrammars() {
		ciscoRegexUniverslGrammarList.clear();
		srgsUniverslGrammarList.clear();
		grammarQueue.clear();
	}
	
	/**
	 * Removes from each collection the first grammar whose id matches ignoring case, so at most
	 * three grammars go per call; for example, with two queued grammars of id menu, a call with
	 * MENU drops only the earlier one. A null id matches nothing.
	 */
	public void deActivitateGrammar(String grammarId) {
		deActivitateCisoRegexUniversalGrammar(grammarId);
		deActivitateSrgsUniversalGrammar(grammarId);
		deActivitateDialogGrammar(grammarId);
	}
	
	private void deActivitateCisoRegexUniversalGrammar(String grammarId) {

		if (ciscoRegexUniverslGrammarList.isEmpty()) {
			return;
		}

		// Stays -1 when nothing matches, which skips the removal; the removal comes after the loop
		// so the list is not changed while it is being indexed.
		int index = -1;
		Grammar grammar;
		for (int loop = 0; loop < ciscoRegexUniverslGrammarList.size(); loop++) {
			grammar = ciscoRegexUniverslGrammarList.get(loop);
			if (grammar != null
					&& grammar.getGrammarUnqId() != null 
					&& grammar.getGrammarUnqId().equalsIgnoreCase(grammarId)) {
				index = loop;
				break;
			}
		}

		if (index >= 0) {
			log("GrammarManager deActivitateCisoRegexUniversalGrammar:(index: "+index+","+grammarId+" )");		
			ciscoRegexUniverslGrammarList.remove(index);
		}
	}
	
	private void deActivitateSrgsUniversalGrammar(String grammarId) {

		if (srgsUniverslGrammarList.isEmpty()) {
			return;
		}

		int index = -1;
		Grammar grammar;
		for (int loop = 0; loop < srgsUniverslGrammarList.size(); loop++) {
			grammar = srgsUniverslGrammarList.get(loop);
			if (grammar != null
					&& grammar.getGrammarUnqId() != null 
					&& grammar.getGrammarUnqId().equalsIgnoreCase(grammarId)) {
				index = loop;
				break;
			}
		}

		if (index >= 0) {
			log("GrammarManager deActivitateSrgsUniversalGrammar:(index: "+index+","+grammarId+" )");		
			srgsUniverslGrammarList.remove(index);
		}
	}
	
	private void deActivitateDialogGrammar(String grammarId) {

		if (grammarQueue.isEmpty()) {
			return;
		}

		int index = -1;
		Grammar grammar;
		for (int loop = 0; loop < grammarQueue.size(); loop++) {
			grammar = grammarQueue.get(loop);
			if (grammar != null
					&& grammar.getGrammarUnqId() != null 
					&& grammar.getGrammarUnqId().equalsIgnoreCase(grammarId)) {
				index = loop;
				break;
			}
		}

		if (index >= 0) {
			log("GrammarManager deActivitateDialogGrammar:(index: "+index+","+grammarId+" )");		
			// Uses the index overload of LinkedList.remove, which walks the list to that position.
			grammarQueue.remove(index);
		}
	}
	
	/**
	 * SRGS is the default: without a context, or with a null or empty
	 * root grammar type, the root grammar counts as SRGS.
	 * 
	 * @return boolean
	 */
	public boolean isRootGrammarTypeIsSRGS() {
		if (vbContext == null) { 
			return true;
		}
		// This comparison is case-sensitive, so a type such as text/plain or APPLICATION/SRGS+XML
		// returns false.
		if(vbContext.getRootGrammarType() != null && !vbContext.getRootGrammarType().equals("") && !vbContext.getRootGrammarType().equals("application/srgs+xml") ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tells whether at least one queued grammar is a speech grammar
	 * (an inline SRGS grammar or a built-in grammar in a speech mode).
	 * 
	 * @return boolean
	 */
	public boolean isSRG() {
		// Returns true at the first match and checks only the queue, not the universal lists;
		// inline grammars have no mode, so they match only through their type.
		Grammar grammar;
		log("DialogServicesAdapterImpl Grammar:(size: "+grammarQueue.size()+" )");
		for (Iterator<Grammar> itr = grammarQueue.iterator(); itr.hasNext();) {
			grammar = itr.next();
			if(grammar instanceof InLineGrammar && grammar.getType() != null && isSRGSInLineType(grammar.getType())) {
				log("GrammarManager ltInLineGrammar:(type: "+grammar.getType()+" )");
				return true;
			}else if(grammar.getMode() != null && isSRGBuildInMode(grammar.getMode())) {
				log("GrammarManager ltBuildInGrammar:(mode: "+grammar.getMode()+" )");
				return true;
			}
		}
		
		return false;
	}
	/**
	 * True only for application/srgs+xml in any letter case; a null or empty type is false.
	 */
	public boolean isSRGSInLineType(String type) {
		return (type != null && type.length() > 0
				&& ("application/srgs+xml"
						.equalsIgnoreCase(type)));
	}
	
	public boolean isSRGBuildInMode(String mode) {
		return (mode != null && ("grammar"
				.equalsIgnoreCase(mode)
				|| "speech".equalsIgnoreCase(mode)|| "transcribe".equalsIgnoreCase(mode)));
	}
	
	/**
	 * Writes only when XDEBUG1 tracing is enabled, though callers build the message string either
	 * way.
	 */
	private void log(String msg) {
		if (vbLog.isEnabled(VBLog.XDEBUG1)) {
			vbLog.trace(msg);
		}
	}
}
