/*
 * Drives init and destroy on the shared subsystem and checks its state number and the alarms its
 * tracing log recorded. Each test notes the alarm count first so it compares only its own alarms,
 * and leaves the subsystem initialized again.
 */
package com.cisco.wf.subsystems.voicebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The engine starts and stops the subsystem; each test leaves it started.
 */
public class SubsystemJobsTest {

    @Test(timeout = 30000)
    public void initAndDestroySetTheStatesAndSendTheAlarms() throws Exception {
        SubsystemVB subsystem = Engine.subsystem();
        assertEquals(2, subsystem.getState());
        int mark = Engine.trace().getAlarms().size();
        subsystem.destroy();
        assertEquals(5, subsystem.getState());
        subsystem.init();
        assertEquals(2, subsystem.getState());
        List<String> alarms = Engine.trace().getAlarms();
        assertEquals("[ModuleStop(1), ModuleStart(6)]", alarms.subList(mark, alarms.size()).toString());
    }

    @Test(timeout = 30000)
    public void initBreaksWhenTheTempFolderCannotBeMade() throws Exception {
        SubsystemVB subsystem = Engine.subsystem();
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("VoiceBrowser.properties")) {
            config.load(in);
        }
        // a file where the temp folder's parent should be
        File parent = new File(config.getProperty("com.cisco.voicebrowser.temp")).getParentFile();
        // The temp folder must be empty to delete; its parent is then replaced by a plain file so
        // init cannot create the folder.
        new File(parent, "temp").delete();
        assertTrue("cannot replace " + parent + " by a file", parent.delete() && parent.createNewFile());
        int mark = Engine.trace().getAlarms().size();
        try {
            subsystem.init();
            assertEquals(3, subsystem.getState());
        } finally {
            // Removing the file lets the recovery init succeed, as the state check below confirms.
            parent.delete();
            subsystem.init();
        }
        assertEquals(2, subsystem.getState());
        List<String> alarms = Engine.trace().getAlarms();
        // The sequence covers both init calls, the failing one first.
        assertEquals("[ModuleStart(6), ModuleRunTimeFailure(2), ModuleStop(1), ModuleStart(6)]",
            alarms.subList(mark, alarms.size()).toString());
    }
}
