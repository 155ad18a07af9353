/*
 * Asks the user, step by step, for location access so that DriveWatchService can be enabled.
 * onLoggingSwitched lets a native check decide whether to ask, then shows a one-time rationale
 * whose confirm button calls nextStep. nextStep requests fine location first and, on Android 10+,
 * background location second, writing the pending step to shared preferences before each system
 * request. onResume reads that step after the system dialog, continues the chain or enables the
 * service, and resets the step to 0.
 */
package app.quadetix.roadgoose.drive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.R;
import app.quadetix.sdk.mydriving.MyDriving;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Background location permission flow. Asking is a chain:
 *   1. rationale dialog (once) -> system location dialog
 *   2. location granted -> on Android 10+ the background location system dialog
 * Whether to ask at all is decided by nativeBackgroundAsk.
 */
public abstract class BackgroundLocationAsk
{
  /**
   * The same code is used for both requests; the chain advances through the stored step in
   * onResume, not through a result callback in this class.
   */
  private static final int REQUEST_CODE = 25185;
  private static final String STEP_KEY = "BackgroundLocationStep";  // 0 idle, 1 fine, 2 background

  public static void onLoggingSwitched(@NonNull Context context, @Nullable Activity activity,
                                       boolean isOn, boolean isMonitoringEnabled)
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The native call receives the logging state, the monitoring state, whether the rationale was
    // already shown and the current grants; a result of 0 means no prompt.
    if (MyDriving.nativeBackgroundAsk(isOn, isMonitoringEnabled,
                                      prefs.getBoolean("BackgroundLocationAsked", false),
                                      has(context, Manifest.permission.ACCESS_FINE_LOCATION),
                                      DriveWatchService.hasPermissions(context)) == 0)
      return;

    // Without a usable activity the dialog cannot be shown, so the call returns without marking
    // the rationale as asked.
    Activity a = activity != null ? activity : DriveRecapCard.activity();
    if (a == null || a.isFinishing())
      return;
    // The flag is set before showing, so dismissing with "not now" also counts as asked.
    prefs.edit().putBoolean("BackgroundLocationAsked", true).apply();

    String message = a.getString(R.string.background_location_text);
    // On Android 10+ background access is a separate grant, so the text adds a hint about it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      message += "\n\n" + a.getString(R.string.background_location_android_hint);
    new MaterialAlertDialogBuilder(a)
        .setTitle(R.string.background_location_title)
        .setMessage(message)
        .setPositiveButton(R.string.background_location_continue,
                           (dialog, which) -> nextStep(a))
        .setNegativeButton(R.string.background_location_not_now, null)
        .show();
  }

  // Continues a pending permission step once the activity is back from the system dialog.
  public static void onResume(@NonNull Activity activity)
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    final int step = prefs.getInt(STEP_KEY, 0);
    if (step == 0)
      return;
    // The step is cleared before it is acted on, so a later resume does not repeat it. If the
    // permission was denied, the chain simply ends.
    prefs.edit().putInt(STEP_KEY, 0).apply();
    if (step == 1 && has(activity, Manifest.permission.ACCESS_FINE_LOCATION))
      nextStep(activity);
    else if (step == 2 && DriveWatchService.hasPermissions(activity))
      DriveWatchService.setEnabled(activity, true);
  }

  public static void nextStep(@NonNull Activity activity)
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // Fine location has to be granted before background location is requested; below Android 10
    // that grant alone leads straight to enabling the service.
    if (!has(activity, Manifest.permission.ACCESS_FINE_LOCATION))
    {
      prefs.edit().putInt(STEP_KEY, 1).apply();
      ActivityCompat.requestPermissions(activity, new String[]
      {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
      }, REQUEST_CODE);
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !DriveWatchService.hasPermissions(activity))
    {
      prefs.edit().putInt(STEP_KEY, 2).apply();
      ActivityCompat.requestPermissions(activity,
                                        new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                                        REQUEST_CODE);
      return;
    }
    DriveWatchService.setEnabled(activity, true);
  }

  public static boolean has(@NonNull Context context, @NonNull String permission)
  {
    // Any result other than PERMISSION_GRANTED counts as not granted.
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }
}
