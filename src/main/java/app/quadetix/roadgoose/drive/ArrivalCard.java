package app.quadetix.roadgoose.drive;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.roadgoose.RoadgooseMotion;
import app.quadetix.roadgoose.TabletLayout;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.util.StringUtils;

// Arrival card: takes the pending arrival from Framework.nativeTakeArrival(),
// optionally speaks its title, and shows a top card with an animated goose, a
// close button and, for walk arrivals in MwmActivity, a button that starts a
// walking route to the arrival point. The card fades out after 5s (9s with the
// walk button).
public abstract class ArrivalCard {
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  public static View sCard;

  public static boolean isShowing() { return sCard != null; }

  // Consumes the pending arrival (at most once) while no route is navigating
  // or planning. speak=false shows the card without audio.
  public static void maybeShow(Activity a, boolean speak) {
    if (a == null || a.isFinishing()) return;
    if (!MwmApplication.from(a).getQuadeTix().arePlatformAndCoreInitialized()) return;
    RoutingController rc = RoutingController.get();
    if (rc.isNavigating() || rc.isPlanning()) return;
    // Taking the arrival consumes it. Every return above leaves it pending for a later call; every
    // return below loses it.
    String[] arrival = Framework.nativeTakeArrival();
    // Expected fields: name, type, lat, lon, distance and walk flag ("1" enables the walk action).
    if (arrival == null || arrival.length < 6) return;
    String name = arrival[0];
    String title = TextUtils.isEmpty(name)
      ? a.getString(R.string.arrival_title_no_name)
      : a.getString(R.string.arrival_title, name);
    // Type 5 arrivals are not spoken.
    if (speak && parseInt(arrival[1]) != 5 && TtsPlayer.isEnabled())
      TtsPlayer.INSTANCE.speak(title);
    // Show only from STARTED+.
    if (!(a instanceof LifecycleOwner)
      || !((LifecycleOwner) a).getLifecycle().getCurrentState()
           .isAtLeast(Lifecycle.State.STARTED))
      return;
    // Walk action only when flagged and the host can start a walking route.
    String lastLat = arrival[2], lastLon = arrival[3], lastDist = arrival[4];
    // The walk button's click handler casts the activity to MwmActivity, so walk must stay false
    // for any other host.
    boolean walk = "1".equals(arrival[5]) && a instanceof MwmActivity;
    show(a, title, name, parseDouble(lastLat), parseDouble(lastLon), parseDouble(lastDist), walk);
  }

  public static void show(Activity a, String title, String name,
                          double lat, double lon, double dist, boolean walkAction) {
    // Any earlier card is removed first, so at most one card exists. The recap card is hidden even
    // when the checks below stop this card from showing.
    hide();
    DriveRecapCard.hideNow(); // the arrival card replaces the recap card
    ViewGroup root = a.findViewById(android.R.id.content);
    if (!(root instanceof FrameLayout)) return;
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(0xFF18171E);
    shape.setCornerRadius(DailySummary.dp(a, 18));
    card.setBackground(shape);
    card.setElevation(DailySummary.dp(a, 12));
    card.setClickable(true); // taps on the card are not map taps
    int pad = DailySummary.dp(a, 14);
    card.setPadding(DailySummary.dp(a, 16), pad, pad, pad);

    // Goose, title and close button in one row.
    LinearLayout head = new LinearLayout(a);
    head.setGravity(Gravity.CENTER_VERTICAL);
    ImageView goose = new ImageView(a);
    ArrivalGoose gooseIcon = new ArrivalGoose();
    goose.setImageDrawable(gooseIcon);
    goose.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    int gs = DailySummary.dp(a, 60);
    head.addView(goose, new LinearLayout.LayoutParams(gs, gs));
    TextView hed = text(a, title, 18, 0xFFFFFFFF, true);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    lp.setMarginStart(DailySummary.dp(a, 10));
    head.addView(hed, lp);
    TextView close = text(a, "✕", 18, 0xFFC9C3D3, true);
    close.setGravity(Gravity.CENTER);
    close.setMinWidth(DailySummary.dp(a, 48));
    close.setMinHeight(DailySummary.dp(a, 48));
    close.setContentDescription(a.getString(R.string.close));
    close.setOnClickListener(v -> done(a));
    head.addView(close);
    card.addView(head);

    // Walk action: starts a walking route to the arrival point.
    if (walkAction) {
      String gained = StringUtils.nativeFormatDistance(dist).toString(a);
      TextView walk = text(a, a.getString(R.string.arrival_walk, gained), 15, 0xFFFFFFFF, true);
      walk.setGravity(Gravity.CENTER);
      GradientDrawable btn = new GradientDrawable();
      btn.setColor(0xFFBE185D);
      btn.setCornerRadius(DailySummary.dp(a, 12));
      walk.setBackground(btn);
      walk.setMinHeight(DailySummary.dp(a, 44));
      walk.setOnClickListener(v -> {
        // Only hide() here, not done(), so the recap card is not offered when a walking route
        // starts.
        hide();
        ((MwmActivity) a).startLocationToPointOnFoot(
          MapObject.createMapObject(FeatureId.EMPTY, 1,
            TextUtils.isEmpty(name) ? "" : name, "", lat, lon));
      });
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      bp.topMargin = DailySummary.dp(a, 8);
      card.addView(walk, bp);
    }

    // Top of the content root, below the status bar via the root's insets.
    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.TOP);
    WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(root);
    // Before the root has insets (not yet attached), the card sits just the gap below the top
    // edge.
    Insets bars = wi == null
      ? Insets.NONE
      : wi.getInsets(WindowInsetsCompat.Type.systemBars());
    int gap = DailySummary.dp(a, 10);
    int top = bars.top + gap;
    // Keep the card below the Where-to bar while it is shown.
    View bar = a.findViewById(R.id.where_to_bar);
    if (bar != null && bar.isShown() && bar.getHeight() > 0) {
      int[] b = new int[2];
      int[] r = new int[2];
      bar.getLocationInWindow(b);
      root.getLocationInWindow(r);
      // With the bar's top 200 px below the root's top, height 120 and gap 30, top becomes at
      // least 350.
      top = Math.max(top, b[1] - r[1] + bar.getHeight() + gap);
    }
    flp.setMargins(bars.left + gap, top,
                   bars.right + DailySummary.dp(a, 64), 0);
    root.addView(card, flp);
    TabletLayout.cap(card, root);
    sCard = card;
    if (!RoadgooseMotion.reduceMotion(a)) {
      gooseIcon.start();
      // CONFIRM exists only from API 30; older devices get no haptic here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        goose.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
    }

    // 5s (9s with the walk action): fade out, then dismiss.
    sMain.postDelayed(() -> {
      // A stale timer from a replaced or closed card must not dismiss the current one. The end
      // action checks again because the card can change during the 600 ms fade.
      if (sCard != card) return;
      card.animate().alpha(0f).setDuration(600).withEndAction(() -> {
        if (sCard == card) done(a);
      }).start();
    }, walkAction ? 9_000 : 5_000);
  }

  // Dismisses the card; unless the activity is finishing, the drive recap
  // card gets its chance to show.
  public static void done(Activity a) {
    hide();
    if (!a.isFinishing()) DriveRecapCard.checkNow();
  }

  public static void hide() {
    View card = sCard;
    sCard = null;
    // The parent check allows hide() after the card was already detached.
    if (card != null && card.getParent() instanceof ViewGroup)
      ((ViewGroup)card.getParent()).removeView(card);
  }

  public static int parseInt(String s) {
    try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
  }

  public static double parseDouble(String s) {
    // Unparsable numbers become 0, and parseInt gives -1, which never matches type 5, so such
    // arrivals are still spoken.
    try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
  }

  public static TextView text(Activity a, String s, int sp, int color, boolean bold) {
    TextView t = new TextView(a);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }
}
