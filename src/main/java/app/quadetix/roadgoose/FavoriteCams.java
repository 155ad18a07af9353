package app.quadetix.roadgoose;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.Framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local "favourite cams" list: RoadCams the user has starred for quick access, backed by a
 * JSON file in the app's private dir.  Device-local.
 */
public final class FavoriteCams
{
  /**
   * Quarantine copy lives next to it as road_cams_saved.bad.json; writes go through FILE_NAME +
   * ".tmp".
   */
  private static final String FILE_NAME = "road_cams_saved.json";

  /** One saved cam - enough to preview it and to fly the map there.
   * {@code url} is the viewer link it was saved with; {@code title} is frozen at save time;
   * {@code path} is the STABLE identity (see {@link #key}), so favourites are keyed by the
   * path, never the URL. */
  public static final class Cam
  {
    public final String url;
    public final String path;
    public final String title;
    public final double lat;
    public final double lon;

    Cam(@NonNull String url, @NonNull String path, @NonNull String title, double lat, double lon)
    {
      this.url = url;
      this.path = path;
      this.title = title;
      this.lat = lat;
      this.lon = lon;
    }

    /** The cam as a url/name/lat/lon row. */
    @NonNull
    public JSONObject row()
    {
      try
      {
        return new JSONObject().put("url", url).put("name", title).put("lat", lat).put("lon", lon);
      }
      catch (JSONException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }

  @Nullable
  private static List<Cam> sCams;

  @NonNull
  private static File file(@NonNull Context context)
  {
    return new File(context.getFilesDir(), FILE_NAME);
  }

  /** The favourite identity of a viewer URL - its RoadCam path; for a URL without one, the URL
   *  itself. */
  @NonNull
  private static String key(@NonNull String url)
  {
    // Same cam under different viewer URLs maps to one key when pathOf finds a path.
    final String path = RoadCamFrames.pathOf(url);
    return path.isEmpty() ? url : path;
  }

  @NonNull
  public static synchronized List<Cam> all(@NonNull Context context)
  {
    if (sCams == null)
      sCams = load(context);
    // A copy: callers may change it without touching the cached list.
    return new ArrayList<>(sCams);
  }

  static synchronized boolean contains(@NonNull Context context, @NonNull String url)
  {
    final String path = key(url);
    for (Cam cam : all(context))
      if (cam.path.equals(path))
        return true;
    return false;
  }

  /** Adds the cam (URL + current title) when absent, removes it when present.
   *  Returns true when now favourited. */
  static synchronized boolean toggle(@NonNull Context context, @NonNull String url,
                                     @NonNull String title, double lat, double lon)
  {
    // Works on a copy and swaps it in, so sCams is never seen half-edited.
    List<Cam> cams = all(context);
    final String path = key(url);
    boolean added = true;
    for (int i = 0; i < cams.size(); i++)
      if (cams.get(i).path.equals(path))
      {
        cams.remove(i);
        added = false;
        break;
      }
    if (added)
      cams.add(new Cam(url, path, title, lat, lon));
    sCams = cams;
    // The in-memory list keeps the change even when saving fails.
    persist(context);
    return added;
  }

  public static synchronized void remove(@NonNull Context context, @NonNull Cam cam)
  {
    List<Cam> cams = all(context);
    // Matched by path, so any entry with that key goes, whatever URL it was saved with.
    cams.removeIf(c -> c.path.equals(cam.path));
    sCams = cams;
    persist(context);
  }

  @NonNull
  private static List<Cam> load(@NonNull Context context)
  {
    List<Cam> cams = new ArrayList<>();
    File file = file(context);
    // No file yet means an empty list, not an error.
    if (!file.exists())
      return cams;
    try
    {
      final JSONArray arr = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      for (int i = 0; i < arr.length(); i++)
      {
        final JSONObject row = arr.getJSONObject(i);
        // A row missing url, path, lat or lon throws and quarantines the whole file; a missing
        // title becomes "".
        cams.add(new Cam(row.getString("url"), row.getString("path"), row.optString("title"),
                         row.getDouble("lat"), row.getDouble("lon")));
      }
    }
    catch (IOException | JSONException e)
    {
      // Quarantine, don't erase: the unreadable list is moved aside.
      File bad = new File(file.getParentFile(), "road_cams_saved.bad.json");
      android.util.Log.e("FavoriteCams", "unreadable list moved to " + bad.getName() + ": " + e);
      Trace.err("FavoriteCams", e);
      //noinspection ResultOfMethodCallIgnored
      bad.delete(); // keep ONE generation
      //noinspection ResultOfMethodCallIgnored
      file.renameTo(bad);
      // A failure midway may have added rows already; they are dropped so a bad file yields an
      // empty list.
      cams.clear();
    }
    return cams;
  }

  /** Atomic: sync bytes, then move over the old file. */
  private static void persist(@NonNull Context context)
  {
    try
    {
      JSONArray arr = new JSONArray();
      for (Cam cam : sCams)
        arr.put(new JSONObject().put("url", cam.url).put("path", cam.path).put("title", cam.title)
                                .put("lat", cam.lat).put("lon", cam.lon));
      File file = file(context);
      File tmp = new File(file.getParentFile(), FILE_NAME + ".tmp");
      try (FileOutputStream out = new FileOutputStream(tmp))
      {
        out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
        // Bytes reach the disk before the rename, so a crash leaves either the old file or the new
        // one whole.
        out.getFD().sync();
      }
      Files.move(tmp.toPath(), file.toPath(),
                 java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                 java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException | JSONException e)
    {
      android.util.Log.e("FavoriteCams", "cannot save: " + e);
      Trace.err("FavoriteCams", e);
      Toast.makeText(context, R.string.cam_favorite_save_failed, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Drives the little bookmark button every cam popup carries: hidden when no cam image is
   * selected, otherwise shows the saved state and toggles on tap.
   */
  public static void bindStar(@Nullable TextView star, @NonNull String title, double lat, double lon)
  {
    if (star == null)
      return;
    // An empty URL means no cam image is selected.
    final String url = Framework.nativeGetSelectedRoadCamImageUrl();
    if (url.isEmpty())
    {
      star.setVisibility(View.GONE);
      return;
    }
    star.setVisibility(View.VISIBLE);
    final Context context = star.getContext();
    // url, title, lat and lon are fixed at bind time; each tap re-reads the saved state.
    final Runnable redraw = () -> {
      final boolean saved = FavoriteCams.contains(context, url);
      star.setText(saved ? "\u2605  " + context.getString(R.string.cam_favorite_saved)
                         : "\u2606  " + context.getString(R.string.cam_favorite_save));
      star.setContentDescription(context.getString(saved ? R.string.cam_favorite_remove
                                                         : R.string.cam_favorite_save));
    };
    redraw.run();
    star.setOnClickListener(v -> {
      FavoriteCams.toggle(context, url, title, lat, lon);
      redraw.run();
    });
  }
}
