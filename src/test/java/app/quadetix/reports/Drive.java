package app.quadetix.reports;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.RuntimeEnvironment;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;

import java.util.List;

/** Position fixes and routes for the reports and alerts tests. */
final class Drive
{
  private Drive() {}

  /** A fix from the platform's location manager, handed to the app's location helper. */
  static void fix(double lat, double lon, float speedMps)
  {
    final Location l = new Location("gps");
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setSpeed(speedMps);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    MwmApplication.from(RuntimeEnvironment.getApplication()).getLocationHelper().onLocationChanged(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static MapObject point(String title, double lat, double lon)
  {
    return MapObject.createMapObject(FeatureId.EMPTY, 1, title, "", lat, lon);
  }

  /** Follows a route from the last fix through the stop to the end, once built. */
  static void follow(MapObject stop, MapObject end)
  {
    RoutingController.get().prepareWithStops(null, end, List.of(stop));
    shadowOf(Looper.getMainLooper()).idle();
    RoutingController.get().start();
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
}
