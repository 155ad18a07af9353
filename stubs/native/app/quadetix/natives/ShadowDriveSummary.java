/*
 * Stand-in for the native core's drive summary (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.mydriving.DriveSummary. It answers the day, the week and the recap of
 * the last drive from the trips in DriveLog, and keeps the consent flags there: sharing only while
 * the summary is on, and a plate reader reported missing only while sharing is on. The community
 * figures are this phone's own (the stand-in has no flock).
 */
package app.quadetix.natives;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.mydriving.DriveSummary;
import app.quadetix.sdk.mydriving.MyDriving;

import java.time.LocalDate;
import java.util.TreeSet;

@Implements(DriveSummary.class)
public class ShadowDriveSummary
{
  /** A recap is offered for this long after the drive ended. */
  static final long RECAP_MS = 12 * 3600_000L;

  @Implementation
  protected static boolean nativeIsSummaryOn()
  {
    return DriveLog.now().mSummaryOn;
  }

  /** Turning the summary off turns sharing off too. */
  @Implementation
  protected static void nativeSetSummaryOn(boolean on)
  {
    final DriveLog log = DriveLog.now();
    log.mSummaryOn = on;
    log.mShareOn &= on;
    log.mMilesShareOn &= on;
    log.save();
  }

  @Implementation
  protected static boolean nativeIsShareOn()
  {
    return DriveLog.now().mShareOn;
  }

  @Implementation
  protected static void nativeSetShareOn(boolean on)
  {
    final DriveLog log = DriveLog.now();
    log.mShareOn = on && log.mSummaryOn;
    log.save();
  }

  @Implementation
  protected static boolean nativeIsMilesShareOn()
  {
    return DriveLog.now().mMilesShareOn;
  }

  @Implementation
  protected static void nativeSetMilesShareOn(boolean on)
  {
    final DriveLog log = DriveLog.now();
    log.mMilesShareOn = on && log.mSummaryOn;
    log.save();
  }

  /** The last seven days' miles. */
  @Implementation
  protected static int nativeFlockWeekMiles(long nowMs)
  {
    return (int) Math.round(week(nowMs).metres / 1609.344);
  }

  /** Ends a drive that has been still long enough. */
  @Implementation
  protected static void nativeTick(long nowMs)
  {
    final DriveLog log = DriveLog.now();
    log.keep(log.mDetector.idle(nowMs));
  }

  /** The last drive, while the summary is on, until it is closed or old. */
  @Implementation
  protected static String nativePendingRecap(long nowMs) throws JSONException
  {
    final DriveLog log = DriveLog.now();
    final DriveLog.Trip trip = log.lastTrip();
    if (!log.mSummaryOn || trip == null || trip.end <= log.mRecapDismissed || nowMs - trip.end > RECAP_MS)
      return "";
    final LocalDate day = DriveLog.day(trip.start);
    final MyDriving.Totals today = log.totals(day, day);
    return new JSONObject().put("end_ms", trip.end).put("metres", trip.metres).put("seconds", trip.seconds())
        .put("day_metres", today.metres).put("day_seconds", today.seconds).put("alpr", trip.alpr.size())
        .put("date", day.toString()).toString();
  }

  @Implementation
  protected static void nativeDismissRecap(long endMs)
  {
    final DriveLog log = DriveLog.now();
    log.mRecapDismissed = Math.max(log.mRecapDismissed, endMs);
    log.save();
  }

  /**
   * The day's totals, the badges earned that day and the ones still to earn; prev and next are the
   * nearest days with drives (next also today).
   */
  @Implementation
  protected static String nativeDayJson(String date, long nowMs, boolean includeDetails) throws JSONException
  {
    final DriveLog log = DriveLog.now();
    final LocalDate day = LocalDate.parse(date);
    final TreeSet<LocalDate> days = new TreeSet<>();
    for (DriveLog.Trip t : log.mTrips)
      days.add(DriveLog.day(t.start));
    days.add(DriveLog.day(nowMs));
    final LocalDate prev = days.lower(day), next = days.higher(day);
    final MyDriving.Totals t = log.totals(day, day);
    final MyDriving.Badge[] before = DriveLog.badges(log.totals(LocalDate.MIN, day.minusDays(1)));
    final MyDriving.Badge[] after = DriveLog.badges(log.totals(LocalDate.MIN, day));
    final JSONArray earned = new JSONArray(), goals = new JSONArray();
    for (int i = 0; i < after.length; i++)
    {
      final JSONObject b = new JSONObject().put("emoji", after[i].emoji).put("title", after[i].title)
          .put("hint", after[i].hint).put("progress", (int) Math.round(after[i].progress * 100));
      if (after[i].earned() && !before[i].earned())
        earned.put(b);
      else if (!after[i].earned())
        goals.put(b);
    }
    return new JSONObject().put("prev", prev == null ? "" : prev.toString())
        .put("next", next == null ? "" : next.toString()).put("trips", t.trips).put("metres", Math.round(t.metres))
        .put("seconds", t.seconds).put("longest", Math.round(t.longestMetres)).put("states", new JSONArray(t.states))
        .put("alpr", t.alprPassed).put("cams", t.camsPassed).put("earned", earned).put("goals", goals).toString();
  }

  @Implementation
  protected static void nativeClearLog(long nowMs)
  {
    final DriveLog log = DriveLog.now();
    log.mTrips.clear();
    log.save();
  }

  @Implementation
  protected static String nativeToday(long nowMs)
  {
    return DriveLog.day(nowMs).toString();
  }

  /** What the community drove this week: shared only while sharing is on. */
  @Implementation
  protected static String nativeWeekJson() throws JSONException
  {
    if (!DriveLog.now().mShareOn)
      return "";
    final MyDriving.Totals week = week(System.currentTimeMillis());
    return new JSONObject().put("mi", Math.round(week.metres / 1609.344)).put("pr", week.alprPassed)
        .put("week", "current").toString();
  }

  /** The id of the plate reader selected on the map, or "". */
  @Implementation
  protected static String nativeSelectedPlateReader()
  {
    final SearchData.Place p = SearchData.sSelected;
    return p != null && DriveLog.PLATE_READER.equals(p.type) ? p.detail : "";
  }

  /** A missing plate reader is reported only while sharing is on. */
  @Implementation
  protected static boolean nativeFlagMissing(String region, String id, long nowMs)
  {
    final DriveLog log = DriveLog.now();
    if (!log.mShareOn)
      return false;
    log.mFlaggedReaders.add(region + ":" + id);
    return true;
  }

  static MyDriving.Totals week(long nowMs)
  {
    final LocalDate today = DriveLog.day(nowMs);
    return DriveLog.now().totals(today.minusDays(6), today);
  }
}
