/*
 * Shows a floating photo card, or a smaller chip, for the next road camera within a mile while
 * navigation runs, driven by a tick on the main thread every five seconds. start() stores the
 * activity and runs tick(), which picks the first in-range camera from RouteExtras.cameras(), asks
 * native MyDriving for the display kind and card time, and hands off to refresh() to either remove
 * the view or show() it. show() attaches a root view to the content view and fetches the thumbnail
 * on one background thread, posting the result back to the main thread. rebuild(), bind() and
 * place() then choose the card or chip body, fill it, and position it beside, below or low, all
 * through static fields that stop() resets.
 */
package app.quadetix.roadgoose.car;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.quadetix.R;
import app.quadetix.car.util.CarAlerts;
import app.quadetix.roadgoose.GooseReaderDrawable;
import app.quadetix.roadgoose.NavAboveCard;
import app.quadetix.roadgoose.RoadCams;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member of this outer class is static, so the display's lifetime follows start() and stop()
 * rather than an object.
 */
public abstract class NextCamCard {
  // Cameras further ahead than this (one mile) are not shown.
  private static final int SHOW_WITHIN_M = 1609;
  /**
   * tick() re-posts itself with this delay before any other check, so polling continues while the
   * app is in the background.
   */
  private static final int UPDATE_MS = 5000;

  /**
   * Generated once per process so the chip's and the card's age labels share one id, and bind()
   * finds either with findViewById.
   */
  public static final int AGE_ID = View.generateViewId();
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  /**
   * Gates tick() and tickNow(); a sDock post or chip tap arriving after stop() therefore does
   * nothing.
   */
  public static boolean sRunning;
  public static Activity sActivity;

  /**
   * stop() runs first so the previous activity's view, pending callbacks and native state are
   * cleared before the new activity is taken; tick() then runs at once instead of after five
   * seconds.
   */
  public static void start(Activity activity) {
    stop();
    sActivity = activity;
    sRunning = true;
    tick();
  }

  public static void stop() {
    sDismissedUrl = "";
    sRunning = false;
    sMain.removeCallbacks(sTick);
    sMain.removeCallbacks(sDock);
    // Clear native state too.
    MyDriving.nativeUpdateCamAhead("");
    sLoadedUrl = "";
    sImage = null;
    sCam = null;
    sKind = 0;
    sCarAlerted = "";
    // The activity is read before the field is cleared so remove() can still detach the view and
    // its layout listener from that activity's content view.
    final Activity activity = sActivity;
    sActivity = null;
    if (activity != null) remove(activity, "route ended");
  }

  /** The first camera within reach, or null. */
  public static JSONObject next(JSONArray cameras) {
    // Returns the first entry in array order within range, not the nearest. An entry without
    // aheadM counts as infinitely far, and one with a negative aheadM is behind; both are skipped.
    for (int i = 0; i < cameras.length(); i++) {
      final JSONObject cam = cameras.optJSONObject(i);
      final double ahead = cam == null ? -1 : cam.optDouble("aheadM", Double.POSITIVE_INFINITY);
      // For example, with aheadM values -20, 2400, 900, 300 in that order, the 900 m entry is
      // returned even though the 300 m one is nearer.
      if (ahead >= 0 && ahead <= SHOW_WITHIN_M) return cam;
    }
    return null;
  }

  /**
   * One shared Runnable instance, so removeCallbacks cancels exactly the pending tick.
   */
  public static final Runnable sTick = NextCamCard::tick;

  /** Fires the moment the timed mode expires, so it docks at once. */
  public static final Runnable sDock = NextCamCard::tickNow;

  /**
   * Called from the sDock post and from a chip tap, either of which can come after stop(), hence
   * the sRunning guard.
   */
  public static void tickNow() {
    if (sRunning) tick();
  }

  /**
   * The camera being displayed; null when native reports kind 0, which makes refresh() remove the
   * view and rebuild() do nothing.
   */
  public static JSONObject sCam;
  /**
   * The url whose picture sImage holds or is being fetched; the fetch callback compares against it
   * to drop results for a camera that has been replaced.
   */
  public static String sLoadedUrl = "";
  public static int sKind = 0; // 0 none, 1 card, otherwise a chip
  /**
   * The last url sent to CarAlerts; alertCar() compares against it.
   */
  public static String sCarAlerted = "";

  public static void tick() {
    final Activity activity = sActivity;
    if (!sRunning || activity == null) return;
    // Leaving navigation or finishing the activity ends everything, including the pending tick, so
    // the loop never outlives the route.
    if (activity.isFinishing() || !RoutingController.get().isNavigating()) {
      stop();
      return;
    }
    // Removing first keeps only one tick pending when tick() is also called directly from start(),
    // sDock or a chip tap.
    sMain.removeCallbacks(sTick);
    sMain.postDelayed(sTick, UPDATE_MS);

    // The arm decision lives in native (MyDriving).
    if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      return;
    }
    JSONObject best = next(RouteExtras.cameras());
    // A dismissed camera counts as nothing ahead, so native receives an empty url. Because next()
    // yields one candidate only, nothing is shown until that camera falls behind or out of range,
    // even if another camera is also within reach.
    if (best != null && !sDismissedUrl.isEmpty() && sDismissedUrl.equals(best.optString("url")))
      best = null;
    final int native_kind = MyDriving.nativeUpdateCamAhead(best == null ? "" : best.optString("url"));
    sLowDock = MyDriving.nativeCamAheadManeuverNear();
    final String prev = sCam != null ? sCam.optString("url") : "";
    // The card-to-chip fallback is dropped whenever the kind changes, no camera remains, or a
    // different camera arrives, so each new card gets a fresh chance to fit.
    if (native_kind != sKind || best == null || !prev.equals(best.optString("url"))) sForceChip = false;
    sKind = native_kind;
    // Even with a camera in range, kind 0 clears sCam so refresh() removes the view.
    sCam = (native_kind != 0) ? best : null;
    // How long the card holds comes from native.
    final long left = MyDriving.nativeCamAheadCardLeftMs();
    // For example, 4000 ms left at uptime 100000 gives 104000, which the countdown bar reads; any
    // kind other than 1 stores 0 and the bar draws empty.
    sCardUntil = sKind == 1 ? SystemClock.uptimeMillis() + left : 0;
    sMain.removeCallbacks(sDock);
    // Posted 30 ms past the remaining time so the tick it triggers runs after native's card time
    // has passed rather than on its edge; it is re-posted on every tick, so only the latest is
    // pending.
    if (sKind == 1 && left > 0) sMain.postDelayed(sDock, left + 30);
    // Not while a manoeuvre is near.
    if (sCam != null && !sLowDock) alertCar(activity, sCam);
    // Runs last so the view reflects the sCam, sKind and sLowDock just set.
    refresh(activity);
  }

  /** Set while a manoeuvre is near: the car alert stays quiet and the chip docks low. */
  public static boolean sLowDock;

  /** Announces each camera to the car at most once. */
  public static void alertCar(Activity activity, JSONObject best) {
    final String url = best.optString("url");
    if (url.equals(sCarAlerted)) return;
    sCarAlerted = url;
    final String route = best.optString("route");
    CarAlerts.showCameraAhead(
        activity.getString(R.string.cam_next_title) + " · "
            + activity.getString(R.string.route_cam_ahead, best.optString("dist")),
        best.optString("name") + (route.isEmpty() ? "" : " · " + route),
        4000);
  }

  /**
   * Conditions are checked in order and the first that holds removes the view with a traced
   * reason. Removal detaches the root entirely, so the next show() builds it again and re-adds the
   * layout listener.
   */
  public static void refresh(Activity activity) {
    if (sCam == null) {
      remove(activity, "none ahead");
    } else if (RouteExtras.isCarouselOpen(activity)) {
      remove(activity, "carousel open");
    } else if (tripSheetOpen(activity)) {
      remove(activity, "trip controls open");
    } else if (placePageOpen(activity)) {
      remove(activity, "place page open");
    } else {
      show(activity, sCam);
    }
  }

  /**
   * Height above zero excludes a place page that is shown but collapsed to nothing.
   */
  public static boolean placePageOpen(Activity activity) {
    final View dialog = activity.findViewById(R.id.placepage);
    return dialog != null && dialog.isShown() && dialog.getHeight() > 0;
  }

  /**
   * Only the view's own visibility flag is checked, unlike placePageOpen(), which also needs
   * isShown() and a height.
   */
  public static boolean tripSheetOpen(Activity activity) {
    final View sheet = activity.findViewById(R.id.nav_bottom_sheet_background);
    return sheet != null && sheet.getVisibility() == android.view.View.VISIBLE;
  }

  /**
   * No-op when nothing is shown. The layout listener is detached before the field is cleared, so
   * its lambda no longer holds the activity or runs place() on every layout. sImage and sLoadedUrl
   * are kept, so showing the same camera again reuses its picture.
   */
  public static void remove(Activity activity, String reason) {
    final View view = sView;
    if (view == null) return;
    final FrameLayout content = activity.findViewById(android.R.id.content);
    if (content != null && sLayout != null) {
      content.getViewTreeObserver().removeOnGlobalLayoutListener(sLayout);
    }
    sLayout = null;
    final ViewParent parent = view.getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
    sView = null;
    Trace.event("cam", "card hide (" + reason + ")");
  }

  /**
   * The tagged root FrameLayout added to the content view; null whenever nothing is displayed.
   */
  public static View sView;
  /**
   * Thumbnail for sLoadedUrl; while null, bind() shows a placeholder drawable instead.
   */
  public static Bitmap sImage;
  /**
   * True while a fetch is in flight; show() starts no second one. It is set and cleared only on
   * the main thread.
   */
  public static boolean sLoading;
  /**
   * Start time of the latest fetch for the current url; 0 means none yet, which lets show() fetch
   * at once.
   */
  public static long sLoadedAt; // SystemClock.elapsedRealtime
  /**
   * A single thread, so thumbnail fetches run one at a time in submission order.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();

  /** A picture older than this is stale. */
  private static final long STALE_MS = 3 * 60 * 1000L;

  /** How soon a stale picture is fetched again. */
  private static final long STALE_RETRY_MS = 30_000L;

  /**
   * Age is in milliseconds and the comparison is strict: 180000 is not stale, 180001 is.
   */
  public static boolean isStale(long age) {
    return age > STALE_MS;
  }

  /** Set when the card has no room and the chip stands in for it. */
  public static boolean sForceChip;
  /**
   * The listener show() added, kept so remove() can detach exactly that one.
   */
  public static ViewTreeObserver.OnGlobalLayoutListener sLayout;

  /**
   * Shows the camera's photo, its road and how old the photo is.
   * <p/>
   * The photo is fetched again at most every 90 s.
   */
  public static void show(Activity activity, JSONObject best) {
    final String url = best.optString("url");
    final FrameLayout content = activity.findViewById(android.R.id.content);
    if (content == null) return;

    // The first show after a removal creates the root; later calls reuse it. The global layout
    // listener re-runs place() whenever the content lays out, so the card follows panels that
    // move.
    if (sView == null) {
      final FrameLayout root = new FrameLayout(activity);
      root.setTag("roadgoose_next_cam");
      sView = root;
      content.addView(root, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.TOP | Gravity.START));
      sLayout = () -> place(activity);
      content.getViewTreeObserver().addOnGlobalLayoutListener(sLayout);
      if (Trace.isOn())
        Trace.event("cam", (sKind == 1 ? "card" : "chip") + " show " + Trace.camId(url) + " "
            + Math.round(best.optDouble("aheadM")) + "m ahead");
    }
    // A different camera drops the old picture and resets sLoadedAt to 0, so the fetch below
    // starts at once instead of waiting out the throttle.
    if (!url.equals(sLoadedUrl)) {
      sImage = null;
      sLoadedUrl = url;
      sLoadedAt = 0;
    }
    // Built before the fetch so the card or chip appears immediately with the placeholder.
    rebuild(activity);

    final long now = SystemClock.elapsedRealtime();
    // && binds tighter than ||. Example: sLoadedAt 100000 and now 150000 gives 50000 < 90000, so
    // it returns; at 190000 a new fetch starts.
    if (sLoading || sLoadedAt != 0 && now - sLoadedAt < 90_000) return;
    sLoading = true;
    // Stamped when the fetch starts, so a fetch that yields no bitmap also waits the full 90 s
    // before another try.
    sLoadedAt = now;
    sIo.execute(() -> {
      final Bitmap bmp = RoadCams.fetchCameraThumbnail(url);
      // The result is posted to the main thread so sLoading, sImage and the views are only touched
      // there.
      sMain.post(() -> {
        sLoading = false;
        // Cleared before every other check so any outcome lets a later show() fetch again.
        if (bmp == null) return;
        // Only the camera it was fetched for, and not in front of one that replaced
        // it while it was in flight.
        if (!url.equals(sLoadedUrl)) return;
        final long[] at = CamFullScreen.age(url);
        if (at != null && isStale(at[0])) {
          // Retry soon rather than after the normal interval.
          sLoadedAt = SystemClock.elapsedRealtime() - (90_000 - STALE_RETRY_MS);
          Trace.event("cam", "card stale " + Trace.camId(url) + " " + (at[0] / 1000) + "s, retry in "
              + (STALE_RETRY_MS / 1000) + " s");
        }
        sImage = bmp;
        // Reads the current fields rather than the captured activity, so a result arriving after
        // stop() or removal only stores the picture.
        final Activity a = sActivity;
        if (a != null && sView != null) rebuild(a);
      });
    });
  }

  /** Swaps the body when its shape changes, then binds and places it. */
  public static void rebuild(Activity activity) {
    final ViewGroup root = (ViewGroup) sView;
    final JSONObject best = sCam;
    if (root == null || best == null) return;
    // The card is used only when native asked for it and placement has not forced the chip.
    final boolean expanded = sKind == 1 && !sForceChip;
    final String tag = expanded ? "card" : "chip";
    View body = root.getChildCount() > 0 ? root.getChildAt(0) : null;
    // The builders tag their body "card" or "chip"; a matching tag means the body is reused and
    // only re-bound.
    if (body == null || !tag.equals(body.getTag())) {
      root.removeAllViews();
      body = expanded ? buildCard(activity) : buildChip(activity);
      // The card fills the root, whose width place() sets to the frame width; the chip wraps its
      // content.
      root.addView(body, new FrameLayout.LayoutParams(
          expanded ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    bind(activity, body, best, expanded);
    // Placed after binding so measurement sees the new text and picture.
    place(activity);
  }

  /**
   * Runs on every global layout of the content and after each rebuild.
   */
  public static void place(Activity activity) {
    final View root = sView;
    final FrameLayout content = activity.findViewById(android.R.id.content);
    // A zero width means the content is not laid out yet; the layout listener calls again once it
    // is.
    if (root == null || content == null || content.getWidth() == 0) return;
    final boolean expanded = sKind == 1 && !sForceChip;
    // While a manoeuvre is near, the chip moves down into the low corner.
    final int[] to = sLowDock && !expanded
        ? lowFrame(activity, content)
        : frame(activity, content, !expanded);
    // Setting sForceChip makes rebuild() build the chip, and its own place() call has expanded
    // false, so this branch runs at most once in a row.
    if (to == null && expanded && !sLowDock) {
      // No room for the card: fall back to the chip.
      sForceChip = true;
      rebuild(activity);
      return;
    }
    // A chip with no room, or no low corner clear of the manoeuvre, stays attached but invisible.
    if (to == null) {
      // Hidden, not removed, until there is room again.
      if (root.getVisibility() != View.INVISIBLE) root.setVisibility(View.INVISIBLE);
      return;
    }
    final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();
    final int width = expanded ? to[2] : ViewGroup.LayoutParams.WRAP_CONTENT;
    // Layout params are set only when they change, because setLayoutParams requests a layout,
    // which fires the global layout listener and calls place() again; unchanged values end that
    // loop.
    if (lp.leftMargin != to[0] || lp.topMargin != to[1] || lp.width != width) {
      lp.leftMargin = to[0];
      lp.topMargin = to[1];
      lp.width = width;
      // Absolute LEFT gravity matches the margins, which are measured from the content's left edge
      // by rectIn().
      lp.gravity = Gravity.TOP | Gravity.LEFT;
      root.setLayoutParams(lp);
    }
    if (root.getVisibility() != View.VISIBLE) root.setVisibility(View.VISIBLE);
  }

  /**
   * The low corner for the chip, above the bottom sheet and what {@link NavAboveCard}
   * is showing, so the two stack instead of printing on each other.
   *
   * @return left, top, width, or null when it would cover the manoeuvre or the lanes.
   */
  public static int[] lowFrame(Activity activity, FrameLayout content) {
    final float d = activity.getResources().getDisplayMetrics().density;
    final WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(content);
    // Starts from the content's full height, less the bottom system bar and cutout inset when
    // insets are known.
    int bottom = content.getHeight();
    int insetLeft = 0;
    if (ins != null) {
      final Insets s = ins.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      insetLeft = s.left;
      bottom -= s.bottom;
    }
    final int m = Math.round(8 * d);
    final int left = insetLeft + m;
    // The lowest y the chip's bottom may reach, raised above the bottom sheet and the NavAboveCard
    // view with one margin of gap.
    int floor = bottom - m;
    final Rect sheet = rectIn(content, activity.findViewById(R.id.nav_bottom_sheet));
    if (sheet != null) floor = Math.min(floor, sheet.top - m);
    final Rect above = rectIn(content, NavAboveCard.shown(activity));
    if (above != null) floor = Math.min(floor, above.top - m);
    final View view = sView;
    if (view == null) return null;
    // At density 2 with an 8 dp margin of 16 px, a content width of 1080 gives min(560, 1048), so
    // 560 px.
    final int innerW = Math.min(Math.round(280 * d), content.getWidth() - 2 * m);
    // AT_MOST caps the chip's wrapped width at innerW; the height is left free so its natural
    // height is measured.
    view.measure(
        View.MeasureSpec.makeMeasureSpec(innerW, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

    final Rect pill = rectIn(content, activity.findViewById(R.id.download_pill));
    // The pill counts only when its left edge lies left of the chip's right edge; the chip's
    // bottom then rises above it, and top is that bottom less the measured height.
    final int top = (pill != null && pill.left < view.getMeasuredWidth() + left
        ? Math.min(floor, pill.top - m) : floor) - view.getMeasuredHeight();
    final Rect turn = rectIn(content, activity.findViewById(R.id.nav_next_turn_container));
    final Rect lanes = rectIn(content, activity.findViewById(R.id.lanes));
    int clear = turn != null ? turn.bottom : 0;
    if (lanes != null) clear = Math.max(clear, lanes.bottom);
    // Accepted only with a margin of room below the lower of the next-turn panel and the lanes.
    // Example: lanes bottom 400, m 16, top 500 passes; top 410 returns null and place() hides the
    // chip.
    if (top >= clear + m) return new int[] {left, top, innerW};
    return null;
  }

  /**
   * A view's bounds relative to root, or null when it is not on screen.
   */
  public static Rect rectIn(View root, View v) {
    if (v == null || !v.isShown() || v.getHeight() <= 0) return null;
    final int[] a = new int[2];
    final int[] b = new int[2];
    v.getLocationInWindow(a);
    root.getLocationInWindow(b);
    // Both positions are in window coordinates, so the difference is relative to root; a view with
    // zero height counts as absent.
    return new Rect(a[0] - b[0], a[1] - b[1], a[0] - b[0] + v.getWidth(), a[1] - b[1] + v.getHeight());
  }

  /**
   * The card's or chip's own rectangle, snapped to the manoeuvre's right-hand edge
   * only when that leaves it enough width, otherwise below the manoeuvre.
   *
   * @return left, top, width, or null when there is no room for it.
   */
  public static int[] frame(Activity activity, FrameLayout content, boolean chip) {
    final float d = activity.getResources().getDisplayMetrics().density;
    // Defaults to the whole content, narrowed to the area inside system bars and cutout when
    // insets are available.
    final Rect bounds = new Rect(0, 0, content.getWidth(), content.getHeight());
    final WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(content);
    if (ins != null) {
      final Insets s = ins.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      bounds.set(s.left, s.top, content.getWidth() - s.right, content.getHeight() - s.bottom);
    }
    final int m = Math.round(8 * d);
    // The chip is 280 dp wide. The card takes half the usable width clamped to 300 to 400 dp: at
    // density 2, a width of 2000 gives 800, and 1000 gives 600.
    final int full = chip ? Math.round(280 * d) : Math.min(Math.round(400 * d),
        Math.max(Math.round(300 * d), bounds.width() / 2));

    int left = bounds.left + m;
    int top = bounds.top + m;
    int w = Math.min(full, bounds.width() - 2 * m);

    final Rect nav = rectIn(content, activity.findViewById(R.id.nav_next_turn_container));
    if (nav != null) {
      final int gap = Math.round(12 * d);
      // Room to the right of the next-turn panel after a 12 dp gap. Example at density 2: right
      // 2000, m 16, nav right 700 gives 2000 - 16 - 724 = 1260, at least the card's 600 threshold,
      // so it sits beside.
      final int beside = bounds.right - m - (nav.right + gap);
      final int threshold = Math.round((chip ? 160 : 300) * d);
      if (beside >= threshold) {
        left = nav.right + gap;
        w = Math.min(full, beside);
        final Rect street = rectIn(content, activity.findViewById(R.id.street_frame));
        // Aligned with the panel's top, or pushed below the street frame when that frame overlaps
        // it horizontally.
        top = Math.max(nav.top,
            street != null && street.left < left + w && left < street.right ? street.bottom + m : 0);
      } else {
        // Too narrow beside the panel, so it goes underneath with the left edge and full width
        // unchanged.
        top = nav.bottom + m;
      }
    }

    // Stay below the route cards where they overlap.
    final View rail = content.findViewWithTag("roadgoose_route_cards");
    // The route cards are found by tag, and the rectangle used is that view's parent.
    final Rect below = rail != null && rail.getParent() instanceof View ? rectIn(content, (View) rail.getParent()) : null;
    // Heights of 1 px or less are ignored; otherwise any horizontal overlap reaching below the
    // current top pushes it under the route cards.
    if (below != null && below.height() > 1 && below.left < left + w && left < below.right
        && below.bottom > top) top = below.bottom + m;

    int bottom = bounds.bottom - m;
    final Rect sheet = rectIn(content, activity.findViewById(R.id.nav_bottom_sheet));
    if (sheet != null) {
      bottom = Math.min(bottom, sheet.top - m);
    }
    final Rect cam = rectIn(content, NavAboveCard.shown(activity));
    if (cam != null) bottom = Math.min(bottom, cam.top - m);
    if (sView == null) {
      return null;
    }
    // The card is measured at exactly w so its height matches the width place() gives it; the chip
    // only at most w.
    sView.measure(
        android.view.View.MeasureSpec.makeMeasureSpec(w, chip ? android.view.View.MeasureSpec.AT_MOST : android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
    final int h = sView.getMeasuredHeight();

    // The download pill only limits the bottom when it sits below the top edge.
    final Rect pill = rectIn(content, activity.findViewById(R.id.download_pill));
    // The pill limits the bottom only when it overlaps horizontally and starts at or below the
    // top.
    if (pill != null && pill.left < left + sView.getMeasuredWidth() && left < pill.right && pill.top >= top) {
      bottom = Math.min(bottom, pill.top - m);
    }
    // Example: top 200, height 300 and bottom 450 gives 500 > 450, so there is no room and null is
    // returned.
    if (top + h > bottom) return null;
    return new int[] {left, top, w};
  }

  /**
   * A tap on the card opens the full-screen reader; a tap on the chip dismisses
   * this camera. TalkBack gets one action that does the same.
   */
  public static void bind(Activity activity, View view, JSONObject best, boolean expanded) {
    final String url = best.optString("url");
    final String route = best.optString("route");
    final ImageView img = view.findViewWithTag("image");
    // The placeholder drawable shows until a picture arrives.
    if (sImage != null) img.setImageBitmap(sImage);
    else img.setImageDrawable(new GooseReaderDrawable(activity));
    // The age label has its own id in both shapes.
    final TextView age = view.findViewById(AGE_ID);

    if (expanded) {
      view.<TextView>findViewWithTag("head").setText(activity.getString(R.string.cam_next_title) + " · "
          + activity.getString(R.string.route_cam_ahead, best.optString("dist")));
      view.<TextView>findViewWithTag("name").setText(best.optString("name")
          + (route.isEmpty() ? "" : " · " + route));
      age.setTag(sImage != null ? url : "");
      CamFullScreen.paintAge(age, sImage == null ? "" : url);
      // The bar's fill is the remaining time over 4000 ms, clamped to 0..1: 3000 ms left draws
      // three quarters.
      view.<CountdownBar>findViewWithTag("bar").run(sCardUntil, 4000L);
      // Listeners and delegates are set again on every bind, so they always refer to the current
      // camera.
      view.setOnClickListener(v -> openFullScreen(activity, best));
      ViewCompat.setAccessibilityDelegate(view, talkBack(activity, best, R.string.cam_ahead_card_hint));
    } else {
      view.<TextView>findViewWithTag("head").setText(activity.getString(R.string.cam_ahead_chip,
          best.optString("dist")));
      final String aged = sImage != null ? CamFullScreen.ageText(activity, url) : "";
      age.setText(aged.isEmpty() ? "" : "· " + aged);
      final boolean stale = sImage != null && CamFullScreen.isStale(url);
      // Amber when the picture is stale, otherwise the same grey the label was built with.
      age.setTextColor(stale ? 0xFFF59E0B : 0xFFC9C3D3);
      // Recording the url and ticking at once makes tick() treat this camera as none ahead, so the
      // chip goes without waiting five seconds.
      view.setOnClickListener(v -> {
        sDismissedUrl = url;
        Trace.event("cam", "chip dismissed");
        tickNow();
      });
      ViewCompat.setAccessibilityDelegate(view, talkBack(activity, best, R.string.cam_ahead_chip_hint));
    }
  }

  /** The camera whose chip was tapped away; cleared when the route ends. */
  public static String sDismissedUrl = "";

  /** Uptime at which the timed card ends; drives its countdown bar. */
  public static long sCardUntil;

  /**
   * Draws a full-width track and a fill proportional to the time left until mUntil, then keeps
   * requesting redraws until the time runs out.
   */
  public static final class CountdownBar extends View {
    public final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public long mUntil;
    public long mTotal = 1;

    public CountdownBar(Context c) {
      super(c);
      mTrack.setColor(0x2EFFFFFF);
      mFill.setColor(0xFFFFFFFF);
      setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void run(long until, long totalMs) {
      mUntil = until;
      // At least 1 so the division in onDraw never divides by zero.
      mTotal = Math.max(1, totalMs);
      invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
      final float r = getHeight() / 2f;
      canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, mTrack);
      // Example: until 104000, now 101000, total 4000 gives 0.75; past the end the value clamps to
      // 0.
      final float left = Math.max(0f,
          Math.min(1f, (float) (mUntil - SystemClock.uptimeMillis()) / mTotal));
      // Once empty no further redraws are requested; a later run() invalidates and restarts
      // drawing.
      if (left <= 0) return;
      canvas.drawRoundRect(0, 0, getWidth() * left, getHeight(), r, r, mFill);
      // Reduced motion: the remaining time still has to be readable.
      if (ValueAnimator.areAnimatorsEnabled()) postInvalidateOnAnimation();
      else postInvalidateDelayed(1000);
    }
  }

  // The chip.

  public static View buildChip(Activity activity) {
    // bind() finds the parts by the tags "image" and "head" and by AGE_ID, so these must match
    // between builder and binder.
    final LinearLayout chip = new LinearLayout(activity);
    chip.setTag("chip");
    chip.setOrientation(LinearLayout.HORIZONTAL);
    chip.setGravity(Gravity.CENTER_VERTICAL);
    chip.setMinimumHeight(RouteStyle.dp(activity, 48));
    chip.setPadding(RouteStyle.dp(activity, 6), 0, RouteStyle.dp(activity, 12), 0);
    chip.setBackground(RouteStyle.rounded(activity, 0xFF18171E, 24));
    chip.setElevation(RouteStyle.dp(activity, 6));
    chip.setClickable(true);

    final ImageView img = new ImageView(activity);
    img.setTag("image");
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    img.setBackground(RouteStyle.rounded(activity, 0xFF222222, 5));
    img.setClipToOutline(true);
    chip.addView(img, new LinearLayout.LayoutParams(
        RouteStyle.dp(activity, 34), RouteStyle.dp(activity, 24)));

    final TextView head = RouteStyle.text(activity, "", 14, 0xFFFFFFFF, true);
    head.setTag("head");
    head.setSingleLine(true);
    final LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hp.setMarginStart(RouteStyle.dp(activity, 7));
    chip.addView(head, hp);

    final TextView ago = RouteStyle.text(activity, "", 12, 0xFFC9C3D3, false);
    ago.setId(AGE_ID);
    // Left out of accessibility since the delegate's spoken text already includes the picture's
    // age.
    ago.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    ago.setSingleLine(true);
    final LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ap.setMarginStart(RouteStyle.dp(activity, 5));
    chip.addView(ago, ap);
    return chip;
  }

  // The card.

  public static View buildCard(Activity activity) {
    final LinearLayout card = new LinearLayout(activity);
    card.setTag("card");
    card.setOrientation(LinearLayout.VERTICAL);
    final int p = RouteStyle.dp(activity, 10);
    card.setPadding(p, RouteStyle.dp(activity, 9), p, RouteStyle.dp(activity, 7));
    card.setBackground(RouteStyle.rounded(activity, 0xFF18171E, 14));
    card.setElevation(RouteStyle.dp(activity, 6));
    card.setClickable(true);

    final LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    final ImageView img = new ImageView(activity);
    img.setTag("image");
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    img.setBackground(RouteStyle.rounded(activity, 0xFF222222, 8));
    img.setClipToOutline(true);
    // Decorative; the text says what is ahead.
    img.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(img, new LinearLayout.LayoutParams(RouteStyle.dp(activity, 84), RouteStyle.dp(activity, 56)));

    final LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    // The head line is 12 sp, grey, bold and kept to one line; the name is 14 sp, white, and up to
    // two lines, both ending in an ellipsis.
    for (String which : new String[] {"head", "name"}) {
      final TextView t = RouteStyle.text(activity, "",
          which.equals("head") ? 12 : 14,
          which.equals("head") ? 0xFFC9C3D3 : 0xFFFFFFFF,
          which.equals("head"));
      t.setTag(which);
      t.setMaxLines(which.equals("head") ? 1 : 2);
      t.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(t);
    }
    final TextView ago = CamFullScreen.ageLabel(activity);
    // Given the shared id so bind() finds it the same way as in the chip.
    ago.setId(AGE_ID);
    ago.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    CamFullScreen.tickAge(ago);
    text.addView(ago, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero width with weight 1 lets the text column take whatever the row has left after the 84 dp
    // picture.
    final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    tp.setMarginStart(RouteStyle.dp(activity, 10));
    row.addView(text, tp);
    card.addView(row);

    final CountdownBar bar = new CountdownBar(activity);
    bar.setTag("bar");
    final LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, RouteStyle.dp(activity, 3));
    bp.topMargin = RouteStyle.dp(activity, 8);
    card.addView(bar, bp);
    return card;
  }

  /**
   * TalkBack hears the camera, its distance and the photo's age, and gets one
   * click action described by the hint.
   */
  public static AccessibilityDelegateCompat talkBack(final Activity activity,
                                                     final JSONObject best, final int hint) {
    // The hint is resolved once per delegate, while the spoken text is rebuilt on each node query,
    // so the age it reports is current.
    final String action = activity.getString(hint);
    return new AccessibilityDelegateCompat() {
      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setContentDescription(spoken(activity, best));
        // Labels the click action with the hint; the click itself is handled by the view's
        // OnClickListener.
        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
            AccessibilityNodeInfoCompat.ACTION_CLICK, action));
      }
    };
  }

  /**
   * With no known age the no-picture phrase is used. Otherwise whole seconds pick the unit: 45
   * gives 45 seconds, 125 gives 2 minutes, 7300 gives 2 hours, each rounded down.
   */
  public static String spoken(Context c, JSONObject best) {
    final String name = best.optString("name");
    final String where = c.getString(R.string.route_cam_ahead, best.optString("dist"));
    final long[] age = CamFullScreen.age(best.optString("url"));
    if (age == null) return c.getString(R.string.cam_ahead_spoken_no_picture, name, where);
    final long s = age[0] / 1000;
    final String ago;
    if (s < 60) ago = c.getString(R.string.cam_age_span_seconds, (int) s);
    else if (s < 3600) ago = c.getString(R.string.cam_age_span_minutes, (int) (s / 60));
    else ago = c.getString(R.string.cam_age_span_hours, (int) (s / 3600));
    return c.getString(R.string.cam_ahead_spoken, name, where, ago);
  }

  /**
   * Opens the full-screen reader at this camera, within the route's cameras when
   * it is among them, otherwise on its own.
   */
  public static void openFullScreen(Activity activity, JSONObject best) {
    // Matching by url yields the camera's index so the reader opens there within the whole route
    // list; otherwise a one-entry array holds just this camera.
    final String url = best.optString("url");
    final JSONArray all = RouteExtras.cameras();
    for (int i = 0; i < all.length(); i++) {
      if (url.equals(all.optJSONObject(i).optString("url"))) {
        CamFullScreen.show(activity, all, i, null);
        return;
      }
    }
    final JSONArray just = new JSONArray();
    just.put(best);
    CamFullScreen.show(activity, just, 0, null);
  }
}
