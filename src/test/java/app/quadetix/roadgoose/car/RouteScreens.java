package app.quadetix.roadgoose.car;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.natives.SearchData;
import app.quadetix.natives.ShadowRoutingController;
import app.quadetix.sdk.routing.RoutingController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** What the route tests share: a fresh process, fixes, and taps on what a screen or sheet shows. */
final class RouteScreens
{
  private RouteScreens() {}

  /**
   * The statics a new process starts without: nothing planned, no fix, no route listeners (the core
   * keeps a saved route); the location and notification permissions are granted.
   */
  static void freshProcess() throws ReflectiveOperationException
  {
    final RoutingController routing = RoutingController.get();
    for (String name : new String[] {"mState", "mBuildState"})
    {
      final Field f = RoutingController.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(routing, Enum.valueOf((Class) f.getType(), "NONE"));
    }
    final Field last = RoutingController.class.getDeclaredField("mLastLocation");
    last.setAccessible(true);
    last.set(routing, null);
    final Field listeners = RoutingController.class.getDeclaredField("mListeners");
    listeners.setAccessible(true);
    ((List<?>) listeners.get(routing)).clear();
    ShadowRoutingController.reset();
    SearchData.reset();
    ConvoyController.INSTANCE.mInitialized = false;
    ConvoyController.INSTANCE.mListeners.clear();
    HomeWorkUi.sInit = false;
    HiddenPlacesUi.sInit = false;
    RouteAltUi.sNavRequestedAt = 0;
    RouteExtras.sCovered = false;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                                                   Manifest.permission.POST_NOTIFICATIONS);
  }

  /** The first EditText on the screen. */
  static EditText field(View v)
  {
    if (v instanceof EditText)
      return (EditText) v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
    {
      final EditText found = field(((ViewGroup) v).getChildAt(i));
      if (found != null)
        return found;
    }
    return null;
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

  /** What the screen shows, with the dialog or sheet on top of it. */
  static String shows(Activity a)
  {
    idle(1);
    return Program.describe(a.getWindow().getDecorView()) + dialog();
  }

  /** What the latest dialog or sheet shows. */
  static String dialog()
  {
    idle(1);
    final Dialog d = ShadowDialog.getLatestDialog();
    return d == null || !d.isShowing() ? "" : Program.describe(d.getWindow().getDecorView());
  }

  /** Taps the view in {@code root} that reads {@code text}, or the tile or row holding it. */
  static void tap(View root, String text)
  {
    clickable(root, text).performClick();
    idle(1);
  }

  /** The view that reads {@code text}, or the tile or row holding it. */
  static View clickable(View root, String text)
  {
    View v = find(root, text);
    assertNotNull(text + " in\n" + Program.describe(root), v);
    while (!v.isClickable() && v.getParent() instanceof View)
      v = (View) v.getParent();
    return v;
  }

  /** Taps what the latest dialog or sheet shows as {@code text}. */
  static void tapDialog(String text)
  {
    tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
  }

  /** Picks the item at {@code position} of the latest dialog's list. */
  static void pick(int position)
  {
    final ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    idle(1);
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
