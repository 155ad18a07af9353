/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

/** Points on a surface of the given size, normalised to 0..1. */
public class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory
{
  private final float mWidth, mHeight;

  public SurfaceOrientedMeteringPointFactory(float width, float height)
  {
    mWidth = width;
    mHeight = height;
  }

  @Override
  public MeteringPoint createPoint(float x, float y)
  {
    return new MeteringPoint(x / mWidth, y / mHeight);
  }
}
