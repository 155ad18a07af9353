package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.quadetix.R;
import app.quadetix.car.util.CarAlerts;
import app.quadetix.roadgoose.NavAboveCard;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.location.LocationState;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.sdk.routing.RouteAlternatives;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.util.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Alternate-route UI: a compact {@link #rowTile row launcher} while navigating,
 * {@link #routeRows detailed route rows} for the preview, plus closure, faster-route
 * and trip-brief cards.
 *
 * <p>All glyphs are drawn with code: the chips and the checkmark are
 * {@code Text}/{@code View}+{@code GradientDrawable}, never bundled artwork.
 */
public abstract class RouteAltUi
{
  // Main thread only: the polling tick and the card timeouts are queued via sMain.postDelayed(...).
  public static int sPolls;
  /**
   * Every delayed action here (the preview poll, the brief retries and the card timeouts) is
   * posted to this main-looper handler, so the static fields are only touched on the main thread.
   */
  public static final Handler sMain = new Handler(Looper.getMainLooper());

  /**
   * Refresh the row launcher for the current route(s); consume the pending closure
   * notice once.
   */
  public static void update(Activity activity)
  {
    if (activity == null || activity.isFinishing())
      return;

    RouteAlternatives.Closure closure = RouteAlternatives.takeClosure();
    if (closure != null)
      showClosure(activity, closure);

    // Counts as navigating only when the core is navigating and the location mode is 2; any other
    // mode falls through to the cleanup branch below.
    final boolean navigating = RoutingController.get().isNavigating()
        && LocationState.getMode() == 2;
    // An activity that is not a LifecycleOwner cannot report its state, so it is treated as
    // resumed.
    final boolean resumed = !(activity instanceof LifecycleOwner)
        || ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);

    if (navigating && resumed)
    {
      // Once per navigation session, ask core for alternatives; results arrive async.
      if (sNavRequestedAt == 0)
      {
        sNavRequestedAt = System.currentTimeMillis();
        RouteAlternatives.nativeRequest();
      }
      refreshBar(activity);
    }
    else
    {
      // Navigating but not in a state to show them, or a session that requested them has ended:
      // drop any requested or cached alternatives so the next time they are requested and
      // rendered fresh.
      if (RoutingController.get().isNavigating() || sNavRequestedAt != 0)
      {
        // nativeClear is called only when something was requested or cached, so an idle session
        // does not keep clearing an empty list.
        if (sNavRequestedAt != 0 || !RouteAlternatives.get().isEmpty())
          RouteAlternatives.nativeClear();
        sNavRequestedAt = 0;
        // Resetting the key makes the next refreshBar rebuild instead of matching the old tile.
        sShown = "";
        removeBar(activity);
      }
    }
  }

  /** When alternatives were requested in the current navigation session; 0 when not requested. */
  public static long sNavRequestedAt;

  /** The route preview: poll once a second for up to a minute, stopping once alternatives arrive. */
  public static void startPreview(Activity activity)
  {
    // Restarts the one-minute budget, so each preview gets its own 60 polls.
    sPolls = 0;
    sShown = "";
    poll(activity);
  }

  public static void poll(Activity activity)
  {
    // Stops polling as soon as planning ends, whether by starting navigation or by cancelling.
    if (activity.isFinishing() || !RoutingController.get().isPlanning())
      return;
    refreshBar(activity);
    RouteAlternatives.FasterOffer offer = RouteAlternatives.takeFasterOffer();
    if (offer != null)
      showFasterOffer(activity, offer);
    // Pre-increment: the first call counts as 1, so there are at most 60 calls, 59 seconds apart
    // in total, and fewer once any alternative arrives.
    if (++sPolls < 60 && RouteAlternatives.get().isEmpty())
      sMain.postDelayed(() -> poll(activity), 1000);
  }

  /** Hide the launcher directly. */
  public static void hide(Activity activity)
  {
    // A null activity is ignored rather than dereferenced.
    if (activity != null)
      removeBar(activity);
  }

  public static void showClosure(Activity activity, RouteAlternatives.Closure closure)
  {
    Trace.event("route", "reason=closure delta=" + closure.deltaMin
        + (closure.canKeep ? "" : " nodetour") + " " + closure.text);
    CarAlerts.show(closure.text, "");
    // Tells the road-warnings core that another alert has just taken the screen.
    RoadWarnings.nativeNoteOtherAlertShown(10);
    if (closure.sound && TtsPlayer.isEnabled())
      TtsPlayer.INSTANCE.speak(closure.spoken);

    LinearLayout host = RouteExtras.container(activity);
    // Keeps at most one closure card; a newer notice replaces the older one.
    View prev = host.findViewWithTag("rg-closure-card");
    if (prev != null)
      host.removeView(prev);

    LinearLayout card = new LinearLayout(activity);
    card.setTag("rg-closure-card");
    card.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(activity, 14);
    card.setPadding(pad, pad, pad, pad);
    card.setBackground(RouteStyle.rounded(activity, 0xFF18171E, 14));
    card.addView(RouteStyle.text(activity, closure.text, 16, 0xFFFFFFFF, true));

    // This can run twice, from a tap and from the timeout; removing a card that is already gone
    // does nothing.
    Runnable dismiss = () -> host.removeView(card);
    if (closure.canKeep)
    {
      card.addView(RouteStyle.primaryButton(activity, activity.getString(R.string.closure_keep_route),
                                            v -> {
                                              RouteAlternatives.nativeKeepRoute();
                                              Trace.event("route", "closure kept");
                                              dismiss.run();
                                            }),
                   RouteStyle.below(activity, 10));
      // A closure the driver can keep stays 10 s; one without that choice stays 15 s.
      sMain.postDelayed(dismiss, 10_000);
    }
    else
      sMain.postDelayed(dismiss, 15_000);
    card.setOnClickListener(v -> dismiss.run());

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = RouteStyle.dp(activity, 8);
    // Index 0 puts the newest card above any others in the container.
    host.addView(card, 0, lp);
  }

  // Bumped per brief so delayed attempts of an older brief drop out.
  public static int sBriefGeneration;

  /**
   * A brief route forecast shown as a fading card, and spoken when sound is on.
   */
  public static void showTripBrief(Activity activity)
  {
    // Each call starts a new generation, so retry chains from an earlier brief return without
    // showing anything.
    showTripBrief(activity, 0, ++sBriefGeneration);
  }

  public static void showTripBrief(Activity activity, int attempt, int generation)
  {
    // The first attempt waits 3 s and each retry waits 1 s. Fuel waits and empty-brief retries
    // share the attempt counter, so attempts run from 0 to 17 and the last one lands about 20 s
    // after the call.
    sMain.postDelayed(() -> {
      // Never show or speak a brief for a navigation session that is gone or superseded.
      if (generation != sBriefGeneration || activity.isFinishing()
          || !RoutingController.get().isNavigating())
        return;
      // Give a pending fuel forecast a few more seconds to land.
      if (RouteAlternatives.nativeTripBriefFuelPending() && attempt < 5)
      {
        showTripBrief(activity, attempt + 1, generation);
        return;
      }
      // Retries stop at attempt 17; after that, an empty brief is silently dropped.
      String[] lines = RouteAlternatives.nativeTripBrief();
      if (lines.length == 0)
      {
        // Nothing yet: try again a limited number of times.
        if (attempt < 17)
          showTripBrief(activity, attempt + 1, generation);
        return;
      }
      Trace.event("route", "trip brief " + lines.length);
      String body = TextUtils.join("\n", lines);
      // The card prefers the slot above the nav card and falls back to the route extras container
      // when that slot is absent.
      LinearLayout host = NavAboveCard.container(activity);
      if (host == null)
        host = RouteExtras.container(activity);
      LinearLayout card = new LinearLayout(activity);
      card.setOrientation(LinearLayout.VERTICAL);
      int padCard = RouteStyle.dp(activity, 14);
      card.setPadding(padCard, padCard, padCard, padCard);
      card.setBackground(RouteStyle.rounded(activity, 0xFF18171E, 14));
      card.addView(RouteStyle.text(activity, body, 15, 0xFFFFFFFF, false));
      // A tap on the card dismisses it before its timeout.
      LinearLayout target = host;
      // The lambda needs an effectively final reference, and host may have been reassigned above,
      // so it captures this copy.
      Runnable fadeOut = () -> target.removeView(card);
      card.setOnClickListener(v -> fadeOut.run());
      LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      cardLp.topMargin = RouteStyle.dp(activity, 8);
      // Prepend to the host.
      host.addView(card, 0, cardLp);
      // The card disappears after 12 s unless it was tapped first.
      sMain.postDelayed(fadeOut, 12_000);
      // Speaking needs both TTS enabled and sounds on. Lines are joined into sentences, so {"A",
      // "B"} is spoken as "A. B.".
      if (TtsPlayer.isEnabled() && Config.Sounds.isOn())
        TtsPlayer.INSTANCE.speak(TextUtils.join(". ", lines) + ".");
    }, attempt == 0 ? 3_000 : 1_000);
  }

  /**
   * A faster route was found: one card with a button to switch to it, no sound, fades
   * unattended.
   */
  public static void showFasterOffer(Activity activity, RouteAlternatives.FasterOffer offer)
  {
    Trace.event("route", "faster offer -" + offer.savedMin + " min via " + offer.via);
    LinearLayout host = RouteExtras.container(activity);
    View prev = host.findViewWithTag("rg-faster-card");
    if (prev != null)
      host.removeView(prev);

    // The reader count leads when known; otherwise name the via place, if any.
    String headline = offer.moreReaders > 0
        ? activity.getString(R.string.alt_faster_readers, offer.moreReaders, offer.savedMin)
        : offer.via.isEmpty()
          ? activity.getString(R.string.alt_faster_found, offer.savedMin)
          : activity.getString(R.string.alt_faster_found_via, offer.savedMin, offer.via);

    LinearLayout card = new LinearLayout(activity);
    card.setTag("rg-faster-card");
    card.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(activity, 14);
    card.setPadding(pad, pad, pad, pad);
    card.setBackground(RouteStyle.rounded(activity, 0xFF18171E, 14));
    card.addView(RouteStyle.text(activity, headline, 16, 0xFFFFFFFF, true));
    Runnable dismiss = () -> host.removeView(card);
    card.addView(RouteStyle.primaryButton(activity, activity.getString(R.string.alt_faster_use),
                                          v -> {
                  // The card goes first, so it is dismissed whether the selection succeeds or is
                  // refused.
                  dismiss.run();
                  // The offer carries (index, generation); select refuses a stale one.
                  if (!RouteAlternatives.nativeSelect(offer.index, offer.generation))
                  {
                    Trace.event("route", "alt tap refused (stale) faster -" + offer.savedMin);
                    // Clearing the key forces the launcher to rebuild against the current batch.
                    sShown = "";
                    refreshBar(activity);
                    return;
                  }
                  Trace.event("route", "alt picked faster -" + offer.savedMin);
                  sShown = "";
                  refreshBar(activity);
                  Toast.makeText(activity, R.string.alt_routes_switched, Toast.LENGTH_LONG).show();
                }),
                 RouteStyle.below(activity, 10));
    // The offer fades after 15 s with no sound.
    sMain.postDelayed(dismiss, 15_000);
    card.setOnClickListener(v -> dismiss.run());

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = RouteStyle.dp(activity, 8);
    host.addView(card, 0, lp);
  }

  /**
   * A tile saying how many alternative routes are available, with the first one's label;
   * tapping it selects that first alternative. {@code null} when there are none.
   */
  public static View rowTile(Activity activity)
  {
    List<RouteAlternatives.Alternative> alts = RouteAlternatives.get();
    if (alts.isEmpty())
      return null;
    // Only the first alternative is labelled and selectable from the tile; the count covers all of
    // them.
    RouteAlternatives.Alternative first = alts.get(0);
    // The size both picks the plural form and fills the number in the text.
    String headline = activity.getResources().getQuantityString(
        R.plurals.alt_routes_row, alts.size(), alts.size());
    return RouteStyle.tile(activity, headline, first.label, v -> select(activity, first));
  }

  /**
   * The information a purpose-drawn alternative chip carries.
   */
  public static final class Chip
  {
    public final String glyph;
    public final int count;
    public final int color;

    public Chip(String glyph, int count, int color)
    {
      this.glyph = glyph;
      this.count = count;
      this.color = color;
    }
  }

  /**
   * The chip order here is the display order. A zero or negative count adds no chip. Closures
   * avoided and closures on the route share a glyph and differ only in colour, green against red.
   */
  public static List<Chip> chips(RouteAlternatives.Alternative alt)
  {
    List<Chip> chips = new ArrayList<>();
    if (alt.roadWork > 0)
      chips.add(new Chip("\uD83D\uDEA7", alt.roadWork, 0xFF18171E));
    if (alt.closuresAvoided > 0)
      chips.add(new Chip("\u26D4", alt.closuresAvoided, 0xFF15803D));
    if (alt.closuresOn > 0)
      chips.add(new Chip("\u26D4", alt.closuresOn, 0xFFB91C1C));
    if (alt.wildlife > 0)
      chips.add(new Chip("\uD83E\uDD8C", alt.wildlife, 0xFF18171E));
    if (alt.plateReaders > 0)
      chips.add(new Chip("\uD83D\uDEE1\uFE0F", alt.plateReaders, 0xFF18171E));
    if (alt.weather > 0)
      chips.add(new Chip("\uD83C\uDF29\uFE0F", alt.weather, 0xFF18171E));
    return chips;
  }

  /**
   * One rounded single-line badge for a route tag or impact count.
   */
  public static TextView pill(Activity activity, String text, int color)
  {
    TextView label = RouteStyle.text(activity, text, 12, 0xFFFFFFFF, true);
    label.setMaxLines(1);
    label.setPadding(RouteStyle.dp(activity, 6), RouteStyle.dp(activity, 2),
                     RouteStyle.dp(activity, 6), RouteStyle.dp(activity, 2));
    label.setBackground(RouteStyle.rounded(activity, color, 10));
    return label;
  }

  /**
   * The key of the last rendered tile or rows. An empty value forces a rebuild unless the new key
   * is also empty.
   */
  public static String sShown = "";

  /**
   * The detailed route rows: title with optional tag, label line and impact chips, the
   * current row highlighted; tapping another switches to it. {@code null} unless two or
   * more routes exist.
   */
  public static View routeRows(Activity activity)
  {
    List<RouteAlternatives.Alternative> rows = RouteAlternatives.rows();
    // A single route has nothing to choose between, so no rows are drawn.
    if (rows.size() < 2)
      return null;
    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    // Tagged with the batch generation.
    list.setTag("rows-" + rows.get(0).generation);
    for (RouteAlternatives.Alternative alt : rows)
    {
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setMinimumHeight(RouteStyle.dp(activity, 48));
      int pad = RouteStyle.dp(activity, 12);
      row.setPadding(pad, RouteStyle.dp(activity, 8), pad, RouteStyle.dp(activity, 8));
      GradientDrawable bg = RouteStyle.rounded(activity, 0xFF2B2933, 12);
      // The current route is marked with an outline and a checkmark, and it has no click target.
      if (alt.isCurrent)
        bg.setStroke(RouteStyle.dp(activity, 1.5f), 0xFFF472B6);
      row.setBackground(bg);

      LinearLayout text = new LinearLayout(activity);
      text.setOrientation(LinearLayout.VERTICAL);
      LinearLayout identity = new LinearLayout(activity);
      identity.setOrientation(LinearLayout.HORIZONTAL);
      identity.setGravity(Gravity.CENTER_VERTICAL);
      TextView headline = RouteStyle.text(activity, alt.rowTitle, 15, 0xFFFFFFFF, true);
      headline.setMaxLines(1);
      identity.addView(headline);
      if (!alt.tag.isEmpty())
      {
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tagLp.leftMargin = RouteStyle.dp(activity, 6);
        identity.addView(pill(activity, alt.tag, 0xFFBE185D), tagLp);
      }
      text.addView(identity);
      if (!alt.label.isEmpty())
      {
        TextView metrics = RouteStyle.text(activity, alt.label, 13, 0xFFC9C3D3, false);
        metrics.setMaxLines(1);
        metrics.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(metrics);
      }
      List<Chip> chips = chips(alt);
      if (!chips.isEmpty())
      {
        LinearLayout badges = new LinearLayout(activity);
        badges.setOrientation(LinearLayout.HORIZONTAL);
        for (Chip chip : chips)
        {
          LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          badgeLp.rightMargin = RouteStyle.dp(activity, 4);
          badges.addView(pill(activity, chip.glyph + " " + chip.count, chip.color), badgeLp);
        }
        text.addView(badges, RouteStyle.below(activity, 3));
      }
      // Zero width with weight 1 lets the text take the remaining space, keeping the checkmark at
      // the end of the row.
      row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      if (alt.isCurrent)
        row.addView(RouteStyle.text(activity, "\u2713", 18, 0xFFF472B6, true));
      // Spoken as the title followed by each non-empty tag, label and count text, separated by ",
      // ".
      StringBuilder description = new StringBuilder(alt.rowTitle);
      for (String detail : new String[] {alt.tag, alt.label, alt.countsText})
      {
        if (!detail.isEmpty())
          description.append(", ").append(detail);
      }
      row.setContentDescription(description);
      row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      // The row is the only sensible activation target; descendants would make TalkBack
      // speak the same information a second time as separate focus stops.
      for (int i = 0; i < row.getChildCount(); i++)
        row.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      // The selected state lets accessibility services announce which route is current.
      row.setSelected(alt.isCurrent);
      if (!alt.isCurrent)
        row.setOnClickListener(v -> select(activity, alt));
      // Rows after the first get a 6 dp gap.
      list.addView(row, RouteStyle.below(activity, list.getChildCount() == 0 ? 0 : 6));
    }
    return list;
  }

  /**
   * Keyed on the (generation, index, label, detail) tuples rendered, so the tile is
   * rebuilt whenever any of them changes rather than a stale {@link #sShown} kept.
   */
  public static void refreshBar(Activity activity)
  {
    // Example: generation 3, index 1, label "A", detail "B" add "3:1AB|". Any change to these
    // fields changes the key.
    List<RouteAlternatives.Alternative> alts = RouteAlternatives.get();
    StringBuilder key = new StringBuilder();
    for (RouteAlternatives.Alternative a : alts)
      key.append(a.generation).append(':').append(a.index).append(a.label)
          .append(a.detail).append('|');
    // While planning the detailed rows are drawn, and they depend on more fields than the
    // tile key covers, so fold those in too.
    if (RoutingController.get().isPlanning())
    {
      for (RouteAlternatives.Alternative r : RouteAlternatives.rows())
        key.append('#').append(r.generation).append(':').append(r.index).append(r.rowTitle)
            .append(r.tag).append(r.label).append(r.countsText);
    }
    boolean planning = RoutingController.get().isPlanning();
    // An unchanged key still re-renders when, outside planning, alternatives exist but the
    // tile is no longer in the container.
    if (key.toString().equals(sShown)
        && (planning || alts.isEmpty()
            || RouteExtras.container(activity).findViewWithTag("rg-alt-routes") != null))
      return;
    sShown = key.toString();
    // The old tile is removed before anything is redrawn, so at most one tile with this tag
    // exists.
    removeBar(activity);
    // While planning, the rows are redrawn through RouteExtras and no tile is added.
    if (planning)
    {
      // Mid-plan: refresh the route-alternatives list in place.
      RouteExtras.refreshAlong(activity);
      return;
    }
    if (alts.isEmpty())
      return;
    Trace.event("route", "alt shown " + alts.size());
    View tile = rowTile(activity);
    if (tile == null)
      return;
    tile.setTag("rg-alt-routes");
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = RouteStyle.dp(activity, 8);
    RouteExtras.container(activity).addView(tile, lp);
  }

  /**
   * Taps from the tile and the rows land here. Both outcomes clear the key and refresh, so the
   * launcher reflects the current batch.
   */
  public static void select(Activity activity, RouteAlternatives.Alternative alt)
  {
    // Id-carrying: the tile may have been on screen across a reroute, so only a live
    // generation's click builds a route — a stale one is refused.
    if (!RouteAlternatives.nativeSelect(alt.index, alt.generation))
    {
      Trace.event("route", "alt tap refused (stale) " + alt.label);
      sShown = "";
      refreshBar(activity);
      return;
    }
    Trace.event("route", "alt picked " + alt.label);
    sShown = "";
    refreshBar(activity);
    Toast.makeText(activity, R.string.alt_routes_switched, Toast.LENGTH_LONG).show();
  }

  /**
   * Removes only the launcher tile; closure, faster-route and brief cards stay until their own
   * timeouts or taps.
   */
  public static void removeBar(Activity activity)
  {
    LinearLayout host = RouteExtras.container(activity);
    View existing = host.findViewWithTag("rg-alt-routes");
    if (existing != null)
      host.removeView(existing);
  }
}
