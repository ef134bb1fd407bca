// Stand-in for the host engine's dialog services API (outside code, not rebuilt).
package com.cisco.dialogservices;

public class URIAccessFailureException extends RecognitionException {
}
