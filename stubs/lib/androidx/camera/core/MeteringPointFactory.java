/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

public abstract class MeteringPointFactory
{
  public abstract MeteringPoint createPoint(float x, float y);
}
