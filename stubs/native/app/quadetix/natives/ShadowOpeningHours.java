/*
 * Stand-in for the native core's opening-hours parser (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.editor.OpeningHours. It reads the common forms of OSM
 * opening_hours: "24/7", and rules like "Mo-Fr 08:00-18:00; Sa 09:00-14:00" or "Su off".
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.editor.OpeningHours;
import app.quadetix.sdk.editor.data.Timetable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(OpeningHours.class)
public class ShadowOpeningHours
{
  /** OSM day names in the core's numbering: Su = 1 to Sa = 7. */
  private static final List<String> DAYS = List.of("su", "mo", "tu", "we", "th", "fr", "sa");
  private static final Pattern RULE = Pattern.compile(
      "(?i)\\s*((?:[a-z]{2}(?:-[a-z]{2})?)(?:\\s*,\\s*[a-z]{2}(?:-[a-z]{2})?)*)\\s+"
      + "(off|(\\d{1,2}):(\\d{2})-(\\d{1,2}):(\\d{2}))\\s*");

  @Implementation
  protected static boolean nativeIsTimetableStringValid(String source)
  {
    return parse(source) != null;
  }

  @Implementation
  protected static Timetable[] nativeTimetablesFromString(String source)
  {
    final List<Timetable> list = parse(source);
    return list == null ? null : list.toArray(new Timetable[0]);
  }

  /** The open periods, or null when the text is not opening hours. */
  private static List<Timetable> parse(String source)
  {
    if (source == null || source.trim().isEmpty())
      return null;
    final List<Timetable> out = new ArrayList<>();
    if (source.trim().equals("24/7"))
    {
      out.add(new Timetable(new int[] {1, 2, 3, 4, 5, 6, 7}, true, 0, 24 * 60));
      return out;
    }
    for (String rule : source.split(";"))
    {
      final Matcher m = RULE.matcher(rule);
      if (!m.matches())
        return null;
      final int[] days = days(m.group(1));
      if (days == null)
        return null;
      if (m.group(2).equalsIgnoreCase("off"))
        continue;
      final int open = Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
      final int close = Integer.parseInt(m.group(5)) * 60 + Integer.parseInt(m.group(6));
      if (open >= 24 * 60 || close > 24 * 60 || Integer.parseInt(m.group(4)) > 59 || Integer.parseInt(m.group(6)) > 59)
        return null;
      out.add(new Timetable(days, open == 0 && close == 24 * 60, open, close));
    }
    return out;
  }

  /** "Mo-Fr,Su" -> {2, 3, 4, 5, 6, 1}; a range runs across the week's end ("Fr-Mo"). */
  private static int[] days(String spec)
  {
    final List<Integer> list = new ArrayList<>();
    for (String part : spec.toLowerCase().split("\\s*,\\s*"))
    {
      final String[] ends = part.split("-");
      final int from = DAYS.indexOf(ends[0]);
      final int to = DAYS.indexOf(ends[ends.length - 1]);
      if (from < 0 || to < 0)
        return null;
      for (int d = from; ; d = (d + 1) % 7)
      {
        list.add(d + 1);
        if (d == to)
          break;
      }
    }
    return list.stream().mapToInt(Integer::intValue).toArray();
  }
}
