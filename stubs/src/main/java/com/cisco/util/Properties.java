// Stand-in for the host engine's properties type (outside code, not rebuilt).
package com.cisco.util;

public class Properties extends java.util.Properties {
}
