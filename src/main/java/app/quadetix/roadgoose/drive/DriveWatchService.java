/*
 * A foreground service that watches location in the background to spot driving and passes every
 * fix to the drive recorder. onStartCommand enters the foreground, checks the preference and
 * permissions again, then registers the coarse listeners through watch() and starts a check loop
 * that runs about once a minute. onLocationChanged moves to GPS through setGps(true) when a fix is
 * fast or a coarse jump implies driving speed. Fast GPS fixes renew mGpsSince, and mCheck returns
 * to coarse once no drive is recording and that timestamp is over ten minutes old. Updates and the
 * handler both use the main looper.
 */
package app.quadetix.roadgoose.drive;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.R;
import app.quadetix.roadgoose.diag.Trace;

/**
 * Always-on drive watch. Listens to coarse (network + passive) location to
 * notice driving, and only then switches on GPS for exact track points. Once
 * no drive is being recorded and no fast fix has come for a while, it goes
 * back to coarse only. The user is told by an ongoing notification while
 * this runs.
 */
public final class DriveWatchService extends Service implements LocationListener
{
  private static final String TAG = "DriveWatch";

  private static final long COARSE_MIN_MS = 60 * 1000L;
  private static final double GLIMPSE_MPS = 6.0; // ~21 km/h
  private static final double JUMP_MIN_DISTANCE = 600; // metres
  private static final double JUMP_MIN_SPEED = 6.0; // metres per second
  /**
   * A GPS window lasts this long after the last fast fix, unless the recorder still reports a
   * drive.
   */
  private static final long GPS_MAX_MS = 10 * 60 * 1000L;

  public final Handler mMain = new Handler(Looper.getMainLooper());
  public LocationManager mLm;
  public boolean mGps;
  public long mGpsSince;
  public Location mLastWatchFix;
  /**
   * This check reposts itself. onStartCommand starts it and onDestroy removes it. Example: GPS
   * comes on at minute 0, the last fast fix arrives at minute 3 and no drive is recording; the
   * first run after minute 13 switches back to coarse.
   */
  public final Runnable mCheck = new Runnable() {
    @Override
    public void run()
    {
      if (mGps && !DriveRecorder.get(DriveWatchService.this).isDriving() &&
          System.currentTimeMillis() - mGpsSince > GPS_MAX_MS)
        setGps(false);
      mMain.postDelayed(this, 60 * 1000L);
    }
  };

  public static boolean isEnabled(@NonNull Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("roadgoose_drive_watch", false);
  }

  public static boolean hasPermissions(@NonNull Context context)
  {
    boolean fine = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) ==
                   PackageManager.PERMISSION_GRANTED;
    // Below Android 10 there is no separate background permission, so fine location alone is
    // enough.
    boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                         ContextCompat.checkSelfPermission(context, ACCESS_BACKGROUND_LOCATION) ==
                         PackageManager.PERMISSION_GRANTED;
    return fine && background;
  }

  public static void setEnabled(@NonNull Context context, boolean enabled)
  {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("roadgoose_drive_watch", enabled).apply();
    // The boot receiver is turned on or off together with the preference. DONT_KILL_APP keeps the
    // running app alive while the component state changes.
    context.getPackageManager().setComponentEnabledSetting(
        new ComponentName(context, DriveWatchBootReceiver.class),
        enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
    if (enabled)
      startIfEnabled(context);
    else
      context.stopService(new Intent(context, DriveWatchService.class));
  }

  /** No-op unless watching is enabled *and* permissions are still granted. */
  public static void startIfEnabled(@NonNull Context context)
  {
    // Both are checked on every start, so a cleared preference or a revoked permission stops the
    // service from being launched.
    if (!isEnabled(context) || !hasPermissions(context))
      return;
    try
    {
      ContextCompat.startForegroundService(context, new Intent(context, DriveWatchService.class));
    }
    catch (Exception e) // the system may refuse the start
    {
      Log.w(TAG, "could not start: " + e);
      Trace.err("DriveWatchService", e);
    }
  }

  @Override
  @Nullable
  public IBinder onBind(Intent intent)
  {
    return null; // never bound
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    mLm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    NotificationManagerCompat.from(this).createNotificationChannel(
        new NotificationChannelCompat.Builder("DRIVE_WATCH",
                                              NotificationManagerCompat.IMPORTANCE_MIN)
            .setName(getString(R.string.my_driving_watch_channel))
            .setShowBadge(false)
            .build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    try
    {
      int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
      // A service started with startForegroundService must call startForeground promptly. That is
      // why this runs before the enabled and permission checks, so even the stop path below has
      // met that rule.
      ServiceCompat.startForeground(this, 23841,
                                    notification(), type);
    }
    catch (Exception e) // not permitted: stop quietly, never crash
    {
      Log.w(TAG, "not started in the foreground: " + e);
      Trace.err("DriveWatchService", e);
      stopSelf();
      return START_NOT_STICKY;
    }
    // These are checked again here because a sticky restart reaches onStartCommand without going
    // through startIfEnabled.
    if (!isEnabled(this) || !hasPermissions(this))
    {
      stopSelf();
      return START_NOT_STICKY;
    }
    watch();
    // Removing the callback first stops repeated start commands from stacking several check loops.
    mMain.removeCallbacks(mCheck);
    mMain.postDelayed(mCheck, 60 * 1000L);
    return START_STICKY;
  }

  public final Notification notification()
  {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, "DRIVE_WATCH")
            .setSmallIcon(R.drawable.ic_logo_small)
            .setContentTitle(getString(R.string.my_driving_watch_title))
            .setContentText(getString(R.string.my_driving_watch_text))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true);
    // The launcher intent can be null; the notification then has no tap action.
    if (launch != null)
      builder.setContentIntent(PendingIntent.getActivity(
          this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
    return builder.build();
  }

  /** Coarse only: network fixes at most once a minute, passive piggybacks. */
  public final void watch()
  {
    // This clears every registration on this listener, including GPS. So watch() both returns to
    // coarse and avoids duplicate requests when it is called again.
    mLm.removeUpdates(this);
    mGps = false;
    // Devices without a network provider rely on passive fixes alone.
    if (mLm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
      mLm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, COARSE_MIN_MS, 0, this,
                                 Looper.getMainLooper());
    mLm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this,
                               Looper.getMainLooper());
  }

  public final void setGps(boolean on)
  {
    // A call with the current state does nothing, and GPS is not requested once a permission is
    // gone.
    if (on == mGps || !hasPermissions(this))
      return;
    if (on)
    {
      mGps = true;
      mGpsSince = System.currentTimeMillis();
      // GPS is added at one fix per second, alongside the coarse providers already registered on
      // this same listener.
      mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this,
                                 Looper.getMainLooper());
    }
    else
      watch();
  }

  @Override
  public void onLocationChanged(Location location)
  {
    // Every fix feeds the recorder; while on GPS, each fast fix renews the
    // GPS window.
    DriveRecorder.get(this).onLocationUpdated(location);
    if (mGps)
    {
      // Slow GPS fixes do not extend the window, and mLastWatchFix is not updated while GPS is on.
      if (location.hasSpeed() && location.getSpeed() >= GLIMPSE_MPS)
        mGpsSince = System.currentTimeMillis();
      return;
    }
    // A fast fix, or a jump of more than 600 m at driving speed since the
    // last fix, wakes the GPS.
    boolean glimpse = location.hasSpeed() && location.getSpeed() >= GLIMPSE_MPS;
    boolean jump = false;
    // The comparison is skipped for the first fix and for fixes no newer than the stored one,
    // which also keeps seconds above zero.
    if (mLastWatchFix != null && location.getTime() > mLastWatchFix.getTime())
    {
      double seconds = (location.getTime() - mLastWatchFix.getTime()) / 1000.0;
      double metres = location.distanceTo(mLastWatchFix);
      // Example: 900 m over 90 s is 10 m/s and wakes GPS; 700 m over 120 s is about 5.8 m/s and
      // does not. A gap of 20 s or less never counts as a jump.
      jump = seconds > 20 && metres > JUMP_MIN_DISTANCE &&
             metres / seconds >= JUMP_MIN_SPEED;
    }
    // Every coarse-mode fix replaces the stored one, whether or not it was compared.
    mLastWatchFix = location;
    if (glimpse || jump)
      setGps(true);
  }

  @Override
  public void onDestroy()
  {
    // The check loop stops first, then the location listeners are dropped; both were registered on
    // the main looper.
    mMain.removeCallbacks(mCheck);
    if (mLm != null)
      mLm.removeUpdates(this);
    super.onDestroy();
  }
}
