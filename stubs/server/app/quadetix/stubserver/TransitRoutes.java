/*
 * Stand-in for the transit data on maps.example: a signed index of transit packs and the packs it
 * lists. The pack is a small timetable this class writes (a bus line and a tram line that cross at
 * one stop, a trip every ten minutes all day), gzipped; the index lists it with its
 * SHA-256, size, zone, bbox and valid_to, and is signed with an EC key made for the run, which the
 * core's stand-in pins. The pack's text format, one record a line, tab-separated:
 *   tz <zone id> | stop <id> <name> <lat> <lon> | route <id> <name> <mode> <color> <text color>
 *   | trip <id> <route id> <headsign> <stop id>:<seconds after local midnight>,...
 */
package app.quadetix.stubserver;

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
import java.time.ZoneOffset;
import java.util.HexFormat;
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
    else
      StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
  }

  private static String index(byte[] pack) throws IOException
  {
    return "{\"packs\":[{\"id\":\"pdx\",\"name\":\"Rose City Transit\",\"attribution\":\"Rose City Transit"
        + " timetables\",\"url\":\"/transit/pdx.bin.gz\",\"sha256\":\"" + HexFormat.of().formatHex(digest(pack))
        + "\",\"version\":\"2026.12\",\"size\":" + pack.length + ",\"valid_to\":\"" + sValidTo
        + "\",\"tz\":\"" + ZONE + "\",\"bbox\":[45.45,-122.75,45.6,-122.6]}]}";
  }

  /** Each line's trips both ways, every ten minutes all day, two minutes between stops. */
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
      for (int start = 0; start < 24 * 3600; start += 600)
        for (int way = 0; way < 2; way++)
        {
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
