/*
 * Robolectric tests of the My Driving screen and of the drive-summary settings. The first test
 * opens My Driving from the map, checks the totals after one recorded drive, shares a PNG card and
 * turns on the drive watch. The second walks into the driving settings section, where the share
 * switch depends on the summary switch, and turning the summary off can clear the log. Both record
 * a drive with Drives.drive first, and next() turns the activity the map asked for into a running
 * SettingsActivity.
 */
package app.quadetix.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.roadgoose.drive.DriveWatchService;
import app.quadetix.sdk.mydriving.DriveSummary;
import app.quadetix.settings.SettingsActivity;
import app.quadetix.settings.SettingsSections;

import java.io.InputStream;

/** The My Driving screen from the goose menu's entry, the drive-summary switches in settings. */
@RunWith(RobolectricTestRunner.class)
public class MyDrivingSettingsTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    Drives.freshProcess();
    mMap = Program.start().get();
  }

  private static SettingsActivity next(Activity from)
  {
    // The activity just asked for from `from` must be SettingsActivity; idling the looper lets its
    // fragments attach before views are read.
    final Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return settings;
  }

  @Test
  public void myDrivingShowsTheTotalsSharesACardAndSwitchesTheWatch() throws Exception
  {
    // A ten-minute drive ending five minutes ago, so the totals show one trip.
    Drives.drive(45.52, -122.68, 10, 5);
    SettingsSections.openMyDriving(mMap);
    final SettingsActivity screen = next(mMap);
    final String s = Program.describe(screen.findViewById(R.id.fragment_container));
    assertTrue(s, s.contains("\"10 min · 1 trip\"") && s.contains("\"Badges (1 of 5)\"")
                  && s.contains("\"Oregon\""));

    Drives.find(screen.findViewById(R.id.fragment_container), "Share").performClick();
    Drives.idle(1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
    Drives.idle(1);
    // The started activity carries the send intent in EXTRA_INTENT, as a chooser does.
    final Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("image/png", send.getType());
    try (InputStream in = screen.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)))
    {
      // 0x89 is the first byte of the PNG file signature, so the stream holds a PNG image.
      assertEquals(0x89, in.read());
    }

    // With location allowed all the time, the watch switch starts the drive watch.
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    // With location allowed all the time, the switch enables the watch and starts its service
    // right away.
    Drives.find(screen.findViewById(R.id.fragment_container), "Notice drives automatically").performClick();
    assertTrue(DriveWatchService.isEnabled(mApp));
    assertEquals(DriveWatchService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void sharingNeedsTheSummaryAndTurningItOffCanClearTheLog()
  {
    Drives.drive(45.52, -122.68, 10, 5);
    // Settings are opened from the map's menu, and the driving section is opened by its preference
    // key.
    mMap.onSettingsOptionSelected();
    final SettingsActivity settings = next(mMap);
    ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
        .findPreference("ux4_sec_driving").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The fragment container now holds the driving section, so it is looked up again.
    final PreferenceFragmentCompat driving =
        (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    final TwoStatePreference summary = driving.findPreference("pref_drive_summary_on");
    final TwoStatePreference share = driving.findPreference("pref_drive_share_on");
    assertFalse(summary.isChecked());
    // The summary starts off, and the share switch stays disabled until the summary is on.
    assertFalse(share.isEnabled());

    summary.performClick();
    assertTrue(summary.isChecked() && DriveSummary.nativeIsSummaryOn());
    assertTrue(share.isEnabled());
    // The share switch can be turned on only after the summary is on.
    share.performClick();
    assertTrue(DriveSummary.nativeIsShareOn());

    // Off, clearing the log: sharing goes off with it and the day is empty.
    summary.performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // The dialog's negative button is the choice that clears the log.
    Drives.idle(1);
    // Sharing is switched off and disabled along with the summary, and the log holds no trips.
    assertFalse(summary.isChecked() || share.isChecked() || share.isEnabled());
    assertEquals(0, app.quadetix.roadgoose.drive.DriveRecorder.summary().all.trips);
  }
}
