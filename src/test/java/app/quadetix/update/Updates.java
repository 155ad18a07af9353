package app.quadetix.update;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import app.quadetix.stubserver.UpdateRoutes;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/** What the update tests share: the device's side of an update (install, network, permissions). */
final class Updates
{
  static final long NEXT = 26111301;

  private Updates() {}

  /**
   * The app as installed: signed with the run's release key, allowed to notify and to install, on
   * mobile data.
   */
  static void installed() throws Exception
  {
    final Application app = RuntimeEnvironment.getApplication();
    final X509Certificate cert = UpdateRoutes.releaseCertificate();
    final PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    own.signingInfo = new SigningInfo(2, List.of(new Signature(cert.getEncoded())),
                                      List.of(cert.getPublicKey()), List.of());
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    network(false);
    // Each test has a new data folder, while FileProvider keeps the folders it read first.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    // A check of an earlier test may still be on its way: let it end before this one starts.
    UpdateChecker.sExecutor.submit(() -> {}).get();
  }

  /** Wi-Fi (unmetered) or mobile data (metered). */
  static void network(boolean wifi)
  {
    final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Waits for the update check in flight, then runs what it posted to the main thread. */
  static void checked() throws Exception
  {
    UpdateChecker.sExecutor.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the auto-updater's background download and verification to end. */
  static void autoDownloaded() throws Exception
  {
    ReflectionHelpers.<ExecutorService>getStaticField(AutoUpdater.class, "sIo").submit(() -> {}).get();
  }

  /**
   * The process goes to the background. Robolectric starts no content provider, so androidx.startup
   * never ties the process lifecycle to the activities: it is moved here as leaving the app moves it.
   */
  static void background()
  {
    final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    process.handleLifecycleEvent(Lifecycle.Event.ON_START);
    process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
  }

  /** Runs the main thread until {@code done}, while background threads work. */
  static void waitFor(BooleanSupplier done) throws InterruptedException
  {
    for (int i = 0; i < 1500; i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean())
        return;
      Thread.sleep(20);
    }
    fail("timed out");
  }

  static Notification notification(int id)
  {
    final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    return shadowOf(nm).getNotification(id);
  }

  static File[] downloads(Context context)
  {
    final File[] files = new File(context.getCacheDir(), "updates").listFiles();
    return files == null ? new File[0] : files;
  }

  /** The first view of {@code type} under {@code root}. */
  static <T extends View> T find(View root, Class<T> type)
  {
    if (type.isInstance(root))
      return type.cast(root);
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
      {
        final T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null)
          return found;
      }
    return null;
  }

  /** The update screen's status line: the text view just above its button. */
  static String status(UpdateActivity screen)
  {
    final Button button = find(screen.getWindow().getDecorView(), Button.class);
    final ViewGroup column = (ViewGroup) button.getParent();
    return ((TextView) column.getChildAt(column.indexOfChild(button) - 1)).getText().toString();
  }
}
