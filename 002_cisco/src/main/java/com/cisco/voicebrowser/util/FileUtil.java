/*
 * Small File helpers: resolving a name against a context directory and creating a file's parent
 * directories, plus a console main that exercises both and prints the resulting path details.
 */
package com.cisco.voicebrowser.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

  // Makes all parent directories of |f|.
  // |false| is returned if |f| has no parent directory or it can't
  // make it.
  public static boolean mkParentDirs(File f) {
    // A bare name such as "a.txt" has no parent, so nothing is created and false is returned;
    // mkdirs also returns false when the directories already exist.
    String parent = f.getParent();
    if (parent == null || parent.length() <= 0) {
      return false;
    }

    File p = new File(f.getParent());
    return p.mkdirs();
  }

  // Resolves |filename| under |context|.
  public static File resolveFile(String context, String filename) {
    File f = new File(filename);
    if (f.isAbsolute()) {
      return f;
    }

    // A name containing ':' anywhere, such as "C:x" or "http:x", is treated as already qualified
    // and returned without the context.
    if (filename.indexOf(':') >= 0) {
      return f;
    }

    return new File(context, filename);
  }

  public static String getInfo(File f) throws IOException {
    StringBuffer buf = new StringBuffer();

    buf.append("getCanonicalPath() = ").append(f.getCanonicalPath()).append("\n");
    buf.append("getAbsolutePath()  = ").append(f.getAbsolutePath()).append("\n");
    buf.append("getName()          = ").append(f.getName()).append("\n");
    buf.append("getParent()        = ").append(f.getParent()).append("\n");
    buf.append("getPath()          = ").append(f.getPath()).append("\n");
    buf.append("isAbsolute()       = ").append(f.isAbsolute()).append("\n");

    return buf.toString();
  }

  public static void main(String[] argv) throws Exception {

  if (argv.length < 2) {
    System.exit(-1);
  }

  String parent = argv[0];
  String child  = argv[1];

  // An empty first argument becomes null, so the child resolves against the working directory.
  if (parent.length() == 0) {
    parent = null;
  }

  File f = resolveFile(parent, child);

  System.out.println("Parent: " + parent);
  System.out.println("Child : " + child);
  System.out.println(getInfo(f));

  boolean flag = mkParentDirs(f);
  System.out.println("mkParentDirs: " + flag);
  }
}
