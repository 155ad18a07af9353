/*
 * Tests diagnostics sharing end to end: the consent question, crash capture with coordinates
 * masked, daily usage counts, the settings mark and log rows, and the refused path. Each test
 * starts the map screen through setUp, answers Diag.askOnce with a dialog button, then triggers a
 * crash or count. A pause and resume stands in for the next start, after which sent lets
 * background work finish before the stub server's received list is checked.
 */
package app.quadetix.roadgoose.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.roadgoose.SettingsPages;
import app.quadetix.stubserver.DiagRoutes;

import java.io.File;

/** Sharing consent, crash and usage reports, the debug log with its code, the trace and its marks. */
@RunWith(RobolectricTestRunner.class)
public class DiagTest
{
  /**
   * The controller is kept, not only the activity, so restart can pause and resume the same map
   * screen.
   */
  private ActivityController<MwmActivity> mMap;

  @Before
  public void setUp() throws Exception
  {
    mMap = Program.start();
    // The stub server's list is static and outlives a test, so it is emptied first; the refusal
    // test's isEmpty check depends on this.
    DiagRoutes.sReceived.clear();
    // The welcome is done, with sharing left unanswered.
    Diag.prefs(mMap.get()).edit().putBoolean(mMap.get().getString(R.string.pref_roadgoose_welcome_shown), true).commit();
  }

  private static void sent() throws Exception
  {
    // Waits on an empty task on each background executor, then drains the main looper, so the
    // received list is read after queued sends have had their turn.
    Diag.sIo.submit(() -> {}).get();
    Trace.sIo.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog dialog()
  {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void press(int button)
  {
    dialog().getButton(button).performClick();
    // Idling runs whatever the button's click handler posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The map screen comes back: the app's next start. */
  private void restart() throws Exception
  {
    mMap.pause().resume();
    sent();
  }

  @Test
  public void sharingSendsCrashesUsageAndTheLogWithItsCode() throws Exception
  {
    final MwmActivity map = mMap.get();
    Diag.askOnce(map);
    assertEquals("Help improve the app?", ((android.widget.TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(Diag.isAnswered(map));
    assertTrue(Trace.isOn());

    // A crash is kept, then sent at the next start with the place it names taken out.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
        new IllegalStateException("no road at 45.501234,-73.567891"));
    // Seeds yesterday's day key (now minus 86,400,000 ms) with open=3, so the restart has a past
    // day to report; the usage check below expects c.open to be 3.
    Diag.prefs(map).edit().putString("roadgoose_diag_counts",
        new JSONObject().put(Diag.day(System.currentTimeMillis() - 86400000L), new JSONObject().put("open", 3)).toString()).commit();
    restart();
    final String crash = DiagRoutes.sReceived.stream().filter(r -> r.startsWith("crash ")).findFirst().orElseThrow();
    assertTrue(crash.contains("IllegalStateException: no road at <coord>,<coord>"));
    assertFalse(new File(map.getFilesDir(), "diag-crash.txt").exists());
    final JSONObject usage = new JSONObject(DiagRoutes.sReceived.stream().filter(r -> r.startsWith("usage "))
                                                .findFirst().orElseThrow().substring(6));
    assertEquals(3, usage.getJSONObject("c").getInt("open"));

    // Settings' mark row, shown while the trace runs, adds a numbered mark to it.
    final PreferenceFragmentCompat app = SettingsPages.tap(SettingsPages.open(map), "ux4_sec_app");
    app.findPreference("pref_diag_mark").performClick();
    // Takes the number out of the toast, so "Mark 4 added" gives "4", which must then appear as "
    // mark #4 settings" in the trace tail.
    final String n = ShadowToast.getTextOfLatestToast().replaceAll("Mark (\\d+) added", "$1");
    sent();
    assertTrue(Trace.tail(10_000).contains(" mark #" + n + " settings"));

    app.findPreference("pref_diag_log").performClick();
    press(DialogInterface.BUTTON_POSITIVE);
    sent();
    assertTrue(DiagRoutes.sReceived.stream().anyMatch(r -> r.startsWith("log --- drive trace")));
    assertTrue(((android.widget.TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()
                   .matches("Log code: RG-\\d{6}"));
  }

  @Test
  public void nothingIsKeptOrSentWithoutConsent() throws Exception
  {
    final MwmActivity map = mMap.get();
    Diag.askOnce(map);
    press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(Diag.isAnswered(map));
    assertFalse(Trace.isOn());
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("x"));
    assertFalse(new File(map.getFilesDir(), "diag-crash.txt").exists());
    Diag.count(map, "open");
    restart();
    assertTrue(DiagRoutes.sReceived.isEmpty());
    // With the trace off, a mark returns 0 rather than a number.
    assertEquals(0, Trace.mark(null, "drive"));
    // Once answered, no question comes back.
    Diag.askOnce(map);
    // The latest dialog is still the answered question, now closed, so askOnce showed nothing new.
    assertFalse(dialog().isShowing());
  }
}
