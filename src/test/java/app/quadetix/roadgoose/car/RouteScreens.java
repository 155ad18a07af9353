package app.quadetix.roadgoose.car;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.sdk.routing.RoutingController;

import java.time.Duration;

/** What the route tests share: a fresh process, fixes, and taps on what a screen or sheet shows. */
final class RouteScreens
{
  private RouteScreens() {}

  /** The statics a new process starts without; the location permission is granted. */
  static void freshProcess()
  {
    RoutingController.get().cancel();
    HomeWorkUi.sInit = false;
    HiddenPlacesUi.sInit = false;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  static void fix(double lat, double lon)
  {
    final Location l = new Location("gps");
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setTime(System.currentTimeMillis());
    MwmApplication.sInstance.getLocationHelper().onLocationChanged(l);
    idle(1);
  }

  static void idle(int seconds)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** What the latest dialog or sheet shows. */
  static String dialog()
  {
    idle(1);
    final Dialog d = ShadowDialog.getLatestDialog();
    return d == null || !d.isShowing() ? "" : Program.describe(d.getWindow().getDecorView());
  }

  /** Taps the view in {@code root} that reads {@code text}. */
  static void tap(View root, String text)
  {
    final View v = find(root, text);
    assertNotNull(text + " in\n" + Program.describe(root), v);
    v.performClick();
    idle(1);
  }

  /** Taps what the latest dialog or sheet shows as {@code text}. */
  static void tapDialog(String text)
  {
    tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
  }

  static View find(View v, String text)
  {
    if (v.getVisibility() != View.VISIBLE)
      return null;
    if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()))
        || text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription()))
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
