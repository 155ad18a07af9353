/*
 * Stand-in for the share-drive relay (relay.example/drive/), which the native share engine talks
 * to: a sharer opens a share that lasts the hours asked for and gets an owner key and a watch
 * token; watchers join with the token and a name, read the sharer's last position, destination
 * and ETA, and see the share end when the sharer stops, the time runs out, the link is replaced
 * or the sharer removes them. Every call is a POST of a JSON object, answered with JSON.
 */
package app.quadetix.stubserver;

import android.os.SystemClock;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ShareDriveRoutes
{
  public static final String HOST = "relay.example";
  public static final String PREFIX = "/drive/";
  /** Shares last 1 to 12 hours. */
  static final long MIN_S = 3600, MAX_S = 12 * 3600;

  /** Wall time at start; the relay and the engine move with the device's (simulated) clock from there. */
  private static final long BASE_MS = System.currentTimeMillis();
  private static final SecureRandom RANDOM = new SecureRandom();

  private static final class Share
  {
    String key, token, name, ended = "", dest = "";
    long expiresMs, fixMs;
    double lat, lon;
    int etaMin = -1;
    boolean hasPosition;
    final Map<String, String> viewers = new LinkedHashMap<>();
    final Set<String> removed = new HashSet<>();
  }

  private final Map<String, Share> mByKey = new HashMap<>();
  private final Map<String, Share> mByToken = new HashMap<>();
  private int mNextViewer;

  private ShareDriveRoutes() {}

  public static void register(StandInServer server)
  {
    final ShareDriveRoutes relay = new ShareDriveRoutes();
    server.handle(HOST, PREFIX, relay::serve);
  }

  /** The time the relay and the share engine go by. */
  public static long nowMs()
  {
    return BASE_MS + SystemClock.uptimeMillis();
  }

  /** A fresh random token: 16 bytes, 22 characters of base64url. */
  public static String newToken()
  {
    final byte[] b = new byte[16];
    RANDOM.nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  private void serve(HttpExchange exchange) throws IOException
  {
    int status = 400;
    String reply = "{\"error\":\"bad request\"}";
    try
    {
      final JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                                                      StandardCharsets.UTF_8));
      final JSONObject out;
      synchronized (this)
      {
        out = answer(exchange.getRequestURI().getPath().substring(PREFIX.length()), in);
      }
      status = out.has("error") ? out.optInt("status", 400) : 200;
      reply = out.toString();
    }
    catch (JSONException e)
    {
      // A body that is no JSON object: a bad request.
    }
    StandInServer.send(exchange, status, "application/json", reply.getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject answer(String op, JSONObject in) throws JSONException
  {
    if (op.equals("start"))
      return start(in.optString("name"), in.optLong("duration_s"));
    if (op.equals("watch") || op.equals("view") || op.equals("leave"))
      return watcher(op, in);

    final Share s = mByKey.get(in.optString("key"));
    if (s == null)
      return error("no such share").put("status", 404);
    checkExpiry(s);
    switch (op)
    {
      case "stop" ->
      {
        if (s.ended.isEmpty())
          s.ended = "host_ended";
      }
      case "pos" ->
      {
        s.hasPosition = true;
        s.lat = in.optDouble("lat");
        s.lon = in.optDouble("lon");
        s.fixMs = nowMs();
        s.dest = in.optString("dest");
        s.etaMin = in.optInt("eta_min", -1);
      }
      case "link" ->
      {
        // The old link stops working: whoever watched through it is let go.
        if (s.ended.isEmpty())
        {
          s.removed.addAll(s.viewers.keySet());
          s.viewers.clear();
          s.token = newToken();
          mByToken.put(s.token, s);
        }
      }
      case "remove" ->
      {
        final String node = in.optString("node_id");
        if (s.viewers.remove(node) != null)
          s.removed.add(node);
      }
      case "owner" -> {}
      default ->
      {
        return error("unknown call").put("status", 404);
      }
    }
    return owner(s);
  }

  private JSONObject start(String name, long durationS) throws JSONException
  {
    if (name.isEmpty() || name.length() > 32 || durationS < MIN_S || durationS > MAX_S)
      return error("bad share");
    final Share s = new Share();
    s.key = newToken();
    s.token = newToken();
    s.name = name;
    s.expiresMs = nowMs() + durationS * 1000L;
    mByKey.put(s.key, s);
    mByToken.put(s.token, s);
    return owner(s);
  }

  private JSONObject owner(Share s) throws JSONException
  {
    final JSONArray viewers = new JSONArray();
    for (Map.Entry<String, String> v : s.viewers.entrySet())
      viewers.put(new JSONObject().put("node_id", v.getKey()).put("name", v.getValue()));
    return new JSONObject().put("key", s.key).put("token", s.token).put("expires_ms", s.expiresMs)
                           .put("viewers", viewers).put("ended", s.ended);
  }

  private JSONObject watcher(String op, JSONObject in) throws JSONException
  {
    final Share s = mByToken.get(in.optString("token"));
    if (s == null)
      return error("no such drive").put("status", 404);
    checkExpiry(s);
    final String node = in.optString("node_id");
    switch (op)
    {
      case "watch" ->
      {
        final String name = in.optString("name");
        if (name.isEmpty() || name.length() > 32)
          return error("bad name");
        if (!s.ended.isEmpty() || !s.token.equals(in.optString("token")))
          return error("this drive is no longer shared").put("status", 410);
        final String id = "v" + (++mNextViewer);
        s.viewers.put(id, name);
        return view(s, id).put("node_id", id);
      }
      case "leave" ->
      {
        s.viewers.remove(node);
        return new JSONObject();
      }
      default ->
      {
        return view(s, node);
      }
    }
  }

  private static JSONObject view(Share s, String node) throws JSONException
  {
    final String ended = !s.ended.isEmpty() ? s.ended : s.removed.contains(node) ? "removed" : "";
    final JSONObject v = new JSONObject().put("sharer_name", s.name).put("expires_ms", s.expiresMs)
                                         .put("ended", ended).put("has_position", s.hasPosition);
    if (s.hasPosition)
      v.put("lat", s.lat).put("lon", s.lon).put("fix_ms", s.fixMs).put("dest", s.dest)
       .put("eta_min", s.etaMin);
    return v;
  }

  private static void checkExpiry(Share s)
  {
    if (s.ended.isEmpty() && nowMs() >= s.expiresMs)
      s.ended = "expired";
  }

  private static JSONObject error(String text) throws JSONException
  {
    return new JSONObject().put("error", text);
  }
}
