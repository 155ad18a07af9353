package app.quadetix.roadgoose;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import app.quadetix.sdk.Framework;

import java.util.Calendar;

/**
 * Notification channels that keep the quiet hours set in the alert settings. {@link #id} makes sure
 * the channel a post should go to exists and returns its id: the channel itself, or, within quiet
 * hours, a silent twin of it ("&lt;id&gt;_quiet", low importance, no sound, vibration or lights),
 * so a notice posted at night still shows but makes no noise.
 */
public final class QuietChannels
{
  private QuietChannels() {}

  @NonNull
  public static String id(@NonNull Context context, @NonNull String id, int importance, @NonNull String name)
  {
    final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
    // Channels that make no noise anyway need no twin.
    if (importance <= NotificationManagerCompat.IMPORTANCE_LOW || !isQuietNow())
    {
      // Creating an existing channel only renames it.
      nm.createNotificationChannel(new NotificationChannelCompat.Builder(id, importance)
                                       .setName(name).build());
      return id;
    }
    final String quiet = id + "_quiet";
    nm.createNotificationChannel(new NotificationChannelCompat.Builder(quiet, NotificationManagerCompat.IMPORTANCE_LOW)
                                     .setName(name)
                                     .setSound(null, null)
                                     .setVibrationEnabled(false)
                                     .setLightsEnabled(false)
                                     .build());
    return quiet;
  }

  /** Whether the quiet hours are on and the local time of day is within them. */
  private static boolean isQuietNow()
  {
    final int[] hours = Framework.nativeGetQuietHours();
    if (hours == null || hours.length < 3 || hours[0] != 1)
      return false;
    final Calendar now = Calendar.getInstance();
    return isWithin(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), hours[1], hours[2]);
  }

  /**
   * Minutes of the day: the range includes its start, not its end, and one whose end is before its
   * start passes midnight (22:00 to 07:00). Equal ends make an empty range.
   */
  private static boolean isWithin(int minute, int start, int end)
  {
    if (start <= end)
      return minute >= start && minute < end;
    return minute >= start || minute < end;
  }
}
