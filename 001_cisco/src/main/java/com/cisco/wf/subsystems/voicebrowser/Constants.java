package com.cisco.wf.subsystems.voicebrowser;

import com.cisco.log.LogLevels;

/**
 * Constants of the voice browser subsystem. The log severities (ERROR, NOTIFY, INFO, ...) of the
 * subsystem's log catalog come from here.
 */
public interface Constants extends LogLevels {
}
