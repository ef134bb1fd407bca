/*
 * Holds prompts in an ordered list, with an RTP payload number that is 4 unless the constructor
 * sets it; any prompt error is fatal, since continueOnPromptErrors is false and handlePromptError
 * rethrows.
 */
package com.cisco.voicebrowser.util;

import com.cisco.prompt.Prompt;
import com.cisco.prompt.PromptException;
import com.cisco.prompt.PromptQueue;

import java.util.ArrayList;
import java.util.Iterator;

public class BasicPromptQueue implements PromptQueue {
  private final ArrayList<Prompt> list = new ArrayList<Prompt>();
  protected int payload = 4;

  public BasicPromptQueue() {
  }

  public BasicPromptQueue(int payload) {
    this.payload = payload;
  }

  public synchronized PromptQueue append(Prompt prompt) throws PromptException {
    list.add(prompt);
    return this;
  }

  /**
   * Adds the prompts in array order and returns this queue for chaining.
   */
  public synchronized PromptQueue append(Prompt[] prompts) throws PromptException {
    for (int i = 0 ; i < prompts.length ; i++) {
      append(prompts[i]);
    }
    return this;
  }

  @Override
  public synchronized void clear() {
    list.clear();
  }

  public int size() {
    return list.size();
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  /**
   * Returns the list's own iterator, not a copy, so appending while iterating makes the next step
   * throw ConcurrentModificationException.
   */
  public synchronized Iterator iterator() {
    return list.iterator();
  }

  public boolean continueOnPromptErrors() {
    return false;
  }

  // throw exception by default in this case
  public void handlePromptError(PromptException e) throws PromptException {
    throw e;
  }

  public int getRTPPayload() { return payload; }
}
