// Stand-in for org.pjsip.PjCameraInfo of the native pjsip video capture glue (not available on these
// machines): reads a device camera's facing, orientation, preview sizes, fps ranges and formats
// through android.hardware.Camera, as flat arrays like the native glue hands them on.
package org.pjsip;

import android.hardware.Camera;

import java.util.List;

public class PjCameraInfo {
  public int facing;
  public int orient;
  /** Flat width/height pairs. */
  public int[] supportedSize = new int[0];
  /** Flat min/max pairs, fps × 1000. */
  public int[] supportedFps1000 = new int[0];
  public int[] supportedFormat = new int[0];

  /** Null when there is no camera with that index or it can't be opened. */
  @SuppressWarnings("deprecation")
  public static PjCameraInfo GetCameraInfo(int index) {
    if (index < 0 || index >= Camera.getNumberOfCameras()) {
      return null;
    }
    PjCameraInfo result = new PjCameraInfo();
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    result.facing = info.facing;
    result.orient = info.orientation;
    Camera camera = null;
    try {
      camera = Camera.open(index);
      Camera.Parameters parameters = camera.getParameters();
      List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
      if (sizes != null) {
        result.supportedSize = new int[sizes.size() * 2];
        for (int i = 0; i < sizes.size(); i++) {
          result.supportedSize[i * 2] = sizes.get(i).width;
          result.supportedSize[i * 2 + 1] = sizes.get(i).height;
        }
      }
      List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
      if (ranges != null) {
        result.supportedFps1000 = new int[ranges.size() * 2];
        for (int i = 0; i < ranges.size(); i++) {
          result.supportedFps1000[i * 2] = ranges.get(i)[0];
          result.supportedFps1000[i * 2 + 1] = ranges.get(i)[1];
        }
      }
      List<Integer> formats = parameters.getSupportedPreviewFormats();
      if (formats != null) {
        result.supportedFormat = new int[formats.size()];
        for (int i = 0; i < formats.size(); i++) {
          result.supportedFormat[i] = formats.get(i);
        }
      }
    } catch (RuntimeException e) {
      return null;
    } finally {
      if (camera != null) {
        camera.release();
      }
    }
    return result;
  }
}
