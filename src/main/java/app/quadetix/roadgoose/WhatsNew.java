package app.quadetix.roadgoose;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import app.quadetix.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows what is new, once, after an update.
 */
public abstract class WhatsNew
{
  /**
   * Raising this value shows the dialog once more to users who saw an older one.
   */
  private static final int CURRENT = 30;

  /** Shown only when the app was updated, not freshly installed. */
  public static void showOnce(Activity activity)
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // A missing key reads as 0, so every install starts below CURRENT.
    if (prefs.getInt("roadgoose_whats_new_seen", 0) >= CURRENT)
      return;

    // Marked whether or not it is shown.
    prefs.edit().putInt("roadgoose_whats_new_seen", CURRENT).apply();

    // An update, not a first install.
    if (isUpdate(activity))
      show(activity);
  }

  public static void show(Activity activity)
  {
    // Nothing to show on a finishing activity.
    if (activity.isFinishing())
      return;

    new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.whats_new_title)
        .setMessage(R.string.whats_new_text)
        .setPositiveButton(R.string.whats_new_ok, null)
        .show();
  }

  public static boolean isUpdate(Context context)
  {
    try
    {
      final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // Equal times mean no update since install. Any failure to read them counts as a fresh
      // install, so nothing is shown.
      return pi.firstInstallTime != pi.lastUpdateTime;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
