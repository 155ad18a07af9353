/*
 * Handles the broadcast a PackageInstaller session sends when an automatic install ends, and posts
 * an "update ready" notification. A needed user confirmation and any failure both lead to
 * showReady, while success is only logged; AutoUpdater.commit also calls showReady directly when
 * it cannot set up a session.
 */
package app.quadetix.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.quadetix.R;
import app.quadetix.roadgoose.QuietChannels;
import app.quadetix.sdk.util.log.Logger;

/** Receives the result of an automatic install session. */
public final class AutoUpdateReceiver extends BroadcastReceiver
{
  private static final String TAG = AutoUpdateReceiver.class.getSimpleName();

  @Override public void onReceive(Context context, Intent intent)
  {
    // A missing status extra defaults to STATUS_FAILURE, so such a broadcast takes the failure
    // branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    switch (status)
    {
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
        // The system needs the user's confirmation before installing.
        Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // If the extra is absent, confirm is null and the notification falls back to opening
        // UpdateActivity.
        showReady(context, confirm);
        break;
      case PackageInstaller.STATUS_SUCCESS:
        Logger.i(TAG, "Automatic update installed");
        break;
      // Every status other than the two above, including each specific failure code, offers the
      // manual path.
      default:
        Logger.w(TAG, "Automatic update failed: " + status + " "
            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        showReady(context, null);
    }
  }

  /** Notifies that an update is ready; a tap opens the given confirmation, or the update screen. */
  public static void showReady(Context context, @Nullable Intent confirm)
  {
    // NEW_TASK is added because the activity is started from a notification, not from an activity;
    // the request code is fixed at 1, so FLAG_UPDATE_CURRENT refreshes the extras of a matching
    // earlier PendingIntent.
    PendingIntent tap = PendingIntent.getActivity(context, 1,
        (confirm != null ? confirm : new Intent(context, UpdateActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
        QuietChannels.id(context, "app_update", NotificationManager.IMPORTANCE_DEFAULT,
            context.getString(R.string.app_update_channel)))
        .setSmallIcon(R.drawable.ic_download)
        .setContentTitle(context.getString(R.string.app_update_ready))
        .setContentText(context.getString(R.string.app_update_ready_tap))
        .setContentIntent(tap)
        .setAutoCancel(true);
    try
    {
      // A fixed notification id makes each call replace the previous update notification instead
      // of stacking.
      NotificationManagerCompat.from(context).notify(19539, builder.build());
    }
    catch (SecurityException e)
    {
      // notify can throw when notification permission is missing; the update is then only logged.
      Logger.w(TAG, "No notification permission", e);
    }
  }
}
