package app.quadetix.reports;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;

import java.util.List;

/** Position fixes, routes and taps for the reports and alerts tests. */
final class Drive
{
  private Drive() {}

  /** The microphone and an on-device recognizer are there, and the app may record. */
  static void microphone()
  {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
    org.robolectric.shadows.ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
  }

  /** The recognizer started last hears {@code text}. */
  static void say(String text)
  {
    final android.os.Bundle heard = new android.os.Bundle();
    heard.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION,
                             new java.util.ArrayList<>(List.of(text)));
    shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
    shadowOf(Looper.getMainLooper()).idle();
  }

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

  /**
   * Plans a route from the last fix through the stop to the end, picks {@code router} ("Car",
   * "Walk") on the planning card and starts it there.
   */
  static void follow(MwmActivity map, String router, MapObject stop, MapObject end)
  {
    RoutingController.get().prepareWithStops(null, end, List.of(stop));
    shadowOf(Looper.getMainLooper()).idle();
    tap(map.findViewById(R.id.routing_plan_frame), router);
    tap(map.findViewById(R.id.routing_plan_frame), "Start");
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

  /** The latest dialog's window. */
  static View dialog()
  {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  /** Clicks the view showing text that starts with {@code text} (or its clickable parent). */
  static void tap(View root, String text)
  {
    View v = find(root, text);
    if (v == null)
      throw new AssertionError("no \"" + text + "\" in\n" + app.quadetix.Program.describe(root));
    while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
      v = (View) v.getParent();
    if (v.getParent() instanceof AdapterView)
    {
      final AdapterView<?> list = (AdapterView<?>) v.getParent();
      final int position = list.getPositionForView(v);
      list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }
    else
      v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static View find(View root, String text)
  {
    if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))
      return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
      {
        final View found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null)
          return found;
      }
    return null;
  }
}
