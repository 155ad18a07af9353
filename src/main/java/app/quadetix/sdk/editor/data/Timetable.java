package app.quadetix.sdk.editor.data;

import androidx.annotation.NonNull;

/**
 * One period of an opening_hours string as the core parses it: the days it covers (1 = Sunday
 * to 7 = Saturday) and either the whole day or the opening and closing time in minutes after
 * midnight.
 */
public class Timetable
{
  @NonNull
  public final int[] weekdays;
  public final boolean isFullday;
  public final int openMinutes;
  public final int closeMinutes;

  public Timetable(@NonNull int[] weekdays, boolean isFullday, int openMinutes, int closeMinutes)
  {
    this.weekdays = weekdays;
    this.isFullday = isFullday;
    this.openMinutes = openMinutes;
    this.closeMinutes = closeMinutes;
  }
}
