package app.quadetix.sdk.util;

import androidx.annotation.NonNull;

/** Text the core formats for the user. */
public abstract class StringUtils
{
  /** A distance in meters in the user's units, e.g. 1609.344 as "1 mi" in imperial. */
  @NonNull
  public static native Distance nativeFormatDistance(double meters);
}
