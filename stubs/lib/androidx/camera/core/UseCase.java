/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

/** A use case bound to the camera: a preview or an image analysis. */
public abstract class UseCase
{
}
