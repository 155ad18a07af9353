/*
 * Connects work mode to the app's interface outside its own screen. bindBadge keeps one view's
 * visibility in step with WorkModeController while that view is attached to a window. onForeground
 * applies the hard hat, asks for addresses to be resolved and shows a toast when WorkMode reports
 * an ended note. Once a year-end reminder is due, it marks the reminder done and shows it as a
 * notification, or as a dialog offering export when notifications are not allowed.
 */
package app.quadetix.roadgoose.work;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.quadetix.R;
import app.quadetix.roadgoose.QuietChannels;
import app.quadetix.sdk.mydriving.WorkMode;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Calendar;

/** Work mode on Home and whenever the app comes forward: the badge is shown
 *  only while work mode is on, and pending notes and reminders are shown. */
public abstract class WorkModeUi
{
  /** Bind one badge view to work mode: visible iff on. It takes no clicks. */
  public static void bindBadge(final View badge)
  {
    WorkModeController.init(badge.getContext());
    // When work mode is unavailable, the badge stays hidden and no listener is registered.
    if (!WorkModeController.isAvailable())
    {
      badge.setVisibility(View.GONE);
      return;
    }
    final Runnable sync = () -> badge.setVisibility(
        WorkModeController.isOn() ? View.VISIBLE : View.GONE);
    // The listener is held only while the badge is attached; syncing on attach picks up changes
    // made while it was detached.
    badge.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
    {
      @Override
      public void onViewAttachedToWindow(View v)
      {
        WorkModeController.addListener(sync);
        sync.run();
      }

      @Override
      public void onViewDetachedFromWindow(View v)
      {
        WorkModeController.removeListener(sync);
      }
    });
    badge.setOnClickListener(null);
    badge.setClickable(false);
    // Sets the initial visibility even before the badge is attached.
    sync.run();
  }

  /** Called when an activity comes to the foreground. */
  public static void onForeground(Activity activity)
  {
    WorkModeController.init(activity);
    if (!WorkModeController.isAvailable())
      return;

    WorkModeController.applyHardHat();
    WorkMode.nativeResolveAddresses();

    if (WorkMode.nativeTakeEndedNote())
      Toast.makeText(activity, R.string.work_mode_ended, Toast.LENGTH_LONG).show();

    long now = System.currentTimeMillis();
    if (!WorkMode.nativeIsYearEndReminderDue(now))
      return;
    // The reminder is marked done before it is shown.
    WorkMode.nativeMarkYearEndReminderDone(now);
    // The reminder is for the previous calendar year.
    String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);

    // A notification if the OS allows it, otherwise a dialog.
    if (notificationsAllowed(activity))
      notifyReminder(activity, year);
    else
      new MaterialAlertDialogBuilder(activity)
          .setTitle(R.string.work_reminder_title)
          .setMessage(activity.getString(R.string.work_reminder_body, year))
          .setPositiveButton(R.string.work_export, (d, w) -> WorkModeActivity.start(activity))
          .setNegativeButton(android.R.string.cancel, null)
          .show();
  }

  public static boolean notificationsAllowed(Context ctx)
  {
    // From Android 13, notifications need the runtime POST_NOTIFICATIONS permission as well as
    // being enabled for the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED)
      return false;
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
  }

  public static void notifyReminder(Context ctx, String year)
  {
    final int id = 22347;
    final String channel = "roadgoose_work";
    final int importance = NotificationManagerCompat.IMPORTANCE_DEFAULT;
    NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
    nm.createNotificationChannel(new NotificationChannelCompat.Builder(channel, importance)
        .setName(ctx.getString(R.string.work_mode)).build());
    // The same id is both the request code and the notification id, so a repeat reminder replaces
    // the earlier one and FLAG_UPDATE_CURRENT refreshes its intent.
    PendingIntent open = PendingIntent.getActivity(ctx, id,
        new Intent(ctx, WorkModeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    nm.notify(id, new NotificationCompat.Builder(ctx, QuietChannels.id(ctx, channel, importance,
            ctx.getString(R.string.work_mode)))
        .setSmallIcon(R.drawable.ic_goose_hardhat)
        .setContentTitle(ctx.getString(R.string.work_reminder_title))
        .setContentText(ctx.getString(R.string.work_reminder_body, year))
        .setContentIntent(open)
        .setAutoCancel(true)
        .build());
  }
}
