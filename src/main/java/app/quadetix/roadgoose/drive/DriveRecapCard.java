/*
 * Shows a single-trip recap card at the top of the main activity's content view once the native
 * recorder reports a finished trip. start creates one shared instance whose mCheck runnable runs
 * check every 30 seconds on the main thread. check ticks the native ledger and waits for core
 * init, a resumed activity, no arrival card and no routing; it then asks for the pending recap and
 * shows, keeps or hides the card. mCard and mShownEnd record the card on screen and its trip end
 * time. hide only removes the view, while dismiss also reports the end time natively.
 */
package app.quadetix.roadgoose.drive;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.roadgoose.BirdModeUi;
import app.quadetix.roadgoose.TabletLayout;
import app.quadetix.sdk.mydriving.DriveSummary;
import app.quadetix.sdk.routing.RoutingController;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recap card — a small top overlay on the map that summarizes the trip the native recorder
 * just finalized, fades out after 5 s and offers "See your day". Polls
 * {@link DriveSummary#nativePendingRecap} every 30 s while the main activity runs (plus
 * immediately via {@link #checkNow}).
 */
public final class DriveRecapCard
{
  /**
   * Created only by start; the static helpers do nothing while it is null.
   */
  public static DriveRecapCard sInstance;

  public final Handler mMain = new Handler(Looper.getMainLooper());
  /**
   * Weak, so the poller does not keep a finished activity reachable; empty until start supplies
   * one.
   */
  public WeakReference<Activity> mActivity = new WeakReference<>(null);
  public View mCard;
  /**
   * end_ms of the trip currently shown, or 0 when no card is up; it stops each poll from
   * rebuilding the same card.
   */
  public long mShownEnd;
  /**
   * Time of the last nativeTick; because it starts at 0, the first check that gets past init ticks
   * at once.
   */
  public long mLastTick;

  public final Runnable mCheck = new Runnable() {
    @Override
    public void run()
    {
      check();
      // Reposts itself after each run, so once start has posted it the check repeats every 30 s.
      mMain.postDelayed(this, 30_000);
    }
  };

  /** Starts watching the given (main) activity; the first check runs after 5 s. */
  public static void start(@NonNull Activity activity)
  {
    // Only the first call creates the instance and posts the first check. Later calls just swap in
    // the new activity, so repeated starts never add a second polling loop.
    if (sInstance == null)
    {
      sInstance = new DriveRecapCard();
      sInstance.mMain.postDelayed(sInstance.mCheck, 5_000);
    }
    sInstance.mActivity = new WeakReference<>(activity);
  }

  /** Tears the card down immediately. */
  public static void hideNow()
  {
    final DriveRecapCard card = sInstance;
    if (card != null)
      card.hide();
  }

  /** The activity the recap card is currently watching, or null. */
  @Nullable
  public static Activity activity()
  {
    return sInstance == null ? null : sInstance.mActivity.get();
  }

  /** Forces a check now. */
  public static void checkNow()
  {
    final DriveRecapCard card = sInstance;
    if (card != null)
      card.check();
  }

  public final void check()
  {
    // The activity must implement LifecycleOwner, because the resumed-state check below casts it.
    final Activity activity = mActivity.get();
    if (activity == null || activity.isFinishing())
      return;
    // Wait for native init; the next cycle checks again.
    if (!MwmApplication.from(activity).getQuadeTix().arePlatformAndCoreInitialized())
      return;
    final long now = System.currentTimeMillis();
    // Tick the ledger at most every two minutes.
    if (now - mLastTick >= 120_000)
    {
      // For example, checks at 0, 30, 60, 90 and 120 s tick only at 0 and 120 s.
      mLastTick = now;
      DriveSummary.nativeTick(now);
    }
    // Recaps only show while the activity is resumed.
    if (!((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
      return;
    // An arrival card takes precedence over the recap.
    ArrivalCard.maybeShow(activity, false);
    // maybeShow may put up an arrival card first; while one is showing the method returns, so any
    // recap card already up stays as it is.
    if (ArrivalCard.isShowing())
      return;
    // No recap while navigating or planning a route.
    final RoutingController routing = RoutingController.get();
    // The empty string takes the same path as no pending recap, so navigating or planning hides
    // any card that is up.
    final String json = routing.isNavigating() || routing.isPlanning()
        ? "" : DriveSummary.nativePendingRecap(now);
    if (json.isEmpty())
    {
      hide();
      return;
    }
    try
    {
      final JSONObject recap = new JSONObject(json);
      // A poll that returns the same trip leaves the existing card and its fade timer alone; a
      // different end_ms rebuilds it.
      if (mCard != null && mShownEnd == recap.getLong("end_ms"))
        return; // already showing this trip
      show(activity, recap);
    }
    catch (JSONException e)
    {
      // Malformed recap JSON or a missing end_ms hides the card rather than showing partial data.
      hide();
    }
  }

  public final void show(Activity activity, JSONObject recap) throws JSONException
  {
    // Removing any previous card first keeps at most one card in the root; if the root is not a
    // FrameLayout nothing is added and mCard stays null.
    hide();
    final ViewGroup root = activity.findViewById(android.R.id.content);
    if (!(root instanceof FrameLayout))
      return;
    final long endMs = recap.getLong("end_ms");
    final LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    final GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xFF18171E);
    bg.setCornerRadius(DailySummary.dp(activity, 18));
    card.setBackground(bg);
    card.setElevation(DailySummary.dp(activity, 12));
    card.setClickable(true);
    final int pad = DailySummary.dp(activity, 14);
    card.setPadding(DailySummary.dp(activity, 16), DailySummary.dp(activity, 6), pad, pad);

    // Header: title + ✕ with a 48 dp touch target.
    final LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    final TextView title = text(activity, activity.getString(R.string.drive_recap_title), 16, 0xFFFFFFFF, true);
    header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    final TextView close = text(activity, "✕", 18, 0xFFC9C3D3, true);
    close.setGravity(Gravity.CENTER);
    close.setMinWidth(DailySummary.dp(activity, 48));
    close.setMinHeight(DailySummary.dp(activity, 48));
    close.setContentDescription(activity.getString(R.string.close));
    close.setOnClickListener(v -> dismiss(endMs));
    header.addView(close);
    card.addView(header);

    final double metres = recap.optDouble("metres");
    // Day totals fall back to this trip's figures and never drop below them, e.g. a missing
    // day_metres with metres 5000 gives 5000.
    final double dayMetres = Math.max(recap.optDouble("day_metres", metres), metres);
    final long daySeconds = Math.max(recap.optLong("day_seconds", recap.optLong("seconds")),
                                     recap.optLong("seconds"));
    card.addView(text(activity, activity.getString(R.string.drive_recap_today,
                                                   DailySummary.distance(dayMetres),
                                                   DailySummary.duration(daySeconds)),
                      20, 0xFFFFFFFF, true));
    // This drive's own line — only when the day covers noticeably more than this drive.
    String sub = "";
    // With 5000 m for this trip and 12000 m for the day the leg line appears; a gap of 100 m or
    // less counts as the same drive.
    if (dayMetres > metres + 100)
      sub = activity.getString(R.string.drive_recap_leg, DailySummary.distance(metres),
                               DailySummary.duration(recap.optLong("seconds")));
    // Plate-reader count.
    final int alpr = recap.optInt("alpr");
    // 0 readers adds nothing, 1 uses the singular string and more use the plural string with the
    // count; the result joins any leg line with " · ".
    final String readers = alpr == 1 ? activity.getString(R.string.drive_recap_reader_one)
        : alpr > 1 ? activity.getString(R.string.drive_recap_readers, alpr) : "";
    if (!readers.isEmpty())
      sub = sub.isEmpty() ? readers : sub + " · " + readers;
    if (!sub.isEmpty())
      card.addView(text(activity, sub, 14, 0xFFC9C3D3, false));
    // A goose fact keyed to the drive's end time.
    final String fact = BirdModeUi.gooseFact(endMs);
    if (!fact.isEmpty())
      card.addView(text(activity, activity.getString(R.string.bird_goose_fact, fact), 13, 0xFFC9C3D3, false));

    // "See your day" pill.
    final TextView seeDay = text(activity, activity.getString(R.string.drive_recap_see), 15, 0xFFFFFFFF, true);
    seeDay.setGravity(Gravity.CENTER);
    final GradientDrawable pillBg = new GradientDrawable();
    pillBg.setColor(0xFFBE185D);
    pillBg.setCornerRadius(DailySummary.dp(activity, 12));
    seeDay.setBackground(pillBg);
    seeDay.setMinHeight(DailySummary.dp(activity, 44));
    seeDay.setOnClickListener(v -> {
        dismiss(endMs);
        // After dismissing, the daily summary opens on the recap's own date.
        DailySummary.show(activity, recap.optString("date"));
    });
    final LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = DailySummary.dp(activity, 8);
    lp.setMarginEnd(DailySummary.dp(activity, 10));
    card.addView(seeDay, lp);

    final FrameLayout.LayoutParams fp =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
    final Insets sys = insets == null ? Insets.NONE : insets.getInsets(WindowInsetsCompat.Type.systemBars());
    final int sideMax = DailySummary.dp(activity, 10);
    // The default top margin is the status-bar inset plus 10 dp.
    final int position = sys.top + sideMax;
    // Sit below the where-to bar when it's showing.
    final View bar = activity.findViewById(R.id.where_to_bar);
    int top = position;
    if (bar != null && bar.isShown() && bar.getHeight() > 0)
    {
      final int[] barLoc = new int[2];
      final int[] rootLoc = new int[2];
      bar.getLocationInWindow(barLoc);
      root.getLocationInWindow(rootLoc);
      // Position of the bar relative to the root. For example, a bar 200 px below the root, 150 px
      // tall, with 10 dp at density 3 (30 px), gives 380 px when that exceeds the default.
      top = Math.max(top, (barLoc[1] - rootLoc[1]) + bar.getHeight() + sideMax);
    }
    // The left margin is 10 dp plus the left inset and the right margin is 64 dp plus the right
    // inset.
    fp.setMargins(sideMax + sys.left, top, DailySummary.dp(activity, 64) + sys.right, 0);
    root.addView(card, fp);
    TabletLayout.cap(card, root);
    mCard = card;
    mShownEnd = endMs;
    // Fade out after 5 s, then dismiss — unless the card was replaced meanwhile.
    mMain.postDelayed(() -> {
        if (mCard == card)
        {
          card.animate().alpha(0f).setDuration(1_000).withEndAction(() -> {
              if (mCard == card)
                dismiss(endMs);
          }).start();
        }
    }, 5_000);
  }

  public final void dismiss(long endMs)
  {
    // Unlike hide, passes the trip's end time to nativeDismissRecap before removing the card.
    DriveSummary.nativeDismissRecap(endMs);
    hide();
  }

  public final void hide()
  {
    final View card = mCard;
    // Fields are cleared before the view is removed, so a pending fade timer's identity check
    // fails and a later check for the same trip builds a new card.
    mCard = null;
    mShownEnd = 0;
    if (card != null && card.getParent() instanceof ViewGroup)
      ((ViewGroup) card.getParent()).removeView(card);
  }

  /**
   * Unlike DailySummary.text this always sets the colour, since the card is drawn on a fixed dark
   * background whatever the theme.
   */
  public static TextView text(Activity activity, String value, int sp, int color, boolean bold)
  {
    final TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    if (bold)
      view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }
}
