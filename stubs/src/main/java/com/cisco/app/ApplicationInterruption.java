// Stand-in for the host engine's application API (outside code, not rebuilt).
package com.cisco.app;

public class ApplicationInterruption extends ApplicationException {
}
