/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

import java.nio.ByteBuffer;

/** One camera frame: its planes (a single luma plane here), size, and close(). */
public interface ImageProxy extends AutoCloseable
{
  interface PlaneProxy
  {
    int getRowStride();
    int getPixelStride();
    ByteBuffer getBuffer();
  }

  PlaneProxy[] getPlanes();
  int getWidth();
  int getHeight();
  @Override
  void close();
}
