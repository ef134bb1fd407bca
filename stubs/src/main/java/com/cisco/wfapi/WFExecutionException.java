// Stand-in for the host engine's workflow API (outside code, not rebuilt).
package com.cisco.wfapi;

public class WFExecutionException extends WFException {
}
