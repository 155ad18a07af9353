/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy
{
  public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2;

  public final Size mBoundSize;
  public final int mFallbackRule;

  public ResolutionStrategy(Size boundSize, int fallbackRule)
  {
    mBoundSize = boundSize;
    mFallbackRule = fallbackRule;
  }
}
