package app.quadetix.roadgoose;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;

/**
 * Screen-level chrome on top of the map: the night dim, the "Back to route" pill and the
 * elevation readout, all driven by one 1 Hz tick.
 */
public final class DrivingScreen
{
  // ---- Night mode --------------------------------------------------------

  // Color of the full-window night dim overlay.
  static final int DIM_OVERLAY = Color.argb(170, 0, 0, 0);

  private final Activity mActivity;
  /**
   * Bound to the main looper, so every tick runs on the UI thread and may touch views directly.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  // 1 Hz: one timebase for the dim, the "back to route" pill and the elevation readout.
  private final Runnable mTickTask = new Runnable()
  {
    @Override
    public void run()
    {
      tick();
      // Re-posting from inside run() keeps the chain alive until removeCallbacks drops the pending
      // run.
      mHandler.postDelayed(this, 1000);
    }
  };
  /**
   * Only its parity is read; wrapping past Integer.MAX_VALUE (odd) to MIN_VALUE (even) still
   * alternates.
   */
  private int mTick;
  private View mDim;
  private boolean mSwallowing;
  private TextView mElevation;
  private TextView mBackToRoute;
  // Last readout and when it was fetched: what keeps the field filled across a moment
  // with no readout instead of going blank - see updateElevation.
  private String mLastElevation = "";
  // Far in the past, yet without overflowing "now - mLastElevationAt".
  private long mLastElevationAt = Long.MIN_VALUE / 2;

  public DrivingScreen(@NonNull Activity activity)
  {
    mActivity = activity;
  }

  public void onResume()
  {
    // Clearing first means a second onResume without an onPause still leaves one chain, not two
    // ticking at 2 Hz.
    mHandler.removeCallbacks(mTickTask);
    mHandler.post(mTickTask);
  }

  public void onPause()
  {
    mHandler.removeCallbacks(mTickTask);
    // The tick is removed before undimming, so no pending tick can put the overlay back.
    setDimmed(false);   // never leave the dim overlay up while paused.
  }

  public void refreshElevation()
  {
    updateElevation();
  }

  /**
   * True when the gesture went to the night dim (so the caller stops there); a DOWN the
   * night dim takes lifts the dim.  The swallowing ends with the UP/CANCEL of that gesture.
   */
  public boolean onTouch(@NonNull MotionEvent event)
  {
    // The native call runs only on DOWN (short-circuit); MOVE events reuse the answer stored at
    // DOWN.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN
        && (mSwallowing = MyDriving.nativeOnNightDimTouch()))
      setDimmed(false);
    // Read before the reset below so the UP or CANCEL of a swallowed gesture is swallowed too.
    boolean swallow = mSwallowing;
    if (event.getActionMasked() == MotionEvent.ACTION_UP
        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
      mSwallowing = false;
    return swallow;
  }

  /** 1 Hz: night dim + "back to route" pill + (every other tick) elevation readout. */
  private void tick()
  {
    RoutingController rc = RoutingController.get();
    // The dim is only asked for while navigating.
    setDimmed(rc.isNavigating() && MyDriving.nativeUpdateNightDim(rc.getAlprAlert() != null));
    // Only while navigating: after a drift off route the pill is the way back.
    updateBackToRoute(rc.isNavigating() && MyDriving.nativeShowBackToRoute());
    // Every other tick (~2 s) for the readout.
    if ((mTick++ & 1) == 0)
      updateElevation();
  }

  /**
   * The "back to route" pill: tapping it asks the engine to return to the route.
   * Created on first need, pure visibility after.
   */
  private void updateBackToRoute(boolean on)
  {
    // Hidden, not removed: the view stays in the content frame for the next time it is needed.
    if (!on)
    {
      if (mBackToRoute != null)
        mBackToRoute.setVisibility(View.GONE);
      return;
    }
    if (mBackToRoute == null)
    {
      // dp to px: at density 2.0 the 48dp minimum height is 96 px.
      float dp = mActivity.getResources().getDisplayMetrics().density;
      mBackToRoute = new TextView(mActivity);
      mBackToRoute.setText(R.string.back_to_route);
      mBackToRoute.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
      mBackToRoute.setTextColor(Color.WHITE);
      mBackToRoute.setGravity(Gravity.CENTER);
      mBackToRoute.setMinHeight(Math.round(48 * dp));
      mBackToRoute.setPadding(Math.round(20 * dp), 0, Math.round(20 * dp), 0);
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(Color.rgb(190, 24, 93));
      bg.setCornerRadius(24 * dp);
      mBackToRoute.setBackground(bg);
      mBackToRoute.setElevation(6 * dp);
      // Hidden at once on tap; a later tick shows it again if the engine still asks for it.
      mBackToRoute.setOnClickListener(v -> {
        MyDriving.nativeBackToRoute();
        v.setVisibility(View.GONE);
      });
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      // Its bottom edge sits 170dp above the content bottom.
      lp.bottomMargin = Math.round(170 * dp);
      ((FrameLayout) mActivity.findViewById(android.R.id.content)).addView(mBackToRoute, lp);
    }
    mBackToRoute.setVisibility(View.VISIBLE);
  }

  /**
   * The live elevation readout: the nav bar's elevation field while navigating, otherwise a
   * floating label above the bottom row.  Empty while the setting is off or no location is
   * known; a brief gap with no readout holds the LAST value for up to 2 min rather than
   * blanking.
   */
  private void updateElevation()
  {
    Location loc = MwmApplication.from(mActivity).getLocationHelper().getSavedLocation();
    // "" until a location is known, then held through brief gaps.
    String line = "";
    if (MyDriving.nativeGetElevationReadout() && loc != null)
    {
      // NaN stands for "no altitude fix" when handed to the native formatter.
      double altitude = loc.hasAltitude() ? loc.getAltitude() : Double.NaN;
      line = MyDriving.nativeElevationLine(loc.getLatitude(), loc.getLongitude(), altitude);
    }
    // elapsedRealtime is monotonic and ignores wall-clock changes, so the 2 min hold cannot be
    // stretched or cut by a clock jump.
    long now = SystemClock.elapsedRealtime();
    if (loc != null && MyDriving.nativeGetElevationReadout())
    {
      // Example: last line stored at 10000 ms; empty at 100000 ms (90 s later) keeps it, empty at
      // 140000 ms (130 s) stays blank.
      if (line.isEmpty()
          && now - mLastElevationAt < 120000)   // 2 min: hold the last line through a short gap.
        line = mLastElevation;
      else if (!line.isEmpty())
      {
        mLastElevation = line;
        mLastElevationAt = now;
      }
    }
    // The hold above runs before this branch, so it spans switches between navigating and not.
    if (RoutingController.get().isNavigating())
    {
      // While navigating the readout goes into the nav bar's elevation field.
      TextView chip = (TextView) mActivity.findViewById(R.id.nav_elevation);
      // findViewById gives null when the current layout has no such view.
      if (chip != null)
      {
        chip.setText(line);
        chip.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
      }
      // Hide the floating label while navigating so the two don't double up.
      if (mElevation != null)
        mElevation.setVisibility(View.GONE);
      return;
    }
    if (line.isEmpty())
    {
      if (mElevation != null)
        mElevation.setVisibility(View.GONE);
      return;
    }
    // Created only on the first non-empty line outside navigation; reused after.
    if (mElevation == null)
    {
      float dp = mActivity.getResources().getDisplayMetrics().density;
      mElevation = new TextView(mActivity);
      mElevation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      mElevation.setTextColor(Color.WHITE);
      mElevation.setPadding(Math.round(10 * dp), Math.round(4 * dp), Math.round(10 * dp), Math.round(4 * dp));
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(Color.argb(200, 30, 27, 75));   // #1E1B4B at ~78%.
      bg.setCornerRadius(14 * dp);
      mElevation.setBackground(bg);
      mElevation.setContentDescription(mActivity.getString(R.string.elevation_readout));
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.START | Gravity.CENTER_VERTICAL);
      lp.setMarginStart(Math.round(8 * dp));   // hug the left edge (Start = left in LTR).
      ((FrameLayout) mActivity.findViewById(android.R.id.content)).addView(mElevation, lp);
    }
    // Re-read on every update because the anchor button can move or hide between calls.
    placeAboveSearch();
    mElevation.setText(line);
    mElevation.setVisibility(View.VISIBLE);
  }

  /**
   * Park the elevation line ABOVE the bottom row: read the LIVE top of the row's anchor
   * button and sit 44dp above it.  Where the geometry cannot be read (gone/hidden row),
   * fall back to the vertical centre of the start edge.  A no-op when it already sits there.
   */
  private void placeAboveSearch()
  {
    View anchor = bottomRowAnchor(mActivity);
    FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mElevation.getLayoutParams();
    int gravity, bottomMargin = 0;
    // isShown is false if any ancestor is hidden; height is 0 before the first layout pass.
    if (anchor != null && anchor.isShown() && anchor.getHeight() > 0)
    {
      int[] a = new int[2], c = new int[2];
      anchor.getLocationInWindow(a);
      content.getLocationInWindow(c);
      // pin BOTTOM at (content bottom - button top) + a gap, growing upward.
      int gap = Math.round(44 * mActivity.getResources().getDisplayMetrics().density);
      // Example: content 2000 px tall at window y 0, button top at 1800, density 2 -> 200 + 88 =
      // 288 px margin.
      bottomMargin = (content.getHeight() - (a[1] - c[1])) + gap;
      gravity = Gravity.BOTTOM | Gravity.START;
    }
    else
      gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    // setLayoutParams requests a layout; skipping it when unchanged avoids a layout pass every 2
    // s.
    if (lp.gravity == gravity && lp.bottomMargin == bottomMargin)
      return;
    lp.gravity = gravity;
    lp.bottomMargin = bottomMargin;
    mElevation.setLayoutParams(lp);
  }

  /** Full-window dim: a dark overlay view plus the lowest window brightness. */
  private void setDimmed(boolean on)
  {
    // mDim being non-null is the dimmed state, so repeated calls with the same value do nothing.
    if (on == (mDim != null))
      return;
    android.view.Window window = mActivity.getWindow();
    android.view.WindowManager.LayoutParams lp = window.getAttributes();
    android.widget.FrameLayout content =
        (android.widget.FrameLayout) mActivity.findViewById(android.R.id.content);
    if (on)
    {
      mDim = new View(mActivity);
      mDim.setBackgroundColor(DIM_OVERLAY);
      // Not clickable, so touches fall through to the map; swallowing is decided in onTouch
      // instead.
      mDim.setClickable(false);
      mDim.setFocusable(false);
      // Added last, so it draws above the content frame's earlier children.
      content.addView(mDim, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      lp.screenBrightness = 0.01f;   // as little as possible.
    }
    else
    {
      content.removeView(mDim);
      mDim = null;
      // Hands brightness back to the user's or system setting.
      lp.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }
    // Changes to the attributes take effect only once set back on the window.
    window.setAttributes(lp);
  }

  /** The first button of the bottom row whose top the widgets park against. */
  static View bottomRowAnchor(@NonNull Activity activity)
  {
    // goose_button wins; btn_search is the fallback, and null comes back when neither is in the
    // layout.
    View a = activity.findViewById(R.id.goose_button);
    return a != null ? a : activity.findViewById(R.id.btn_search);
  }
}
