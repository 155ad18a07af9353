package app.quadetix.convoy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.util.LocationUtils;
import app.quadetix.sdk.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A foreground service that keeps the convoy running while the app is in the background, with a persistent
 * notification that mirrors the convoy status and offers a Leave button.
 * <p>
 * The convoy itself lives in the native core and in {@link ConvoyController}.
 */
public class ConvoyService extends Service
{
  /**
   * Tag used for every log line from this service.
   */
  public static final String TAG = "ConvoyService";
  private static final int NOTIFICATION_ID = 790273;
  /**
   * One above the persistent notification's id, so the reconnect notice appears beside it instead
   * of replacing it.
   */
  private static final int RECONNECT_ID = NOTIFICATION_ID + 1;
  private static final String CHANNEL_ID = "CONVOY";

  /// The status last shown in the notification. Empty = the lock-screen status is off; null = no status yet.
  @Nullable
  public static String sShownStatus;

  /// The shown teammates collapsed to one line for the notification body.
  /// Set by {@link #statusText}; null when there are none.
  @Nullable
  public static String sCollapsed;

  /// The most recent received chat message, appended to the status. Set by #setLastMessage.
  @Nullable
  public static String sLastMessage;

  public static boolean isLockStatusEnabled(@NonNull Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_gaggle_lock_status", true);
  }

  /**
   * Remember the last received chat message to show it in the notification.
   *
   * @param text the message text (null or empty shows none).
   */
  public static void setLastMessage(@Nullable String text)
  {
    sLastMessage = text;
  }

  @SuppressLint("MissingPermission")
  public static void updateStatus(@NonNull Context context, @NonNull JSONObject convoy)
  {
    // Any state other than "active", including a missing one, clears the message and the shown
    // status, so the next active update always posts a fresh notification.
    if (!"active".equals(convoy.optString("state")))
    {
      sLastMessage = null;
      sShownStatus = null;
      return;
    }
    // Rebuilt only when the shown text actually changes.
    final String window = isLockStatusEnabled(context) ? statusText(context, convoy) : "";
    // statusText still runs on every update and refreshes sCollapsed, even when nothing is posted.
    if (window.equals(sShownStatus))
      return;
    sShownStatus = window;
    // The permission check only stops the update on API 33 and up. sShownStatus is already set, so
    // the skipped text counts as shown.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      return;  // A denial just means no lock-screen status.
    try
    {
      // Posting can still throw if the permission is revoked between the check and this call.
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, buildNotification(context, window));
    }
    catch (SecurityException e)
    {
      Logger.w(TAG, "Cannot update the gaggle notification", e);
    }
  }

  /**
   * The board's status lines: the user's own next stop + ETA, then up to three teammates' short gaps,
   * and the latest received message. Returns multiline text with no leading or trailing newline.
   */
  @NonNull
  public static String statusText(@NonNull Context context, @NonNull JSONObject convoy)
  {
    final StringBuilder group = new StringBuilder();
    final JSONArray board = convoy.optJSONArray("board");
    // Only the first own row with a non-empty next stop is used; own rows without one are skipped.
    for (int i = 0; board != null && i < board.length(); i++)
    {
      final JSONObject row = board.optJSONObject(i);
      if (row == null || !row.optBoolean("is_me") || row.optString("next_stop_name").isEmpty())
        continue;
      // optInt gives 0 when eta_next_min is present but not a number.
      group.append(row.has("eta_next_min")
                   ? context.getString(R.string.gaggle_card_next_eta, row.optString("next_stop_name"), row.optInt("eta_next_min"))
                   : context.getString(R.string.gaggle_card_next, row.optString("next_stop_name")));
      break;
    }
    // One short gap per teammate; the collapsed string mirrors the same teammates, " · "-joined.
    final StringBuilder collapsed = new StringBuilder();
    // shown counts only teammates that were added; own rows and null entries don't count. A board
    // with the user and five teammates gives three teammate lines.
    for (int i = 0, shown = 0; board != null && i < board.length() && shown < 3; i++)
    {
      final JSONObject mate = board.optJSONObject(i);
      if (mate == null || mate.optBoolean("is_me"))
        continue;
      final String gap = ConvoySuggestUi.shortGap(context, mate);
      // Teammates without a short gap still take one of the three slots, shown by name.
      final String line = gap != null ? gap : context.getString(R.string.gaggle_card_no_gap, mate.optString("name"));
      group.append(group.length() > 0 ? "\n" : "").append(line);
      collapsed.append(collapsed.length() > 0 ? " · " : "").append(line);
      shown++;
    }
    // buildNotification reads this field, so statusText must run before the notification is built
    // for the same status.
    sCollapsed = collapsed.length() > 0 ? collapsed.toString() : null;
    // And the latest received message.
    if (sLastMessage != null && !sLastMessage.isEmpty())
      group.append(group.length() > 0 ? "\n" : "").append(sLastMessage);
    return group.toString();
  }

  public static void createNotificationChannel(@NonNull Context context)
  {
    final NotificationChannelCompat channel = new NotificationChannelCompat
        .Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
        .setName(context.getString(R.string.convoy_title))
        .setLightsEnabled(false).setVibrationEnabled(false).build();
    NotificationManagerCompat.from(context).createNotificationChannel(channel);
  }

  public static void start(@NonNull Context context)
  {
    try
    {
      // This can throw when the system refuses a foreground start; the failure is only logged.
      ContextCompat.startForegroundService(context, new Intent(context, ConvoyService.class));
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot start the convoy service", e);
    }
  }

  public static void stop(@NonNull Context context)
  {
    context.stopService(new Intent(context, ConvoyService.class));
  }

  /**
   * Start the service to resume a saved convoy. If the service cannot be started, a tap-to-reconnect
   * notification is shown instead.
   */
  public static void resume(@NonNull Context context)
  {
    try
    {
      ContextCompat.startForegroundService(context, new Intent(context, ConvoyService.class)
          .setAction(ACTION_RESUME));
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot start the convoy service to resume", e);
      showReconnectNotification(context);
    }
  }

  /**
   * Add the microphone to the running service.
   */
  public static void enableMicrophone(@NonNull Context context)
  {
    try
    {
      ContextCompat.startForegroundService(context, new Intent(context, ConvoyService.class)
          .setAction(ACTION_MIC));
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Cannot add the microphone to the convoy service", e);
    }
  }

  private static final String ACTION_RESUME = "app.quadetix.convoy.RESUME";
  private static final String ACTION_LEAVE = "app.quadetix.convoy.LEAVE";
  private static final String ACTION_MIC = "app.quadetix.convoy.MIC";

  public boolean mMicrophone;
  public ConnectivityManager.NetworkCallback mNetworkCallback;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The system passes a null intent when it restarts a sticky service.
    final String action = intent == null ? null : intent.getAction();
    // The notification's action: Leave/End straight from the shade.
    if (ACTION_LEAVE.equals(action))
    {
      // Leave returns before startForeground and never promotes the service.
      if (Convoy.nativeIsActive())
        Convoy.nativeEndOrLeave();
      return START_NOT_STICKY;
    }
    // MIC re-evaluates the permission every time.
    if (ACTION_MIC.equals(action))
      mMicrophone = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
    // A sticky restart comes with a null intent and resumes like an explicit RESUME.
    final boolean resuming = intent == null || ACTION_RESUME.equals(action);
    try
    {
      // Type 0 below API 29; the location type needs API 29 and the microphone type needs API 30.
      int type = 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
      if (mMicrophone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      // Every non-Leave start promotes the service. A null status shows the default text.
      ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(this, sShownStatus), type);
    }
    catch (Exception e)
    {
      Logger.e(TAG, "Failed to promote the convoy service to foreground", e);
      // Only resume starts fall back to the tap-to-reconnect notice.
      if (resuming)
        showReconnectNotification(this);
      stopSelf();
      return START_NOT_STICKY;
    }
    if (resuming)
    {
      // Nothing to resume: no usable save and no running convoy.
      if ((!ConvoyStore.hasSaved(this) || ConvoyStore.isClosed(this)) && !Convoy.nativeIsActive())
      {
        stopSelf();
        return START_NOT_STICKY;
      }
      // If core startup fails, this calls stopSelf, but the lines below still run.
      startCoreAndResume();
    }
    GaggleMesh.start(this);
    watchNetwork();
    // Sticky only while an unclosed save exists, so a system restart comes back with a null intent
    // and resumes it.
    return ConvoyStore.hasSaved(this) && !ConvoyStore.isClosed(this) ? START_STICKY : START_NOT_STICKY;
  }

  public final void startCoreAndResume()
  {
    final MwmApplication app = MwmApplication.from(this);
    // Runs either now or as the callback once the core has initialised.
    final Runnable arm = () ->
    {
      final ConvoyController controller = ConvoyController.get();
      controller.init(this);
      controller.restoreIfSaved();
      final LocationHelper helper = app.getLocationHelper();
      // Location is started only if it isn't running and the permission is held.
      if (!helper.isActive() && LocationUtils.checkLocationPermission(this))
        helper.start();
    };
    if (app.getQuadeTix().arePlatformAndCoreInitialized())
      arm.run();
    else
    {
      try
      {
        app.initQuadeTix(arm);
      }
      catch (Exception e)
      {
        Logger.e(TAG, "Cannot start the core to resume the convoy", e);
        showReconnectNotification(this);
        stopSelf();
      }
    }
  }

  /// The tap-to-reconnect fallback: one notification that opens the convoy screen.
  public static void showReconnectNotification(@NonNull Context context)
  {
    // FLAG_IMMUTABLE exists only from API 23.
    final int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    // Request code 2 keeps this intent apart from the notification's tap intent (code 0), which
    // opens the same activity.
    final PendingIntent open = PendingIntent.getActivity(context, 2, new Intent(context, ConvoyActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | immutable);
    try
    {
      NotificationManagerCompat.from(context).notify(RECONNECT_ID,
          new NotificationCompat.Builder(context, CHANNEL_ID)
              .setSmallIcon(R.drawable.ic_logo_small)
              .setContentTitle(context.getString(R.string.convoy_notification_title))
              .setContentText(context.getString(R.string.convoy_tap_to_reconnect))
              .setAutoCancel(true).setContentIntent(open).build());
    }
    catch (SecurityException e)
    {
      Logger.e(TAG, "No notification permission", e);
    }
  }

  /**
   * Tell the core about default network changes, so a running convoy can reconnect.
   */
  public final void watchNetwork()
  {
    // The non-null check stops double registration on repeated start commands. Default-network
    // callbacks need API 24.
    if (mNetworkCallback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
      return;
    final ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    if (cm == null)
      return;
    // Network callbacks arrive off the main thread; the native calls are posted to the main
    // looper.
    final Handler main = new Handler(Looper.getMainLooper());
    final Runnable drop = () ->
    {
      // The convoy state is checked when the runnable runs, not when it is posted.
      if (Convoy.nativeIsActive())
        Convoy.nativeNetworkChanged();
    };
    mNetworkCallback = new ConnectivityManager.NetworkCallback()
    {
      @Override
      public void onAvailable(@NonNull Network network)
      {
        main.post(drop);
      }

      @Override
      public void onLost(@NonNull Network network)
      {
        main.post(drop);
      }
    };
    try
    {
      cm.registerDefaultNetworkCallback(mNetworkCallback);
    }
    catch (RuntimeException e)
    {
      Logger.w(TAG, "Cannot watch the network", e);
      // Cleared so a later start command can try again.
      mNetworkCallback = null;
    }
  }

  @Override
  public void onDestroy()
  {
    // GaggleMesh is stopped on every destroy, whatever started it.
    GaggleMesh.stop();
    if (mNetworkCallback != null)
    {
      final ConnectivityManager cm = getSystemService(ConnectivityManager.class);
      if (cm != null)
      {
        try
        {
          cm.unregisterNetworkCallback(mNetworkCallback);
        }
        catch (RuntimeException e)
        {
          Logger.w(TAG, "Cannot stop watching the network", e);
        }
      }
      mNetworkCallback = null;
    }
    super.onDestroy();
  }

  /**
   * The user swiped the app away: mark the convoy closed and suspend it in the core, then stop.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    if (Convoy.nativeIsActive())
    {
      // The closed mark is written before the core suspends, so a sticky restart or the boot
      // receiver won't resume this convoy.
      ConvoyStore.setClosed(this, true);
      Convoy.nativeSuspendForClose();
    }
    stopSelf();
  }

  @Override
  @Nullable
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /// The persistent notification: the title, the status (collapsed to one line, expandable to all lines)
  /// and a Leave button; a tap opens the convoy screen.
  public static Notification buildNotification(@NonNull Context context, @Nullable String window)
  {
    // Request codes 0 and 1 keep the open and leave intents distinct.
    final int otherFlags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    final PendingIntent open = PendingIntent.getActivity(context, 0,
        new Intent(context, ConvoyActivity.class), otherFlags);
    final PendingIntent leave = PendingIntent.getService(context, 1,
        new Intent(context, ConvoyService.class).setAction(ACTION_LEAVE), otherFlags);
    // Both null and empty count as no status: default text and private visibility.
    final boolean inRide = window != null && !window.isEmpty();
    final String title = context.getString(R.string.convoy_notification_title);
    final String body = inRide ? window : context.getString(R.string.convoy_notification_text);
    final int firstBreak = body.indexOf('\n');
    // The collapsed line: the teammates while there is a status, else the first line of the body.
    final String summary = inRide && sCollapsed != null
                           ? sCollapsed
                           : (firstBreak < 0 ? body : body.substring(0, firstBreak));
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_logo_small)
        .setContentTitle(title)
        .setContentText(summary)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setVisibility(inRide ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE)
        .setOngoing(true)
        .setShowWhen(false)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setContentIntent(open)
        .addAction(0, context.getString(R.string.convoy_leave), leave);
    return builder.build();
  }
}
