/*
 * Stand-in for the map data server (maps-data.example): the maps of the regions the core can
 * download (a file of each map's size, which the map-download stand-in fetches), and the indexes
 * of the address and place packs, with each state's packed size. Its regions are the states and
 * provinces RoadReady offers; their sizes are made from their ids.
 */
package app.quadetix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.quadetix.roadgoose.RoadReadyPlan;

public final class MapsDataRoutes
{
  public static final String HOST = "maps-data.example";
  /** Maps the server fails to send, as a test asks. */
  public static final Set<String> sBroken = ConcurrentHashMap.newKeySet();

  private MapsDataRoutes() {}

  public static void register(StandInServer server)
  {
    server.handle(HOST, "/addresses/v1/index.json", e -> index(e, "state", 4));
    server.handle(HOST, "/places/v1/index.json", e -> index(e, "region", 8));
    server.handle(HOST, "/maps/v1/", MapsDataRoutes::map);
  }

  /** A region's map size: 1 to 4 MB. */
  public static long mapBytes(String id)
  {
    return 1_000_000L + Math.floorMod(id.hashCode(), 3_000_000);
  }

  /** Each state's pack, a part of its map's size, under the name the index gives it. */
  private static void index(HttpExchange exchange, String key, int part) throws IOException
  {
    final JSONArray regions = new JSONArray();
    try
    {
      for (String id : RoadReadyPlan.pickable())
        regions.put(new JSONObject().put(key, id.substring(id.indexOf('_') + 1)).put("gzip_bytes", mapBytes(id) / part));
      StandInServer.send(exchange, 200, "application/json",
                         new JSONObject().put("regions", regions).toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (JSONException e)
    {
      throw new IOException(e);
    }
  }

  /** /maps/v1/{id}.mwm: the region's map, streamed. */
  private static void map(HttpExchange exchange) throws IOException
  {
    final String path = exchange.getRequestURI().getPath();
    final String id = URLDecoder.decode(path.substring("/maps/v1/".length()).replaceFirst("\\.mwm$", ""),
                                        StandardCharsets.UTF_8);
    if (!RoadReadyPlan.pickable().contains(id) || sBroken.contains(id))
    {
      StandInServer.send(exchange, sBroken.contains(id) ? 500 : 404, "text/plain", new byte[0]);
      return;
    }
    final long size = mapBytes(id);
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, size);
    final byte[] chunk = new byte[65536];
    try (OutputStream out = exchange.getResponseBody())
    {
      for (long left = size; left > 0; left -= chunk.length)
        out.write(chunk, 0, (int) Math.min(chunk.length, left));
    }
  }
}
