// Stand-in for org.pjsip.PjCamera of the native pjsip video capture glue (not available on these
// machines): the capture parameters handed to the Java camera, and the frame sink. Frames pushed
// to the native stack are counted; there is no encoder behind it.
package org.pjsip;

import java.util.concurrent.atomic.AtomicLong;

public class PjCamera {
  private static final AtomicLong pushedFrames = new AtomicLong();

  public static class Param {
    public int width;
    public int height;
    public int format;
    public int fps1000;
  }

  /** Hands one preview frame to the native capturer identified by userData. */
  public static void PushFrame(byte[] data, int length, long userData) {
    if (data != null && length > 0) {
      pushedFrames.incrementAndGet();
    }
  }

  /** Frames pushed so far. */
  public static long getPushedFrames() {
    return pushedFrames.get();
  }
}
