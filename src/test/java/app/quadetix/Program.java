package app.quadetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.quadetix.roadgoose.car.RouteExtras;
import app.quadetix.stubserver.StandInServer;

/** Starts the program the way a launcher does, and reads what its screen shows. */
public final class Program
{
  private Program() {}

  /**
   * Starts the launcher activity the manifest names and follows it to the map screen, resumed,
   * with the stand-in server up for the hosts the code calls.
   */
  public static ActivityController<MwmActivity> start() throws ClassNotFoundException
  {
    StandInServer.get();
    // A new process starts with the route cards uncovered (an earlier test's place page covered them).
    RouteExtras.sCovered = false;
    final Context context = RuntimeEnvironment.getApplication();
    final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    final Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    final ActivityController<? extends Activity> first = Robolectric.buildActivity(launcher, launch).setup();
    // The launcher finishes once it has opened the map; the host ends it then, as Android does.
    if (first.get().isFinishing())
      first.pause().stop().destroy();
    final Intent next = shadowOf(first.get()).getNextStartedActivity();
    return Robolectric.buildActivity(MwmActivity.class, next).setup();
  }

  /**
   * The welcome, with its sharing question, and its starter downloads were answered on an earlier
   * start, so the next start opens the map without them.
   */
  public static void welcomeFinished()
  {
    final Context context = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(context.getString(R.string.pref_roadgoose_welcome_shown), true)
        .putString("roadgoose_diag_answer", "no").putBoolean("roadgoose_road_ready_done", true).commit();
  }

  /** One line per view shown: its class, id name and text. */
  public static String describe(View view)
  {
    final StringBuilder sb = new StringBuilder();
    describe(view, 0, sb);
    return sb.toString();
  }

  private static void describe(View view, int depth, StringBuilder sb)
  {
    if (view.getVisibility() != View.VISIBLE)
      return;
    sb.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
    if (view.getId() > 0)
    {
      try
      {
        sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      }
      catch (RuntimeException ignored)
      {
        // An id made at run time has no name.
      }
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      sb.append(" \"").append(((TextView) view).getText()).append('"');
    else if (view.getContentDescription() != null)
      sb.append(" [").append(view.getContentDescription()).append(']');
    sb.append('\n');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        describe(((ViewGroup) view).getChildAt(i), depth + 1, sb);
  }
}
