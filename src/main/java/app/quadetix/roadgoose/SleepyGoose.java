/*
 * Runs a once-a-second tick on the main thread that passes the Reduce Motion flag to the native
 * sleep state and gets back whether the goose is asleep, showing or hiding two floating 'z' views
 * when that answer changes. Static fields hold the shared state: start sets sActivity and posts
 * TICK, which reposts itself until stop removes it; showZs sets sSleeping, sHost and sZs and posts
 * FOLLOW, which moves the views about every 33 ms until hideZs clears them. TICK and FOLLOW both
 * read sActivity, so start must run first.
 */
package app.quadetix.roadgoose;

import android.app.Activity;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.MapMarker;

/**
 * The Sleep feature's app side: ticks the native sleep state once a second and, while the goose is
 * asleep, floats two 'z's over its location. The follow loop runs only while asleep.
 */
public abstract class SleepyGoose
{
  /**
   * Bound to the main looper, so TICK and FOLLOW run on the UI thread, where the views are
   * changed.
   */
  public static final Handler sHandler = new Handler(Looper.getMainLooper());
  public static Activity sActivity;
  public static boolean sSleeping;
  public static FrameLayout sHost;
  public static TextView[] sZs;
  /**
   * Uptime taken when the z's appear; FOLLOW measures the drift phase from it.
   */
  public static long sStartMs;

  /** Begin driving sleep ticks for this activity; restarts the tick if already running. */
  public static void start(Activity activity)
  {
    sActivity = activity;
    // Tell the native side the app is visible.
    MapMarker.nativeAppVisible(true);
    // Any pending tick is removed first, so calling start twice does not run two tick loops.
    sHandler.removeCallbacks(TICK);
    sHandler.postDelayed(TICK, 1000L);
  }

  public static void stop()
  {
    sHandler.removeCallbacks(TICK);
    // The z's are hidden while sActivity still holds the activity that added them.
    hideZs();
    // Only report hidden if start() ran.
    if (sActivity != null)
      MapMarker.nativeAppVisible(false);
    sActivity = null;
  }

  public static final Runnable TICK = new Runnable()
  {
    @Override
    public void run()
    {
      // After stop clears the activity, a tick does nothing and does not reschedule.
      if (sActivity == null)
        return;
      boolean asleep = MapMarker.nativeSleepTick(RoadgooseMotion.reduceMotion(sActivity));
      // Only changes of state act. If showZs returned early, sSleeping stays false, so each asleep
      // tick tries showZs again.
      if (asleep && !sSleeping)
        showZs();
      else if (!asleep && sSleeping)
        hideZs();
      sHandler.postDelayed(this, 1000L);
    }
  };

  public static void showZs()
  {
    // The z's need a FrameLayout content view to be placed in; if there is none, they are not
    // shown.
    if (!(sActivity.findViewById(android.R.id.content) instanceof FrameLayout content))
      return;
    if (RoadgooseMotion.reduceMotion(sActivity))
      return;
    sHost = content;
    sZs = new TextView[2];
    // The first z is larger, at 22 sp, against 16 sp for the second.
    int[] sizes = {22, 16};
    for (int i = 0; i < 2; ++i)
    {
      TextView z = new TextView(sActivity);
      z.setText("z");
      z.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizes[i]);
      z.setTypeface(Typeface.DEFAULT_BOLD);
      z.setTextColor(0xFF7A3FD1);
      z.setShadowLayer(4f, 0f, 0f, 0xFFFFFFFF); // white halo
      z.setAlpha(0f);
      z.setClickable(false);
      z.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      content.addView(z, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                      FrameLayout.LayoutParams.WRAP_CONTENT));
      sZs[i] = z;
    }
    sSleeping = true;
    sStartMs = SystemClock.uptimeMillis();
    // The follow loop starts only after sSleeping is set, because FOLLOW stops as soon as it reads
    // false.
    sHandler.post(FOLLOW);
  }

  public static void hideZs()
  {
    sSleeping = false;
    // FOLLOW is removed before the views are detached, so it never moves views that are gone.
    sHandler.removeCallbacks(FOLLOW);
    if (sZs != null && sHost != null)
      for (TextView z : sZs)
        sHost.removeView(z);
    sZs = null;
    sHost = null;
  }

  public static final Runnable FOLLOW = new Runnable()
  {
    @Override
    public void run()
    {
      if (!sSleeping || sZs == null)
        return;
      // Without a saved location the z's stay where they are, but the loop keeps running.
      Location me = MwmApplication.from(sActivity).getLocationHelper().getSavedLocation();
      if (me != null)
      {
        double[] xy = MapMarker.nativeMapPixel(me.getLatitude(), me.getLongitude());
        float d = sActivity.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis() - sStartMs;
        for (int i = 0; i < sZs.length; ++i)
        {
          // The second z trails by 1400 ms, half of the 2800 ms cycle, so the two alternate; until
          // its first cycle begins it stays hidden.
          long t = now - i * 1400L; // staggered drift cycles
          TextView z = sZs[i];
          if (t < 0)
          {
            z.setAlpha(0f);
            continue;
          }
          float phase = t % 2800L;
          // Example: t = 700 gives life 0.25, eased 1 − 0.75² = 0.4375, and alpha 0.75 / 0.8 ≈
          // 0.94; in the first 20% of the cycle alpha ramps up, e.g. life 0.1 gives 0.5.
          float life = phase / 2800f; // 0 → 1 over the drift
          float eased = 1f - (1f - life) * (1f - life);
          z.setAlpha(life < 0.2f ? life / 0.2f : (1f - life) / 0.8f);
          // Each z drifts from 12 dp to 38 dp right of the location's map pixel and from 18 dp to
          // 78 dp above it, with half its width and height taken off so it stays centered on that
          // point.
          z.setTranslationX((float) xy[0] + (12f + eased * 26f) * d - z.getWidth() / 2f);
          z.setTranslationY((float) xy[1] + (-18f - eased * 60f) * d - z.getHeight() / 2f);
        }
      }
      // A 33 ms delay gives about 30 updates a second.
      sHandler.postDelayed(this, 33L);
    }
  };
}
