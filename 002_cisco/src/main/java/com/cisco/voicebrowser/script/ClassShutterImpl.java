/*
 * A Rhino class shutter that returns false for every class name, so scripts can reach no Java
 * classes.
 */
package com.cisco.voicebrowser.script;

import org.mozilla.javascript.ClassShutter;

public class ClassShutterImpl implements ClassShutter
{

    public boolean visibleToScripts(String className)
    {
        return false;
    }

}
