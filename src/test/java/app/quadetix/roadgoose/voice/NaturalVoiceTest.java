/*
 * Exercises the natural voice end to end under Robolectric, starting from the voice settings row
 * and following a line until it is spoken. Each test starts the program and opens the voice page
 * through the sounds section. It then drives the natural-voice preference, whose summary names the
 * chosen voice and whose click opens the picker. The helpers click through the picker and the
 * download dialogs, and they poll with until() while draining the main looper. To tell which
 * engine spoke a line, the tests read the "NaturalVoice" log tag and the shadow of the phone's
 * TextToSpeech. tearDown resets the stub server's static mirror flag and the shared
 * RoutingController.
 */
package app.quadetix.roadgoose.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.roadgoose.SettingsPages;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.sound.VoicePack;
import app.quadetix.settings.VoiceInstructionsSettingsFragment;
import app.quadetix.stubserver.VoiceRoutes;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The natural voice, from the voice settings page to the lines the app speaks. */
@RunWith(RobolectricTestRunner.class)
public class NaturalVoiceTest
{
  /**
   * The running map activity, kept so that a test can plan and start a car route from it.
   */
  private MwmActivity mMap;
  private Preference mRow;

  @Before
  public void setUp() throws Exception
  {
    mMap = Program.start().get();
    final VoiceInstructionsSettingsFragment page =
        SettingsPages.tap(SettingsPages.open(mMap), "ux4_sec_sounds", "ux4_voice");
    // The row under test: a click on it opens the voice picker, and its summary shows the current
    // choice.
    mRow = page.findPreference("pref_natural_voice");
  }

  @After
  public void tearDown()
  {
    // This static flag outlives the test, and left true it would send every later download down
    // the fallback path.
    VoiceRoutes.sMirrorDown = false;
    // RoutingController.get() is a singleton, so a route started by a test would otherwise still
    // be active in the next one.
    RoutingController.get().cancel();
  }

  private static void until(BooleanSupplier done) throws InterruptedException
  {
    // Tries up to 200 times, 50 ms apart, for about ten seconds in all, and idles the main looper
    // after each sleep so that callbacks posted from background work get to run.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
    {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Checks once more after the loop, so a condition that only turned true on the last idle still
    // passes and a timeout fails here.
    assertTrue(done.getAsBoolean());
  }

  /** Picks a voice in the picker and downloads the pack it needs. */
  private void pickAndDownload(int row) throws InterruptedException
  {
    mRow.performClick();
    final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    // The row index picks the voice; in these tests 1 gives the American low voice and 2 gives
    // "bf_greylag".
    shadowOf(picker.getListView()).performItemClick(row);
    // The item click raises a second dialog, which asks before downloading; its positive button
    // starts the download.
    final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Returns only after the native side reports a pack installed, so callers can rely on the
    // files being present.
    until(VoicePack::nativeIsInstalled);
  }

  private static boolean logged(String line)
  {
    // Matches by prefix, so a caller can pass "Voice line natural" alone to accept any natural
    // line, or add a text hash to match one exact line.
    return ShadowLog.getLogsForTag("NaturalVoice").stream().anyMatch(l -> l.msg.startsWith(line));
  }

  private static TextToSpeech phone()
  {
    // Reads the private mTts field of the TtsPlayer singleton, so that its Robolectric shadow can
    // report what the phone engine was asked to say.
    return ReflectionHelpers.getField(TtsPlayer.INSTANCE, "mTts");
  }

  private static String phoneSaid()
  {
    return shadowOf(phone()).getLastSpokenText();
  }

  @Test
  public void chosenVoiceIsDownloadedThenSpeaksTheLines() throws Exception
  {
    // With nothing picked yet, the row shows the phone's own voice.
    assertEquals("Phone voice", mRow.getSummary().toString());
    pickAndDownload(1);
    // The summary changes only once the pick is saved after the download, so it is polled rather
    // than read once.
    until(() -> "Gander · American English, low".equals(String.valueOf(mRow.getSummary())));
    // The sample line plays in the new voice.
    until(() -> logged("Voice line natural " + NaturalVoice.textHash("Hello! This is the voice that will guide you on the road.")));

    // An ordinary navigation line, spoken through TtsPlayer, is logged with the hash of its own
    // text when the natural engine handles it.
    TtsPlayer.INSTANCE.speak("Turn left onto Goose Lane");
    until(() -> logged("Voice line natural " + NaturalVoice.textHash("Turn left onto Goose Lane")));
    // The player still reports ready while the natural voice is in use.
    assertTrue(TtsPlayer.isReady());
  }

  @Test
  public void navigationStartLoadsTheChosenVoice() throws Exception
  {
    pickAndDownload(1);
    // Waiting for the first natural line makes sure the sample has played before the voice is
    // switched below.
    until(() -> logged("Voice line natural"));
    // Another language's voice: its engine loads once navigation starts, before any line.
    NaturalVoice.select(mRow.getContext(), "bf_greylag");
    final Location here = new Location("gps");
    here.setLatitude(45.52);
    here.setLongitude(-122.68);
    MwmApplication.from(mRow.getContext()).getLocationHelper().onLocationChanged(here);
    // Plans a route from the fix just fed in to a point nearby, so that the routing plan's start
    // button exists.
    mMap.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Pond", "", 45.53, -122.66));
    shadowOf(Looper.getMainLooper()).idle();
    // Takes the current count of engine loads as a baseline, because the sample line has already
    // loaded an engine and would otherwise satisfy the check below.
    final long loads = ShadowLog.getLogsForTag("NaturalVoice").stream().filter(l -> l.msg.contains("engine loaded")).count();
    mMap.findViewById(R.id.routing_plan_start).performClick();
    until(() -> ShadowLog.getLogsForTag("NaturalVoice").stream().filter(l -> l.msg.contains("engine loaded")).count() > loads);
  }

  @Test
  public void downloadFallsBackToTheOriginAndSpeechToThePhone() throws Exception
  {
    // With the mirror down, the pack has to come from the origin; the download is still expected
    // to finish.
    VoiceRoutes.sMirrorDown = true;
    // The phone's own engine reports ready.
    shadowOf(phone()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    pickAndDownload(2);
    // The pick is stored under "natural_voice"; picker row 2 maps to "bf_greylag".
    assertEquals("bf_greylag", NaturalVoice.prefs(mRow.getContext()).getString("natural_voice", ""));

    // An engine that can't load (for the other voice's language) hands the line to the phone's voice.
    assertTrue(new File(VoicePack.nativePaths()[0]).delete());
    // The first native file is deleted just above, so the engine for this voice cannot load.
    NaturalVoice.select(mRow.getContext(), "am_gander");
    TtsPlayer.INSTANCE.speak("Road closed ahead");
    // The line reaches the phone engine only after the natural engine has failed, so the test
    // polls for it.
    until(() -> "Road closed ahead".equals(phoneSaid()));
    // The log marks the fallback as "backup" and hashes the same text.
    assertTrue(logged("Voice line backup " + NaturalVoice.textHash("Road closed ahead")));

    // Back to the phone's voice: lines go straight to it, and the pack can be removed.
    mRow.performClick();
    final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    // The picker holds four rows, and the last one, index 3, is the phone voice.
    assertEquals(4, picker.getListView().getCount());
    shadowOf(picker.getListView()).performItemClick(3);
    // Choosing the phone voice also removes the downloaded pack.
    assertFalse(VoicePack.nativeIsInstalled());
    assertEquals("Phone voice", mRow.getSummary().toString());
    TtsPlayer.INSTANCE.speak("Arriving at the nest");
    // This is read at once, with no wait, because with the phone voice chosen the line goes to the
    // phone engine without passing through the natural engine.
    assertEquals("Arriving at the nest", phoneSaid());
  }
}
