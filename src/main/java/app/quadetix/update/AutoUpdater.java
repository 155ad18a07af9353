/*
 * Fetches a newer release in the background and installs it through a PackageInstaller session
 * once the app goes to the background. onRelease filters each release and queues a download on a
 * single-thread executor; a verified file is published into sReady and sReadyRelease under the
 * class lock. A process lifecycle observer calls installIfIdle on each stop, which hands the file
 * to commit on the same executor unless navigation or a convoy is running. Session results arrive
 * in AutoUpdateReceiver.
 */
package app.quadetix.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads updates in the background on unmetered networks and installs them once the app
 * goes to the background while no trip is active.
 */
public abstract class AutoUpdater
{
  private static final String TAG = AutoUpdater.class.getSimpleName();

  /**
   * One worker thread, so downloads and commits run one at a time in submission order.
   */
  private static final ExecutorService sIo = Executors.newSingleThreadExecutor();

  /**
   * sDownloading, sReady and sReadyRelease are read and written while holding the AutoUpdater
   * class lock.
   */
  private static boolean sDownloading;
  @Nullable private static File sReady;
  /**
   * Kept after installIfIdle clears sReady, so a release with the same versionCode is not
   * downloaded again in this process.
   */
  @Nullable private static UpdateChecker.Release sReadyRelease;
  private static boolean sObserving;
  private static Context sApp;

  // Opt-out: enabled by default.
  public static boolean isEnabled(Context context)
  {
    // The pref only counts when UpdateChecker.selfInstalls() is true; otherwise this returns false
    // whatever the user chose.
    return UpdateChecker.selfInstalls() && UpdateChecker.prefs(context).getBoolean("auto_install", true);
  }

  public static void setEnabled(Context context, boolean enabled)
  {
    UpdateChecker.prefs(context).edit().putBoolean("auto_install", enabled).apply();
  }

  public static synchronized void onRelease(Context context, UpdateChecker.Release release)
  {
    // Stored so the lifecycle observer can reach a context after the caller is gone.
    sApp = context.getApplicationContext();
    if (!isEnabled(sApp) || !release.isNewer() || sDownloading)
      return;
    if (sReadyRelease != null && sReadyRelease.versionCode == release.versionCode)
      return;
    ConnectivityManager cm = (ConnectivityManager)sApp.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null || cm.isActiveNetworkMetered()) // don't spend metered data on a background fetch
      return;
    observeBackground();
    sDownloading = true;
    sIo.execute(() -> {
      File verified = null;
      try
      {
        verified = UpdateDownloader.downloadAndVerify(sApp, release, null);
        Logger.i(TAG, "Update " + release.versionName + " downloaded and verified");
      }
      catch (IOException | SecurityException e)
      {
        Logger.w(TAG, "Automatic update not downloaded: " + e.getMessage());
      }
      // The flag is cleared even after a failed download, so a later onRelease can retry; only a
      // verified file is published.
      synchronized (AutoUpdater.class)
      {
        sDownloading = false;
        if (verified != null)
        {
          sReady = verified;
          sReadyRelease = release;
        }
      }
    });
  }

  public static void observeBackground()
  {
    if (sObserving)
      return;
    sObserving = true;
    ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver()
    {
      // The process onStop fires when the app's last activity stops; app() is null until onRelease
      // has run, which installIfIdle tolerates.
      @Override public void onStop(@NonNull LifecycleOwner owner) { installIfIdle(app()); }
    });
  }

  public static Context app()
  {
    return sApp;
  }

  public static synchronized void installIfIdle(@Nullable Context context)
  {
    // isFile guards against the published file having been removed since.
    if (context == null || sReady == null || sReadyRelease == null || !sReady.isFile()
        || !isEnabled(context))
      return;
    // During a trip sReady is left in place, so the next onStop tries again.
    if (RoutingController.get().isNavigating() || Convoy.nativeIsActive())
      return; // never yank the update out from under a trip
    File apk = sReady;
    // Cleared before queuing so repeated stops cannot commit the same file twice.
    sReady = null;
    sIo.execute(() -> commit(context, apk));
  }

  public static void commit(Context context, File apk)
  {
    try
    {
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(context.getPackageName());
      // Asks Android 12+ to skip the confirmation; if the system still requires it, the receiver
      // gets STATUS_PENDING_USER_ACTION.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      int id = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(id))
      {
        try (InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("base.apk", 0, apk.length()))
        {
          // 64 KiB chunks; read returns -1 at end of file, which ends the loop.
          byte[] buffer = new byte[1 << 16];
          for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
          session.fsync(out);
        }
        // The session id as request code keeps each session's PendingIntent distinct; FLAG_MUTABLE
        // lets the installer add the status extras the receiver reads.
        PendingIntent done = PendingIntent.getBroadcast(context, id,
            new Intent(context, AutoUpdateReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        session.commit(done.getIntentSender());
      }
      catch (IOException e)
      {
        // A failed copy abandons the session before the outer catch logs it and offers a manual
        // install.
        installer.abandonSession(id);
        throw e;
      }
      // The file is kept: if the system needs the user's confirmation,
      // AutoUpdateReceiver prompts for it.
    }
    catch (IOException | SecurityException e)
    {
      Logger.w(TAG, "Automatic install failed: " + e.getMessage());
      AutoUpdateReceiver.showReady(context, null); // offer a manual install instead
    }
  }

}
