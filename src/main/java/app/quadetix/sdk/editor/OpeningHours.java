package app.quadetix.sdk.editor;

import androidx.annotation.Nullable;

import app.quadetix.sdk.editor.data.Timetable;

/**
 * JNI bridge to the core's opening-hours parser (OSM opening_hours strings).
 */
public final class OpeningHours
{
  private OpeningHours() {}

  public static native boolean nativeIsTimetableStringValid(String source);

  /** The periods of a valid opening_hours string; null or empty when it has none. */
  @Nullable
  public static native Timetable[] nativeTimetablesFromString(String source);
}
