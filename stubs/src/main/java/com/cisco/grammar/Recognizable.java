// Stand-in for the host engine's grammar API (outside code, not rebuilt).
package com.cisco.grammar;

/**
 * A grammar that can be activated for recognition.
 */
public interface Recognizable {
}
