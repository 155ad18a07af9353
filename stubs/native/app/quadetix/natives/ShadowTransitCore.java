/*
 * Stand-in for the native transit_core library (not in the project): a Robolectric shadow of
 * app.quadetix.roadgoose.transit.TransitCore that loads no library. nativeOpen reads the pack file
 * it is given (the timetable format the stand-in server writes, see TransitRoutes: zone, stops,
 * routes, trips), and each handle answers journeys and departures computed from that timetable,
 * in the JSON the Java side parses. Journeys walk up to 1000 m to and from stops at 1.2 m/s and
 * take at most one transfer, of a minute to half an hour, at a shared stop. The live calls read
 * GTFS-realtime feeds (gzipped): a trip's delay shifts its times within two hours of the feed and
 * marks them live; vehicle positions are answered with their line's name and colour.
 */
package app.quadetix.natives;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.roadgoose.transit.TransitCore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

@Implements(TransitCore.class)
public class ShadowTransitCore
{
  static final int WALK_M = 1000;
  static final double WALK_MPS = 1.2;
  static final int MIN_TRANSFER_S = 60;
  static final int MAX_WAIT_S = 1800;

  private static final Map<Long, Timetable> sOpen = new ConcurrentHashMap<>();
  private static final AtomicLong sNext = new AtomicLong();

  static final class Stop
  {
    String id, name;
    double lat, lon;
  }

  static final class Trip
  {
    String id, headsign;
    String[] route;
    Stop[] stops;
    int[] times;
  }

  static final class Timetable
  {
    ZoneId zone;
    final Map<String, Stop> stops = new LinkedHashMap<>();
    final Map<String, String[]> routes = new HashMap<>();
    final List<Trip> trips = new ArrayList<>();
    // Live delays by trip id, and when the feed was read.
    final Map<String, Integer> delays = new ConcurrentHashMap<>();
    long liveAt;

    /** The trip's delay for the run that leaves at {@code start}, or null when no feed covers it. */
    Integer delay(Trip trip, long start)
    {
      return Math.abs(start - liveAt) <= 2 * 3600 ? delays.get(trip.id) : null;
    }
  }

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected static long nativeOpen(String path)
  {
    final Timetable t = new Timetable();
    try
    {
      for (String line : Files.readAllLines(Path.of(path), StandardCharsets.UTF_8))
      {
        final String[] f = line.split("\t");
        switch (f[0])
        {
        case "tz" -> t.zone = ZoneId.of(f[1]);
        case "stop" ->
        {
          final Stop s = new Stop();
          s.id = f[1];
          s.name = f[2];
          s.lat = Double.parseDouble(f[3]);
          s.lon = Double.parseDouble(f[4]);
          t.stops.put(s.id, s);
        }
        case "route" -> t.routes.put(f[1], f);
        case "trip" ->
        {
          final Trip trip = new Trip();
          trip.id = f[1];
          trip.route = t.routes.get(f[2]);
          trip.headsign = f[3];
          final String[] calls = f[4].split(",");
          trip.stops = new Stop[calls.length];
          trip.times = new int[calls.length];
          for (int i = 0; i < calls.length; i++)
          {
            trip.stops[i] = t.stops.get(calls[i].substring(0, calls[i].indexOf(':')));
            trip.times[i] = Integer.parseInt(calls[i].substring(calls[i].indexOf(':') + 1));
          }
          t.trips.add(trip);
        }
        default -> throw new IOException("bad pack line: " + f[0]);
        }
      }
    }
    catch (IOException | RuntimeException e)
    {
      throw new IllegalStateException("cannot open transit pack " + path, e);
    }
    final long handle = sNext.incrementAndGet();
    sOpen.put(handle, t);
    return handle;
  }

  @Implementation
  protected static void nativeClose(long handle)
  {
    sOpen.remove(handle);
  }

  @Implementation
  protected static String nativeRtTripUpdates(long handle, byte[] gzippedPb, long nowSec) throws Exception
  {
    final Timetable t = table(handle);
    final Map<String, Integer> delays = new HashMap<>();
    for (byte[] entity : fields(gunzip(gzippedPb), 2))
      for (byte[] update : fields(entity, 3))
      {
        final List<byte[]> trip = fields(update, 1), delay = fields(update, 5);
        final List<byte[]> tripId = trip.isEmpty() ? List.of() : fields(trip.get(0), 1);
        if (!tripId.isEmpty() && !delay.isEmpty())
          delays.put(new String(tripId.get(0), StandardCharsets.UTF_8),
                     CodedInputStream.newInstance(delay.get(0)).readInt32());
      }
    t.delays.clear();
    t.delays.putAll(delays);
    t.liveAt = nowSec;
    return new JSONObject().put("trips", delays.size()).toString();
  }

  @Implementation
  protected static String nativeRtVehicles(long handle, byte[] gzippedPb, long nowSec) throws Exception
  {
    final Timetable t = table(handle);
    final JSONArray vehicles = new JSONArray();
    for (byte[] entity : fields(gunzip(gzippedPb), 2))
      for (byte[] vehicle : fields(entity, 4))
      {
        final List<byte[]> trip = fields(vehicle, 1), position = fields(vehicle, 2);
        final List<byte[]> routeId = trip.isEmpty() ? List.of() : fields(trip.get(0), 5);
        final String[] route = routeId.isEmpty() ? null : t.routes.get(new String(routeId.get(0), StandardCharsets.UTF_8));
        if (route == null || position.isEmpty())
          continue;
        vehicles.put(new JSONObject().put("route", route[2]).put("color", route[4])
            .put("lat", CodedInputStream.newInstance(fields(position.get(0), 1).get(0)).readFloat())
            .put("lon", CodedInputStream.newInstance(fields(position.get(0), 2).get(0)).readFloat()));
      }
    return new JSONObject().put("vehicles", vehicles).toString();
  }

  private static byte[] gunzip(byte[] gzipped) throws IOException
  {
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped)))
    {
      return in.readAllBytes();
    }
  }

  /**
   * The raw values of field {@code number} in a protobuf message: a nested message's or a
   * string's bytes, or the encoded bytes of a number (read them with CodedInputStream).
   */
  private static List<byte[]> fields(byte[] message, int number) throws IOException
  {
    final List<byte[]> values = new ArrayList<>();
    final CodedInputStream in = CodedInputStream.newInstance(message);
    for (int tag; (tag = in.readTag()) != 0;)
    {
      if (WireFormat.getTagFieldNumber(tag) != number)
        in.skipField(tag);
      else if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED)
        values.add(in.readByteArray());
      else
      {
        final int from = in.getTotalBytesRead();
        in.skipField(tag);
        values.add(java.util.Arrays.copyOfRange(message, from, in.getTotalBytesRead()));
      }
    }
    return values;
  }

  /** Journeys that leave from now to {@code windowS} later, best first (arrival, then leaving). */
  @Implementation
  protected static String nativeRoute(long handle, double fromLat, double fromLon, double toLat,
                                      double toLon, long departSec, int windowS, int maxJourneys)
      throws JSONException
  {
    final Timetable t = table(handle);
    final Map<Stop, Integer> starts = near(t, fromLat, fromLon, WALK_M);
    final Map<Stop, Integer> ends = near(t, toLat, toLon, WALK_M);
    if (starts.isEmpty())
      return new JSONObject().put("error", "no_stop_near_start").toString();
    if (ends.isEmpty())
      return new JSONObject().put("error", "no_stop_near_destination").toString();
    final List<long[]> found = new ArrayList<>();   // leave, arrive, transfers, index into legs
    final List<JSONArray> legs = new ArrayList<>();
    for (long day : days(t, departSec))
      for (Trip trip : t.trips)
        for (int i = 0; i < trip.stops.length - 1; i++)
        {
          final Integer walkIn = starts.get(trip.stops[i]);
          final long board = at(t, trip, day, i);
          if (walkIn == null || board - walkIn < departSec || board > departSec + windowS)
            continue;
          for (int j = i + 1; j < trip.stops.length; j++)
          {
            final long arrive = at(t, trip, day, j);
            final Integer walkOut = ends.get(trip.stops[j]);
            if (walkOut != null)
              add(found, legs, board - walkIn, arrive + walkOut, 0, new JSONArray()
                  .put(walk(board - walkIn, board, null, fromLat, fromLon, trip.stops[i]))
                  .put(ride(t, trip, i, j, day))
                  .put(walk(arrive, arrive + walkOut, trip.stops[j], toLat, toLon, null)));
            for (Trip next : t.trips)
            {
              if (next.route == trip.route)
                continue;
              for (int k = 0; k < next.stops.length - 1; k++)
              {
                final long reboard = at(t, next, day, k);
                if (next.stops[k] != trip.stops[j] || reboard < arrive + MIN_TRANSFER_S
                    || reboard > arrive + MAX_WAIT_S)
                  continue;
                for (int m = k + 1; m < next.stops.length; m++)
                {
                  final Integer out = ends.get(next.stops[m]);
                  final long end = at(t, next, day, m);
                  if (out != null)
                    add(found, legs, board - walkIn, end + out, 1, new JSONArray()
                        .put(walk(board - walkIn, board, null, fromLat, fromLon, trip.stops[i]))
                        .put(ride(t, trip, i, j, day))
                        .put(ride(t, next, k, m, day))
                        .put(walk(end, end + out, next.stops[m], toLat, toLon, null)));
                }
              }
            }
          }
        }
    // Only journeys no other one beats: leaving no earlier, arriving later, with as many transfers.
    final List<long[]> best = new ArrayList<>();
    for (long[] a : found)
    {
      boolean beaten = false;
      for (long[] b : found)
        beaten |= b != a && b[0] >= a[0] && b[1] <= a[1] && b[2] <= a[2]
                  && (b[0] > a[0] || b[1] < a[1] || b[2] < a[2] || b[3] < a[3]);
      if (!beaten)
        best.add(a);
    }
    best.sort(Comparator.<long[]>comparingLong(a -> a[1]).thenComparingLong(a -> -a[0]));
    final JSONArray journeys = new JSONArray();
    for (int i = 0; i < best.size() && i < maxJourneys; i++)
      journeys.put(new JSONObject().put("dep", best.get(i)[0]).put("arr", best.get(i)[1])
                       .put("transfers", best.get(i)[2]).put("legs", legs.get((int) best.get(i)[3])));
    return new JSONObject().put("journeys", journeys).toString();
  }

  /** The next departures at each stop within the radius, nearest stop first. */
  @Implementation
  protected static String nativeDepartures(long handle, double lat, double lon, int radiusM,
                                           long nowSec, int maxPerStop) throws JSONException
  {
    final Timetable t = table(handle);
    final JSONArray stops = new JSONArray();
    for (Stop stop : near(t, lat, lon, radiusM).keySet())
    {
      final List<JSONObject> next = new ArrayList<>();
      for (long day : days(t, nowSec))
        for (Trip trip : t.trips)
          for (int i = 0; i < trip.stops.length - 1; i++)
            if (trip.stops[i] == stop && at(t, trip, day, i) >= nowSec)
              next.add(new JSONObject().put("time", at(t, trip, day, i)).put("route", trip.route[2])
                           .put("headsign", trip.headsign).put("color", trip.route[4])
                           .put("live", live(t, trip, day) != null)
                           .put("delay_s", delay(t, trip, day)));
      next.sort(Comparator.comparingLong(d -> d.optLong("time")));
      final JSONArray departures = new JSONArray();
      for (int i = 0; i < next.size() && i < maxPerStop; i++)
        departures.put(next.get(i));
      stops.put(new JSONObject().put("name", stop.name).put("departures", departures));
    }
    return new JSONObject().put("stops", stops).toString();
  }

  private static Timetable table(long handle)
  {
    final Timetable t = sOpen.get(handle);
    if (t == null)
      throw new IllegalStateException("transit handle " + handle + " is not open");
    return t;
  }

  /** When the trip's run of {@code day} is at its stop {@code i}, with its live delay. */
  private static long at(Timetable t, Trip trip, long day, int i)
  {
    return day + trip.times[i] + delay(t, trip, day);
  }

  /** The live delay of the trip's run of {@code day}, or null when no feed covers it. */
  private static Integer live(Timetable t, Trip trip, long day)
  {
    return t.delay(trip, day + trip.times[0]);
  }

  private static int delay(Timetable t, Trip trip, long day)
  {
    final Integer delay = live(t, trip, day);
    return delay == null ? 0 : delay;
  }

  private static void add(List<long[]> found, List<JSONArray> legs, long leave, long arrive,
                          int transfers, JSONArray journeyLegs)
  {
    found.add(new long[] {leave, arrive, transfers, legs.size()});
    legs.add(journeyLegs);
  }

  /** Midnight of the service days that can run at {@code epochSec}: the day before, that day and the next. */
  private static long[] days(Timetable t, long epochSec)
  {
    final LocalDate today = Instant.ofEpochSecond(epochSec).atZone(t.zone).toLocalDate();
    final long[] days = new long[3];
    for (int i = 0; i < 3; i++)
      days[i] = today.plusDays(i - 1).atStartOfDay(t.zone).toEpochSecond();
    return days;
  }

  /** The stops within {@code radiusM}, nearest first, with the seconds it takes to walk there. */
  private static Map<Stop, Integer> near(Timetable t, double lat, double lon, int radiusM)
  {
    final List<Stop> stops = new ArrayList<>();
    for (Stop s : t.stops.values())
      if (metres(lat, lon, s.lat, s.lon) <= radiusM)
        stops.add(s);
    stops.sort(Comparator.comparingDouble(s -> metres(lat, lon, s.lat, s.lon)));
    final Map<Stop, Integer> walks = new LinkedHashMap<>();
    for (Stop s : stops)
      walks.put(s, (int) Math.round(metres(lat, lon, s.lat, s.lon) / WALK_MPS));
    return walks;
  }

  static double metres(double lat1, double lon1, double lat2, double lon2)
  {
    final double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    final double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(a));
  }

  /** A walk between a stop and the traveller's own point (a null stop). */
  private static JSONObject walk(long dep, long arr, Stop from, double lat, double lon, Stop to)
      throws JSONException
  {
    final JSONObject point = new JSONObject().put("lat", lat).put("lon", lon)
        .put("name", to == null ? "destination" : "");
    return new JSONObject().put("type", "walk").put("dep", dep).put("arr", arr)
        .put("from", from == null ? point : place(from)).put("to", to == null ? point : place(to));
  }

  private static JSONObject ride(Timetable t, Trip trip, int from, int to, long day) throws JSONException
  {
    final JSONArray stops = new JSONArray();
    for (int i = from; i <= to; i++)
      stops.put(place(trip.stops[i]).put("dep", at(t, trip, day, i)).put("arr", at(t, trip, day, i)));
    return new JSONObject().put("type", "ride").put("mode", trip.route[3]).put("route", trip.route[2])
        .put("headsign", trip.headsign).put("color", trip.route[4]).put("text_color", trip.route[5])
        .put("live", live(t, trip, day) != null).put("delay_s", delay(t, trip, day)).put("stops", stops);
  }

  private static JSONObject place(Stop s) throws JSONException
  {
    return new JSONObject().put("lat", s.lat).put("lon", s.lon).put("name", s.name);
  }
}
