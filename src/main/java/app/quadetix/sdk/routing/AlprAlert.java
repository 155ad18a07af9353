package app.quadetix.sdk.routing;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * ALPR alert state passed from native code.
 */
@Keep
public final class AlprAlert
{
  @NonNull
  public final String title;

  /** Text to speak. */
  @NonNull
  public final String spoken;

  /** Short text for the warning label. */
  @NonNull
  public final String shortText;

  /** Distance to the camera in metres. */
  public final int distanceMeters;

  /**
   * Flags copied as given by native code.
   */
  public final boolean isNew;

  public final boolean isFinal;

  public final boolean isSecond;

  @Keep
  public AlprAlert(@NonNull String title, @NonNull String spoken, @NonNull String shortText,
                   int distanceMeters, boolean isNew, boolean isFinal, boolean isSecond)
  {
    this.title = title;
    this.spoken = spoken;
    this.shortText = shortText;
    this.distanceMeters = distanceMeters;
    this.isNew = isNew;
    this.isFinal = isFinal;
    this.isSecond = isSecond;
  }
}
