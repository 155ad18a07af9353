package app.quadetix.convoy;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.natives.ShadowShareDrive;
import app.quadetix.stubserver.ShareDriveRoutes;
import app.quadetix.stubserver.StandInServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** What the share-drive tests share: a fresh app process, the share screen, another phone. */
final class ShareDriveScreens
{
  private ShareDriveScreens() {}

  /**
   * The controller is one per process and outlives a Robolectric test: this gives each test the
   * fresh one its application start would make, with location allowed.
   */
  static void freshProcess()
  {
    StandInServer.get();
    final ShareDriveController c = ShareDriveController.INSTANCE;
    c.mInitialized = c.mResuming = c.mServiceRunning = false;
    c.mContext = null;
    c.mListeners.clear();
    c.mKnownViewers.clear();
    ShadowShareDrive.reset();
    final Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShareDriveController.get().init(app);
  }

  /** Opens the share screen the started intent names, as the system does. */
  static ShareDriveActivity open(Intent started)
  {
    assertNotNull(started);
    return Robolectric.buildActivity(ShareDriveActivity.class, started).setup().get();
  }

  /** Runs what is due, and a screen redraw held back for its once-a-second limit. */
  static void idle()
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** What the screen shows, one view a line. */
  static String shows(Activity a)
  {
    idle();
    return Program.describe(a.getWindow().getDecorView());
  }

  /** Taps the button that reads {@code text}. */
  static void tap(Activity a, String text)
  {
    final View v = find(a.getWindow().getDecorView(), text);
    assertNotNull(text, v);
    v.performClick();
    idle();
  }

  static void typeName(Activity a, String name)
  {
    final View field = find(a.getWindow().getDecorView(), null);
    assertNotNull(field);
    ((EditText) field).setText(name);
  }

  /** The view showing {@code text}, or the first text field when text is null. */
  private static View find(View v, String text)
  {
    if (text == null ? v instanceof EditText
                     : v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText()))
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

  /** A fix from the phone's GPS, as LocationHelper hands it on. */
  static void fix(double lat, double lon)
  {
    final Location l = new Location("gps");
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setTime(System.currentTimeMillis());
    MwmApplication.sInstance.getLocationHelper().onLocationChanged(l);
    idle();
  }

  /** Another phone's call to the share relay. */
  static JSONObject relay(String op, String json) throws Exception
  {
    final HttpURLConnection c = (HttpURLConnection) new URL(
        "https://" + ShareDriveRoutes.HOST + ShareDriveRoutes.PREFIX + op).openConnection();
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream())
    {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
    {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
