/*
 * Binds the alert settings screen to values held by the native Framework, RouteReports and Convoy
 * layers. onViewCreated reads each current value into its preference, then attaches a change
 * listener that writes the new value back natively. List preferences return false from their
 * listeners, so each one sets its own value and summary again by hand. Quiet hours come from one
 * int array: index 0 is the on flag (1 means on), and indexes 1 and 2 are the start and end in
 * minutes since midnight. refreshQuiet redraws the three quiet-hours rows after every change to
 * that array.
 */
package app.quadetix.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.quadetix.R;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.convoy.ConvoySuggestUi;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.routechat.RouteReports;

import java.util.Calendar;

import org.json.JSONObject;

/** Alert settings, stored natively rather than in SharedPreferences. */
@Keep
public class AlertSettingsFragment extends BaseXmlSettingsFragment
{
  /**
   * Lets bindList take any native int setter as a method reference, such as
   * Framework::nativeSetAlprAlertMode.
   */
  public interface IntSetter
  {
    void set(int value);
  }

  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_alerts;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    ListPreference level = (ListPreference) getPreference("alerts_level");
    // Entry values are the native level written as a decimal string, so setValue can select the
    // matching entry.
    level.setValue(String.valueOf(Framework.nativeGetAlertLevel()));
    level.setSummary(level.getEntry());
    level.setOnPreferenceChangeListener((p, v) -> {
      String s = (String) v;
      Framework.nativeSetAlertLevel(Integer.parseInt(s));
      level.setValue(s);
      level.setSummary(level.getEntry());
      return false; // value written natively; don't let SharedPreferences own it
    });

    TwoStatePreference quiet = (TwoStatePreference) getPreference("alerts_quiet");
    quiet.setOnPreferenceChangeListener((p, v) -> {
      // Keep the stored start and end; only the toggle changes.
      int[] range = Framework.nativeGetQuietHours();
      // Index 1 is the start and index 2 the end, so only the on flag is replaced.
      Framework.nativeSetQuietHours((Boolean) v, range[1], range[2]);
      // Also enables or disables the start and end rows to match the new flag.
      refreshQuiet();
      return true;
    });
    // Each row opens a time picker for its own end of the range.
    getPreference("alerts_quiet_start").setOnPreferenceClickListener(p -> pickTime(true));
    getPreference("alerts_quiet_end").setOnPreferenceClickListener(p -> pickTime(false));
    refreshQuiet();

    bindList((ListPreference) getPreference("alerts_alpr"), Framework.nativeGetAlprAlertMode(),
        Framework::nativeSetAlprAlertMode);
    bindList((ListPreference) getPreference("alerts_prefer_readers"),
        Framework.nativeGetPreferFewerReaders(),
        Framework::nativeSetPreferFewerReaders);

    TwoStatePreference railroad = (TwoStatePreference) getPreference("alerts_railroad");
    railroad.setChecked(Framework.nativeGetRailroadCrossingAlerts());
    railroad.setOnPreferenceChangeListener((p, v) -> {
      Framework.nativeSetRailroadCrossingAlerts((Boolean) v);
      return true; // write-through: the checked render follows the user's tap
    });

    TwoStatePreference school = (TwoStatePreference) getPreference("alerts_school");
    school.setChecked(Framework.nativeGetSchoolZoneAlerts());
    school.setOnPreferenceChangeListener((p, v) -> {
      Framework.nativeSetSchoolZoneAlerts((Boolean) v);
      return true;
    });

    TwoStatePreference road = (TwoStatePreference) getPreference("alerts_road_conditions");
        road.setChecked(Framework.nativeGetRoadConditionsAlerts());
        road.setOnPreferenceChangeListener((p, v) -> {
            Framework.nativeSetRoadConditionsAlerts((Boolean) v);
            return true;
        });

    // The reports mode is stored in RouteReports rather than Framework, but it is bound the same
    // way.
    bindList((ListPreference) getPreference("alerts_reports"), RouteReports.nativeGetAlertMode(),
        RouteReports::nativeSetAlertMode);

    initConvoyGap();

    TwoStatePreference chime = (TwoStatePreference) getPreference("alerts_over_speed");
    chime.setChecked(Framework.nativeGetOverSpeedChime());
    chime.setOnPreferenceChangeListener((p, v) -> {
      Framework.nativeSetOverSpeedChime((Boolean) v);
      return true;
    });
  }

  /**
   * Entry values must parse as ints, or Integer.parseInt throws inside the listener. Because the
   * listener returns false, it must call setValue and setSummary itself.
   */
  private static void bindList(@NonNull ListPreference pref, int mode, @NonNull IntSetter setter)
  {
    pref.setValue(String.valueOf(mode));
    pref.setSummary(pref.getEntry());
    pref.setOnPreferenceChangeListener((p, v) -> {
      String s = (String) v;
      setter.set(Integer.parseInt(s));
      pref.setValue(s);
      pref.setSummary(pref.getEntry());
      return false; // native setter owns the value; don't let the XML store write it too
    });
  }

  /** The convoy gap alert, with entries labelled in the convoy's units. */
  private void initConvoyGap()
  {
    ListPreference gap = (ListPreference) getPreference("alerts_convoy_gap");
    JSONObject st = ConvoyController.getState();
    // A missing state or a missing "imperial" key both give metric labels, because optBoolean
    // defaults to false.
    boolean imperial = st != null && st.optBoolean("imperial");
    String[] values = ConvoySuggestUi.GAP_ALERT_VALUES;
    String[] entries = new String[values.length];
    // Only the labels change with units; the stored entry values stay the same metric strings
    // whatever the units.
    for (int i = 0; i < values.length; i++)
      entries[i] = ConvoySuggestUi.gapAlertLabel(requireContext(), values[i], imperial);
    gap.setEntries(entries);
    gap.setEntryValues(values);
    gap.setValue(Convoy.nativeGetGapAlert());
    gap.setSummary(gap.getEntry());
    gap.setOnPreferenceChangeListener((p, v) -> {
      String metric = (String) v;
      Convoy.nativeSetGapAlert(metric);
      gap.setValue(metric);
      gap.setSummary(gap.getEntry());
      return false; // native setter owns the value
    });
  }

  private boolean pickTime(boolean start)
  {
    int[] range = Framework.nativeGetQuietHours();
    int current = start ? range[1] : range[2];
    // The callback reads the quiet hours again instead of using range, so a change made while the
    // dialog is open is not undone. For example, picking 22:30 as start stores 1350 and keeps r[2]
    // and the on flag.
    new TimePickerDialog(requireContext(), (view, h, m) -> {
      int[] r = Framework.nativeGetQuietHours();
      int v = h * 60 + m;
      Framework.nativeSetQuietHours(r[0] == 1, start ? v : r[1], start ? r[2] : v);
      refreshQuiet();
    }, current / 60, current % 60, DateFormat.is24HourFormat(requireContext())).show();
    // Returning true marks the click as handled.
    return true;
  }

  private void refreshQuiet()
  {
    int[] range = Framework.nativeGetQuietHours();
    ((TwoStatePreference) getPreference("alerts_quiet")).setChecked(range[0] == 1);
    Preference start = getPreference("alerts_quiet_start");
    Preference end = getPreference("alerts_quiet_end");
    // Summaries are shown even when the rows are disabled, so the saved range stays visible.
    start.setSummary(format(range[1]));
    end.setSummary(format(range[2]));
    start.setEnabled(range[0] == 1);
    end.setEnabled(range[0] == 1);
  }

  /**
   * Turns minutes since midnight into the device's time format. For example, 1350 becomes hour 22
   * and minute 30, shown as 22:30 or as the 12-hour form. Only the hour and minute are set, so the
   * date part of the Calendar does not matter.
   */
  private String format(int minutes)
  {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, minutes / 60);
    c.set(Calendar.MINUTE, minutes % 60);
    return DateFormat.getTimeFormat(requireContext()).format(c.getTime());
  }
}
