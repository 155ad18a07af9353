/*
 * Robolectric tests of the rules under the drive jobs: when a recap appears, stays closed or waits
 * for route planning to end; that background location is asked for only once; and how the drive
 * watch switches GPS on for a fast movement and off after ten quiet minutes. Each test resets
 * state with Drives.freshProcess and starts the map screen. Fixes are fed either through
 * Drives.drive or through the shadow LocationManager to the watch service.
 */
package app.quadetix.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.roadgoose.drive.DriveWatchService;
import app.quadetix.roadgoose.work.WorkModeController;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.DriveSummary;
import app.quadetix.sdk.routing.RoutingController;

import java.time.Duration;

/** The rules the drive jobs rest on: when a recap shows and goes, the ask, the watch's GPS. */
@RunWith(RobolectricTestRunner.class)
public class DriveRulesTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private ActivityController<MwmActivity> mProgram;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    Drives.freshProcess();
    Program.welcomeFinished();
    mProgram = Program.start();
    mMap = mProgram.get();
  }

  private String shows()
  {
    // Dumps the whole map screen's views as text for the contains checks.
    return Program.describe(mMap.getWindow().getDecorView());
  }

  @Test
  public void aClosedRecapStaysClosedTheNextDriveBringsItsOwnAndNoneWhilePlanning()
  {
    // The summary off: no recap.
    Drives.drive(45.52, -122.68, 10, 40);
    // The drive ended forty minutes ago, with the summary switch still off.
    Drives.idle(5);
    assertFalse(shows().contains("\"Drive complete\""));

    // Turning the summary on afterwards still brings the recap for the earlier drive.
    DriveSummary.nativeSetSummaryOn(true);
    Drives.idle(30);
    assertTrue(shows(), shows().contains("\"Today: 7.2 km in 10 min\""));
    // The close button hides the recap, and it stays hidden thirty seconds later.
    Drives.find(mMap.getWindow().getDecorView(), "✕").performClick();
    Drives.idle(30);
    assertFalse(shows().contains("\"Drive complete\""));

    // The next drive: its own leg under the day's totals, held back while a route is planned.
    Drives.drive(45.60, -122.68, 5, 10);
    // While a route is being planned, the next drive's recap is held back.
    RoutingController.get().prepare(null, MapObject.createMapObject(FeatureId.EMPTY, 1, "Zoo", "", 45.51, -122.71));
    Drives.idle(30);
    assertFalse(shows().contains("\"Drive complete\""));
    RoutingController.get().cancel();
    Drives.idle(30);
    // Once planning is cancelled the recap shows: 7.2 + 3.6 = 10.8 km and 10 + 5 = 15 min for the
    // day, and 5 min × 60 s × 12 m/s = 3.6 km for this drive.
    assertTrue(shows(), shows().contains("\"Today: 10.8 km in 15 min\"") && shows().contains("\"This drive: 3.6 km in 5 min\""));
  }

  @Test
  public void backgroundLocationIsAskedOnceAndOnlyWhenLoggingTurnsOn()
  {
    WorkModeController.setOn(true);
    Drives.idle(1);
    // The first switch-on shows the ask.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().dismiss();
    // Resetting the shadow makes the null check below mean that no dialog was shown at all.
    ShadowDialog.reset();

    WorkModeController.setOn(false);
    // Switching off and on again does not ask a second time.
    WorkModeController.setOn(true);
    Drives.idle(1);
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void theWatchWakesGpsForADriveAndDropsItAfterTenQuietMinutes()
  {
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    // With background location granted, enabling asks for the watch service, which the test then
    // builds and starts by hand.
    DriveWatchService.setEnabled(mApp, true);
    final Intent started = shadowOf(mApp).getNextStartedService();
    final DriveWatchService watch = Robolectric.buildService(DriveWatchService.class, started).create()
        .startCommand(0, 1).get();
    final LocationManager lm = mApp.getSystemService(LocationManager.class);
    final long now = System.currentTimeMillis();
    // 700 m in 5 minutes is a walk; 900 m in 2 minutes is a drive.
    shadowOf(lm).simulateLocation(at(now - 600_000, -122.680));
    // At latitude 45.52 a degree of longitude is about 78 km: 0.009° is about 700 m in 5 min (2.3
    // m/s), and 0.0115° is about 900 m in 2 min (7.5 m/s).
    shadowOf(lm).simulateLocation(at(now - 300_000, -122.671));
    Drives.idle(1);
    assertFalse(watch.mGps);
    shadowOf(lm).simulateLocation(at(now - 180_000, -122.6595));
    Drives.idle(1);
    assertTrue(watch.mGps);
    // Waking GPS registers the watch itself as a GPS listener.
    assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(watch));

    // Eleven minutes on GPS without a fast fix or a drive.
    watch.mGpsSince -= Duration.ofMinutes(11).toMillis();
    Drives.idle(60);
    assertFalse(watch.mGps);
    assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(watch));

    // Switched off: the watch stops and no longer starts after a restart.
    DriveWatchService.setEnabled(mApp, false);
    // Disabling stops the service.
    assertEquals(DriveWatchService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    // After disabling, a start on boot does nothing.
    DriveWatchService.startIfEnabled(mApp);
    assertNull(shadowOf(mApp).getNextStartedService());
  }

  private static Location at(long time, double lon)
  {
    // Network fixes with 50 m accuracy at a fixed latitude, so only the longitude sets the
    // distance.
    final Location l = new Location(LocationManager.NETWORK_PROVIDER);
    l.setTime(time);
    l.setLatitude(45.52);
    l.setLongitude(lon);
    l.setAccuracy(50);
    return l;
  }
}
