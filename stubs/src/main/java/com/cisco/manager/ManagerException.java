// Stand-in for the host engine's manager API (outside code, not rebuilt).
package com.cisco.manager;

public class ManagerException extends Exception {
}
