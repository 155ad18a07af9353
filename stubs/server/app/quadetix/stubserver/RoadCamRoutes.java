/*
 * Stand-in for the road-camera image server on cams.example: the cameras are the map's road
 * cameras (SearchData places whose detail is their image URL here). It serves each camera's image
 * directly (Last-Modified is its capture time), the per-route snapshot index and its RGB1 bundles
 * of full-size and thumbnail frames (a new generation every 30 s), and live frames (X-Captured)
 * for the cameras of routes that stream (I5). Frames are drawn here, different each generation; a
 * camera of a frozen feed (LAG_S) was captured minutes before it is served.
 */
package app.quadetix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.quadetix.natives.SearchData;

public final class RoadCamRoutes
{
  static final long EVERY_S = 30;
  /** Seconds between capture and serving, per camera path; 5 for the rest. */
  public static final Map<String, Long> LAG_S = new TreeMap<>(Map.of("/cams/img/US30/oak-west.jpg", 480L));

  private RoadCamRoutes() {}

  public static void register(StandInServer server)
  {
    server.handle("cams.example", "/cams/", RoadCamRoutes::serve);
  }

  /** The cameras the map holds on this server: path to name. */
  static Map<String, String> cams()
  {
    final Map<String, String> out = new TreeMap<>();
    for (SearchData.Place p : SearchData.sMap)
      if ("man_made-surveillance".equals(p.type) && p.detail.startsWith("https://cams.example/cams/img/"))
        out.put(p.detail.substring("https://cams.example".length()), p.name);
    return out;
  }

  static String route(String path)
  {
    return path.split("/")[3];
  }

  static long lag(String path)
  {
    return LAG_S.getOrDefault(path, 5L);
  }

  private static void serve(HttpExchange ex) throws IOException
  {
    final String path = ex.getRequestURI().getPath();
    final Map<String, String> cams = cams();
    final long now = System.currentTimeMillis();
    final long gen = now / 1000 / EVERY_S;
    try
    {
      if (path.startsWith("/cams/img/") && cams.containsKey(path))
      {
        final long captured = now - lag(path) * 1000;
        ex.getResponseHeaders().set("Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(captured).atZone(ZoneOffset.UTC)));
        StandInServer.send(ex, 200, "image/jpeg", frame(path, captured / 1000, 640, 360));
      }
      else if (path.startsWith("/cams/live/v1/cams/img/") && cams.containsKey(path.substring(13))
               && route(path.substring(13)).equals("I5"))
      {
        final long captured = now - 1000;
        ex.getResponseHeaders().set("X-Captured", String.valueOf(captured));
        StandInServer.send(ex, 200, "image/jpeg", frame(path.substring(13), captured / 1000, 640, 360));
      }
      else if (path.startsWith("/cams/snap/v1/idx/") && path.endsWith(".json"))
      {
        final String route = path.substring(18, path.length() - 5);
        final JSONObject index = new JSONObject();
        for (String cam : cams.keySet())
          if (route(cam).equals(route))
            index.put(cam, route.toLowerCase() + "/" + gen + (route.equals("I5") ? "/L" : ""));
        sendTagged(ex, String.valueOf(gen), "application/json",
                   new JSONObject().put("every", EVERY_S).put("cams", index).toString().getBytes(StandardCharsets.UTF_8));
      }
      else if (path.startsWith("/cams/snap/v1/f/") && path.endsWith(".bin"))
      {
        final String[] name = path.substring(16, path.length() - 4).split("_g");
        final long g = Long.parseLong(name[1]);
        if (g > gen)
          StandInServer.send(ex, 404, "text/plain", new byte[0]);
        else
          sendTagged(ex, String.valueOf(g), "application/octet-stream", bundle(cams, name[0], g, 640, 360));
      }
      else if (path.startsWith("/cams/snap/v1/t/") && path.endsWith(".bin"))
        sendTagged(ex, String.valueOf(gen), "application/octet-stream",
                   bundle(cams, path.substring(16, path.length() - 4), gen, 160, 120));
      else
        StandInServer.send(ex, 404, "text/plain", "no camera".getBytes(StandardCharsets.UTF_8));
    }
    catch (JSONException | RuntimeException e)
    {
      StandInServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** 304 when the client holds this tag, else the body with it. */
  private static void sendTagged(HttpExchange ex, String tag, String type, byte[] body) throws IOException
  {
    final String etag = "\"" + tag + "\"";
    ex.getResponseHeaders().set("ETag", etag);
    if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match")))
      StandInServer.send(ex, 304, type, new byte[0]);
    else
      StandInServer.send(ex, 200, type, body);
  }

  /** A camera's frame as captured at {@code captured} (epoch s). */
  static byte[] frame(String path, long captured, int w, int h) throws IOException
  {
    return ImageRoutes.image(path + "@" + captured / EVERY_S, w, h, "jpg");
  }

  /** "RGB1", the header's length (big-endian), the JSON header {generated, cams[[path, captured, offset, length]]}, the frames. */
  static byte[] bundle(Map<String, String> cams, String name, long gen, int w, int h) throws IOException, JSONException
  {
    final ByteArrayOutputStream bodies = new ByteArrayOutputStream();
    final JSONArray entries = new JSONArray();
    for (String cam : cams.keySet())
      if (route(cam).equalsIgnoreCase(name))
      {
        final long captured = gen * EVERY_S - lag(cam);
        final byte[] jpeg = frame(cam, captured, w, h);
        entries.put(new JSONArray().put(cam).put(captured).put(bodies.size()).put(jpeg.length));
        bodies.write(jpeg);
      }
    final byte[] header = new JSONObject().put("generated", gen * EVERY_S).put("cams", entries).toString()
        .getBytes(StandardCharsets.UTF_8);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("RGB1".getBytes(StandardCharsets.US_ASCII));
    out.write(ByteBuffer.allocate(4).putInt(header.length).array());
    out.write(header);
    bodies.writeTo(out);
    return out.toByteArray();
  }
}
