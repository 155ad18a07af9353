package app.quadetix.roadgoose.transit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.quadetix.R;
import app.quadetix.roadgoose.car.RouteExtras;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.log.Logger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transit directions, provided to the routing dispatcher as a {@code RoutingController.TransitPlanner}:
 * every routing request offers the two endpoints here first, and the transit branch — signed pack on
 * demand, the router, the transit panel — runs off the UI thread.
 *
 * <p>When there is no covering pack or planning fails, the request falls back to regular route
 * planning. A pack whose service calendar has expired is reported to the user before falling back.
 */
public final class TransitPlanner implements RoutingController.TransitPlanner
{
  public static final String TAG = "TransitPlanner";

  /** Whether the last transit plan fell back with a note shown to the user. */
  public static boolean sNoteShown;

  // the planner of the current activity, if any
  @Nullable
  public static TransitPlanner sCurrent;

  public static void attach(@NonNull AppCompatActivity activity)
  {
    // Replaces any earlier planner. sCurrent always holds the one registered with the dispatcher.
    RoutingController.setTransitPlanner(sCurrent = new TransitPlanner(activity));
  }

  public static void detach()
  {
    // Runs before sCurrent is cleared, since closeSheet goes through sCurrent.
    closeSheet();
    sCurrent = null;
    RoutingController.setTransitPlanner(null);
  }

  public static void closeSheet()
  {
    if (sCurrent != null)
    {
      sCurrent.stopLive();
      sCurrent.mSheet.close();
    }
  }

  /**
   * Departures near a point, from a pack already stored locally. Runs off the main thread;
   * {@code done} gets the core's departures object (plus a {@code "tz"} key) or null.
   */
  public static void departures(@NonNull Context context, double lat, double lon, int limit,
                                @NonNull Consumer<JSONObject> done)
  {
    // The application context keeps the background task from holding the caller's activity.
    final TransitPacks packs = new TransitPacks(context.getApplicationContext());
    final Handler main = new Handler(Looper.getMainLooper());
    // sExecutor is single-threaded. Every use of sCore and the live state goes through it, so
    // these statics are not touched concurrently.
    sExecutor.execute(() -> {
      JSONObject result = null;
      try
      {
        final TransitPacks.Pack pack = packs.cachedPack(lat, lon);
        if (pack != null)
        {
          open(packs.localFile(pack));
          // refresh live data if it is older than 30 s
          if (System.currentTimeMillis() - sLiveAtMs > 30_000)
            refreshLive(pack);
          result = new JSONObject(sCore.departures(lat, lon, limit,
                                                   System.currentTimeMillis() / 1000, 6));
          // an answer without stops is no answer
          final JSONArray stops = result.optJSONArray("stops");
          if (stops == null || stops.length() == 0)
            result = null;
          else
            // times are to be shown in the feed's own zone
            result.put("tz", pack.timeZone.getID());
        }
      }
      catch (Exception e)
      {
        Logger.e(TAG, "transit departures failed", e);
      }
      final JSONObject r = result;
      // done always runs on the main thread, with null for no pack, no stops or any failure.
      main.post(() -> done.accept(r));
    });
  }

  // Core handle, kept open for the pack it was opened on.
  @Nullable
  public static app.quadetix.roadgoose.transit.TransitCore sCore;
  @Nullable
  public static String sCorePath;
  // live state of the open handle: ETags of the feeds, the last refresh time and the latest vehicles
  public static final String[] sEtagTrips = new String[1], sEtagVehicles = new String[1];
  public static long sLiveAtMs; // 0 = never refreshed
  @Nullable
  public static JSONArray sVehicles;

  public static void open(File packFile)
  {
    // The same pack file keeps the handle and its ETags and vehicles. Any other file replaces it.
    if (sCore != null && packFile.getPath().equals(sCorePath))
      return;
    if (sCore != null)
    {
      sCore.close();
      sCore = null;
      sCorePath = null;
    }
    sCore = new app.quadetix.roadgoose.transit.TransitCore(packFile.getPath());
    sCorePath = packFile.getPath();
    // a fresh handle has seen no live data yet
    sEtagTrips[0] = sEtagVehicles[0] = null;
    sLiveAtMs = 0;
    sVehicles = null;
  }

  /** Refresh trips and vehicles onto the open handle when the pack has live feeds. Failures are
    * quiet: stale live data degrades to the timetable, it must never fail a plan. */
  public static void refreshLive(TransitPacks.Pack pack)
  {
    // Without a trip-updates feed nothing is fetched, including vehicles.
    if (pack.rtTripUpdates == null || sCore == null)
      return;
    final long now = System.currentTimeMillis() / 1000;
    try
    {
      final byte[] trips = TransitPacks.fetchLive(pack.rtTripUpdates, sEtagTrips);
      if (trips != null)
        sCore.rtTripUpdates(trips, now);
      if (pack.rtVehicles != null)
      {
        final byte[] raw = TransitPacks.fetchLive(pack.rtVehicles, sEtagVehicles);
        if (raw != null)
          sVehicles = new JSONObject(sCore.rtVehicles(raw, now)).optJSONArray("vehicles");
      }
      // Reached only if every fetch succeeded. After a failure sLiveAtMs stays old, so the next
      // departures call retries.
      sLiveAtMs = System.currentTimeMillis();
    }
    catch (Exception e)
    {
      // logged for diagnosis, not shown to the user
      Logger.w(TAG, "transit live update failed: " + e.getMessage());
    }
  }

  public final TransitPacks mPacks;
  public final AppCompatActivity mActivity;
  public final TransitSheet mSheet;
  public final Handler mMain = new Handler(Looper.getMainLooper());
  public static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

  @Nullable
  public Runnable mLiveTick;
  // number of the current routing request, advanced on every plan and cancel (main thread only)
  private int mRequest;

  public TransitPlanner(@NonNull AppCompatActivity activity)
  {
    mActivity = activity;
    mPacks = new TransitPacks(activity.getApplicationContext());
    mSheet = new TransitSheet(activity);
  }

  @Override
  public boolean plan(@NonNull MapObject from, @NonNull MapObject to)
  {
    sNoteShown = false;
    final double fromLat = from.getLat(), fromLon = from.getLon();
    final double toLat = to.getLat(), toLon = to.getLon();
    final long now = System.currentTimeMillis() / 1000;
    final int request = ++mRequest;

    // Cleared synchronously, before the background work starts.
    app.quadetix.sdk.Framework.nativeClearTransitLines();
    RouteExtras.hide(mActivity);

    sExecutor.execute(() -> {
      try
      {
        // May block on the network, which is why it runs on sExecutor.
        final TransitPacks.Pack pack = mPacks.find(fromLat, fromLon, toLat, toLon);
        if (pack == null)
        {
          mMain.post(() -> {
            if (request == mRequest)
              fallBack(null);
          });
          return;
        }
        if (pack.expired())
        {
          mMain.post(() -> {
            if (request == mRequest)
              fallBack(mActivity.getString(R.string.transit_out_of_date, pack.name));
          });
          return;
        }

        mMain.post(() -> {
          if (request == mRequest)
            mSheet.showLoading(pack.name);
        });
        // A checksum mismatch or storage failure throws into the catch below and falls back with
        // the "unavailable" note.
        open(mPacks.file(pack)); // may download
        refreshLive(pack);
        // departures within the next hour, up to 1000
        final JSONObject journeys = new JSONObject(jsonOrEmpty(
            sCore.route(fromLat, fromLon, toLat, toLon, now, 3600, 1000)));
        // Snapshot taken on the executor thread and handed to the main thread.
        final JSONArray vehicles = sVehicles;
        mMain.post(() -> {
          if (request != mRequest)
            return;
          mSheet.showResults(journeys, pack, vehicles, false);
          startLive(pack, fromLat, fromLon, toLat, toLon);
        });
      }
      catch (Exception e)
      {
        Logger.e(TAG, "transit planning failed", e);
        mMain.post(() -> {
          if (request == mRequest)
            fallBack(mActivity.getString(R.string.transit_unavailable));
        });
      }
    });
    // Always true: the request is taken by the transit branch, and fallBack re-enters the
    // dispatcher later if needed.
    return true;
  }

  /** An empty or missing answer from the core reads as no journeys. */
  public static String jsonOrEmpty(@Nullable String json)
  {
    // Null or "" both become an empty journeys list.
    return json != null && !json.isEmpty() ? json : "{\"journeys\":[]}";
  }

  @Override
  public void cancel()
  {
    mRequest++;
    stopLive();
    mSheet.close();
  }

  /** Live refresh: while the sheet is shown, poll the feeds every 30 s and re-render in place. */
  public final void startLive(@NonNull TransitPacks.Pack pack, double fromLat, double fromLon,
                              double toLat, double toLon)
  {
    stopLive();
    if (pack.rtTripUpdates == null)
      return; // timetable only: nothing to refresh
    mLiveTick = new Runnable()
    {
      @Override
      public void run()
      {
        // Runs on the main thread. Once the sheet is gone the poll ends itself.
        if (!mSheet.isShown())
        {
          stopLive();
          return;
        }
        sExecutor.execute(() -> {
          try
          {
            open(mPacks.localFile(pack));
            refreshLive(pack);
            final long now = System.currentTimeMillis() / 1000;
            final JSONObject journeys = new JSONObject(jsonOrEmpty(
                sCore.route(fromLat, fromLon, toLat, toLon, now, 3600, 1000)));
            final JSONArray vehicles = sVehicles;
            mMain.post(() -> {
              // only if this poll is still the current one
              if (mLiveTick == this && mSheet.isShown())
                mSheet.showResults(journeys, pack, vehicles, true);
            });
          }
          catch (Exception e)
          {
            Logger.w(TAG, "transit live refresh failed: " + e.getMessage());
          }
        });
        // The next tick is scheduled at once, not after this refresh completes.
        mMain.postDelayed(this, 30_000);
      }
    };
    // The first poll comes 30 s after the initial results.
    mMain.postDelayed(mLiveTick, 30_000);
  }

  public final void stopLive()
  {
    if (mLiveTick != null)
      mMain.removeCallbacks(mLiveTick);
    mLiveTick = null;
  }

  /** Re-enter the dispatcher without transit: the transit branch is bypassed for the duration of one call. */
  public final void fallBack(@Nullable String note)
  {
    mSheet.close();
    // Set before re-entering the dispatcher, so it already holds during checkAndBuildRoute.
    sNoteShown = note != null;
    // Without this, checkAndBuildRoute would hand the request straight back to plan(). The finally
    // block restores the planner even if the rebuild throws.
    RoutingController.setTransitPlanner(null);
    try
    {
      RoutingController.get().checkAndBuildRoute();
    }
    finally
    {
      RoutingController.setTransitPlanner(sCurrent);
    }
    if (note != null)
      Toast.makeText(mActivity, note, Toast.LENGTH_LONG).show();
  }
}
