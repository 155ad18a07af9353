/*
 * Robolectric tests of what the map screen shows. They cover the what's-new dialog after an
 * update, a required-update message that survives a turned screen, the elevation readout, the
 * back-to-route prompt, the sleeping goose, the gaggle tile, the goose menu, the layers sheet and
 * the honk button. Each test starts the map with Program.start and moves the clock with idleFor,
 * so that delayed work on the main looper runs. Static state carries between tests:
 * SystemMessages.sShowing is cleared before each test, and each update test ends by offering a
 * release that allows this build. MapScreen reads the screen text and taps views by their labels.
 */
package app.quadetix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.downloader.DownloaderActivity;
import app.quadetix.roadgoose.SystemMessages;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.stubserver.UpdateRoutes;
import app.quadetix.stubserver.StandInServer;
import app.quadetix.update.UpdateChecker;
import app.quadetix.ux4.GooseMenuFragment;
import app.quadetix.ux4.LayersSheetFragment;

import java.time.Duration;

/** What the map screen shows at start and around the map, its goose menu and layers. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenJobsTest
{
  @Before
  public void freshProcess()
  {
    // A message another test left open would keep the next one back, as in one process.
    SystemMessages.sShowing = false;
  }

  @Test
  public void whatsNewShowsOnceAfterAnUpdate() throws Exception
  {
    final Application app = RuntimeEnvironment.getApplication();
    // Robolectric's own package info is edited in place, so the change is seen on the next start.
    final PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // A last update 60 000 ms (one minute) after the first install makes the app look updated
    // rather than newly installed.
    own.lastUpdateTime = own.firstInstallTime + 60_000;
    // With the welcome marked finished, exactly one dialog is expected: What's new.
    Program.welcomeFinished();
    Program.start();
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertTrue(MapScreen.dialogText().contains("What's new"));

    // Clearing the recorded dialogs means a second start that shows nothing proves the dialog
    // appears only once.
    ShadowDialog.reset();
    Program.start();
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void systemMessageAsksForARequiredUpdate() throws Exception
  {
    // The update server's release no longer allows this build, as the core learned at its last check.
    StandInServer.get();
    UpdateRoutes.offer(26111301, "2026.11.13-1", "Safer", 26111301, false);
    Framework.nativeAppUpdateCheck();
    final MwmActivity map = Program.start().get();
    // Waiting on an empty task serves as a barrier behind the message work already queued on
    // sExecutor; idling then runs whatever that work posted to the main thread.
    SystemMessages.sExecutor.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();

    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(MapScreen.dialogText().contains("Update required"));
    // A dialog that is not cancelable cannot be closed with back, so the required update cannot be
    // waved away.
    assertFalse(shadowOf(dialog).isCancelable());
    // button1 is the dialog's positive button.
    dialog.findViewById(android.R.id.button1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // filterEquals compares the action, data, type, component and categories, but not the extras.
    assertTrue(UpdateChecker.updateIntent(map).filterEquals(shadowOf(map).getNextStartedActivity()));
    // Later tests get this build's release, which allows it and offers no update.
    UpdateRoutes.offer(26111201, MwmApplication.VERSION_NAME, "", 0, false);
  }

  @Test
  public void systemMessageStillShowsAfterTheMapIsTurned() throws Exception
  {
    StandInServer.get();
    UpdateRoutes.offer(26111301, "2026.11.13-1", "Safer", 26111301, false);
    Framework.nativeAppUpdateCheck();
    final ActivityController<MwmActivity> map = Program.start();
    SystemMessages.sExecutor.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
    // A newer release leaves this build behind again; the screen turns while the first message is up.
    UpdateRoutes.offer(26111401, "2026.11.14-1", "Safer", 26111401, false);
    Framework.nativeAppUpdateCheck();
    // Clearing the recorded dialogs ensures that the message checked after the screen turns comes
    // from the new activity.
    ShadowDialog.reset();
    // recreate destroys the activity and builds a new one, as a screen rotation does.
    map.recreate();
    SystemMessages.sExecutor.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(MapScreen.dialogText().contains("Update required"));
    UpdateRoutes.offer(26111201, MwmApplication.VERSION_NAME, "", 0, false);
  }

  @Test
  public void elevationReadoutFloatsOverTheMap() throws Exception
  {
    Program.welcomeFinished();
    final MwmActivity map = Program.start().get();
    MyDriving.nativeSetElevationReadout(true);
    // The fix carries an altitude of 412.4, which the readout must show rounded to "Elevation 412
    // m".
    MapScreen.fix(map, 45.52, -122.68, 412.4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // The first argument prints the whole content tree if the assertion fails.
    assertTrue(Program.describe(map.findViewById(android.R.id.content)), MapScreen.shows(map, "Elevation 412 m"));
  }

  @Test
  public void backToRouteAfterADrift() throws Exception
  {
    final MwmActivity map = Program.start().get();
    MapScreen.fix(map, 45.50, -122.60, 0);
    RoutingController.get().prepare(null, MapObject.createMapObject(FeatureId.EMPTY, 1, "Depot", "", 45.50, -122.50),
                                    Router.Vehicle);
    shadowOf(Looper.getMainLooper()).idle();
    map.onRoutingStart();
    // A step of 0.01° east keeps the latitude at 45.50, which is also the depot's latitude, and
    // brings up no prompt within a second.
    MapScreen.fix(map, 45.50, -122.59, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(MapScreen.shows(map, "Back to route"));
    // This fix moves 0.01° north as well, about 1.1 km, and the tap that follows fails unless the
    // prompt is showing.
    MapScreen.fix(map, 45.51, -122.58, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    MapScreen.click(map.getWindow().getDecorView(), "Back to route");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(MapScreen.shows(map, "Back to route"));
    // The route is cancelled so later tests start without one.
    RoutingController.get().cancel();
  }

  @Test
  public void gooseSleepsWhenTheCarStandsStill() throws Exception
  {
    final MwmActivity map = Program.start().get();
    MapScreen.fix(map, 45.52, -122.68, 0);
    // After 30 s standing still there is no "z" yet, but after 65 s in all there is, so the goose
    // falls asleep somewhere between those two times.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertFalse(MapScreen.shows(map, "z"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
    assertTrue(MapScreen.shows(map, "z"));

    // A fix 0.01° north, about 1.1 km away, counts as moving and clears the "z" within two
    // seconds.
    MapScreen.fix(map, 45.53, -122.68, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(MapScreen.shows(map, "z"));
  }

  @Test
  public void gaggleTileTakesOffThenOpensTheGaggleScreen() throws Exception
  {
    final MwmActivity map = Program.start().get();
    // The tile starts nothing at once; only after a second of clock time does the ConvoyActivity
    // start, and by then the goose button's translationX is back at 0.
    map.onConvoyOptionSelected();
    assertNull(shadowOf(map).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("app.quadetix.convoy.ConvoyActivity", shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    assertEquals(0, map.findViewById(R.id.goose_button).getTranslationX(), 0);
  }

  @Test
  public void gooseMenuTileOpensItsScreen() throws Exception
  {
    final MwmActivity map = Program.start().get();
    map.findViewById(R.id.goose_button).performClick();
    final View menu = sheet(map, GooseMenuFragment.class);
    MapScreen.click(menu, "Download maps");
    assertEquals(DownloaderActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void layersSheetPresetSetsTheLayers() throws Exception
  {
    final MwmActivity map = Program.start().get();
    map.findViewById(R.id.layers_button).performClick();
    // Everything turns on both traffic and radar and marks the layers button as activated.
    MapScreen.click(sheet(map, LayersSheetFragment.class), "Everything");
    assertTrue(Mode.TRAFFIC.isEnabled(map));
    assertTrue(Mode.RADAR.isEnabled(map));
    assertTrue(map.findViewById(R.id.layers_button).isActivated());

    // The sheet is looked up again before Clean, which turns both layers off.
    MapScreen.click(sheet(map, LayersSheetFragment.class), "Clean");
    assertFalse(Mode.TRAFFIC.isEnabled(map));
    assertFalse(Mode.RADAR.isEnabled(map));
  }

  /** The sheet of {@code type} the map screen shows. */
  private static View sheet(MwmActivity map, Class<? extends DialogFragment> type)
  {
    // Idling commits the sheet's show transaction so that its dialog exists. The sheet is found by
    // the class's full name as its tag; if no such sheet is shown, findFragmentByTag returns null
    // and the next line throws NullPointerException.
    shadowOf(Looper.getMainLooper()).idle();
    final DialogFragment sheet = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag(type.getName());
    return sheet.getDialog().getWindow().getDecorView();
  }

  @Test
  public void honkButtonHonks() throws Exception
  {
    final MwmActivity map = Program.start().get();
    map.findViewById(R.id.report_button).performClick();
    // The honk text shows at once and is gone within one second.
    assertTrue(MapScreen.shows(map, "HONK!"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(MapScreen.shows(map, "HONK!"));
  }
}
