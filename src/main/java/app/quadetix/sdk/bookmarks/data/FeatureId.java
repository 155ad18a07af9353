package app.quadetix.sdk.bookmarks.data;

import androidx.annotation.NonNull;

/**
 * Identifies a map feature in the core: the map file it is in, that file's version and the
 * feature's index there. EMPTY stands for a point that is no map feature.
 */
public final class FeatureId
{
  public static final FeatureId EMPTY = new FeatureId("", 0L, 0);

  @NonNull
  private final String mMwmName;
  private final long mMwmVersion;
  private final int mFeatureIndex;

  public FeatureId(@NonNull String mwmName, long mwmVersion, int featureIndex)
  {
    mMwmName = mwmName;
    mMwmVersion = mwmVersion;
    mFeatureIndex = featureIndex;
  }
}
