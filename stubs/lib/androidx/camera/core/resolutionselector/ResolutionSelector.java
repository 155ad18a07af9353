/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector
{
  public static final class Builder
  {
    public Builder setAspectRatioStrategy(AspectRatioStrategy strategy)
    {
      return this;
    }

    public Builder setResolutionStrategy(ResolutionStrategy strategy)
    {
      return this;
    }

    public ResolutionSelector build()
    {
      return new ResolutionSelector();
    }
  }
}
