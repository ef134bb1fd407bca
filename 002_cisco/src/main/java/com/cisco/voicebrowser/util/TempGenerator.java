package com.cisco.voicebrowser.util;

import com.cisco.util.VBLog;
import com.cisco.voicebrowser.core.Container;

import java.io.File;
import java.io.IOException;

/**
 * This class is used to generate temporary filenames inside a base
 * directory set by initDirectory. Names are built from a counter that
 * starts at a random value.
 */

public class TempGenerator {

    private VBLog   cLog;

    /**
     *  The temporary directory to store the temp files. Its value is set
     *  by initDirectory.
     */
    private String directory = null;

    /**
     * The counter starts at a random value in [0, Long.MAX_VALUE).
     */
    private static final long MAX_COUNT = Long.MAX_VALUE;

    private long nextcount = 0;

    /**
     * Sixteen zeros, the maximum number of hex digits in a long, so every name has the same width.
     */
    private static final String ZERO = "0000000000000000";

    private static final String SUFFIX = "~";

    /**
     * Constructor.
     */
    public TempGenerator() {
        cLog = Container.getInstance().getContainerLog();
        // The counter can pass Long.MAX_VALUE and become negative. Long.toHexString then gives 16
        // digits, so padding still works.
        nextcount = (long) (Math.random() * MAX_COUNT);
    }

    public void initDirectory(String directory)
    throws IllegalArgumentException,
           java.io.IOException {

        // Only these literal spellings of the current directory are rejected; any other path is
        // accepted.
        if (directory == null || directory.length() == 0 ||
            directory.compareTo(".") == 0 ||
            directory.compareTo(".\\") == 0 ||
            directory.compareTo("./") == 0) {

            throw new IllegalArgumentException(
                "directory cannot be null or current directory.");
        }

        File dir = new File(directory);
        // Everything under an existing directory is deleted, including the directory itself,
        // before it is recreated.
        if (dir.exists()) {
            long numCantDelete = deleteFileOrDir(dir);
            if (numCantDelete > 0) {
                if (cLog.isEnabled(VBLog.XDEBUG1)) {
                    cLog.trace("TempGenerator: number of temp files not "+
                       "deleted: " + numCantDelete);
                }
            }
        }

        // The result of mkdirs is ignored; the isDirectory check decides success.
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new java.io.IOException("TempGenerator: Failed to create "+
                "directory: "+dir.getAbsolutePath());
        }

        // The canonical path always ends with a separator, so file names can be appended directly.
        this.directory = dir.getCanonicalPath();
        if (!this.directory.endsWith("\\") &&
            !this.directory.endsWith("/")) {
            this.directory += File.separator;
        }

        if (cLog.isEnabled(VBLog.XDEBUG1)) {
            cLog.trace("TempGenerator: base directory is " + this.directory);
        }
    }

    private long deleteFileOrDir(File file) throws java.io.IOException {
        long numCantDelete = 0;
        if (file.isDirectory())  {
            String[] files = file.list();
            for (int i=0; i<files.length; i++) {
                File child = new File(file, files[i]);
                numCantDelete += deleteFileOrDir(child);
            }
        }

        // Children are removed first so the directory is empty before its own delete. If any child
        // remains, the parent delete also fails and is counted.
        if (file.delete()) {
            if (cLog.isEnabled(VBLog.XDEBUG1)) {
                cLog.trace("TempGenerator: deleted " + file.getPath());
            }
        } else {
            numCantDelete++;
        }
        return numCantDelete;
    }

    /**
     * Get a unique filename for temporary file.
     * @return  String containing the unique filename.
     */
    public String getTempFilename() {

        // Thrown when initDirectory has not yet succeeded.
        if (directory == null) {
            throw new NullPointerException(
                "Directory not initialized");
        }

        // IMPLEMENTATION NOTE: the count value will be coded in a hex
        // string prepended with zeros.
        //
        // The size of the string will be 2 times the long value size i.e. 16
        //
        // The filename consist of the base directory path with a unique number.

        long count;

        // Only the increment is synchronized, so concurrent callers get distinct counts. Files are
        // not created here.
        synchronized (this) {
            count = nextcount++;
        }
        String s = Long.toHexString(count);

        // For example, count 0x1a2b gives directory + "0000000000001a2b~".
        String filename = directory +
               ZERO.substring(0, ZERO.length() - s.length()) + s + SUFFIX;

        return filename;
    }

    public static void main(String argv[])
    throws java.io.IOException {
    }

}
