/*
 * Stand-in for the native core's map downloader (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.downloader.MapManager. Its world is a root with two countries and
 * their states and provinces (the regions the map data server stand-in holds); a few of them have
 * a box that nativeFindCountry answers from. Downloads fetch the region's map from the server on a
 * worker thread into the core's writable directory, reporting progress and status to the
 * subscribers on the main thread; a map on disk is downloaded.
 */
package app.quadetix.natives;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.roadgoose.RoadReadyPlan;
import app.quadetix.sdk.downloader.CountryItem;
import app.quadetix.sdk.downloader.MapManager;
import app.quadetix.stubserver.MapsDataRoutes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(MapManager.class)
public class ShadowMapManager
{
  static final String ROOT = "Countries";
  static final int DOWNLOADING = 1, FAILED = 4, ON_DISK = 5, NOT_DOWNLOADED = 7;
  /** {id, south, west, north, east}: where the core finds a region from a point. */
  static final Object[][] BOXES = {
      {"US_Oregon", 42.0, -124.6, 46.2, -116.5}, {"US_Washington", 45.5, -124.8, 49.0, -116.9},
      {"US_Idaho", 42.0, -117.2, 49.0, -111.0}, {"US_California", 32.5, -124.4, 42.0, -114.1},
      {"US_Nevada", 35.0, -120.0, 42.0, -114.0}, {"Canada_British Columbia", 49.0, -139.1, 60.0, -114.1},
  };

  /** The downloads run here, one after another. */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
  private static final Handler sMain = new Handler(Looper.getMainLooper());
  private static final Map<Integer, MapManager.StorageCallback> sSubscribers = new ConcurrentHashMap<>();
  /** Downloading or failed regions of this run; the others are on disk or not. */
  private static final Map<String, Integer> sStatus = new ConcurrentHashMap<>();
  private static int sNextSlot;
  private static String sFor;

  /** The statuses of a run with another writable directory (a new install) start afresh. */
  private static synchronized Map<String, Integer> status()
  {
    if (!ShadowQuadeTix.sWritablePath.equals(sFor))
    {
      sStatus.clear();
      sFor = ShadowQuadeTix.sWritablePath;
    }
    return sStatus;
  }

  private static File file(String id)
  {
    return new File(new File(ShadowQuadeTix.sWritablePath, "maps"), id + ".mwm");
  }

  private static String parent(String id)
  {
    return id.startsWith("US_") ? "USA" : id.startsWith("Canada_") ? "Canada" : ROOT;
  }

  @Implementation
  protected static void nativeDownload(String id)
  {
    if (!RoadReadyPlan.pickable().contains(id) || nativeGetStatus(id) == ON_DISK || nativeGetStatus(id) == DOWNLOADING)
      return;
    status().put(id, DOWNLOADING);
    changed(id, DOWNLOADING);
    final File to = file(id);
    sIo.execute(() -> {
      boolean ok = false;
      try
      {
        final HttpURLConnection c = (HttpURLConnection) new URL("https://" + MapsDataRoutes.HOST + "/maps/v1/"
            + URLEncoder.encode(id, StandardCharsets.UTF_8) + ".mwm").openConnection();
        if (c.getResponseCode() == 200)
        {
          to.getParentFile().mkdirs();
          final File part = new File(to.getPath() + ".part");
          final long total = c.getContentLengthLong();
          long done = 0;
          try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part))
          {
            final byte[] buf = new byte[262144];
            for (int n; (n = in.readNBytes(buf, 0, buf.length)) > 0; )
            {
              out.write(buf, 0, n);
              done += n;
              final long now = done;
              sMain.post(() -> sSubscribers.values().forEach(s -> s.onProgress(id, now, total)));
            }
          }
          ok = done == total && part.renameTo(to);
        }
        c.disconnect();
      }
      catch (IOException ignored)
      {
        // A failed download stays failed until it is retried.
      }
      final int result = ok ? ON_DISK : FAILED;
      sMain.post(() -> {
        if (result == ON_DISK)
          status().remove(id);
        else
          status().put(id, FAILED);
        changed(id, result);
      });
    });
  }

  @Implementation
  protected static void nativeRetry(String id)
  {
    nativeDownload(id);
  }

  private static void changed(String id, int newStatus)
  {
    final List<MapManager.StorageCallbackData> data = new ArrayList<>();
    data.add(new MapManager.StorageCallbackData(id, newStatus, true));
    sSubscribers.values().forEach(s -> s.onStatusChanged(data));
  }

  @Implementation
  protected static synchronized int nativeSubscribe(MapManager.StorageCallback callback)
  {
    sSubscribers.put(++sNextSlot, callback);
    return sNextSlot;
  }

  @Implementation
  protected static void nativeUnsubscribe(int slot)
  {
    sSubscribers.remove(slot);
  }

  @Implementation
  protected static int nativeGetStatus(String id)
  {
    if (file(id).isFile())
      return ON_DISK;
    return status().getOrDefault(id, NOT_DOWNLOADED);
  }

  @Implementation
  protected static void nativeGetAttributes(CountryItem item)
  {
    final boolean leaf = RoadReadyPlan.pickable().contains(item.id);
    item.directParentId = ROOT.equals(item.id) ? "" : leaf ? parent(item.id) : ROOT;
    item.childCount = ROOT.equals(item.id) ? 2
        : (int) RoadReadyPlan.pickable().stream().filter(id -> parent(id).equals(item.id)).count();
    item.totalSize = leaf ? MapsDataRoutes.mapBytes(item.id) : 0;
  }

  @Implementation
  protected static int nativeGetDownloadedCount()
  {
    final String[] maps = new File(ShadowQuadeTix.sWritablePath, "maps").list((d, name) -> name.endsWith(".mwm"));
    return maps == null ? 0 : maps.length;
  }

  @Implementation
  protected static boolean nativeIsDownloading()
  {
    return status().containsValue(DOWNLOADING);
  }

  @Implementation
  protected static String nativeFindCountry(double lat, double lon)
  {
    for (Object[] box : BOXES)
      if (lat >= (double) box[1] && lon >= (double) box[2] && lat <= (double) box[3] && lon <= (double) box[4])
        return (String) box[0];
    return "";
  }

  @Implementation
  protected static String nativeGetRoot()
  {
    return ROOT;
  }

  @Implementation
  protected static String nativeGetName(String id)
  {
    if ("USA".equals(id))
      return "United States";
    return id.substring(id.indexOf('_') + 1);
  }

  @Implementation
  protected static boolean nativeHasSpaceToDownloadAmount(long bytes)
  {
    return new File(ShadowQuadeTix.sWritablePath).getUsableSpace() >= bytes;
  }
}
