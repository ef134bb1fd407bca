/*
 * Result type with no fields or methods.
 */
package com.cisco.voicebrowser.result;

public class VBRecordResult {
}
