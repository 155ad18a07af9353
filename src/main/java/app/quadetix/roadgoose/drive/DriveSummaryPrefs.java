/*
 * Wires three switches on a settings screen to the natively stored summary, share and miles-share
 * flags. A shared refresh runnable reads every flag back from DriveSummary and sets the switches
 * from it, so the native state decides what is shown rather than the preference store. Each change
 * listener writes the native flag itself, re-runs refresh and returns false, which stops the
 * preference framework from applying or saving the toggle on its own. Switching the summary off
 * goes through a three-way dialog. Both dependent switches are enabled only while the summary
 * switch is checked.
 */
package app.quadetix.roadgoose.drive;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import app.quadetix.R;
import app.quadetix.sdk.mydriving.DriveSummary;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Binds the drive summary switches onto a PreferenceFragmentCompat
 * (two-stage consent: summary on, then share on). Turning summary off asks
 * what to do with the existing log.
 */
public abstract class DriveSummaryPrefs
{
  public static void bind(@NonNull PreferenceFragmentCompat fragment)
  {
    TwoStatePreference summaryOn = fragment.findPreference("pref_drive_summary_on");
    TwoStatePreference shareOn = fragment.findPreference("pref_drive_share_on");
    TwoStatePreference milesShareOn = fragment.findPreference("pref_miles_share_on");
    // If any key is missing, the screen does not host these switches, so nothing is bound.
    if (summaryOn == null || shareOn == null || milesShareOn == null)
      return;

    // The miles-share switch stays hidden, but refresh and its listener below still keep it in
    // sync.
    milesShareOn.setVisible(false);

    DriveRecorder.get(fragment.requireContext()); // make sure the recorder is set up before reading its state

    Runnable refresh = () -> {
      summaryOn.setChecked(DriveSummary.nativeIsSummaryOn());
      shareOn.setChecked(DriveSummary.nativeIsShareOn());
      shareOn.setEnabled(summaryOn.isChecked()); // switch two only once switch one is on
      milesShareOn.setChecked(DriveSummary.nativeIsMilesShareOn());
      milesShareOn.setEnabled(summaryOn.isChecked());
    };
    refresh.run();

    summaryOn.setOnPreferenceChangeListener((pref, value) -> {
      boolean on = (Boolean) value;
      if (on)
      {
        // This is read before the write so the background location prompt can tell a fresh opt-in
        // from a repeat.
        boolean hadLogging = DriveSummary.nativeIsSummaryOn();
        DriveSummary.nativeSetSummaryOn(true);
        refresh.run();
        BackgroundLocationAsk.onLoggingSwitched(fragment.requireContext(), fragment.requireActivity(),
                                                    hadLogging, true);
        return false;
      }
      // Cancel leaves the native flag untouched. Because the listener returns false, the switch
      // stays on without a refresh.
      new MaterialAlertDialogBuilder(fragment.requireContext())
          .setTitle(R.string.drive_summary_off_title)
          .setMessage(R.string.drive_summary_off_text)
          .setPositiveButton(R.string.drive_summary_off_keep, (d, w) -> {
            DriveSummary.nativeSetSummaryOn(false);
            refresh.run();
          })
          .setNegativeButton(R.string.drive_summary_off_clear, (d, w) -> {
            DriveSummary.nativeSetSummaryOn(false);
            DriveSummary.nativeClearLog(System.currentTimeMillis());
            Toast.makeText(fragment.requireContext(), R.string.drive_summary_cleared,
                           Toast.LENGTH_SHORT).show();
            refresh.run();
          })
          .setNeutralButton(R.string.cancel, null)
          .show();
      return false;
    });
    shareOn.setOnPreferenceChangeListener((pref, value) -> {
      DriveSummary.nativeSetShareOn((Boolean) value);
      refresh.run();
      return false;
    });
    milesShareOn.setOnPreferenceChangeListener((pref, value) -> {
      DriveSummary.nativeSetMilesShareOn((Boolean) value);
      refresh.run();
      return false;
    });
  }
}
