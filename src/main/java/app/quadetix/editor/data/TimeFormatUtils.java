/*
 * Turns timetables into readable opening hours. formatTimetables writes one line per timetable:
 * the day runs from formatWeekdays, then either the all-day string or the open and close times
 * from formatMinutes.
 */
package app.quadetix.editor.data;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import app.quadetix.R;
import app.quadetix.sdk.editor.data.Timetable;

import java.text.DateFormatSymbols;
import java.util.Locale;

/** Opening hours for people to read: one line per period, e.g. "Mon–Fri 08:00–18:00". */
public abstract class TimeFormatUtils
{
  @NonNull
  public static CharSequence formatTimetables(@NonNull Resources res, @NonNull String raw,
                                              @NonNull Timetable[] timetables)
  {
    final StringBuilder sb = new StringBuilder();
    for (Timetable tt : timetables)
    {
      // Each line but the first gets a newline before it, so there is no trailing newline. An
      // empty array gives an empty string.
      if (sb.length() > 0)
        sb.append('\n');
      sb.append(formatWeekdays(tt.weekdays)).append(' ');
      if (tt.isFullday)
        sb.append(res.getString(R.string.editor_time_allday));
      else
        sb.append(formatMinutes(tt.openMinutes)).append('\u2013').append(formatMinutes(tt.closeMinutes));
    }
    return sb.toString();
  }

  /** Days 1 (Sunday) to 7 (Saturday) as runs from Monday on: "Mon–Fri, Sun". */
  @NonNull
  public static String formatWeekdays(@NonNull int[] weekdays)
  {
    final String[] names = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
    // Indexed by day number 1 to 7 to match the short weekday names array, whose slot 0 goes
    // unused. Days outside 1 to 7 are dropped.
    final boolean[] on = new boolean[8];
    for (int day : weekdays)
      if (day >= 1 && day <= 7)
        on[day] = true;
    // Monday first: 2, 3, 4, 5, 6, 7, 1.
    final int[] order = {2, 3, 4, 5, 6, 7, 1};
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < order.length; i++)
    {
      if (!on[order[i]])
        continue;
      int j = i;
      // Grows the run over the days that follow, so Mon, Tue, Wed and Fri give "Mon–Wed, Fri".
      // Sunday ends the order, so Sun and Mon never join.
      while (j + 1 < order.length && on[order[j + 1]])
        j++;
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(names[order[i]]);
      if (j > i)
        sb.append('\u2013').append(names[order[j]]);
      // Jumps to the run's last day; the loop's i++ then moves past the run.
      i = j;
    }
    return sb.toString();
  }

  @NonNull
  public static String formatMinutes(int minutes)
  {
    // 510 minutes gives 08:30, and 1440 gives 24:00. Locale.ROOT keeps the digits ASCII.
    return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
  }
}
