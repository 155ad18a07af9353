/*
 * Robolectric tests of the first run: the welcome cards, the starter downloads chosen after the
 * first fix, and the offer of a quick tour. Before each test, the Welcome and RoadReady dialogs
 * are forgotten and the device is put on Wi-Fi, so each test starts as a new install. Background
 * work on RoadReady.sIo and ShadowMapManager.sIo is awaited by queuing an empty task and waiting
 * on it, and then the main looper is idled. The tests check that the cards advance only on the
 * expected taps and that the welcome comes back after the screen turns.
 */
package app.quadetix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.natives.ShadowMapManager;
import app.quadetix.roadgoose.RoadReady;
import app.quadetix.roadgoose.Welcome;
import app.quadetix.sdk.downloader.MapManager;
import app.quadetix.stubserver.MapsDataRoutes;

/** The welcome on a new install, then the starter downloads and the tour. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest
{
  @Before
  public void freshProcess()
  {
    Welcome.sShowing = null;
    RoadReady.sShowing = null;
    MapScreen.wifi();
  }

  @Test
  public void welcomeThenStarterDownloadsThenTour() throws Exception
  {
    // Location is granted before the app starts; after the last card, Welcome.sShowing must be
    // null.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    final MwmActivity map = Program.start().get();
    final View welcome = Welcome.sShowing.getWindow().getDecorView();
    MapScreen.click(welcome, "Next");
    MapScreen.click(welcome, "No thanks");
    MapScreen.click(welcome, "Allow location");
    assertNull(Welcome.sShowing);

    // The first fix finds the state; the packs' sizes come from the data server's indexes.
    MapScreen.fix(map, 45.52, -122.68, 0);
    // The empty task waits until RoadReady's lookup of the state has finished, before the ready
    // dialog is read.
    RoadReady.sIo.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
    final View ready = RoadReady.sShowing.getWindow().getDecorView();
    final long oregon = MapsDataRoutes.mapBytes("US_Oregon");
    // The pack's size is the map plus a quarter and an eighth of it, using integer division. For
    // example, 800 bytes gives 800 + 200 + 100 = 1100.
    final String size = Formatter.formatShortFileSize(map, oregon + oregon / 4 + oregon / 8);
    assertTrue(MapScreen.text(ready).contains("Oregon map\nOffline map · " + size));
    // Washington is added to the starter downloads next to Oregon.
    MapScreen.click(ready, "Washington");
    MapScreen.click(ready, "Download");

    ShadowMapManager.sIo.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
    // Both states report the same status after the download, and the count of downloaded maps is
    // 2.
    assertEquals(5, MapManager.nativeGetStatus("US_Oregon"));
    assertEquals(5, MapManager.nativeGetStatus("US_Washington"));
    assertEquals(2, MapManager.nativeGetDownloadedCount());

    assertTrue(MapScreen.dialogText().contains("Quick tour"));
    MapScreen.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Show me");
    shadowOf(Looper.getMainLooper()).idle();
    // Show me starts the tour at the search hint.
    assertTrue(MapScreen.shows(map, "Tap here to search for a place and start a route."));
  }

  @Test
  public void welcomeShowsAgainOnATurnedScreen() throws Exception
  {
    final ActivityController<MwmActivity> map = Program.start();
    // Clearing the recorded dialogs ensures that the welcome read after the screen turns comes
    // from the new activity.
    ShadowDialog.reset();
    // Turned while the welcome is up: the new screen shows it again.
    map.recreate();
    assertTrue(MapScreen.dialogText().contains("Welcome to Roadgoose"));
  }

  @Test
  public void sharingCardWaitsForAnAnswer() throws Exception
  {
    Program.start();
    final View welcome = Welcome.sShowing.getWindow().getDecorView();
    MapScreen.click(welcome, "Next");
    // The sharing card has no Next button; it moves on only after an answer such as Yes, share.
    assertFalse(MapScreen.text(welcome).contains("Next"));
    assertTrue(MapScreen.text(welcome).contains("Yes, share"));
    MapScreen.click(welcome, "Yes, share");
    assertTrue(MapScreen.text(welcome).contains("Allow location"));
  }
}
