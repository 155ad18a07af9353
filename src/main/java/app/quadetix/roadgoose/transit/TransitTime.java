package app.quadetix.roadgoose.transit;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Time strings rendered in the stop's own zone, with zone ambiguity spelled out. */
public abstract class TransitTime
{
  /**
   * Epoch seconds are converted to milliseconds as a long, so times past 2038 do not overflow.
   */
  public static String format(Context context, long seconds, TimeZone zone)
  {
    DateFormat fmt = android.text.format.DateFormat.getTimeFormat(context);
    fmt.setTimeZone(zone);
    return fmt.format(new Date(seconds * 1000L));
  }

  /** The short day name, or "" for today. */
  public static String dayIfNotToday(long seconds, TimeZone zone)
  {
    Calendar c = Calendar.getInstance(zone);
    c.setTimeInMillis(seconds * 1000L);
    Calendar today = Calendar.getInstance(zone);
    // Today is judged by the calendar date in the stop's zone, not the phone's.
    if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
        && c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
      return "";
    return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
  }

  /** The zone tag shown only when the stop is not in the phone's zone. */
  public static String zoneSuffix(long seconds, TimeZone zone)
  {
    long millis = seconds * 1000L;
    // Offsets are compared at that instant, so a zone with another name but the same offset gets
    // no tag.
    if (TimeZone.getDefault().getOffset(millis) == zone.getOffset(millis))
      return "";
    // Daylight or standard name, by whichever applies at that instant.
    return " (" + zone.getDisplayName(zone.inDaylightTime(new Date(millis)), TimeZone.SHORT, Locale.getDefault()) + ")";
  }
}
