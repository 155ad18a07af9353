/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

public class MeteringPoint
{
  public final float mX, mY;

  MeteringPoint(float x, float y)
  {
    mX = x;
    mY = y;
  }
}
