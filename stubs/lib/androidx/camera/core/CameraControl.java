/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

/** Focus and metering: a camera made of still frames has nothing to focus. */
public interface CameraControl
{
  void startFocusAndMetering(FocusMeteringAction action);
}
