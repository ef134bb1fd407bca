// Stand-in for the host engine's IVR dialog API (outside code, not rebuilt).
package com.cisco.wf.dialog;

/**
 * Marker of the dialog objects a media channel runs.
 */
public interface IVRDialogObject {
}
