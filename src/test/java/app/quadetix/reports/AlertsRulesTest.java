/*
 * Drives the map activity under Robolectric to check the rules behind road reports, report alerts,
 * low-bridge warnings and the Bird Mode pack. Tests feed position fixes, speech results and taps
 * through Drive, and bring in other drivers' reports through ShadowRouteReports. Outcomes are read
 * from the latest toast, from the text of the shown views or from files on disk. The main looper
 * is idled after each injected step so that posted UI work has run before anything is asserted.
 */
package app.quadetix.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.natives.ShadowRouteReports;
import app.quadetix.roadgoose.BirdModeUi;
import app.quadetix.roadgoose.RoadWarningSettings;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.sdk.routechat.RouteReports;
import app.quadetix.stubserver.BirdRoutes;

import java.io.File;

/** The rules under the report, warning and Bird Mode jobs: text checks, alert modes, votes, gates, signatures. */
@RunWith(RobolectricTestRunner.class)
public class AlertsRulesTest
{
  @Before
  public void setUp()
  {
    Alerts.freshProcess();
  }

  @Test
  public void dictatedTextIsCheckedAndUnclearSpeechIsNotSent() throws Exception
  {
    // Each pair is a dictated message and the toast that refuses it. The report dialog is reopened
    // for each message, and a fix is given first so the position is known.
    final MwmActivity map = Program.start().get();
    Drive.microphone();
    Drive.fix(45.5200, -122.6800, 12);
    for (String[] said : new String[][] {{"call me at 503 555 0199", "Not sent: phone numbers aren't allowed"},
                                         {"see www.example.com", "Not sent: links aren't allowed"},
                                         {"ABC1234 is tailgating", "Not sent: licence plates aren't allowed"}})
    {
      map.findViewById(R.id.report_button).performClick();
      Drive.tap(Drive.dialog(), "\uD83D\uDCAC Say something");
      Drive.tap(Drive.dialog(), "\uD83C\uDFA4 Dictate a message");
      Drive.say(said[0]);
      assertEquals(said[1], ShadowToast.getTextOfLatestToast());
    }
    map.findViewById(R.id.report_button).performClick();
    // Speech that names no report kind is answered with a retry toast that quotes the words heard.
    Drive.tap(Drive.dialog(), "\uD83C\uDFA4 Speak a report");
    Drive.say("blue sky today");
    assertEquals("Didn't understand \"blue sky today\". Try again.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void reportsNeedAPositionAndAlertsFollowTheModesAndMutes() throws Exception
  {
    final MwmActivity map = Program.start().get();
    map.findViewById(R.id.report_button).performClick();
    Drive.tap(Drive.dialog(), "\uD83D\uDE97\uD83D\uDCA5");
    assertEquals("Can't report yet: your location is unknown.", ShadowToast.getTextOfLatestToast());

    ShadowToast.reset();
    // With alert mode 0, an arriving report raises no toast. The reset just before it means a null
    // latest toast shows that nothing was shown since.
    RouteReports.nativeSetAlertMode(0);
    ShadowRouteReports.arrive("driver-9", 0, "Two cars", 45.5300, -122.6700, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowToast.getTextOfLatestToast());

    RouteReports.nativeSetAlertMode(1);
    ShadowRouteReports.select(45.5300, -122.6700);
    shadowOf(Looper.getMainLooper()).idle();
    // Selecting the report at its coordinates opens the sheet that offers the mute. After muting,
    // the next report from the same sender id shows no toast, even though it is of another kind
    // and a little further north.
    Drive.tap(Drive.dialog(), "\uD83D\uDD07 Mute this sender");
    assertEquals("Sender muted", ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    ShadowRouteReports.arrive("driver-9", 1, "Tire", 45.5310, -122.6700, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void ownReportIsRemovedNotFlagged() throws Exception
  {
    final MwmActivity map = Program.start().get();
    // The report is placed at this stationary fix, so selecting the same point opens the user's
    // own report.
    Drive.fix(45.5200, -122.6800, 0);
    map.findViewById(R.id.report_button).performClick();
    Drive.tap(Drive.dialog(), "\uD83D\uDEA7");
    ShadowRouteReports.select(45.5200, -122.6800);
    shadowOf(Looper.getMainLooper()).idle();
    final String sheet = Program.describe(Drive.dialog());
    assertTrue(sheet, sheet.contains("\u2705 Confirm"));
    assertFalse(sheet, sheet.contains("Flag as inappropriate"));

    Drive.tap(Drive.dialog(), "Remove my report");
    assertFalse(ShadowRouteReports.select(45.5200, -122.6800));
  }

  @Test
  public void lowBridgeWarnsOnlyATallerRvAndSnoozesByKind() throws Exception
  {
    final MwmActivity map = Program.start().get();
    final View content = map.findViewById(android.R.id.content);
    // Each of the three fixes is nudged 0.0001° north, about 11 m. With RV mode off nothing shows,
    // and at 350 cm it is still quiet. At 400 cm the warning with its reroute button appears, so
    // the clearance here lies above 350 cm and at most 400 cm.
    Drive.fix(44.0690, -121.3100, 10);
    assertFalse(Program.describe(content).contains("Low bridge"));
    RoadWarnings.nativeSetRvMode(true);
    RoadWarnings.nativeSetVehicleHeightCm(350);
    Drive.fix(44.0691, -121.3100, 10);
    assertFalse(Program.describe(content).contains("Low bridge"));
    RoadWarnings.nativeSetVehicleHeightCm(400);
    Drive.fix(44.0692, -121.3100, 10);
    final String screen = Program.describe(content);
    assertTrue(screen, screen.contains("\"Find another route\""));

    Drive.tap(content, "\u22EF");
    // As the toast asserts, popup item 2 snoozes this kind of warning. The settings dialog then
    // shows when the snooze ends.
    ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
    assertEquals("Low clearances snoozed", ShadowToast.getTextOfLatestToast());
    RoadWarningSettings.show(map);
    assertTrue(Program.describe(Drive.dialog()).contains("Snoozed until"));
  }

  @Test
  @Config(shadows = PaidExtras.class)
  public void birdPackNeedsTheRunsSignatureAndItsExactArchive() throws Exception
  {
    final MwmActivity map = Program.start().get();
    final File pack = BirdModeUi.packDir(map);
    // A forged run signature must fail the download with a toast and leave no pack directory.
    // Reset and then tamper set up the second case, an altered archive, which must also leave no
    // cached archive behind.
    BirdRoutes.forge();
    BirdModeUi.download(map);
    Alerts.pack();
    assertEquals("Couldn't download the bird pack. Try again later.", ShadowToast.getTextOfLatestToast());
    assertFalse(pack.exists());

    BirdRoutes.reset();
    BirdRoutes.tamper();
    BirdModeUi.download(map);
    Alerts.pack();
    assertEquals("Couldn't download the bird pack. Try again later.", ShadowToast.getTextOfLatestToast());
    assertFalse(pack.exists());
    assertFalse(new File(map.getCacheDir(), BirdRoutes.ARCHIVE).exists());
  }
}
