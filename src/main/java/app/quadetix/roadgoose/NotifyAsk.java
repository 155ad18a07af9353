package app.quadetix.roadgoose;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.quadetix.MwmApplication;

/**
 * Asks for the notification permission (Android 13 on) when a feature that posts notifications is
 * turned on: a gaggle started, work mode. The system shows its dialog over the given activity or
 * else the app's top activity; with no activity on screen nothing is asked. The system itself
 * stops showing the dialog once the user has refused it for good.
 */
public final class NotifyAsk
{
  private static final int REQUEST_CODE = 25186;

  private NotifyAsk() {}

  public static void askIfNeeded(@NonNull Context context)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
           == PackageManager.PERMISSION_GRANTED)
      return;
    final Activity activity = activity(context);
    if (activity == null || activity.isFinishing())
      return;
    activity.runOnUiThread(() -> ActivityCompat.requestPermissions(
        activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE));
  }

  @Nullable
  private static Activity activity(@NonNull Context context)
  {
    for (Context c = context; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
      if (c instanceof Activity)
        return (Activity) c;
    return MwmApplication.from(context).getTopActivity();
  }
}
