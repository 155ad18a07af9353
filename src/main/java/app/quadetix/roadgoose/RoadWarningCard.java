package app.quadetix.roadgoose;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.car.RouteExtras;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.sdk.routing.RouteAlternatives;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Road-warning alert rendered as a card inline in the top card stack. {@link #update} takes the
 * next pending warning, shows it and auto-dismisses it after 15 s (45 s for cards that offer a
 * reroute).
 *
 * <p>Interactions: X dismisses the warning for this drive; "More" opens a menu with "hide this
 * spot" (when the warning has a spot), Snooze (this kind) and "turn this kind off".
 */
public abstract class RoadWarningCard
{
  /**
   * Delay for ordinary cards only; cards offering a reroute stay 45 s instead (see the postDelayed
   * at the end of show).
   */
  private static final long AUTO_DISMISS_MS = 15_000;

  // Uptime when the last card was shown.
  public static long sShownAtMs;

  // Each card on screen and the uptime at which its auto-dismiss is due.
  private static final java.util.Map<android.view.View, Long> sHideAtMs = new java.util.WeakHashMap<>();

  /** True while a road-warning card is on screen. */
  public static boolean isShowing()
  {
    // Zero means no card has been shown in this process. A card counts while it is still in its
    // container and its own timeout has not passed. uptimeMillis only moves forward, so changing
    // the wall clock cannot stretch or cut the window.
    if (sShownAtMs <= 0)
      return false;
    long now = android.os.SystemClock.uptimeMillis();
    for (java.util.Map.Entry<android.view.View, Long> e : sHideAtMs.entrySet())
      if (e.getKey().getParent() != null && now < e.getValue())
        return true;
    return false;
  }

  /** Call on every location fix with the current speed. */
  public static void update(Activity host, double speedMps)
  {
    // Null means nothing is pending for this fix, so no card, marker, car alert or speech follows.
    RoadWarnings.Warning warning = RoadWarnings.take(speedMps);
    if (warning == null)
      return;
    Trace.event("warn", "fired " + warning.kind + " " + warning.text);
    show(host, warning);
    // Wildlife and ALPR warnings also get a motion marker.
    if (host != null && ("wildlife".equals(warning.kind) || "alpr".equals(warning.kind)))
      RoadgooseMotion.marker(host, 4);
    // Same hazard on the car display.
    app.quadetix.car.util.CarAlerts.show(warning.text, "");
    // Only kinds that speak play audio, and only when TTS is enabled.
    if (warning.sound && app.quadetix.sdk.sound.TtsPlayer.isEnabled())
      app.quadetix.sdk.sound.TtsPlayer.INSTANCE.speak(warning.spoken);
  }

  /** The name the user recognizes a kind by (Settings sheet, More menu). */
  public static int kindName(String kind)
  {
    switch (kind)
    {
      case "speedcam":  return R.string.warn_kind_speedcam;
      case "alpr":      return R.string.warn_kind_alpr;
      case "deadzone":  return R.string.warn_kind_deadzone;
      case "checkpoint":return R.string.warn_kind_checkpoint;
      case "wildlife":  return R.string.warn_kind_wildlife;
      case "border":    return R.string.warn_kind_border;
      case "grade":     return R.string.warn_kind_grade;
      case "school":    return R.string.warn_kind_school;
      case "airport":   return R.string.warn_kind_airport;
      case "clearance": return R.string.warn_kind_clearance;
      case "chains":    return R.string.warn_kind_chains;
      case "weather":   return R.string.warn_kind_weather;
      case "road":      return R.string.warn_kind_road;
      case "hazmat":    return R.string.warn_kind_hazmat;
      case "railroad":  return R.string.warn_kind_railroad;
      case "wildfire":  return R.string.warn_kind_wildfire;
      case "lastgas":   return R.string.warn_kind_lastgas;
      default:          return R.string.warn_kind_lastgas;
    }
  }

  public static void show(Activity host, RoadWarnings.Warning warning)
  {
    // A finishing activity gets no card, and the shown time is left as it was, so isShowing is
    // unaffected.
    if (host == null || host.isFinishing())
      return;
    sShownAtMs = android.os.SystemClock.uptimeMillis();
    // Prefer the container above the nav card, else the route extras row.
    LinearLayout container = NavAboveCard.container(host);
    if (container == null)
      container = RouteExtras.container(host);
    final float dp = host.getResources().getDisplayMetrics().density;

    MaterialCardView card = new MaterialCardView(host);
    card.setRadius(14f * dp);
    card.setCardElevation(6f * dp);

    LinearLayout row = new LinearLayout(host);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    row.setPadding(Math.round(14f * dp), Math.round(6f * dp), Math.round(4f * dp), Math.round(6f * dp));

    TextView text = new TextView(host);
    if (warning.credit.isEmpty())
    {
      text.setText(warning.text);
    }
    else
    {
      // Source credit in smaller print on its own line.
      android.text.SpannableStringBuilder sb =
          new android.text.SpannableStringBuilder(warning.text).append("\n");
      // The span starts after the newline, so only the credit shrinks: 15 sp × 0.62 ≈ 9.3 sp.
      int at = sb.length();
      sb.append(warning.credit);
      sb.setSpan(new android.text.style.RelativeSizeSpan(0.62f), at, sb.length(),
                 android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setText(sb);
    }
    text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
    boolean actionable = "reroute".equals(warning.action);
    if (actionable)
    {
      // Offer a way around: straight into the alternatives overview; the warning stays up 45 s.
      LinearLayout col = new LinearLayout(host);
      col.setOrientation(LinearLayout.VERTICAL);
      col.addView(text);
      MaterialButton options = new MaterialButton(host);
      options.setText(R.string.warn_find_route);
      options.setMinHeight(Math.round(44f * dp));
      // The click does not remove the card; it stays until X, the menu or the 45 s timeout.
      options.setOnClickListener(v -> {
        RouteAlternatives.nativeShowOverviewWithAlternatives();
        Trace.event("warn", "reroute " + warning.kind);
      });
      col.addView(options);
      row.addView(col, new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    else
    {
      // Width 0 with weight 1 gives the text whatever is left after the two 44 dp buttons, so long
      // warnings wrap instead of pushing them off.
      row.addView(text, new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    TextView more = button(host, "⋯", R.string.warn_more);
    TextView close = button(host, "✕", R.string.close);
    row.addView(more);
    row.addView(close);
    card.addView(row);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = Math.round(8f * dp);
    // Index 0 puts the newest warning at the top, above any earlier card still showing.
    container.addView(card, 0, lp);
    sHideAtMs.put(card, sShownAtMs + (actionable ? 45_000 : AUTO_DISMISS_MS));

    final LinearLayout parent = container;
    // removeCard can run more than once (X or a menu item, then the timed fade);
    // ViewGroup.removeView ignores a child it no longer holds.
    Runnable removeCard = () -> parent.removeView(card);
    close.setOnClickListener(v -> {
      // Applies for the rest of this drive only; the kind's switch in settings is left as is.
      RoadWarnings.nativeDismissForDrive(warning.spot);
      Trace.event("warn", "dismissed drive " + warning.kind);
      removeCard.run();
    });
    more.setOnClickListener(v -> {
      android.widget.PopupMenu menu = new android.widget.PopupMenu(host, more);
      String what = host.getString(kindName(warning.kind));
      // "Not this spot" is offered only when the warning has a spot.
      if (warning.hasSpot())
        menu.getMenu().add(0, 1, 1, R.string.warn_hide_spot);
      menu.getMenu().add(0, 2, 2, host.getString(R.string.warn_snooze_kind, what));
      menu.getMenu().add(0, 3, 3, host.getString(R.string.warn_off_kind, what));
      menu.setOnMenuItemClickListener(mi -> {
        // Item IDs match the add calls above; anything other than 1 or 2 turns the kind off.
        switch (mi.getItemId())
        {
        case 1:
          RoadWarnings.nativeHideSpot(warning.kind, warning.lat, warning.lon, warning.text);
          Trace.event("warn", "dismissed spot " + warning.kind);
          android.widget.Toast.makeText(host, R.string.warn_hidden_spot_toast,
              android.widget.Toast.LENGTH_SHORT).show();
          break;
        case 2:
          RoadWarnings.nativeSnooze(warning.kind);
          Trace.event("warn", "snoozed " + warning.kind);
          android.widget.Toast.makeText(host, host.getString(R.string.warn_snoozed_toast, what),
              android.widget.Toast.LENGTH_SHORT).show();
          break;
        default:
          RoadWarnings.nativeSetKindOn(warning.kind, false);
          Trace.event("warn", "off " + warning.kind);
          android.widget.Toast.makeText(host, host.getString(R.string.warn_off_toast, what),
              android.widget.Toast.LENGTH_SHORT).show();
          break;
        }
        removeCard.run();
        return true;
      });
      menu.show();
    });

    // Fades over 400 ms, then removes; 45 s for reroute cards, 15 s otherwise, counted from this
    // show.
    card.postDelayed(() -> card.animate().alpha(0f).setDuration(400).withEndAction(removeCard),
                     actionable ? 45_000 : AUTO_DISMISS_MS);
  }

  public static TextView button(Activity host, String label, int descriptionRes)
  {
    final float dp = host.getResources().getDisplayMetrics().density;
    TextView b = new TextView(host);
    b.setText(label);
    b.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
    b.setGravity(android.view.Gravity.CENTER);
    b.setContentDescription(host.getString(descriptionRes));
    int s = Math.round(44f * dp);  // 44dp minimum touch target
    b.setMinWidth(s);
    b.setMinHeight(s);
    TypedValue ripple = new TypedValue();
    // Borderless ripple from the theme, so touch feedback follows the platform and draws no box
    // around the glyph.
    host.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
    b.setBackgroundResource(ripple.resourceId);
    return b;
  }
}
