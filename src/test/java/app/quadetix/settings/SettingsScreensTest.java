/*
 * Robolectric tests that open settings through the map screen's settings option and then drive
 * each page by tapping rows, choosing list values and using dialogs. Each test checks the effect
 * outside settings, such as distance units, notification channels, the map marker, the launcher
 * entry, bike routing options and spoken or shown road warnings. Before each test, the update stub
 * offers no newer release, the map starts, and mSettings becomes the settings activity that every
 * tap() acts on. The static helpers next, shown, choose and find are also used by
 * SettingsRulesTest.
 */
package app.quadetix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.drive.Drives;
import app.quadetix.roadgoose.QuietChannels;
import app.quadetix.roadgoose.bike.BikeSettingsFragment;
import app.quadetix.roadgoose.drive.DailySummary;
import app.quadetix.sdk.MapMarker;
import app.quadetix.sdk.bike.BikeMode;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.stubserver.UpdateRoutes;

import java.util.Calendar;

/** The settings jobs, each from the map screen's settings option. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
  /**
   * The map screen, also used to read what it shows after a location fix.
   */
  private MwmActivity mMap;
  /**
   * The settings activity opened in setUp; tap() always acts on the page it shows.
   */
  private SettingsActivity mSettings;

  /**
   * Removes the next started intent from the activity's shadow, asserts the target class, and
   * builds that activity through create, start and resume with the intent.
   */
  static <T extends Activity> T next(Activity from, Class<T> cls)
  {
    final Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  static Fragment shown(SettingsActivity settings)
  {
    // Pending fragment transactions run on the main looper, so it is idled before the container is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  /** Taps the row with this key on the page shown, and returns the page shown then. */
  @SuppressWarnings("unchecked")
  private <T extends Fragment> T tap(String key)
  {
    ((PreferenceFragmentCompat) shown(mSettings)).findPreference(key).performClick();
    // The unchecked cast fails with ClassCastException at the caller if the page shown is not the
    // type expected.
    return (T) shown(mSettings);
  }

  /** What the list's dialog does with a choice. */
  static void choose(ListPreference list, String value)
  {
    // The change listener may veto the value, and then the value is left as it was, just as the
    // dialog does.
    if (list.callChangeListener(value))
      list.setValue(value);
  }

  /**
   * Depth-first search in pre-order from root; index 0 is the first match in that order, and a
   * missing index throws IndexOutOfBoundsException.
   */
  static <T extends View> T find(View root, Class<T> cls, int index)
  {
    final java.util.List<T> found = new java.util.ArrayList<>();
    collect(root, cls, found);
    return found.get(index);
  }

  private static <T extends View> void collect(View view, Class<T> cls, java.util.List<T> found)
  {
    // The root itself counts as a match.
    if (cls.isInstance(view))
      found.add(cls.cast(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        collect(((ViewGroup) view).getChildAt(i), cls, found);
  }

  @Before
  public void openSettings() throws Exception
  {
    // No newer release than this build for the check at start (an update test may have offered one).
    UpdateRoutes.offer(26111201, MwmApplication.VERSION_NAME, "", 0, false);
    mMap = Program.start().get();
    // This starts SettingsActivity from the map, which next() consumes.
    mMap.onSettingsOptionSelected();
    mSettings = next(mMap, SettingsActivity.class);
  }

  @Test
  public void unitsChosenInTheMapSectionApplyToTheAppsDistances()
  {
    assertTrue(shown(mSettings) instanceof SettingsPrefsFragment);
    final SettingsPrefsFragment map = tap("ux4_sec_map");
    assertEquals("ux4_sec_map", map.getPreferenceScreen().getKey());
    assertEquals(mSettings.getString(R.string.pref_sec_map), mSettings.getToolbar().getTitle().toString());
    // Value "1" selects miles, so 1609.344 m, exactly one mile, prints as 1.0 mi.
    choose(map.findPreference(mSettings.getString(R.string.pref_munits)), "1");
    assertEquals("1.0 mi", DailySummary.distance(1609.344));

    // Back from a section returns to the main page under the settings title, with the sections
    // visible.
    mSettings.onBackPressed();
    assertEquals(mSettings.getString(R.string.settings), mSettings.getToolbar().getTitle().toString());
    assertTrue(((SettingsPrefsFragment) shown(mSettings)).findPreference("ux4_sec_map").isVisible());
  }

  @Test
  public void searchFindsASettingOnAnotherPageAndOpensIt()
  {
    final SettingsPrefsFragment main = (SettingsPrefsFragment) shown(mSettings);
    ((EditText) mSettings.findViewById(R.id.ux4_settings_query)).setText("quiet");
    assertFalse(main.findPreference("ux4_sec_sounds").isVisible());
    final Preference hit = ((PreferenceCategory) main.findPreference("ux4_search_results")).getPreference(0);
    assertEquals(mSettings.getString(R.string.pref_quiet_hours), hit.getTitle().toString());
    // The summary gives the hit's path, section then page, joined by " › ".
    assertEquals(mSettings.getString(R.string.pref_sec_sounds) + " › " + mSettings.getString(R.string.pref_alerts_title),
                 hit.getSummary().toString());

    hit.performClick();
    // A hit on another page starts a new SettingsActivity instead of swapping the fragment in
    // place.
    final SettingsActivity page = next(mSettings, SettingsActivity.class);
    assertTrue(shown(page) instanceof AlertSettingsFragment);
    assertEquals(mSettings.getString(R.string.pref_quiet_hours), page.getToolbar().getTitle().toString());
  }

  private static void pickTime(AlertSettingsFragment alerts, String key, int minutes)
  {
    alerts.findPreference(key).performClick();
    final TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
    // floorMod wraps into 0 to 1439, so minute - 1 at 00:00 becomes 1439 (23:59) and minute + 60
    // at 23:30 becomes 30 (00:30).
    final int m = Math.floorMod(minutes, 24 * 60);
    dialog.updateTime(m / 60, m % 60);
    // The positive button confirms the time, as a user would.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void quietHoursSetInAlertsSilenceNotifications()
  {
    tap("ux4_sec_sounds");
    final AlertSettingsFragment alerts = tap("ux4_sound_alerts");
    final TwoStatePreference quiet = alerts.findPreference("alerts_quiet");
    // The start time stays disabled until quiet hours are switched on.
    assertFalse(alerts.findPreference("alerts_quiet_start").isEnabled());
    quiet.performClick();
    assertTrue(quiet.isChecked());
    assertTrue(alerts.findPreference("alerts_quiet_start").isEnabled());

    final Calendar now = Calendar.getInstance();
    // Minute of the day now; starting a minute before and ending an hour after puts now inside the
    // quiet window, even across midnight.
    final int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    pickTime(alerts, "alerts_quiet_start", minute - 1);
    pickTime(alerts, "alerts_quiet_end", minute + 60);
    // Inside quiet hours the channel id gets the _quiet suffix.
    assertEquals("news_quiet", QuietChannels.id(mSettings, "news", NotificationManagerCompat.IMPORTANCE_HIGH, "News"));

    quiet.performClick();
    // With quiet hours off, the plain channel id comes back.
    assertEquals("news", QuietChannels.id(mSettings, "news", NotificationManagerCompat.IMPORTANCE_HIGH, "News"));
  }

  @Test
  public void updateSettingsShowTheVersionAndKeepTheCheckSwitch() throws Exception
  {
    tap("ux4_sec_app");
    final UpdateSettingsFragment updates = tap("ux4_page_updates");
    // The summary shows the version name followed by the version code in parentheses, and the code
    // matches the one offered in setUp.
    assertEquals("2026.11.12-1 (26111201)", updates.findPreference("app_update_current").getSummary().toString());
    // The stub offers this build's own code, so no install row is shown.
    assertFalse(updates.findPreference("app_update_install").isVisible());
    final TwoStatePreference enabled = updates.findPreference("app_update_enabled");
    assertTrue(enabled.isChecked());
    // Turns the update check off; the page is reopened below to show that the choice was kept.
    enabled.performClick();

    mSettings.onBackPressed();
    final UpdateSettingsFragment again = tap("ux4_page_updates");
    assertFalse(((TwoStatePreference) again.findPreference("app_update_enabled")).isChecked());
  }

  @Test
  public void markerPickerSetsAFreeMarkerAndLockedOnesStayLocked()
  {
    final SettingsPrefsFragment map = tap("ux4_sec_map");
    final Preference row = map.findPreference("pref_map_marker_row");
    assertEquals(mSettings.getString(R.string.map_marker_arrow), row.getSummary().toString());

    row.performClick();
    // The picker dialog's first GridLayout holds the marker cells in order.
    GridLayout grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class, 0);
    final View pink = grid.getChildAt(4);
    // Cell 4 is locked: disabled, with the locked description that names the marker.
    assertFalse(pink.isEnabled());
    assertEquals(mSettings.getString(R.string.extras_locked_a11y, mSettings.getString(R.string.map_marker_pink_goose)),
                 pink.getContentDescription().toString());
    // Even a tap that reaches a locked cell is refused by the core.
    pink.performClick();
    // The marker is still 0 and the summary still reads as the arrow.
    assertEquals(0, MapMarker.nativeGet());
    assertEquals(mSettings.getString(R.string.map_marker_arrow), row.getSummary().toString());

    row.performClick();
    grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class, 0);
    // Cell 2 is free: tapping it closes the dialog, sets marker 2 and updates the row summary.
    grid.getChildAt(2).performClick();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(2, MapMarker.nativeGet());
    assertEquals(mSettings.getString(R.string.map_marker_car), row.getSummary().toString());
  }

  @Test
  public void appIconRowSwitchesTheLauncherEntry()
  {
    tap("ux4_sec_app");
    final InterfaceSettingsFragment ui = tap("ux4_page_interface");
    final ListPreference icon = ui.findPreference("pref_app_icon");
    // The icon list starts at dusk.
    assertEquals("dusk", icon.getValue());
    choose(icon, "night");
    assertEquals("night", icon.getValue());
    final PackageManager pm = mSettings.getPackageManager();
    // Choosing night enables the night launcher component and disables the
    // DownloadResourcesActivity component.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                 pm.getComponentEnabledSetting(new ComponentName(mSettings, "app.quadetix.LauncherNightIcon")));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                 pm.getComponentEnabledSetting(new ComponentName(mSettings, "app.quadetix.DownloadResourcesActivity")));

    choose(icon, "dusk");
    // AppIcon reads the choice back.
    assertEquals("dusk", AppIcon.get(mSettings));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                 pm.getComponentEnabledSetting(new ComponentName(mSettings, "app.quadetix.LauncherNightIcon")));
  }

  @Test
  public void bikeSettingsFromNavigationKeepTheRoutePreferenceAndSwitches()
  {
    tap("ux4_sec_driving");
    tap("ux4_page_navigation");
    final Fragment bike = tap("pref_bike_settings");
    assertTrue(bike instanceof BikeSettingsFragment);
    // The third button of the first toggle group sets quietness to 2.
    final MaterialButtonToggleGroup quietness = find(bike.requireView(), MaterialButtonToggleGroup.class, 0);
    quietness.getChildAt(2).performClick();
    assertEquals(2, BikeMode.getQuietness());
    final MaterialSwitch climbs = find(bike.requireView(), MaterialSwitch.class, 0);
    assertEquals(mSettings.getString(R.string.bike_avoid_climbs), climbs.getContentDescription().toString());
    ((View) climbs.getParent()).performClick();
    assertTrue(BikeMode.getAvoidClimbs());
  }

  /** A fix near a warning spot in Bend; what the map shows then. */
  private String warnAt(double lat, double lon)
  {
    // Reports the fix, idles the main looper so the map reacts, then returns the description of
    // the whole content view.
    Drives.fix(System.currentTimeMillis(), lat, lon, 15);
    shadowOf(Looper.getMainLooper()).idle();
    return Program.describe(mMap.findViewById(android.R.id.content));
  }

  @Test
  public void roadWarningsAreSpokenWhileSoundsAndVoiceAreOn()
  {
    // Reads the private TextToSpeech of the player singleton by reflection; the init callback
    // below lets it speak.
    final TextToSpeech phone = ReflectionHelpers.getField(TtsPlayer.INSTANCE, "mTts");
    shadowOf(phone).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    warnAt(44.0480, -121.3000);
    // With sounds and voice on, the camera warning is spoken.
    assertEquals("Speed camera ahead", shadowOf(phone).getLastSpokenText());

    final SettingsPrefsFragment sounds = tap("ux4_sec_sounds");
    // Turning the sounds master switch off still shows the railroad warning, but nothing new is
    // spoken.
    sounds.findPreference("pref_sounds_master").performClick();
    assertTrue(warnAt(44.0560, -121.3060).contains("Railroad crossing in"));
    assertEquals("Speed camera ahead", shadowOf(phone).getLastSpokenText());
  }

  @Test
  public void alertSwitchTurnsRailroadCrossingWarningsOff()
  {
    tap("ux4_sec_sounds");
    final AlertSettingsFragment alerts = tap("ux4_sound_alerts");
    // The railroad alert switch off hides the crossing warning on the map.
    alerts.findPreference("alerts_railroad").performClick();
    assertFalse(warnAt(44.0560, -121.3060).contains("Railroad crossing"));
    alerts.findPreference("alerts_railroad").performClick();
    assertTrue(warnAt(44.0561, -121.3060).contains("Railroad crossing in"));
  }
}
