// Stand-in for the host engine's call API (outside code, not rebuilt).
package com.cisco.call;

/**
 * Constants are in the order of core.CallControl's TRANSFER_* codes: the ordinal is the code.
 */
public enum TransferEvent {
	TRANSFER_SUCCESSFUL,
	TRANSFER_BUSY,
	TRANSFER_RESOURCE_INVALID,
	TRANSFER_UNSUCCESSFUL,
	TRANSFER_DISCONNECT,
	TRANSFER_NEAR_END_DISCONNECT,
	TRANSFER_MAXTIME_DISCONNECT,
	TRANSFER_FAR_END_DISCONNECT,
	TRANSFER_CALLER_DISCONNECT,
	TRANSFER_UNKNOWN
}
