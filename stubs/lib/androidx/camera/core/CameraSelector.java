/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

public final class CameraSelector
{
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
