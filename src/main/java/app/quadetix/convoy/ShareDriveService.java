/*
 * Keeps share-drive mode alive in a foreground service whose ongoing low-importance notification
 * has a Stop action that routes back into onStartCommand. The static start, resume and stop
 * helpers drive the service from outside. A plain start only ensures location updates, while
 * resume, or a system restart with a null intent, brings up the core and restores the saved share
 * through ShareDriveController. Stickiness follows ShareDriveStore.hasSaved, so the system brings
 * the service back only while a saved share exists. When reviving fails, showReconnectNotification
 * asks the user to open ShareDriveActivity instead.
 */
package app.quadetix.convoy;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.convoy.ShareDrive;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.util.LocationUtils;
import app.quadetix.sdk.util.log.Logger;

/**
 * Foreground-сервис режима «поделиться поездкой». Пока он жив, процесс не умрёт
 * при сворачивании.
 */
public class ShareDriveService extends Service
{
  public static final String TAG = ShareDriveService.class.getSimpleName();

  /** Канал с низкой важностью: система не пищит при каждом обновлении уведомления. */
  private static final String CHANNEL_ID = "SHARE_DRIVE";
  /**
   * Separate IDs let the reconnect notice appear without replacing the ongoing foreground
   * notification.
   */
  private static final int NOTIFICATION_ID = 790289;
  private static final int NOTIFICATION_RESUME_ID = 790290;

  private static final String ACTION_STOP = "app.quadetix.convoy.SHARE_STOP";
  private static final String ACTION_RESUME = "app.quadetix.convoy.SHARE_RESUME";

  /**
   * On Android O and later, notifications posted to a missing channel are not shown, so this must
   * run before the service or the reconnect notice posts on CHANNEL_ID.
   */
  public static void createNotificationChannel(@NonNull Context context)
  {
    final NotificationChannelCompat channel =
        new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(context.getString(R.string.share_drive_title))
            .setLightsEnabled(false)
            .setVibrationEnabled(false)
            .build();
    NotificationManagerCompat.from(context).createNotificationChannel(channel);
  }

  public static void start(@NonNull Context context)
  {
    // Failures are only logged here, unlike resume, which falls back to the reconnect notice.
    try
    {
      ContextCompat.startForegroundService(context, new Intent(context, ShareDriveService.class));
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot start the share service", e);
    }
  }

  /** Поднять режим, если процесс его потерял. */
  public static void resume(@NonNull Context context)
  {
    try
    {
      ContextCompat.startForegroundService(context,
          new Intent(context, ShareDriveService.class).setAction(ACTION_RESUME));
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot start the share service to resume", e);
      showReconnectNotification(context);
    }
  }

  public static void stop(@NonNull Context context)
  {
    // Only stops the service; native sharing is not touched here.
    context.stopService(new Intent(context, ShareDriveService.class));
  }

  /** Просит пользователя вернуться в приложение, чтобы возобновить режим. */
  public static void showReconnectNotification(@NonNull Context context)
  {
    // Uses FLAG_IMMUTABLE where the platform supports it, and UPDATE_CURRENT refreshes the extras
    // of an existing matching PendingIntent.
    final int pi = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
    // Request code 12 keeps this PendingIntent separate from the one buildNotification creates
    // with code 10 for the same activity.
    final PendingIntent open = PendingIntent.getActivity(context, 12,
        new Intent(context, ShareDriveActivity.class), pi);
    // Posting can throw SecurityException without notification permission, and the notice is then
    // skipped.
    try
    {
      NotificationManagerCompat.from(context).notify(NOTIFICATION_RESUME_ID,
          new NotificationCompat.Builder(context, CHANNEL_ID)
              .setSmallIcon(R.drawable.ic_logo_small)
              .setContentTitle(context.getString(R.string.share_drive_notification_title))
              .setContentText(context.getString(R.string.share_drive_tap_to_resume))
              .setAutoCancel(true)
              .setContentIntent(open)
              .build());
    }
    catch (SecurityException e)
    {
      Logger.e(TAG, "No notification permission", e);
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /**
   * START_STICKY, пока есть сохранённый режим: система перезапустит сервис с
   * пустым интентом, и режим восстановится.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    final String action = intent == null ? null : intent.getAction();

    // Reached from the notification's Stop action. While a share is running, only the native stop
    // is requested and the service is not stopped in this branch; otherwise there is nothing to
    // share and it stops itself.
    if (ACTION_STOP.equals(action))
    {
      if (ShareDrive.nativeIsSharing())
        ShareDrive.nativeStopSharing();
      else
        stopSelf();
      return START_NOT_STICKY;
    }

    // Перезапуск системой без интента или явный resume — восстанавливаем режим.
    final boolean revive = intent == null || ACTION_RESUME.equals(action);

    try
    {
      // A service started with startForegroundService must call startForeground promptly, so
      // promotion comes before any restore work; on Android Q and later it is typed as a location
      // service.
      ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(),
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Failed to promote the share service to foreground", e);
      // If promotion fails while reviving, the reconnect notice offers a manual way back before
      // the service stops.
      if (revive)
        showReconnectNotification(this);
      stopSelf();
      return START_NOT_STICKY;
    }

    if (revive)
    {
      // A revive goes ahead if either saved state or a live native share exists.
      if (!ShareDriveStore.hasSaved(this) && !ShareDrive.nativeIsSharing())
      {
        // Восстанавливать нечего.
        stopSelf();
        return START_NOT_STICKY;
      }
      startCoreAndResume();
    }
    else
    {
      // A plain start only makes sure location updates run, and only with location permission.
      final LocationHelper location = MwmApplication.from(this).getLocationHelper();
      if (!location.isActive() && LocationUtils.checkLocationPermission(this))
        location.start();
    }

    // Example: with a saved share the result is START_STICKY, so a later system kill leads to a
    // null-intent call that takes the revive path above.
    return ShareDriveStore.hasSaved(this) ? START_STICKY : START_NOT_STICKY;
  }

  /**
   * Runs the restore right away when the core is ready, otherwise hands it to initQuadeTix.
   * init must run before restoreIfSaved.
   */
  public final void startCoreAndResume()
  {
    final MwmApplication application = MwmApplication.from(this);
    // The runnable uses this service as its context, both when run directly and when passed to
    // initQuadeTix.
    final Runnable resume = () ->
    {
      ShareDriveController.get().init(this);
      // Restore the saved share once the core is ready.
      ShareDriveController.get().restoreIfSaved();
      final LocationHelper location = application.getLocationHelper();
      if (!location.isActive() && LocationUtils.checkLocationPermission(this))
        location.start();
    };

    if (application.getQuadeTix().arePlatformAndCoreInitialized())
    {
      resume.run();
      return;
    }

    try
    {
      // A failure to start the core ends the revive with the reconnect notice, and then the
      // service stops.
      application.initQuadeTix(resume);
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot start the core to resume the share", e);
      showReconnectNotification(this);
      stopSelf();
    }
  }

  @NonNull
  public final Notification buildNotification()
  {
    final int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT;
    final PendingIntent open = PendingIntent.getActivity(
        this, 10, new Intent(this, ShareDriveActivity.class), piFlags);
    // The Stop action targets this service with ACTION_STOP, which onStartCommand handles before
    // anything else.
    final PendingIntent stop = PendingIntent.getService(
        this, 11, new Intent(this, ShareDriveService.class).setAction(ACTION_STOP), piFlags);

    // Ongoing, low priority and alert-once keep the persistent notification quiet across rebuilds.
    return new NotificationCompat.Builder(this, CHANNEL_ID)
               .setSmallIcon(R.drawable.ic_logo_small)
               .setContentTitle(getString(R.string.share_drive_notification_title))
               .setContentText(getString(R.string.share_drive_notification_text))
               .setOngoing(true)
               .setShowWhen(false)
               .setOnlyAlertOnce(true)
               .setPriority(NotificationCompat.PRIORITY_LOW)
               .setContentIntent(open)
               .addAction(0, getString(R.string.share_drive_stop), stop)
               .build();
  }

}
