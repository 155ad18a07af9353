/*
 * Stand-in state for the native core's drive recorder (libquadetix is not in the project): it turns
 * the position fixes that My Driving and Work mode are fed into trips (start and end, distance,
 * the US states crossed), and keeps My Driving's trips, its drive-summary flags and its recap in the
 * ledger file the core was given (my_driving.tsv). ShadowMyDriving, ShadowDriveSummary and
 * ShadowWorkMode read it. A new writable directory of the core (a fresh install, as in each test)
 * starts an empty ledger.
 */
package app.quadetix.natives;

import android.location.Location;

import androidx.annotation.Nullable;

import app.quadetix.sdk.mydriving.MyDriving;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

final class DriveLog
{
  /** One drive. Work mode also keeps where it went and what it cost. */
  static final class Trip
  {
    long id, start, end;
    double metres;
    double fromLat, fromLon, toLat, toLon;
    final Set<String> states = new LinkedHashSet<>();
    /** The plate readers passed (SearchData's map). */
    final Set<String> alpr = new TreeSet<>();
    long tolls, parking;
    String note = "";

    long seconds()
    {
      return (end - start) / 1000;
    }
  }

  /**
   * Finds trips in a stream of fixes: a trip starts with a fix at driving speed (measured, or
   * worked out from the last fix), adds the distance between fixes, and ends once no fix has been
   * at driving speed for STOP_MS. A trip shorter than MIN_TRIP_M is dropped.
   */
  static final class Detector
  {
    static final double MOVING_MPS = 3.0;
    static final long STOP_MS = 3 * 60_000;
    static final double MIN_TRIP_M = 300;
    static final double WORST_ACCURACY_M = 100;
    /** A plate reader this near a fix of the drive was passed. */
    static final double PASSED_M = 60;

    @Nullable
    Trip mTrip;
    long mLastMoving;
    @Nullable
    double[] mLast; // t, lat, lon

    /** Feeds one fix; returns the trip it ended, or null. */
    @Nullable
    Trip fix(long t, double lat, double lon, boolean hasSpeed, double speed, double accuracy)
    {
      if (accuracy > WORST_ACCURACY_M)
        return null;
      final double[] last = mLast;
      final double step = last == null ? 0 : metres(last[1], last[2], lat, lon);
      final boolean moving = hasSpeed ? speed >= MOVING_MPS
                                      : last != null && t > last[0] && step / ((t - last[0]) / 1000.0) >= MOVING_MPS;
      mLast = new double[] {t, lat, lon};
      final Trip trip = mTrip;
      if (trip == null)
      {
        if (!moving)
          return null;
        // The drive began at the fix before, when that one is recent.
        final boolean fromLast = last != null && t - last[0] <= STOP_MS;
        final Trip started = new Trip();
        started.start = fromLast ? (long) last[0] : t;
        started.fromLat = fromLast ? last[1] : lat;
        started.fromLon = fromLast ? last[2] : lon;
        started.metres = fromLast ? step : 0;
        addState(started, started.fromLat, started.fromLon);
        mTrip = started;
        moved(started, t, lat, lon);
        return null;
      }
      trip.metres += step;
      if (moving)
      {
        moved(trip, t, lat, lon);
        return null;
      }
      return idle(t);
    }

    private void moved(Trip trip, long t, double lat, double lon)
    {
      mLastMoving = t;
      trip.end = t;
      trip.toLat = lat;
      trip.toLon = lon;
      addState(trip, lat, lon);
      for (SearchData.Place p : SearchData.sMap)
        if (PLATE_READER.equals(p.type) && metres(lat, lon, p.lat, p.lon) <= PASSED_M)
          trip.alpr.add(p.detail);
    }

    /** Ends the trip when it has been still long enough; returns it, or null. */
    @Nullable
    Trip idle(long now)
    {
      return mTrip != null && now - mLastMoving >= STOP_MS ? end() : null;
    }

    /** Ends the trip now; returns it, or null when there was none worth keeping. */
    @Nullable
    Trip end()
    {
      final Trip trip = mTrip;
      mTrip = null;
      return trip != null && trip.metres >= MIN_TRIP_M ? trip : null;
    }
  }

  /** The map's kind of plate readers. */
  static final String PLATE_READER = "man_made-surveillance-alpr";

  private static DriveLog sNow;
  private static String sWritablePath;

  /** The ledger of the core started last. */
  static DriveLog now()
  {
    if (sNow == null || !Objects.equals(sWritablePath, ShadowQuadeTix.sWritablePath))
    {
      sNow = new DriveLog();
      sWritablePath = ShadowQuadeTix.sWritablePath;
    }
    return sNow;
  }

  @Nullable
  File mFile;
  final List<Trip> mTrips = new ArrayList<>();
  final Detector mDetector = new Detector();
  // The drive summary's consent flags (off until the user turns them on) and the last recap closed.
  boolean mSummaryOn, mShareOn, mMilesShareOn;
  long mRecapDismissed;
  final Set<String> mFlaggedReaders = new TreeSet<>();

  /** Opens the ledger file: the trips and flags saved there come back. */
  void open(String path)
  {
    mFile = new File(path);
    mTrips.clear();
    try
    {
      for (String line : mFile.isFile() ? Files.readAllLines(mFile.toPath()) : List.<String>of())
      {
        final String[] f = line.split("\t", -1);
        if (f[0].equals("flags"))
        {
          mSummaryOn = f[1].equals("1");
          mShareOn = f[2].equals("1");
          mMilesShareOn = f[3].equals("1");
          mRecapDismissed = Long.parseLong(f[4]);
          continue;
        }
        final Trip t = new Trip();
        t.start = Long.parseLong(f[0]);
        t.end = Long.parseLong(f[1]);
        t.metres = Double.parseDouble(f[2]);
        for (String s : f[3].split("\\|"))
          if (!s.isEmpty())
            t.states.add(s);
        for (String s : f[4].split("\\|"))
          if (!s.isEmpty())
            t.alpr.add(s);
        mTrips.add(t);
      }
    }
    catch (IOException | RuntimeException e)
    {
      // An unreadable ledger starts over.
      mTrips.clear();
    }
  }

  void save()
  {
    if (mFile == null)
      return;
    final StringBuilder sb = new StringBuilder();
    sb.append("flags\t").append(mSummaryOn ? 1 : 0).append('\t').append(mShareOn ? 1 : 0).append('\t')
      .append(mMilesShareOn ? 1 : 0).append('\t').append(mRecapDismissed).append('\n');
    for (Trip t : mTrips)
      sb.append(t.start).append('\t').append(t.end).append('\t').append(t.metres).append('\t')
        .append(String.join("|", t.states)).append('\t').append(String.join("|", t.alpr)).append('\n');
    try
    {
      Files.write(mFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException ignored)
    {
      // The trips stay in memory.
    }
  }

  /** Keeps a finished trip; true when there was one. */
  boolean keep(@Nullable Trip trip)
  {
    if (trip == null)
      return false;
    mTrips.add(trip);
    save();
    // The car is parked where the drive ended (when parking is remembered).
    CarStore.now().park(trip.toLat, trip.toLon, trip.end);
    return true;
  }

  @Nullable
  Trip lastTrip()
  {
    return mTrips.isEmpty() ? null : mTrips.get(mTrips.size() - 1);
  }

  /** The totals of the trips that started on the days from..to (inclusive). */
  MyDriving.Totals totals(LocalDate from, LocalDate to)
  {
    double metres = 0, longest = 0;
    long seconds = 0;
    int trips = 0, alpr = 0;
    final Set<LocalDate> days = new TreeSet<>();
    final Set<String> states = new LinkedHashSet<>();
    for (Trip t : mTrips)
    {
      final LocalDate d = day(t.start);
      if (d.isBefore(from) || d.isAfter(to))
        continue;
      trips++;
      metres += t.metres;
      seconds += t.seconds();
      longest = Math.max(longest, t.metres);
      days.add(d);
      states.addAll(t.states);
      alpr += t.alpr.size();
    }
    // The stand-in's map has no cameras on the roads to pass.
    return new MyDriving.Totals(metres, seconds, trips, longest, days.size(),
                                states.toArray(new String[0]), alpr, 0);
  }

  MyDriving.Totals allTotals()
  {
    return totals(LocalDate.MIN, LocalDate.MAX);
  }

  // The badges: emoji, title, hint; each one's progress comes from the totals.
  static final String[][] BADGES = {
      {"🪶", "First flight", "Log your first drive"},
      {"💯", "Century", "Drive 100 miles"},
      {"🗺️", "State hopper", "Drive in 3 states"},
      {"🛣️", "Road trip", "Drive 200 miles in one go"},
      {"📅", "Regular", "Drive on 7 days"}};

  static MyDriving.Badge[] badges(MyDriving.Totals t)
  {
    final double[] progress = {t.trips, t.metres / 160_934.4, t.states.length / 3.0,
                               t.longestMetres / 321_868.8, t.days / 7.0};
    final MyDriving.Badge[] out = new MyDriving.Badge[BADGES.length];
    for (int i = 0; i < out.length; i++)
      out[i] = new MyDriving.Badge(BADGES[i][0], BADGES[i][1], Math.min(1, progress[i]), BADGES[i][2]);
    return out;
  }

  static LocalDate day(long ms)
  {
    return LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
  }

  static double metres(double lat1, double lon1, double lat2, double lon2)
  {
    final float[] out = new float[1];
    Location.distanceBetween(lat1, lon1, lat2, lon2, out);
    return out[0];
  }

  // ---- US states: code, name, tile row and column, and a middle point ----

  static final String[] STATES = {
      "AK,Alaska,0,0,64.2,-152.5", "ME,Maine,0,10,45.4,-69.2", "WI,Wisconsin,1,5,44.6,-89.9",
      "VT,Vermont,1,9,44.1,-72.7", "NH,New Hampshire,1,10,43.7,-71.6", "WA,Washington,2,0,47.4,-120.5",
      "ID,Idaho,2,1,44.4,-114.6", "MT,Montana,2,2,47.0,-109.6", "ND,North Dakota,2,3,47.5,-100.5",
      "MN,Minnesota,2,4,46.3,-94.3", "IL,Illinois,2,5,40.0,-89.2", "MI,Michigan,2,6,44.3,-85.4",
      "NY,New York,2,8,42.9,-75.5", "MA,Massachusetts,2,9,42.3,-71.8", "OR,Oregon,3,0,43.9,-120.6",
      "NV,Nevada,3,1,39.3,-116.6", "WY,Wyoming,3,2,43.0,-107.5", "SD,South Dakota,3,3,44.4,-100.2",
      "IA,Iowa,3,4,42.1,-93.5", "IN,Indiana,3,5,39.9,-86.3", "OH,Ohio,3,6,40.3,-82.8",
      "PA,Pennsylvania,3,7,40.9,-77.8", "NJ,New Jersey,3,8,40.2,-74.7", "CT,Connecticut,3,9,41.6,-72.7",
      "RI,Rhode Island,3,10,41.7,-71.5", "CA,California,4,0,37.2,-119.5", "UT,Utah,4,1,39.3,-111.7",
      "CO,Colorado,4,2,39.0,-105.5", "NE,Nebraska,4,3,41.5,-99.8", "MO,Missouri,4,4,38.4,-92.5",
      "KY,Kentucky,4,5,37.5,-85.3", "WV,West Virginia,4,6,38.6,-80.6", "VA,Virginia,4,7,37.5,-78.9",
      "MD,Maryland,4,8,39.0,-76.8", "DE,Delaware,4,9,39.0,-75.5", "AZ,Arizona,5,1,34.3,-111.7",
      "NM,New Mexico,5,2,34.4,-106.1", "KS,Kansas,5,3,38.5,-98.4", "AR,Arkansas,5,4,34.9,-92.4",
      "TN,Tennessee,5,5,35.9,-86.4", "NC,North Carolina,5,6,35.6,-79.4", "SC,South Carolina,5,7,33.9,-80.9",
      "DC,District of Columbia,5,8,38.9,-77.0", "OK,Oklahoma,6,3,35.6,-97.5", "LA,Louisiana,6,4,31.1,-92.0",
      "MS,Mississippi,6,5,32.7,-89.7", "AL,Alabama,6,6,32.8,-86.8", "GA,Georgia,6,7,32.7,-83.4",
      "HI,Hawaii,7,0,20.8,-156.3", "TX,Texas,7,3,31.5,-99.3", "FL,Florida,7,8,28.6,-82.4"};

  /** A point further than this from every state's middle is outside the US. */
  private static final double STATE_REACH_M = 600_000;

  /** Adds the state the point is in (the one whose middle is nearest) to the trip's states. */
  static void addState(Trip trip, double lat, double lon)
  {
    final String[] state = stateAt(lat, lon);
    if (state != null)
      trip.states.add(state[1]);
  }

  /** The state the point is in (the one whose middle is nearest): its row of STATES, split; null outside. */
  @Nullable
  static String[] stateAt(double lat, double lon)
  {
    String[] state = null;
    double best = STATE_REACH_M;
    for (String s : STATES)
    {
      final String[] f = s.split(",");
      final double m = metres(lat, lon, Double.parseDouble(f[4]), Double.parseDouble(f[5]));
      if (m < best)
      {
        best = m;
        state = f;
      }
    }
    return state;
  }
}
