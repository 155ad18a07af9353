/*
 * Checks the rules work mode rests on, each test starting from a fresh process with notifications
 * allowed and the map launched. open() starts WorkModeActivity from the intent the map emits, and
 * shows() and tap() read and press the screen by its visible text. The tests cover period
 * navigation and logging only while on. They also cover the limit on the export rate, a log key
 * that can't be unwrapped, the route card on the map, and work mode ending at the first fix of the
 * next day.
 */
package app.quadetix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.drive.Drives;
import app.quadetix.roadgoose.work.WorkModeActivity;
import app.quadetix.roadgoose.work.WorkModeController;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.WorkMode;
import app.quadetix.sdk.routing.RoutingController;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Calendar;

/** The rules work mode rests on: periods, the rate, the log key, the route card, the end of the day. */
@RunWith(RobolectricTestRunner.class)
public class WorkRulesTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private ActivityController<MwmActivity> mProgram;

  @Before
  public void setUp() throws Exception
  {
    Drives.freshProcess();
    shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    mProgram = Program.start();
  }

  private WorkModeActivity open()
  {
    WorkModeActivity.start(mProgram.get());
    return Robolectric.buildActivity(WorkModeActivity.class, shadowOf(mProgram.get()).getNextStartedActivity())
        .setup().get();
  }

  private static String shows(WorkModeActivity work)
  {
    return Program.describe(work.findViewById(R.id.fragment_container));
  }

  private static void tap(WorkModeActivity work, String text)
  {
    Drives.find(work.findViewById(R.id.fragment_container), text).performClick();
    Drives.idle(1);
  }

  @Test
  public void periodsStepByMonthQuarterAndYearAcrossTheYearEnd()
  {
    final WorkModeActivity work = open();
    // Expected labels are built from the current clock and locale, so the test holds on any day.
    final int year = Calendar.getInstance().get(Calendar.YEAR);
    final LocalDate today = LocalDate.now();
    final String month = today.getMonth().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.getDefault());
    assertTrue(shows(work).contains("\"" + month + " " + year + "\""));
    tap(work, "Quarter");
    // The quarter comes from the month: month 11 gives (11 - 1) / 3 + 1 = 4.
    final int quarter = (today.getMonthValue() - 1) / 3 + 1;
    assertTrue(shows(work).contains("\"Q" + quarter + " " + year + "\""));
    // Stepping back as many times as the quarter number always lands on Q4 of the year before:
    // from Q2, two steps go to Q1 and then to the previous Q4.
    for (int i = 0; i < quarter; i++)
      tap(work, "‹");
    assertTrue(shows(work), shows(work).contains("\"Q4 " + (year - 1) + "\""));
    tap(work, "Year");
    // In year view, one step forward shows the next year.
    tap(work, "›");
    assertTrue(shows(work).contains("\"" + (year + 1) + "\""));
  }

  @Test
  public void onlyTripsWhileOnAreLoggedAndAnImplausibleRateGivesNoAmount() throws Exception
  {
    // This drive happens before work mode is on, so it must not be logged.
    Drives.drive(45.52, -122.68, 10, 60);
    WorkModeController.setOn(true);
    Drives.drive(45.60, -122.68, 5, 10);
    final WorkModeActivity work = open();
    // Only the 2.2 mi trip made after switching on is listed, and the earlier 4.5 mi one is
    // absent.
    assertTrue(shows(work), shows(work).contains("·  2.2 mi\"") && !shows(work).contains("·  4.5 mi\""));

    // A rate of 150 per mile is refused: the CSV has no amount line and the stored rate stays 0.
    assertFalse(WorkJobsTest.export(work, false, "150").contains("Mileage amount"));
    assertEquals(0.0, WorkMode.nativeGetRate(), 0);
  }

  @Test
  public void withoutItsKeyTheLogStaysShutAndTheScreenShowsOnlyThePrivacyNote() throws Exception
  {
    // The wrapped key is there but the keystore can no longer unwrap it.
    final File key = new File(mApp.getNoBackupFilesDir(), "work-key.bin");
    final byte[] wrapped = new byte[1 + 12 + 48];
    // The fixed seed of 7 makes the bytes the same on every run; the first byte is then set to 12.
    new java.util.Random(7).nextBytes(wrapped);
    wrapped[0] = 12;
    Files.write(key.toPath(), wrapped);
    // The fresh process reads the key file as it starts and fails to unwrap it.
    Drives.freshProcess();
    assertFalse(WorkModeController.isAvailable());
    final String s = shows(open());
    // Only the privacy note is shown, and the toggle is absent.
    assertTrue(s, s.contains("\"Work trips are stored only on this device.\"") && !s.contains("\"Work mode\""));
  }

  @Test
  public void aRoutePlannedWhileOnSaysTheDriveIsLoggedUntilPlanningEnds()
  {
    final MwmActivity map = mProgram.get();
    final String card = "\"" + map.getString(R.string.work_mode_on_route) + "\"";
    // A fix at the start point gives the route a current location to start from.
    Drives.fix(System.currentTimeMillis(), 45.51, -122.68, 0);
    WorkModeController.setOn(true);
    // A car route to a nearby point, planned while work mode is on.
    map.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Zoo", "", 45.51, -122.71));
    Drives.idle(1);
    assertTrue(Program.describe(map.getWindow().getDecorView()).contains(card));
    // Cancelling the route removes the card.
    RoutingController.get().cancel();
    Drives.idle(1);
    assertFalse(Program.describe(map.getWindow().getDecorView()).contains(card));
  }

  @Test
  public void workModeEndsWithTheDayAndSaysSoOnTheMap()
  {
    WorkModeController.setOn(true);
    mProgram.pause().resume();
    Drives.idle(1);
    assertEquals(View.VISIBLE, mProgram.get().findViewById(R.id.work_badge).getVisibility());
    // The first fix after midnight.
    Drives.fix(LocalDate.now().plusDays(1).atTime(0, 5).atZone(java.time.ZoneId.systemDefault()).toInstant()
                   .toEpochMilli(), 45.52, -122.68, 0);
    // The fix is stamped 00:05 tomorrow in the system zone, and processing it ends work mode.
    Drives.idle(1);
    assertFalse(WorkModeController.isOn());
    assertEquals(View.GONE, mProgram.get().findViewById(R.id.work_badge).getVisibility());
    mProgram.pause().resume();
    // After the next resume, the latest toast says that work mode has ended.
    assertEquals("Work mode has ended", ShadowToast.getTextOfLatestToast());
  }
}
