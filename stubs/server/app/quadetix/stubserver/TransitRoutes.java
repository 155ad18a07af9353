/*
 * Stand-in for the transit data on maps.example: a signed index of transit packs and the packs it
 * lists. The pack is a small timetable this class writes (a bus line and a tram line that cross at
 * one stop, a trip every ten minutes all day), gzipped; the index lists it with its
 * SHA-256, size, zone, bbox and valid_to, and is signed with an EC key made for the run, which the
 * core's stand-in pins. The pack's text format, one record a line, tab-separated:
 *   tz <zone id> | stop <id> <name> <lat> <lon> | route <id> <name> <mode> <color> <text color>
 *   | trip <id> <route id> <headsign> <stop id>:<seconds after local midnight>,...
 * Its live feeds (GTFS-realtime, gzipped, with an ETag) are made from the timetable at each request:
 * a trip update for each trip within an hour of now, with the delay a test gave its line (0 = on
 * time), and the position of each vehicle on the road, between the stops it left and goes to.
 */
package app.quadetix.stubserver;

import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class TransitRoutes
{
  public static final String ZONE = "America/Los_Angeles";
  /** The lines: id, name, mode, colour, text colour, headsigns both ways, then stops (id, name, lat, lon). */
  private static final String[][] LINES = {
      {"12", "12", "bus", "0E6BA8", "FFFFFF", "Lloyd Center", "Goose Hollow",
       "gh", "Goose Hollow", "45.5200", "-122.7000", "cs", "Civic Stadium", "45.5200", "-122.6900",
       "ps", "Pioneer Square", "45.5200", "-122.6800", "bb", "Burnside Bridge", "45.5200", "-122.6700",
       "lc", "Lloyd Center", "45.5200", "-122.6600"},
      {"red", "Red", "tram", "D81E05", "FFFFFF", "South Waterfront", "Albina",
       "al", "Albina", "45.5400", "-122.6800", "us", "Union Station", "45.5300", "-122.6800",
       "ps", "Pioneer Square", "45.5200", "-122.6800", "pu", "Portland State", "45.5100", "-122.6800",
       "sw", "South Waterfront", "45.5000", "-122.6800"}};

  private static KeyPair sKeys;
  private static byte[] sPack;
  private static String sValidTo;
  private static boolean sForged;
  private static boolean sTampered;
  private static int sIndexFetches;
  private static final Map<String, Integer> sDelays = new HashMap<>();

  private TransitRoutes() {}

  public static void register(StandInServer server)
  {
    server.handle("maps.example", "/transit/", TransitRoutes::serve);
  }

  /** The key the run's index is signed with, as the core pins it. */
  public static synchronized PublicKey indexKey()
  {
    if (sKeys == null)
    {
      try
      {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        sKeys = generator.generateKeyPair();
      }
      catch (GeneralSecurityException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return sKeys.getPublic();
  }

  /** Back to a pack valid for a year and an index signed by the run's key. */
  public static synchronized void reset()
  {
    sValidTo = LocalDate.now(ZoneOffset.UTC).plusYears(1).toString();
    sForged = false;
    sTampered = false;
    sIndexFetches = 0;
    sDelays.clear();
  }

  /** From now on the index lists the pack as valid until {@code validTo} (yyyy-MM-dd). */
  public static synchronized void validTo(String validTo)
  {
    sValidTo = validTo;
  }

  /** From now on the index reaches the app changed on the way, with its signature. */
  public static synchronized void forge()
  {
    sForged = true;
  }

  /** From now on the pack reaches the app with one byte changed on the way. */
  public static synchronized void tamper()
  {
    sTampered = true;
  }

  /** From now on the live feed has every trip of the line {@code routeId} {@code seconds} late. */
  public static synchronized void delay(String routeId, int seconds)
  {
    sDelays.put(routeId, seconds);
  }

  /** How many times the index was fetched since the last reset. */
  public static synchronized int indexFetches()
  {
    return sIndexFetches;
  }

  private static void serve(HttpExchange exchange) throws IOException
  {
    final String path = exchange.getRequestURI().getPath();
    final byte[] pack;
    final String index;
    final byte[] signature;
    synchronized (TransitRoutes.class)
    {
      if (sValidTo == null)
        reset();
      if (sPack == null)
        sPack = gzip(timetable().getBytes(StandardCharsets.UTF_8));
      pack = sTampered ? sPack.clone() : sPack;
      if (sTampered)
        pack[pack.length / 2] ^= 0x20;
      index = index(sPack);
      signature = sign(index);
      if (path.equals("/transit/index.json"))
        sIndexFetches++;
    }
    if (path.equals("/transit/index.json"))
      StandInServer.send(exchange, 200, "application/json",
          (sForged ? index.replace("\"Rose City Transit\"", "\"Rose City Transit (mirror)\"") : index)
              .getBytes(StandardCharsets.UTF_8));
    else if (path.equals("/transit/index.json.sig"))
      StandInServer.send(exchange, 200, "application/octet-stream", signature);
    else if (path.equals("/transit/pdx.bin.gz"))
      StandInServer.send(exchange, 200, "application/gzip", pack);
    else if (path.equals("/transit/rt/pdx/trip_updates.pb") || path.equals("/transit/rt/pdx/vehicles.pb"))
    {
      final byte[] feed;
      synchronized (TransitRoutes.class)
      {
        feed = gzip(live(path.endsWith("vehicles.pb")));
      }
      final String etag = "\"" + HexFormat.of().formatHex(digest(feed)).substring(0, 16) + "\"";
      exchange.getResponseHeaders().set("ETag", etag);
      if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
        StandInServer.send(exchange, 304, "application/octet-stream", new byte[0]);
      else
        StandInServer.send(exchange, 200, "application/octet-stream", feed);
    }
    else
      StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
  }

  private static String index(byte[] pack) throws IOException
  {
    return "{\"packs\":[{\"id\":\"pdx\",\"name\":\"Rose City Transit\",\"attribution\":\"Rose City Transit"
        + " timetables\",\"url\":\"/transit/pdx.bin.gz\",\"sha256\":\"" + HexFormat.of().formatHex(digest(pack))
        + "\",\"version\":\"2026.12\",\"size\":" + pack.length + ",\"valid_to\":\"" + sValidTo
        + "\",\"tz\":\"" + ZONE + "\",\"bbox\":[45.45,-122.75,45.6,-122.6],\"rt\":{\"trip_updates\":"
        + "\"/transit/rt/pdx/trip_updates.pb\",\"vehicles\":\"/transit/rt/pdx/vehicles.pb\"}}]}";
  }

  /** Each line's trips both ways, every ten minutes all day (the way back five minutes later), two
   * minutes between stops. */
  private static String timetable()
  {
    final StringBuilder sb = new StringBuilder("tz\t" + ZONE + "\n");
    for (String[] line : LINES)
      for (int i = 7; i < line.length; i += 4)
        sb.append("stop\t").append(line[i]).append('\t').append(line[i + 1]).append('\t')
          .append(line[i + 2]).append('\t').append(line[i + 3]).append('\n');
    for (String[] line : LINES)
    {
      sb.append("route\t").append(line[0]).append('\t').append(line[1]).append('\t').append(line[2])
        .append('\t').append(line[3]).append('\t').append(line[4]).append('\n');
      final int stops = (line.length - 7) / 4;
      for (int slot = 0; slot < 24 * 3600; slot += 600)
        for (int way = 0; way < 2; way++)
        {
          final int start = slot + 300 * way;
          sb.append("trip\t").append(line[0]).append(way).append('-').append(start).append('\t')
            .append(line[0]).append('\t').append(line[5 + way]).append('\t');
          for (int s = 0; s < stops; s++)
          {
            final int stop = way == 0 ? s : stops - 1 - s;
            sb.append(s > 0 ? "," : "").append(line[7 + 4 * stop]).append(':').append(start + 120 * s);
          }
          sb.append('\n');
        }
    }
    return sb.toString();
  }

  /** A GTFS-realtime FeedMessage of trip updates or vehicle positions for the trips around now. */
  private static byte[] live(boolean vehicles) throws IOException
  {
    final ZonedDateTime now = ZonedDateTime.now(ZoneId.of(ZONE));
    final int time = now.toLocalTime().toSecondOfDay();
    final List<byte[]> entities = new ArrayList<>();
    for (String[] line : LINES)
    {
      final int stops = (line.length - 7) / 4;
      final int delay = sDelays.getOrDefault(line[0], 0);
      for (int slot = 0; slot < 24 * 3600; slot += 600)
        for (int way = 0; way < 2; way++)
        {
          final int start = slot + 300 * way;
          final String tripId = line[0] + way + "-" + start;
          final byte[] descriptor = message(o -> {
            o.writeString(1, tripId);
            o.writeString(5, line[0]);
          });
          final double ridden = (time - start - delay) / 120.0;
          if (!vehicles && Math.abs(time - start) <= 3600)
            entities.add(message(o -> {
              o.writeString(1, tripId);
              o.writeByteArray(3, message(u -> {
                u.writeByteArray(1, descriptor);
                u.writeInt32(5, delay);
              }));
            }));
          else if (vehicles && ridden >= 0 && ridden <= stops - 1)
          {
            final int from = way == 0 ? (int) ridden : stops - 1 - (int) ridden;
            final int to = Math.max(0, Math.min(stops - 1, way == 0 ? from + 1 : from - 1));
            final double part = ridden - Math.floor(ridden);
            final double lat = at(line, from, 2) + (at(line, to, 2) - at(line, from, 2)) * part;
            final double lon = at(line, from, 3) + (at(line, to, 3) - at(line, from, 3)) * part;
            entities.add(message(o -> {
              o.writeString(1, "v" + tripId);
              o.writeByteArray(4, message(v -> {
                v.writeByteArray(1, descriptor);
                v.writeByteArray(2, message(p -> {
                  p.writeFloat(1, (float) lat);
                  p.writeFloat(2, (float) lon);
                }));
              }));
            }));
          }
        }
    }
    return message(f -> {
      f.writeByteArray(1, message(h -> {
        h.writeString(1, "2.0");
        h.writeUInt64(3, now.toEpochSecond());
      }));
      for (byte[] entity : entities)
        f.writeByteArray(2, entity);
    });
  }

  /** Field {@code field} (2 lat, 3 lon) of the line's stop {@code stop}. */
  private static double at(String[] line, int stop, int field)
  {
    return Double.parseDouble(line[7 + 4 * stop + field]);
  }

  private interface Fields
  {
    void write(CodedOutputStream out) throws IOException;
  }

  private static byte[] message(Fields fields) throws IOException
  {
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    final CodedOutputStream out = CodedOutputStream.newInstance(bos);
    fields.write(out);
    out.flush();
    return bos.toByteArray();
  }

  private static byte[] sign(String index) throws IOException
  {
    try
    {
      final Signature signer = Signature.getInstance("SHA256withECDSA");
      indexKey();
      signer.initSign(sKeys.getPrivate());
      signer.update(index.getBytes(StandardCharsets.UTF_8));
      return signer.sign();
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e);
    }
  }

  private static byte[] gzip(byte[] data) throws IOException
  {
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(bos))
    {
      out.write(data);
    }
    return bos.toByteArray();
  }

  private static byte[] digest(byte[] data) throws IOException
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(data);
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e);
    }
  }
}
