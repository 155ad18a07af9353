package app.quadetix.map;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmApplication;
import app.quadetix.Program;

/** What the map-screen tests share: fixes, and reading the screen and its dialogs. */
final class MapScreen
{
  private MapScreen() {}

  /** A GPS fix reaches the app; an altitude of 0 stands for none. */
  static void fix(Activity activity, double lat, double lon, double altitude)
  {
    final Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    if (altitude != 0)
      fix.setAltitude(altitude);
    fix.setTime(System.currentTimeMillis());
    MwmApplication.from(activity).getLocationHelper().onLocationChanged(fix);
  }

  /** Whether a view showing {@code text} is on the screen. */
  static boolean shows(Activity activity, String text)
  {
    return Program.describe(activity.getWindow().getDecorView()).contains("\"" + text + "\"");
  }

  /** What the last dialog shows. */
  static String dialogText()
  {
    return ShadowDialog.getLatestDialog() == null ? ""
        : Program.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }
}
