/*
 * Polls the native layer once a second for a newly crossed state line and, when one arrives, shows
 * a dismissible welcome card over the activity's content and forwards the name to Android Auto.
 * Shared static state ties the calls together: sActivity is set by attach() and cleared by
 * detach(), and sView and sLayout are set while a card is on screen. show() adds the card
 * invisible, place() positions it on each global layout pass and decides whether it is visible,
 * and dismiss() undoes both, on a tap or after five seconds.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.quadetix.R;
import app.quadetix.car.util.CarAlerts;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.mydriving.MyDriving;

import java.util.Locale;

/// The "Welcome to X" card shown on the phone when a new state line is crossed. Any tap
/// dismisses it; it also hides by itself after a few seconds.
public abstract class StateLineCard
{
  /**
   * Main-thread handler that carries both the one-second tick loop and the auto-hide.
   */
  public static final Handler sMain = new Handler(Looper.getMainLooper());
  public static final Runnable sTick = StateLineCard::tick;
  public static final Runnable sHide = StateLineCard::dismiss;
  public static Activity sActivity;
  public static View sView;
  public static ViewTreeObserver.OnGlobalLayoutListener sLayout;

  public static void attach(Activity a)
  {
    sActivity = a;
    start();
  }

  public static void detach()
  {
    // dismiss() runs before sActivity is cleared because it needs the activity to find the content
    // view and remove the layout listener.
    dismiss();
    sActivity = null;
    // Keep ticking while Android Auto is attached; it shows the state line too.
    if (!CarAlerts.isAttached())
      sMain.removeCallbacks(sTick);
  }

  public static void onCarChanged()
  {
    if (CarAlerts.isAttached())
      start();
  }

  public static void start()
  {
    // Removing any pending tick first keeps a single one-second chain, so repeated attach() or
    // onCarChanged() calls do not multiply the polling rate.
    sMain.removeCallbacks(sTick);
    sMain.postDelayed(sTick, 1000);
  }

  public static void tick()
  {
    Activity a = sActivity;
    // With neither an activity nor a car to show on, the method returns without reposting, which
    // ends the loop until start() runs again.
    if (a == null && !CarAlerts.isAttached())
      return;
    // Reposted before parsing, so an empty or malformed reply still keeps the polling going.
    sMain.postDelayed(sTick, 1000);
    // "<flag key>|<name>|<"1" to draw the flag>".
    String r = MyDriving.nativeTakeStateLine();
    // The -1 limit keeps trailing empty fields, so "XX|Name|" still splits into three parts; any
    // other count or an empty name is ignored.
    String[] p = r.split("\\|", -1);
    if (p.length != 3 || p[1].isEmpty())
      return;
    // The phone card is skipped while the resume-route sheet is up, but the car display is still
    // sent the line.
    if (a != null && !ResumeRouteSheet.isShown())
      show(a, p[0], p[1], p[2].equals("1"));
    // Android Auto shows the same line.
    CarAlerts.showStateLine(p[1], 5000);
  }

  public static void show(Activity a, String showFlag, String name, boolean drawFlag)
  {
    FrameLayout content =
        a.findViewById(android.R.id.content);
    if (content == null)
      return;
    // Keeps one card at a time; the older card, its layout listener and its pending hide are
    // removed first.
    dismiss();
    String welcome = a.getString(R.string.state_line_welcome, name);
    LinearLayout card = new LinearLayout(a);
    card.setTag("roadgoose_state_line");
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(RouteStyle.dp(a, 14), RouteStyle.dp(a, 10), RouteStyle.dp(a, 14), RouteStyle.dp(a, 10));
    card.setMinimumHeight(RouteStyle.dp(a, 48)); // minimum touch target
    card.setBackground(RouteStyle.rounded(a, 0xFF18171E, 14));
    card.setElevation(RouteStyle.dp(a, 6));
    card.setClickable(true);
    card.setOnClickListener(v -> dismiss()); // any tap dismisses
    card.setContentDescription(welcome);
    // Look up a packaged flag drawable when the line asks for one.
    int flagRes = 0;
    if (drawFlag)
    {
      // Lower-cases the key and turns hyphens into underscores, so "AB-CD" becomes "flag_ab_cd";
      // getIdentifier returns 0 when no such drawable exists, and then no flag view is added.
      String res = "flag_" + showFlag.toLowerCase(Locale.ROOT).replace('-', '_');
      flagRes = a.getResources().getIdentifier(res, "drawable", a.getPackageName());
    }
    if (flagRes != 0)
    {
      ImageView flag = new ImageView(a);
      flag.setImageResource(flagRes);
      flag.setAdjustViewBounds(true);
      flag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, RouteStyle.dp(a, 32));
      fl.setMarginEnd(RouteStyle.dp(a, 12));
      card.addView(flag, fl);
    }
    TextView t = RouteStyle.text(a, welcome, 17, 0xFFFFFFFF, true);
    t.setMaxLines(2);
    t.setEllipsize(TextUtils.TruncateAt.END);
    t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // the card carries it
    card.addView(t);
    // Hidden until place() positions it.
    card.setVisibility(View.INVISIBLE);
    sView = card;
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                     FrameLayout.LayoutParams.WRAP_CONTENT,
                                     Gravity.TOP | Gravity.START);
    content.addView(card, lp);
    // Re-placing the card on every layout pass keeps it above the route sheet as the sheet moves
    // or resizes.
    sLayout = () -> place(a);
    content.getViewTreeObserver().addOnGlobalLayoutListener(sLayout);
    place(a);
    sMain.postDelayed(sHide, 5000);
    Trace.event("stateline", "show " + showFlag);
  }

  /// Centers the card horizontally just above the route sheet (or the download pill), and hides
  /// it when there is no room or the sheet background is shown.
  public static void place(Activity a)
  {
    View card = sView;
    FrameLayout content =
        a.findViewById(android.R.id.content);
    // Before the content has been laid out its width is 0, so the method waits for the layout
    // listener to call it again.
    if (card == null || content == null || content.getWidth() == 0)
      return;
    float density = a.getResources().getDisplayMetrics().density;
    WindowInsetsCompat insets =
        ViewCompat.getRootWindowInsets(content);
    int top = 0;
    int bottom = content.getHeight();
    if (insets != null)
    {
      Insets bars = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() |
          WindowInsetsCompat.Type.displayCutout());
      top = bars.top;
      bottom -= bars.bottom;
    }
    int margin = Math.round(8 * density);
    // The card sits above the visible route sheet.
    View routeSheet = a.findViewById(R.id.nav_bottom_sheet);
    Rect sheetRect = rectIn(content, routeSheet);
    int contentBottom = bottom;
    if (sheetRect != null)
      contentBottom = Math.min(contentBottom, sheetRect.top - margin);
    else
      // Without a visible sheet, leave room at the bottom.
      contentBottom -= Math.round(72 * density);
    Rect pillRect = rectIn(content, a.findViewById(R.id.download_pill));
    if (pillRect != null)
      contentBottom = Math.min(contentBottom, pillRect.top - margin);
    // At density 3 on a 1080 px wide screen, the margin is 24 px and maxWidth is min(960, 1032) =
    // 960.
    int widthCap = Math.round(320 * density);
    int maxWidth = Math.min(widthCap, content.getWidth() - margin * 2);
    card.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int w = card.getMeasuredWidth();
    int h = card.getMeasuredHeight();
    View background = a.findViewById(R.id.nav_bottom_sheet_background);
    boolean pruned = background != null && background.getVisibility() == View.VISIBLE;
    // At density 3 with a 2400 px content height and a 72 px bottom bar, bottom is 2328; a sheet
    // top at 1800 caps contentBottom at 1776, so a 180 px card gets y = 1596 and shows if 1596 ≥
    // top + 24.
    int y = contentBottom - h;
    boolean placed = !pruned && y >= top + margin;
    ViewGroup.LayoutParams raw = card.getLayoutParams();
    FrameLayout.LayoutParams lp =
        (FrameLayout.LayoutParams)raw;
    int x = (content.getWidth() - w) / 2;
    // Layout params are set only when the position changes, because setLayoutParams requests a
    // layout, which fires the global layout listener and calls place() again.
    if (lp.leftMargin != x || lp.topMargin != y)
    {
      lp.leftMargin = x;
      lp.topMargin = y;
      // Switching to LEFT makes leftMargin an offset from the left edge, matching x in
      // right-to-left layouts too.
      lp.gravity = Gravity.TOP | Gravity.LEFT;
      card.setLayoutParams(lp);
    }
    int desired = placed ? View.VISIBLE : View.INVISIBLE;
    if (card.getVisibility() != desired)
      card.setVisibility(desired);
  }

  public static Rect rectIn(View root, View child)
  {
    // Returns null for a missing, hidden or zero-height view, so place() falls back to its other
    // bounds.
    if (child == null || !child.isShown() || child.getHeight() <= 0)
      return null;
    int[] childXy = new int[2];
    int[] rootXy = new int[2];
    child.getLocationInWindow(childXy);
    root.getLocationInWindow(rootXy);
    // Both positions are window coordinates, so subtracting the root's position gives the child's
    // rect in the root's own coordinate space.
    return new Rect(childXy[0] - rootXy[0], childXy[1] - rootXy[1],
                    childXy[0] - rootXy[0] + child.getWidth(),
                    childXy[1] - rootXy[1] + child.getHeight());
  }

  public static void dismiss()
  {
    // The pending hide is cancelled even when no card is on screen.
    sMain.removeCallbacks(sHide);
    View card = sView;
    if (card == null)
      return;
    // sView is cleared before the removal, so a second dismiss() returns early.
    sView = null;
    Activity a = sActivity;
    FrameLayout content = a == null ? null : a.findViewById(android.R.id.content);
    if (content != null && sLayout != null)
      content.getViewTreeObserver().removeOnGlobalLayoutListener(sLayout);
    sLayout = null;
    ViewParent p = card.getParent();
    if (p instanceof ViewGroup)
      ((ViewGroup)p).removeView(card);
  }
}
