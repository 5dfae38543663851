// Stand-in for the native pjsip libraries (libstlport_shared, libpjsipjni), which can't be had on these
// machines: the stack is the Java stand-in in org.pjsip.pjsua (PjsuaStandIn), so there is nothing to
// load; each load is recorded and succeeds.
package org.pjsip;

import java.util.LinkedHashSet;
import java.util.Set;

public final class NativeLibraries {
  private static final Set<String> loaded = new LinkedHashSet<>();

  private NativeLibraries() {
  }

  /** In place of System.loadLibrary(name). */
  public static synchronized void load(String name) {
    // Unlike System.loadLibrary, never loads code or throws UnsatisfiedLinkError.
    loaded.add(name);
  }
}
