/*
 * Runs update checks on one background thread, parses the engine's answer on the UI thread and
 * stores the advertised release in shared preferences. It then may notify the user, hands a newer
 * release to AutoUpdater and reports to an optional listener. maybeCheck checks only when the
 * engine says a check is due, while checkNow asks unconditionally; both go through check, where
 * the sRunning flag allows one check at a time. The same preferences file records when a release
 * was first seen and which one the user dismissed, and releaseToNudge reads both to decide what to
 * offer.
 */
package app.quadetix.update;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.quadetix.R;
import app.quadetix.roadgoose.QuietChannels;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.util.concurrency.UiThread;
import app.quadetix.sdk.util.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks for app updates through the native engine, remembers the latest advertised release and
 * nudges or notifies the user about it.
 *
 * The engine answers with "ok" followed by the release fields, or with another status word; an
 * empty answer counts as "unreachable".
 */
public abstract class UpdateChecker
{
  public static final String TAG = "UpdateChecker";

  // versionCode of this build.
  private static final long CURRENT_VERSION_CODE = 26111201L;

  // Without self-install, a release is nudged about only once it has been known this long.
  private static final long NUDGE_LEAD_MS = 3L * 24 * 60 * 60 * 1000;
  /**
   * One preferences file holds both the saved release fields and the nudge bookkeeping keys.
   */
  private static final String PREFS_NAME = "app_update";

  /**
   * Runs the blocking engine calls one after another, off the UI thread.
   */
  public static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
  /**
   * Read and written only under the UpdateChecker class lock, in check and in the task it submits.
   */
  public static boolean sRunning;

  public static final class Release
  {
    public final long versionCode;
    public final String versionName;
    public final String url;
    public final String sha256;
    public final long size;
    public final String notes;

    public Release(long versionCode, String versionName, String url, String sha256, long size, String notes)
    {
      this.versionCode = versionCode;
      this.versionName = versionName;
      this.url = url;
      this.sha256 = sha256;
      this.size = size;
      this.notes = notes;
    }

    /**
     * For example, a release with versionCode 26111300 is newer than this build's 26111201, while
     * one equal to it is not.
     */
    public boolean isNewer()
    {
      return versionCode > CURRENT_VERSION_CODE;
    }
  }

  public interface Listener
  {
    void onChecked(String status, @Nullable Release release, boolean required);
  }

  public static Intent updateIntent(Context context)
  {
    if (selfInstalls())
      return new Intent(context, UpdateActivity.class);
    return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.roadgoose.web"));
  }

  public static void init()
  {
    Framework.nativeAppUpdateInit(CURRENT_VERSION_CODE);
  }

  public static void maybeCheck(Context context, @Nullable Listener listener)
  {
    // The application context is used so the queued task does not keep an activity alive.
    if (Framework.nativeAppUpdateIsDue())
      check(context.getApplicationContext(), /* automatic */ true, listener);
  }

  public static void checkNow(Context context, @Nullable Listener listener)
  {
    check(context.getApplicationContext(), /* automatic */ false, listener);
  }

  /**
   * If a check is already running, this returns at once and this listener is never called.
   */
  public static synchronized void check(Context context, boolean automatic, @Nullable Listener listener)
  {
    if (sRunning)
      return;
    sRunning = true;
    sExecutor.execute(() -> {
      String[] fields;
      try
      {
        fields = Framework.nativeAppUpdateCheck();
      }
      finally
      {
        // The flag is cleared even if the engine call throws, so a failed check does not block
        // later ones. In that case no result reaches onResult.
        synchronized (UpdateChecker.class) { sRunning = false; }
      }
      // Everything in onResult, including saving, notifying and the listener, runs on the UI
      // thread.
      UiThread.run(() -> onResult(context, fields, automatic, listener));
    });
  }

  public static void onResult(Context context, String[] fields, boolean automatic,
                              @Nullable Listener listener)
  {
    String status = fields.length > 0 ? fields[0] : "unreachable";
    Release release = null;
    // Fields 2 to 7 hold versionCode, name, URL, SHA-256, size and notes. Field 1 is not read
    // here. For example, a size field of "abc" throws NumberFormatException, so nothing is saved
    // and release stays null while status is still "ok".
    if ("ok".equals(status) && fields.length >= 8)
    {
      try
      {
        release = new Release(Long.parseLong(fields[2]), fields[3], fields[4], fields[5],
                              Long.parseLong(fields[6]), fields[7]);
        save(context, release);
      }
      catch (NumberFormatException e)
      {
        Logger.e(TAG, "Bad release fields", e);
      }
    }
    else
    {
      Logger.i(TAG, "Update check: " + status);
    }

    boolean required = Framework.nativeAppUpdateIsRequired();
    // Only automatic checks notify. A required update notifies even when the release is not newer
    // than this build.
    if (automatic && release != null && (release.isNewer() || required))
      showNotification(context, release, required);
    // A newer release is also handed to the auto-updater.
    if (release != null && release.isNewer())
      AutoUpdater.onRelease(context, release);

    // The listener is called for every outcome, with release null whenever parsing failed or the
    // status was not "ok".
    if (listener != null)
      listener.onChecked(status, release, required);
  }

  // ---- The nudge -----------------------------------------------------------------------------

  // The newest known release to nudge about, or null. A release the user dismissed is not
  // nudged about again; without self-install, a release must have been known for the lead time.
  @Nullable
  public static Release releaseToNudge(Context context)
  {
    Release release = load(context);
    if (release == null || !release.isNewer())
      return null;

    SharedPreferences prefs = prefs(context);
    // The default of 0 never matches, because load returns only releases with a positive
    // versionCode.
    if (prefs.getLong("nudge_dismissed_version", 0) == release.versionCode)
      return null; // dismissal lapses the moment something even newer is out

    long now = System.currentTimeMillis();
    // Remember when this version was first seen; a version keeps its first-seen time.
    if (prefs.getLong("nudge_seen_version", 0) != release.versionCode)
      prefs.edit()
           .putLong("nudge_seen_version", release.versionCode)
           .putLong("nudge_seen_at", now)
           .apply();

    // The default of now gives an elapsed time of 0. With a lead of 259,200,000 ms (three days), a
    // release first seen at time T is offered from T plus three days.
    if (!selfInstalls() && now - prefs.getLong("nudge_seen_at", now) < NUDGE_LEAD_MS)
      return null;
    return release;
  }

  public static void dismissNudge(Context context, Release release)
  {
    // Stores only the versionCode, so any later release with a different code is offered again.
    prefs(context).edit().putLong("nudge_dismissed_version", release.versionCode).apply();
  }

  public static boolean isUpdateRequired()
  {
    return Framework.nativeAppUpdateIsRequired();
  }

  // ---- Persistence ---------------------------------------------------------------------------

  public static void save(Context context, Release release)
  {
    // apply writes asynchronously. A load on the same object right after this still sees the new
    // values.
    prefs(context).edit()
      .putLong("versionCode", release.versionCode)
      .putString("versionName", release.versionName)
      .putString("url", release.url)
      .putString("sha256", release.sha256)
      .putLong("size", release.size)
      .putString("notes", release.notes)
      .apply();
  }

  @Nullable
  public static Release load(Context context)
  {
    SharedPreferences prefs = prefs(context);
    long versionCode = prefs.getLong("versionCode", 0);
    String url = prefs.getString("url", null);
    String sha256 = prefs.getString("sha256", null);
    // Returns null before any release has been saved, or if a required field is missing.
    if (versionCode <= 0 || url == null || sha256 == null)
      return null;
    return new Release(versionCode, prefs.getString("versionName", ""), url, sha256,
                       prefs.getLong("size", 0), prefs.getString("notes", ""));
  }

  public static SharedPreferences prefs(Context context)
  {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  // ---- Notification --------------------------------------------------------------------------

  // Notification about an available or required update; shown only with notification permission,
  // and without self-install only when the update is required.
  private static final int NOTIFICATION_ID = 19538;

  public static void showNotification(Context context, Release release, boolean required)
  {
    // From Android 13 on, posting needs the runtime permission. Without it, this returns quietly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED)
      return;

    boolean selfInstalls = selfInstalls();
    if (!selfInstalls && !required)
      return;

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes it on each
    // call.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context, 0, updateIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    String title = required ? context.getString(R.string.app_update_required)
                            : context.getString(R.string.app_update_available, release.versionName);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context,
            QuietChannels.id(context, "app_update", NotificationManagerCompat.IMPORTANCE_DEFAULT,
                context.getString(R.string.app_update_channel)))
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.app_update_tap))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true);

    try
    {
      // A fixed ID means a later notification replaces the earlier one, and cancelNotification
      // removes it.
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
    catch (SecurityException e)
    {
      // The permission can be revoked between the check above and this call.
      Logger.w(TAG, "No notification permission", e);
    }
  }

  public static void cancelNotification(Context context)
  {
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
  }

  public static void createNotificationChannel(Context context)
  {
    // Uses the same channel ID, "app_update", that showNotification asks for, with lights and
    // vibration off.
    NotificationChannelCompat channel =
        new NotificationChannelCompat.Builder("app_update", NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.app_update_channel))
            .setLightsEnabled(false)
            .setVibrationEnabled(false)
            .build();
    NotificationManagerCompat.from(context).createNotificationChannel(channel);
  }

  public static boolean selfInstalls()
  {
    // Because this returns true, updateIntent opens UpdateActivity, showNotification notifies for
    // any newer release, and releaseToNudge skips the lead time.
    return true;
  }
}
