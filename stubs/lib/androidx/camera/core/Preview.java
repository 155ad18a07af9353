/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** The viewfinder use case; the still frames are not drawn. */
public final class Preview extends UseCase
{
  public interface SurfaceProvider
  {
  }

  public SurfaceProvider mSurfaceProvider;

  public void setSurfaceProvider(SurfaceProvider provider)
  {
    mSurfaceProvider = provider;
  }

  public static final class Builder
  {
    public Builder setResolutionSelector(ResolutionSelector selector)
    {
      return this;
    }

    public Preview build()
    {
      return new Preview();
    }
  }
}
