package app.quadetix.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.quadetix.MwmApplication;
import app.quadetix.Program;

/** What the map-screen tests share: fixes, and reading the screen and its dialogs. */
final class MapScreen
{
  private MapScreen() {}

  /** The device is on Wi-Fi. */
  static void wifi()
  {
    final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }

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

  /** Everything {@code root} shows, as Program.describe writes it. */
  static String text(View root)
  {
    shadowOf(Looper.getMainLooper()).idle();
    return Program.describe(root);
  }

  /** Taps the shown view whose text is {@code label} (or its first line), then lets the main thread run. */
  static void click(View root, String label)
  {
    shadowOf(Looper.getMainLooper()).idle();
    View view = find(root, label);
    if (view == null)
      throw new AssertionError("No \"" + label + "\" in\n" + Program.describe(root));
    // A tile's label taps the tile.
    while (!view.isClickable() && view.getParent() instanceof View)
      view = (View) view.getParent();
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static View find(View view, String label)
  {
    if (view.getVisibility() != View.VISIBLE)
      return null;
    if (view instanceof TextView && ((TextView) view).getText().toString().split("\n")[0].equals(label))
      return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        final View found = find(((ViewGroup) view).getChildAt(i), label);
        if (found != null)
          return found;
      }
    return null;
  }

  /** What the last dialog shows. */
  static String dialogText()
  {
    return ShadowDialog.getLatestDialog() == null ? ""
        : Program.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }
}
