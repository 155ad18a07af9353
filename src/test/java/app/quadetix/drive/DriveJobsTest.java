/*
 * Robolectric tests of the drive jobs seen from the map screen: recording a trip and showing its
 * recap and day dialog, the arrival card at the end of a route and its walk offer, and the ask for
 * background location that leads to the drive watch service. Each test resets the per-process
 * singletons with Drives.freshProcess, marks the welcome as done and starts the map screen. Fixes
 * reach the recorder either through the app's LocationHelper (Drives.fix and drive) or, once the
 * watch service runs, through the shadow LocationManager. The main looper is advanced by hand with
 * Drives.idle.
 */
package app.quadetix.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.roadgoose.drive.DriveRecorder;
import app.quadetix.roadgoose.drive.DriveWatchBootReceiver;
import app.quadetix.roadgoose.drive.DriveWatchService;
import app.quadetix.roadgoose.work.WorkModeActivity;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.DriveSummary;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;

/** Trip recording, drive watch, recap and daily summary, the background ask, from the map screen. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private ActivityController<MwmActivity> mProgram;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    // Resets singletons before the map screen starts, so the screen registers with the fresh ones.
    Drives.freshProcess();
    Program.welcomeFinished();
    mProgram = Program.start();
    mMap = mProgram.get();
  }

  @Test
  public void aDriveIsRecordedRecappedAndShownInTheDay()
  {
    // The drive summary switch in settings.
    DriveSummary.nativeSetSummaryOn(true);
    // Along Burnside, past its plate reader.
    Drives.drive(45.5229, -122.6846, 10, 5);
    // The last fix of Drives.drive, standing still four minutes after the drive, has ended the
    // trip.
    assertFalse(DriveRecorder.get(mMap).isDriving());
    final MyDriving.Summary summary = DriveRecorder.summary();
    // Ten minutes at 12 m/s is 600 s and 7200 m: 61 fixes 10 s apart give 60 steps of 120 m, and
    // the 60 m delta allows for distance measured between fixes.
    assertEquals(1, summary.todayTotals.trips);
    assertEquals(7200, summary.todayTotals.metres, 60);
    assertEquals(600, summary.todayTotals.seconds);
    assertEquals("Oregon", String.join(",", summary.all.states));
    assertEquals(1, summary.all.alprPassed);

    // Five seconds for the recap card to appear on the map screen.
    Drives.idle(5);
    String s = Program.describe(mMap.getWindow().getDecorView());
    assertTrue(s, s.contains("\"Drive complete\"") && s.contains("\"Today: 7.2 km in 10 min\"")
                  && s.contains("\"Passed 1 plate reader\""));

    // The recap's "See your day" button opens the day as a dialog.
    Drives.find(mMap.getWindow().getDecorView(), "See your day").performClick();
    final Dialog day = ShadowDialog.getLatestDialog();
    s = Program.describe(day.getWindow().getDecorView());
    assertTrue(s, s.contains("\"7.2 km\"") && s.contains("\"Oregon\"") && s.contains("\"First flight\""));
    // Seen: the recap is not offered again.
    Drives.idle(30);
    assertFalse(Program.describe(mMap.getWindow().getDecorView()).contains("\"Drive complete\""));
  }

  @Test
  public void aRouteFollowedToItsEndShowsTheArrivalCardAndOffersTheWalk()
  {
    // A standing fix sets the starting position before the route is built.
    Drives.fix(System.currentTimeMillis(), 45.51, -122.68, 0);
    mMap.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Powell's Books", "", 45.5231, -122.6813));
    Drives.idle(1);
    // The Start button in the routing plan begins following the route by car.
    Drives.find(mMap.findViewById(R.id.routing_plan_frame), "Start").performClick();
    // The drive stops some 25 m short of the door.
    Drives.fix(System.currentTimeMillis(), 45.5229, -122.6812, 8);
    Drives.idle(1);
    final String s = Program.describe(mMap.getWindow().getDecorView());
    // Only the opening of the walk offer is matched, as its distance text follows.
    assertTrue(s, s.contains("\"You have arrived at Powell's Books\"") && s.contains("\"Walk the last 2"));

    // The walk button replans the same destination on foot.
    walk().performClick();
    final RoutingController routing = RoutingController.get();
    assertTrue(routing.isPlanning());
    assertEquals(Router.Pedestrian, routing.getRouterType());
    assertEquals("Powell's Books", routing.getEndPoint().getTitle());
  }

  @Test
  public void switchingLoggingOnAsksForBackgroundLocationThenWatchesForDrives()
  {
    WorkModeActivity.start(mMap);
    final WorkModeActivity work = Robolectric.buildActivity(WorkModeActivity.class,
        shadowOf(mMap).getNextStartedActivity()).setup().get();
    // Turning work mode on is what brings up the background ask.
    Drives.find(work.findViewById(R.id.fragment_container), "Work mode").performClick();
    Drives.idle(1);

    // The ask: Continue leads to the system's background location dialog.
    final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    final String asked = Program.describe(ask.getWindow().getDecorView());
    assertTrue(asked, asked.contains("\"Log drives in the background?\""));
    // Continue leads to the system request for background location, made from the map activity.
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Drives.idle(1);
    assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                 shadowOf(mMap).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    // Pausing and resuming lets the screen see the newly granted permission and start the watch.
    mProgram.pause().resume();

    final Intent started = shadowOf(mApp).getNextStartedService();
    assertEquals(DriveWatchService.class.getName(), started.getComponent().getClassName());
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mApp.getPackageManager()
        .getComponentEnabledSetting(new android.content.ComponentName(mApp, DriveWatchBootReceiver.class)));
    // The service is built and started by hand from the intent the app asked to start.
    final ServiceController<DriveWatchService> watch =
        Robolectric.buildService(DriveWatchService.class, started).create().startCommand(0, 1);
    assertEquals("Watching for drives", shadowOf(watch.get()).getLastForegroundNotification()
        .extras.getString("android.title"));

    // The watch's own fixes reach the recorder: a drive is logged with the app in the background.
    mProgram.pause().stop();
    final LocationManager lm = mApp.getSystemService(LocationManager.class);
    // 61 network fixes 10 s apart at 12 m/s, each 0.0016° further east, start twenty minutes ago;
    // 60 × 0.0016 takes -122.68 to -122.584.
    final long start = System.currentTimeMillis() - 20 * 60_000;
    for (int i = 0; i <= 60; i++)
      shadowOf(lm).simulateLocation(at(start + i * 10_000L, 45.52, -122.68 + i * 0.0016, 12));
    // A standing fix 14 minutes in, four after the moving fixes end at minute ten, ends the trip.
    shadowOf(lm).simulateLocation(at(start + 14 * 60_000L, 45.52, -122.584, 0));
    Drives.idle(1);
    assertEquals(1, DriveRecorder.summary().all.trips);

    // After a restart the boot receiver starts watching again.
    new DriveWatchBootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The boot receiver starts the watch service again after a restart.
    assertEquals(DriveWatchService.class.getName(),
                 shadowOf(mApp).getNextStartedService().getComponent().getClassName());
  }

  /** The arrival card's walk button. */
  private android.view.View walk()
  {
    // The arrival text's grandparent is the card, and its second child is the walk button, so this
    // depends on the card's layout nesting.
    final android.view.View card = (android.view.View) Drives.find(mMap.getWindow().getDecorView(),
        "You have arrived at Powell's Books").getParent().getParent();
    return ((android.view.ViewGroup) card).getChildAt(1);
  }

  private static Location at(long time, double lat, double lon, float speed)
  {
    // Network fixes with 20 m accuracy, the kind the watch receives from LocationManager.
    final Location l = new Location(LocationManager.NETWORK_PROVIDER);
    l.setTime(time);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setSpeed(speed);
    l.setAccuracy(20);
    return l;
  }
}
