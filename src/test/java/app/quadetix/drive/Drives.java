package app.quadetix.drive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.quadetix.MwmApplication;
import app.quadetix.roadgoose.drive.ArrivalCard;
import app.quadetix.roadgoose.drive.DriveRecapCard;
import app.quadetix.roadgoose.drive.DriveRecorder;
import app.quadetix.roadgoose.work.WorkModeController;
import app.quadetix.sdk.routing.RoutingController;

import java.time.Duration;
import java.util.Map;

/** What the drive and work mode tests share: a fresh app process, a drive of fixes, the screen. */
public final class Drives
{
  private Drives() {}

  /**
   * The recorder, recap card, work mode and route are one per process and outlive a Robolectric test:
   * this gives each test the fresh ones its application start makes, with location allowed.
   */
  public static void freshProcess()
  {
    final Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    DriveRecorder.sInstance = null;
    DriveRecapCard.sInstance = null;
    ArrivalCard.sCard = null;
    RoutingController.get().cancel();
    // The map screens of earlier tests still listen to the route, and would take this test's arrival.
    ReflectionHelpers.<java.util.List<?>>getField(RoutingController.get(), "mListeners").clear();
    WorkModeController.sInit = false;
    WorkModeController.sListeners.clear();
    // Each test has a new data folder, while FileProvider keeps the folders it read first.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    DriveRecorder.start(app);
  }

  /**
   * Drives east from (lat, lon) for the minutes given at 12 m/s, a fix every 10 s, ending
   * {@code agoMin} minutes ago, then stands still: the last fix comes four minutes after the drive.
   */
  public static void drive(double lat, double lon, int minutes, int agoMin)
  {
    final long end = System.currentTimeMillis() - agoMin * 60_000L;
    final long start = end - minutes * 60_000L;
    final double step = 120 / (111_320 * Math.cos(Math.toRadians(lat)));
    int i = 0;
    for (long t = start; t <= end; t += 10_000, i++)
      fix(t, lat, lon + i * step, 12);
    fix(end + 4 * 60_000, lat, lon + (i - 1) * step, 0);
  }

  /** A fix from the phone's GPS, as LocationHelper hands it on. */
  public static void fix(long time, double lat, double lon, float speed)
  {
    final Location l = new Location("gps");
    l.setTime(time);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setSpeed(speed);
    l.setAccuracy(5);
    MwmApplication.sInstance.getLocationHelper().onLocationChanged(l);
  }

  public static void idle(int seconds)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** The view showing {@code text}. */
  public static View find(View v, String text)
  {
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
      return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
      {
        final View found = find(((ViewGroup) v).getChildAt(i), text);
        if (found != null)
          return found;
      }
    return null;
  }
}
