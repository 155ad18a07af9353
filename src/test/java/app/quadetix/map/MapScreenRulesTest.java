/*
 * Robolectric tests of the download list, the download pill and the rule that only intents marked
 * by the app itself may plan a route. Before each test, routing is cancelled, HomeWorkUi is marked
 * uninitialised and the device is put on Wi-Fi, so no state left by an earlier test carries in.
 * Download work runs on ShadowMapManager.sIo; each test waits on an empty task there and then
 * reads the screen.
 */
package app.quadetix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Formatter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.downloader.DownloaderActivity;
import app.quadetix.natives.ShadowMapManager;
import app.quadetix.roadgoose.car.HomeWorkUi;
import app.quadetix.sdk.downloader.MapManager;
import app.quadetix.sdk.mydriving.HomeWork;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.stubserver.MapsDataRoutes;
import app.quadetix.util.IntentNonce;

/** The rules the download list and intents into the map screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenRulesTest
{
  @Before
  public void freshProcess()
  {
    // Without this, a route left planning by another test would make isPlanning true before any
    // intent arrives.
    RoutingController.get().cancel();
    // This lets HomeWorkUi.init set up again for this activity.
    HomeWorkUi.sInit = false;
    MapScreen.wifi();
  }

  @Test
  public void downloadListDownloadsAndRetriesAFailedMap() throws Exception
  {
    final MwmActivity map = Program.start().get();
    map.onDownloadMapsOptionSelected();
    final DownloaderActivity list =
        Robolectric.buildActivity(DownloaderActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
    final View root = list.findViewById(android.R.id.content);

    // Adding Utah to sBroken makes its download fail; removing it lets the retry succeed.
    MapsDataRoutes.sBroken.add("US_Utah");
    // The label must equal the row's first line exactly: the state name, a middle dot, and the
    // map's size from formatShortFileSize.
    MapScreen.click(root, "Utah · " + Formatter.formatShortFileSize(list, MapsDataRoutes.mapBytes("US_Utah")));
    // The empty task waits behind the download work queued on sIo.
    ShadowMapManager.sIo.submit(() -> {}).get();
    assertTrue(MapScreen.text(root).contains("Download failed · tap to retry"));

    MapsDataRoutes.sBroken.remove("US_Utah");
    MapScreen.click(root, "Utah · " + Formatter.formatShortFileSize(list, MapsDataRoutes.mapBytes("US_Utah")));
    ShadowMapManager.sIo.submit(() -> {}).get();
    // The leading newline matches "Downloaded" only at the start of a line, so the earlier
    // "Download failed" text cannot match.
    assertTrue(MapScreen.text(root).contains("\nDownloaded"));
    // The count is 1, so the failed attempt added no downloaded map.
    assertEquals(1, MapManager.nativeGetDownloadedCount());
  }

  @Test
  public void downloadPillShowsWhileAMapLoads() throws Exception
  {
    final MwmActivity map = Program.start().get();
    MapManager.startDownload("US_Vermont");
    final TextView pill = map.findViewById(R.id.download_pill);
    assertEquals(View.VISIBLE, pill.getVisibility());
    ShadowMapManager.sIo.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
    // The pill hides only after the io work ends and the main thread has handled its result.
    assertEquals(View.GONE, pill.getVisibility());
  }

  @Test
  public void routeExtrasCountOnlyOnTheAppsOwnIntents() throws Exception
  {
    final ActivityController<MwmActivity> controller = Program.start();
    final MwmActivity map = controller.get();
    HomeWorkUi.init(map);
    // Slot 0 holds a place named "Home"; the intents below ask for route 0.
    HomeWork.nativeSet(0, 45.50, -122.60, "Home");

    // Another app's intent, bare or with a made-up secret, plans nothing.
    controller.newIntent(new Intent(map, MwmActivity.class).putExtra("rg_home_work_route", 0));
    controller.newIntent(new Intent(map, MwmActivity.class).putExtra("rg_home_work_route", 0)
                             .putExtra(IntentNonce.EXTRA, "guess"));
    assertFalse(RoutingController.get().isPlanning());

    // IntentNonce.mark gives the intent the app's own nonce, so the same extra now starts
    // planning.
    controller.newIntent(IntentNonce.mark(map, new Intent(map, MwmActivity.class)).putExtra("rg_home_work_route", 0));
    assertTrue(RoutingController.get().isPlanning());
  }
}
