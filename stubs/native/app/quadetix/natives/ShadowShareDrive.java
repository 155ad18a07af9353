/*
 * Stand-in for the native core's share engine (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.convoy.ShareDrive. It shares a drive through the relay stand-in
 * (ShareDriveRoutes): a share lasts the 1-12 hours asked for, its link carries the relay's watch
 * token, the sharer's fixes from LocationHelper go to the relay with the destination and ETA of
 * the route followed, and the viewers come back. A watcher joins by link and reads the sharer's
 * place every few seconds. Events reach the listener as JSON on the main thread.
 */
package app.quadetix.natives;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.convoy.ShareDrive;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.stubserver.ShareDriveRoutes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Implements(ShareDrive.class)
public class ShadowShareDrive
{
  static final String WATCH_LINK = "liveroad://drive/watch#";
  static final String WEB_LINK = "https://maps-app.example/d/#";
  /** How often the sharer and a watcher ask the relay for news. */
  static final long POLL_MS = 5000;
  /** A position older than this is shown as last seen. */
  static final long STALE_S = 60;

  private static Handler sMain = new Handler(Looper.getMainLooper());
  @Nullable
  private static ShareDrive.Listener sListener;
  private static boolean sPersistent;
  private static String sShareName = "";

  // Sharing: the relay's owner key and watch token, the end, the viewers.
  private static boolean sStartingShare, sSharing;
  private static String sKey = "", sToken = "";
  private static long sExpiresMs;
  private static JSONArray sViewers = new JSONArray();

  // Watching: the phase, the link's token, our viewer id, what the relay last said.
  private static boolean sStartingWatch;
  private static String sPhase = "none", sWatchToken = "", sNodeId = "", sEndedReason = "";
  private static JSONObject sView = new JSONObject();

  private static final LocationListener sFixes = new LocationListener()
  {
    @Override
    public void onLocationUpdated(@NonNull Location location)
    {
      sendPosition(location);
    }
  };
  private static final Runnable sOwnerPoll = ShadowShareDrive::pollOwner;
  private static final Runnable sExpiry = () -> endSharing("expired");
  private static final Runnable sWatchPoll = ShadowShareDrive::pollWatch;

  /** A new process: the engine forgets its shares (the relay keeps them). */
  public static void reset()
  {
    sMain.removeCallbacksAndMessages(null);
    sMain = new Handler(Looper.getMainLooper());
    sListener = null;
    sPersistent = false;
    sShareName = "";
    clearSharing();
    clearWatching("none");
  }

  @Implementation
  protected static void nativeSetListener(ShareDrive.Listener listener)
  {
    sListener = listener;
  }

  @Implementation
  protected static void nativeSetPersistent(boolean persistent)
  {
    sPersistent = persistent;
  }

  @Implementation
  protected static boolean nativeStartSharing(String name, long durationSeconds)
  {
    final String n = name == null ? "" : name.trim();
    if (sStartingShare || sSharing || n.isEmpty() || n.length() > 32
        || durationSeconds < 3600 || durationSeconds > 12 * 3600)
      return false;
    sShareName = n;
    sStartingShare = true;
    emit("changed", null);
    sMain.post(() -> {
      // Stopped before the relay was asked.
      if (!sStartingShare)
        return;
      final JSONObject r = call("start", obj("name", n, "duration_s", durationSeconds));
      sStartingShare = false;
      if (r.has("error"))
        emit("start_failed", obj("error", r.optString("error")));
      else
        becomeActive(r);
    });
    return true;
  }

  @Implementation
  protected static void nativeNewLink()
  {
    if (sSharing)
      ownerCall("link", obj("key", sKey), true);
  }

  @Implementation
  protected static void nativeStopSharing()
  {
    if (sSharing)
      call("stop", obj("key", sKey));
    if (sSharing || sStartingShare)
      endSharing("stopped");
  }

  @Implementation
  protected static boolean nativeIsSharing()
  {
    return sSharing || sStartingShare;
  }

  @Implementation
  protected static void nativeRemoveViewer(String viewerId)
  {
    if (sSharing)
      ownerCall("remove", obj("key", sKey, "node_id", viewerId), false);
  }

  @Implementation
  protected static String nativeGetShareName()
  {
    return sShareName;
  }

  /** A saved share: who shares, the relay's owner key and when it ends. */
  @Implementation
  protected static byte[] nativeExportState()
  {
    if (!sSharing)
      return null;
    return obj("name", sShareName, "key", sKey, "expires_ms", sExpiresMs).toString()
        .getBytes(StandardCharsets.UTF_8);
  }

  /** Takes the share up again when the relay still has it: "changed" if so, else resume_failed. */
  @Implementation
  protected static boolean nativeResume(byte[] state)
  {
    final JSONObject saved;
    try
    {
      saved = new JSONObject(new String(state, StandardCharsets.UTF_8));
    }
    catch (JSONException e)
    {
      return false;
    }
    if (sSharing || sStartingShare || saved.optString("key").isEmpty())
      return false;
    sShareName = saved.optString("name");
    sStartingShare = true;
    sMain.post(() -> {
      if (!sStartingShare)
        return;
      final JSONObject r = call("owner", obj("key", saved.optString("key")));
      sStartingShare = false;
      if (r.has("error") || !r.optString("ended").isEmpty())
        emit("resume_failed", null);
      else
        becomeActive(r);
    });
    return true;
  }

  @Implementation
  protected static boolean nativeWatch(String link, String name)
  {
    final String token = link == null || link.indexOf('#') < 0 ? "" : link.substring(link.indexOf('#') + 1);
    final String n = name == null ? "" : name.trim();
    if (!token.matches("[A-Za-z0-9_-]{22}") || n.isEmpty() || n.length() > 32)
      return false;
    if (!"none".equals(sPhase))
      nativeStopWatching();
    sStartingWatch = true;
    sPhase = "waiting";
    sWatchToken = token;
    emit("changed", null);
    sMain.post(() -> {
      // Cancelled, or another link taken, before the relay was asked.
      if (!sStartingWatch || !token.equals(sWatchToken))
        return;
      final JSONObject r = call("watch", obj("token", token, "name", n));
      sStartingWatch = false;
      if (r.has("error"))
      {
        clearWatching("none");
        emit("watch_failed", obj("error", r.optString("error")));
        return;
      }
      sNodeId = r.optString("node_id");
      sPhase = "watching";
      sView = r;
      emit("changed", null);
      sMain.postDelayed(sWatchPoll, POLL_MS);
    });
    return true;
  }

  @Implementation
  protected static void nativeStopWatching()
  {
    if (!sNodeId.isEmpty() && "watching".equals(sPhase))
      call("leave", obj("token", sWatchToken, "node_id", sNodeId));
    clearWatching("none");
    emit("changed", null);
  }

  @Implementation
  protected static String nativeGetStateJson()
  {
    final JSONObject sharing = obj("active", sSharing, "expires", sExpiresMs / 1000,
                                   "link", sSharing ? WATCH_LINK + sToken : "",
                                   "web_link", sSharing ? WEB_LINK + sToken : "", "viewers", sViewers);
    final boolean hasPosition = sView.optBoolean("has_position");
    final long ageS = Math.max(0, (ShareDriveRoutes.nowMs() - sView.optLong("fix_ms")) / 1000);
    final String dest = sView.optString("dest");
    final int eta = sView.optInt("eta_min", -1);
    final JSONObject watching = obj("phase", sPhase, "sharer_name", sView.optString("sharer_name"),
                                    "destination", dest.isEmpty() ? JSONObject.NULL : obj("name", dest),
                                    "eta_min", eta < 0 ? JSONObject.NULL : eta,
                                    "has_position", hasPosition, "stale", hasPosition && ageS > STALE_S,
                                    "age_s", hasPosition ? ageS : 0, "lat", sView.optDouble("lat", 0),
                                    "lon", sView.optDouble("lon", 0),
                                    "expires", sView.optLong("expires_ms") / 1000,
                                    "ended_reason", sEndedReason);
    return obj("starting_share", sStartingShare, "starting_watch", sStartingWatch,
               "sharing", sharing, "watching", watching).toString();
  }

  /* ------------------------------ sharing ------------------------------ */

  private static void becomeActive(JSONObject owner)
  {
    sSharing = true;
    sKey = owner.optString("key");
    readOwner(owner);
    sExpiresMs = owner.optLong("expires_ms");
    sMain.postDelayed(sExpiry, Math.max(0, sExpiresMs - ShareDriveRoutes.nowMs()));
    sMain.postDelayed(sOwnerPoll, POLL_MS);
    emit("changed", null);
    if (sPersistent)
      emit("persist", null);
    // The helper hands over its last fix at once, then each new one.
    MwmApplication.sInstance.getLocationHelper().addListener(sFixes);
  }

  /** Takes the token and viewers the relay names; true when the viewers changed. */
  private static boolean readOwner(JSONObject owner)
  {
    sToken = owner.optString("token");
    final JSONArray viewers = owner.optJSONArray("viewers");
    final boolean changed = viewers != null && !viewers.toString().equals(sViewers.toString());
    if (viewers != null)
      sViewers = viewers;
    return changed;
  }

  /** An owner call; the share ends if the relay says it has. */
  private static void ownerCall(String op, JSONObject body, boolean persist)
  {
    final JSONObject r = call(op, body);
    if (r.has("error"))
      return;
    if (!r.optString("ended").isEmpty())
    {
      endSharing(r.optString("ended").equals("host_ended") ? "stopped" : r.optString("ended"));
      return;
    }
    if (readOwner(r) || persist)
      emit("changed", null);
    if (persist && sPersistent)
      emit("persist", null);
  }

  private static void pollOwner()
  {
    if (!sSharing)
      return;
    ownerCall("owner", obj("key", sKey), false);
    if (sSharing)
      sMain.postDelayed(sOwnerPoll, POLL_MS);
  }

  private static void sendPosition(Location location)
  {
    if (!sSharing)
      return;
    final JSONObject body = obj("key", sKey, "lat", location.getLatitude(), "lon", location.getLongitude());
    final RoutingController routing = RoutingController.get();
    if (routing.isNavigating())
    {
      final MapObject end = routing.getEndPoint();
      final RoutingInfo info = routing.getCachedRoutingInfo();
      put(body, "dest", end == null ? "" : end.getTitle());
      if (info != null)
        put(body, "eta_min", (info.totalTimeInSeconds + 59) / 60);
    }
    ownerCall("pos", body, false);
  }

  private static void endSharing(String reason)
  {
    clearSharing();
    emit("share_ended", obj("reason", reason));
  }

  private static void clearSharing()
  {
    sMain.removeCallbacks(sOwnerPoll);
    sMain.removeCallbacks(sExpiry);
    if (MwmApplication.sInstance != null)
      MwmApplication.sInstance.getLocationHelper().removeListener(sFixes);
    sSharing = sStartingShare = false;
    sKey = sToken = "";
    sExpiresMs = 0;
    sViewers = new JSONArray();
  }

  /* ------------------------------ watching ----------------------------- */

  private static void pollWatch()
  {
    if (!"watching".equals(sPhase))
      return;
    final JSONObject r = call("view", obj("token", sWatchToken, "node_id", sNodeId));
    if (r.has("error") && r.optInt("status") != 404)
    {
      // Offline for now: the position grows stale and the next poll tries again.
      emit("changed", null);
      sMain.postDelayed(sWatchPoll, POLL_MS);
      return;
    }
    final String ended = r.has("error") ? "other" : r.optString("ended");
    if (!ended.isEmpty())
    {
      clearWatching("ended");
      sEndedReason = ended;
      emit("watch_ended", obj("reason", ended));
      return;
    }
    sView = r;
    emit("changed", null);
    sMain.postDelayed(sWatchPoll, POLL_MS);
  }

  private static void clearWatching(String phase)
  {
    sMain.removeCallbacks(sWatchPoll);
    sStartingWatch = false;
    sPhase = phase;
    sNodeId = "";
    sEndedReason = "";
    if (!"ended".equals(phase))
      sView = new JSONObject();
  }

  /* ------------------------------- helpers ----------------------------- */

  private static void emit(String type, @Nullable JSONObject fields)
  {
    final JSONObject e = fields == null ? new JSONObject() : fields;
    put(e, "type", type);
    final String json = e.toString();
    sMain.post(() -> {
      if (sListener != null)
        sListener.onShareDriveEvent(json);
    });
  }

  /** One POST to the relay; an "error" (and the HTTP "status") on failure. */
  private static JSONObject call(String op, JSONObject body)
  {
    try
    {
      final HttpURLConnection c = (HttpURLConnection) new URL(
          "https://" + ShareDriveRoutes.HOST + ShareDriveRoutes.PREFIX + op).openConnection();
      c.setConnectTimeout(5000);
      c.setReadTimeout(5000);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream())
      {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      final int status = c.getResponseCode();
      try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
      {
        final JSONObject r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        return status < 400 ? r : r.put("status", status);
      }
    }
    catch (IOException | JSONException e)
    {
      return obj("error", "offline");
    }
  }

  private static JSONObject obj(Object... keyValues)
  {
    final JSONObject o = new JSONObject();
    for (int i = 0; i < keyValues.length; i += 2)
      put(o, (String) keyValues[i], keyValues[i + 1]);
    return o;
  }

  private static void put(JSONObject o, String key, Object value)
  {
    try
    {
      o.put(key, value);
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
