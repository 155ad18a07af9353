/*
 * Tests crowd reports, road warnings, route weather and Bird Mode, each starting from
 * Alerts.freshProcess and then Program.start. Most checks read the latest toast, the latest
 * dialog, or the text Program.describe gives for a view tree. Drive supplies the positions, taps
 * and speech the tests feed in.
 */
package app.quadetix.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.natives.ShadowRouteReports;
import app.quadetix.roadgoose.BirdModeUi;
import app.quadetix.roadgoose.RoadWarningSettings;
import app.quadetix.roadgoose.car.WeatherSheet;
import app.quadetix.roadgoose.weather.RouteWeather;
import app.quadetix.sdk.maplayer.Mode;

/** Crowd reports, road warnings, route weather and Bird Mode. */
@RunWith(RobolectricTestRunner.class)
public class AlertsJobsTest
{
  @Before
  public void setUp()
  {
    // Uses the reports' own reset from Alerts, not the place page tests' freshProcess.
    Alerts.freshProcess();
  }

  @Test
  public void spokenReportIsConfirmedThenSent() throws Exception
  {
    final MwmActivity map = Program.start().get();
    Drive.microphone();
    Drive.fix(45.5200, -122.6800, 12);
    map.findViewById(R.id.report_button).performClick();
    Drive.tap(Drive.dialog(), "\uD83C\uDFA4 Speak a report");
    // The spoken text has spaces at both ends, and the confirmation quotes it trimmed: "crash
    // ahead in the left lane".
    Drive.say(" crash ahead in the left lane ");

    final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("\uD83D\uDE97\uD83D\uDCA5 Crash\n\u201Ccrash ahead in the left lane\u201D",
                 ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    // Confirming with the positive button sends the report; the idle lets the toast show.
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Report sent. It shows once another driver confirms it.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void tappedReportOffersVotesAndCountsThem() throws Exception
  {
    Program.start();
    final String id = ShadowRouteReports.arrive("driver-7", 1, "", 45.5300, -122.6700, false);
    // A tap 0.0001° off in both axes still selects the report.
    assertTrue(ShadowRouteReports.select(45.5301, -122.6701));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Program.describe(Drive.dialog()).contains("\"Debris\""));
    Drive.tap(Drive.dialog(), "\uD83D\uDC4D Still there");

    // Selecting the report again opens its sheet, now with the vote counted.
    ShadowRouteReports.select(45.5300, -122.6700);
    shadowOf(Looper.getMainLooper()).idle();
    final String sheet = Program.describe(Drive.dialog());
    assertTrue(sheet, sheet.contains("\"Still there: 1 \u00b7 Gone: 0\""));
    // The vote is not offered again: no label in the description ends in "Still there".
    assertFalse(sheet, sheet.contains("Still there\"\n"));
    assertTrue(sheet, sheet.contains("Mute this sender"));
  }

  @Test
  public void reportsOfOthersAlertAndRegionRulesApply() throws Exception
  {
    final MwmActivity map = Program.start().get();
    // A report with a message arrives from another driver; after the idle, the message is shown as
    // a toast.
    ShadowRouteReports.arrive("driver-8", 6, "Bridge closed", 45.5300, -122.6700, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Bridge closed", ShadowToast.getTextOfLatestToast());

    // Moves to a position where the region rules refuse this kind of report; the toast gives the
    // reason.
    Drive.fix(52.5200, 13.4050, 10);
    map.findViewById(R.id.report_button).performClick();
    Drive.tap(Drive.dialog(), "\uD83D\uDE93");
    assertEquals("Not sent: police and camera warnings aren't allowed in this country",
                 ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void roadWarningShowsOnceOnTheFixNearIt() throws Exception
  {
    final MwmActivity map = Program.start().get();
    Drive.fix(44.0480, -121.3000, 15);
    final View content = map.findViewById(android.R.id.content);
    // The warning is shown with its distance from the current position.
    assertTrue(Program.describe(content).contains("\"Speed camera in 220\u00a0m"));

    Drive.tap(content, "\u2715");
    // After the card is closed, a position 0.001° further north no longer shows it, so the warning
    // appears only once.
    Drive.fix(44.0490, -121.3000, 15);
    assertFalse(Program.describe(content).contains("Speed camera"));
  }

  @Test
  public void roadWarningSettingsFollowTheSimAndTheKinds() throws Exception
  {
    final MwmActivity map = Program.start().get();
    // Sets the SIM operator on Robolectric's TelephonyManager shadow; Detect from SIM is expected
    // to name the carrier from it.
    shadowOf(map.getApplicationContext().getSystemService(TelephonyManager.class)).setSimOperator("310260");
    RoadWarningSettings.show(map);
    final View settings = Drive.dialog();
    // The profile starts as Essentials; the description text is matched together with its
    // separator and closing quote.
    assertTrue(Program.describe(settings), Program.describe(settings).contains("\u00b7  Essentials\""));
    Drive.tap(settings, "Cell carrier");
    Drive.tap(Drive.dialog(), "Detect from SIM");
    assertTrue(Program.describe(settings), Program.describe(settings).contains("\u00b7  T-Mobile (from SIM)\""));

    final ViewGroup row = (ViewGroup) Drive.find(settings, "Speed cameras").getParent().getParent();
    // The row's second child is taken as the speed cameras switch; changing any one kind turns the
    // profile to Custom.
    row.getChildAt(1).performClick();
    assertTrue(Program.describe(settings).contains("\u00b7  Custom\""));
    Drive.fix(44.0480, -121.3000, 15);
    // With speed cameras off, the position that showed the camera in the previous test now shows
    // nothing.
    assertFalse(Program.describe(map.findViewById(android.R.id.content)).contains("Speed camera"));
  }

  @Test
  public void routeThroughRainShowsItsForecast() throws Exception
  {
    final MwmActivity map = Program.start().get();
    Drive.fix(45.5200, -122.6800, 12);
    // Builds and follows a car route from the current position through the two named points.
    Drive.follow(map, "Car", Drive.point("Stop", 45.5200, -122.7500), Drive.point("Coast", 45.5200, -122.8500));
    final String screen = Program.describe(map.findViewById(android.R.id.content));
    assertTrue(screen, screen.contains("Rain at km 1\u201310"));
    // The tile line is kept too, and the last forecast is reused for the weather sheet below.
    assertTrue(RouteWeather.lastTileLine(), RouteWeather.lastTileLine().startsWith("Rain at km 1\u201310"));

    // The along-the-route weather tile opens the route's weather sheet; it can turn the radar on.
    WeatherSheet.show(map, new JSONArray(), RouteWeather.lastForecast());
    assertTrue(Program.describe(Drive.dialog()).contains("\"No weather alerts on your route.\""));
    Drive.tap(Drive.dialog(), "Show radar");
    assertTrue(Mode.RADAR.isEnabled(map));
  }

  @Test
  @Config(shadows = PaidExtras.class)
  public void birdModeFetchesItsSignedPackAndShowsBirds() throws Exception
  {
    // Marks the welcome as finished before the activity starts.
    Program.welcomeFinished();
    final MwmActivity map = Program.start().get();
    BirdModeUi.setEnabled(map, true);
    // On mobile data it asks first.
    Drive.tap(Drive.dialog(), "Download");
    // Waits for the pack's download and install before the ready toast is checked.
    Alerts.pack();
    assertEquals("Bird mode is ready. Keep an eye out!", ShadowToast.getTextOfLatestToast());

    // Five seconds of looper time pass before birds are expected on screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    final String screen = Program.describe(map.findViewById(android.R.id.content));
    assertTrue(screen, screen.contains("\"Canada goose\""));
    assertTrue(screen, screen.contains("\"Branta canadensis\""));
  }
}
