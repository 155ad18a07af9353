/*
 * Turns a poll, gap or alert JSON object into display strings, spoken sentences and Android card
 * views, with no state of its own since every member is static. The optString, optInt and
 * optBoolean reads mean a missing field yields "", 0 or false rather than an exception. cardView
 * and ownCardView build their text from place, cardTitle, where and tally, and lay it out with the
 * vertical, horizontal, text and button helpers. Their buttons report back through CardActions.
 * The skip and undo buttons first call the Convoy native methods once per sid and then dismiss.
 */
package app.quadetix.convoy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.sdk.convoy.Convoy;

import com.google.android.material.button.MaterialButton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Poll-reply presentation (pure, except the Convoy native stop calls behind
 * the "skip for me" and "undo" buttons): tallies, cards, spoken lines,
 * and the member surface formatters — all derived from a core poll object.
 */
public abstract class ConvoySuggestUi
{
  /** Values of the gap alert setting; see gapAlertLabel. */
  public static final String[] GAP_ALERT_VALUES = {"off", "1", "2", "5", "2min", "5min"};

  /**
   * A peer counts as driving only when not flagged as a passenger and moving faster than 10 / 3.6
   * m/s (about 2.78 m/s, i.e. 10 km/h); a missing speed reads as 0, so it counts as not driving.
   */
  public static boolean isDriverLayout(JSONObject peer)
  {
    // The km/h threshold is divided by 3.6 because speed_mps is in metres per second.
    return !peer.optBoolean("passenger") && peer.optDouble("speed_mps", 0) > 10.0 / 3.6;
  }

  /**
   * Callbacks from card buttons: answer gets every sid of the poll with "yes", "no" or "withdraw",
   * and dismiss gets the same sids when a card is closed, skipped or undone.
   */
  public interface CardActions
  {
    void answer(String[] sids, String vote);
    void dismiss(String[] sids);
  }

  public static String categoryLabel(Context ctx, String key)
  {
    // Any key outside the five known categories, including "", falls to the "other" label; a null
    // key would throw from the string switch.
    switch (key)
    {
      case "fuel":      return ctx.getString(R.string.convoy_cat_fuel);
      case "food":      return ctx.getString(R.string.convoy_cat_food);
      case "coffee":    return ctx.getString(R.string.convoy_cat_coffee);
      case "rest_area": return ctx.getString(R.string.convoy_cat_rest_area);
      case "restrooms": return ctx.getString(R.string.convoy_cat_restrooms);
      default:          return ctx.getString(R.string.convoy_cat_other);
    }
  }

  /**
   * Mirrors categoryLabel key for key but picks the wording meant for speech.
   */
  public static String categorySpoken(Context ctx, String key)
  {
    switch (key)
    {
      case "fuel":      return ctx.getString(R.string.convoy_say_fuel);
      case "food":      return ctx.getString(R.string.convoy_say_food);
      case "coffee":    return ctx.getString(R.string.convoy_say_coffee);
      case "rest_area": return ctx.getString(R.string.convoy_say_rest_area);
      case "restrooms": return ctx.getString(R.string.convoy_say_restrooms);
      default:          return ctx.getString(R.string.convoy_say_other);
    }
  }

  /**
   * A poll may stand for several merged suggestions; without a "sids" array the single "sid" is
   * wrapped in a one-element array, and that element is "" if "sid" is absent too.
   */
  public static String[] sids(JSONObject poll)
  {
    JSONArray a = poll.optJSONArray("sids");
    if (a == null)
      return new String[]{ poll.optString("sid") };
    String[] out = new String[a.length()];
    for (int i = 0; i < a.length(); i++)
      out[i] = a.optString(i);
    return out;
  }

  public static String join(JSONArray a)
  {
    StringBuilder sb = new StringBuilder();
    // The null check sits in the loop condition, so a missing array joins to "" rather than
    // throwing.
    for (int i = 0; a != null && i < a.length(); i++)
    {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(a.optString(i));
    }
    return sb.toString();
  }

  /** Strips a leading emoji and the space after it. */
  public static String withoutEmoji(String name)
  {
    // A name without a space, or one starting with a space, gives sp <= 0 and is returned
    // unchanged; this also covers "", since codePointAt is then never reached.
    int sp = name.indexOf(' ');
    // Only a first code point that is neither letter nor digit counts as an emoji, so "☕ Cafe"
    // becomes "Cafe" while "Cafe Nord" stays whole.
    if (sp > 0 && !Character.isLetterOrDigit(name.codePointAt(0)))
      return name.substring(sp + 1);
    return name;
  }

  /** "<name>, exit <n>" when there is an exit, else just the name. */
  public static String place(Context ctx, JSONObject poll)
  {
    String exit = poll.optString("exit");
    if (exit.isEmpty())
      return poll.optString("name");
    return poll.optString("name") + ", " + ctx.getString(R.string.convoy_exit, exit);
  }

  public static String cardTitle(Context ctx, JSONObject poll)
  {
    JSONArray from = poll.optJSONArray("from_names");
    // With no "from_names" the proposer shows as "?"; an empty array yields "" from optString(0).
    String first = from == null ? "?" : from.optString(0);
    String name = place(ctx, poll);
    String emoji = poll.optString("emoji");

    // The order matters: an "added" stop uses the added-by wording even when several members
    // proposed it, and only otherwise do two or more names use the two-name form, listing just the
    // first two.
    if ("added".equals(poll.optString("kind")))
      return emoji + "  " + ctx.getString(R.string.convoy_added_by, first, name);
    if (from != null && from.length() > 1)
      return emoji + "  " + ctx.getString(R.string.convoy_suggest_two,
          first, from.optString(1), name);
    return emoji + "  " + ctx.getString(R.string.convoy_suggests, first, name);
  }

  /**
   * The where line: ahead with detour or direct distance (plus whether it
   * supersedes the current destination).
   */
  public static String where(Context ctx, JSONObject c)
  {
    StringBuilder sb = new StringBuilder();
    // A distance ahead (with its detour) wins over a direct distance; a poll with neither still
    // gets the destination note, without a leading separator.
    if (c.has("dist"))
    {
      sb.append(ctx.getString(R.string.convoy_ahead, c.optString("dist")));
      sb.append(" · ");
      // A quick detour replaces the extra-minutes figure, so detour_min is read only when quick is
      // false.
      sb.append(c.optBoolean("quick")
          ? ctx.getString(R.string.convoy_quick_detour)
          : ctx.getString(R.string.convoy_plus_min, c.optInt("detour_min")));
    }
    else if (c.has("direct_dist"))
      sb.append(ctx.getString(R.string.convoy_direct, c.optString("direct_dist")));
    if (c.optBoolean("becomes_destination"))
    {
      if (sb.length() > 0)
        sb.append(" · ");
      sb.append(ctx.getString(R.string.convoy_becomes_destination));
    }
    return sb.toString();
  }

  /**
   * The tally line: ✓yes ✗no …waiting. A pending outcome also names the host
   * being waited on. Returns "" when there is nothing to show.
   */
  public static String tally(Context ctx, JSONObject poll, String host)
  {
    StringBuilder sb = new StringBuilder();
    // Each list is comma-joined; for example yes ["Ann","Bo"] and no ["Cy"] give "✓ Ann, Bo   ✗
    // Cy", with three spaces between groups and an empty group skipped.
    String yes = join(poll.optJSONArray("yes"));
    String no = join(poll.optJSONArray("no"));
    String waiting = join(poll.optJSONArray("waiting"));
    if (!yes.isEmpty())
      sb.append("✓ ").append(yes);
    if (!no.isEmpty())
      sb.append(sb.length() > 0 ? "   " : "").append("✗ ").append(no);
    if (!waiting.isEmpty())
      sb.append(sb.length() > 0 ? "   " : "").append("… ").append(waiting);
    // Passing "" as host, as cardView does, suppresses the waiting-on-host note even for a pending
    // outcome.
    if ("pending".equals(poll.optString("outcome")) && !host.isEmpty())
      sb.append(" · ").append(ctx.getString(R.string.convoy_waiting_host, host));
    return sb.toString();
  }

  /**
   * The suggestion as spoken: who suggests which kind of stop and where,
   * how far ahead, and the extra minutes unless the detour is quick.
   */
  public static String spoken(Context ctx, JSONObject poll)
  {
    JSONArray from = poll.optJSONArray("from_names");
    String first = from == null ? "?" : from.optString(0);
    String name = place(ctx, poll);

    // An already-added stop is announced with the same added-by sentence as its card title,
    // without category, distance or detour.
    if ("added".equals(poll.optString("kind")))
      return ctx.getString(R.string.convoy_added_by, first, name);
    StringBuilder sb = new StringBuilder(
        ctx.getString(R.string.convoy_spoken_suggest, first, categorySpoken(ctx, poll.optString("cat_key")), name));
    // Distance and minutes are spoken only when the poll has "dist"; a direct distance alone is
    // never spoken.
    if (poll.has("dist"))
    {
      sb.append(", ").append(ctx.getString(R.string.convoy_ahead,
        spokenDistance(poll.optString("dist"))));
      if (!poll.optBoolean("quick"))
        sb.append(", ").append(poll.optInt("detour_min") == 1
            ? ctx.getString(R.string.convoy_spoken_minutes_extra_one)
            : ctx.getString(R.string.convoy_spoken_minutes_extra, poll.optInt("detour_min")));
    }
    // Every sentence ends with a full stop, including when nothing followed the opening clause.
    return sb.append('.').toString();
  }

  /** "12 mi" → "12 miles" for the voice; cards keep the short form. */
  public static String spokenDistance(String dist)
  {
    // Each suffix includes its leading space, so "12 mi" becomes "12 miles"; " m" is tested last,
    // and its shorter cut removes two characters. Anything else, such as a bare number, is
    // returned unchanged.
    if (dist.endsWith(" mi"))   return dist.substring(0, dist.length() - 3) + " miles";
    if (dist.endsWith(" km"))   return dist.substring(0, dist.length() - 3) + " kilometres";
    if (dist.endsWith(" ft"))   return dist.substring(0, dist.length() - 3) + " feet";
    if (dist.endsWith(" m"))    return dist.substring(0, dist.length() - 2) + " metres";
    return dist;
  }

  // -------- the roster --------

  /** A gap reading, peer to peer: name · distance ahead/behind · minutes. */
  public static String gapLine(Context ctx, JSONObject gap)
  {
    String kind = gap.optString("kind");
    // The reader's own row shows only the "you" label, with no distance or staleness suffix.
    if ("me".equals(kind))
      return ctx.getString(R.string.convoy_you);
    StringBuilder line = new StringBuilder(gap.optString("name"));
    if ("along".equals(kind))
    {
      boolean ahead = gap.optBoolean("ahead");
      line.append(" · ").append(ctx.getString(
          ahead ? R.string.convoy_gap_ahead : R.string.convoy_gap_behind,
          gap.optString("dist")));
      // The minutes part is optional and only follows an along-route distance, reusing the ahead
      // or behind direction.
      if (gap.has("min"))
        line.append(" · ").append(ctx.getString(
            ahead ? R.string.convoy_gap_min_ahead : R.string.convoy_gap_min_behind,
            gap.optInt("min")));
    }
    else if ("direct".equals(kind))
      line.append(" · ").append(ctx.getString(R.string.convoy_gap_direct, gap.optString("dist")));
    else
      line.append(" · ").append(ctx.getString(R.string.convoy_gap_unknown));
    // A stale reading gets an age in whole minutes, floored and never below 1: age_s 45 gives 1,
    // age_s 150 gives 2. Kind "none" never gets it.
    if (gap.optBoolean("stale") && !"none".equals(kind))
      line.append(" · ").append(ctx.getString(R.string.convoy_gap_ago,
          Math.max(1, gap.optInt("age_s") / 60)));
    return line.toString();
  }

  /** The one-line summary, null when no reading qualifies. */
  public static String shortGap(Context ctx, JSONObject gap)
  {
    String kind = gap.optString("kind");
    // Only along-route and direct readings produce a summary; "me", "none" and unknown kinds
    // return null for the caller to handle.
    if (!"along".equals(kind) && !"direct".equals(kind))
      return null;
    boolean graph = "along".equals(kind);
    String what = graph
        ? ctx.getString(gap.optBoolean("ahead") ? R.string.convoy_gap_ahead : R.string.convoy_gap_behind,
            gap.optString("dist"))
        : ctx.getString(R.string.convoy_gap_direct, gap.optString("dist"));
    return ctx.getString(R.string.convoy_largest_gap, gap.optString("name"), what);
  }

  /** The settings picker's label: "off" / "1 mi" / "5 min". */
  public static String gapAlertLabel(Context ctx, String value, boolean imperial)
  {
    // Distance values take the unit from the imperial flag, "2" becoming "2 mi" or "2 km"; "off"
    // and any value not in GAP_ALERT_VALUES fall to the localized "off" label.
    switch (value)
    {
      case "1":
      case "2":
      case "5":
        return value + (imperial ? " mi" : " km");
      case "2min":
        return "2 min";
      case "5min":
        return "5 min";
      default:
        return ctx.getString(R.string.convoy_gap_alert_off);
    }
  }

  /** Spoken form: "<name> is 5 miles behind." */
  public static String gapAlertSpoken(Context ctx, JSONObject alert)
  {
    String threshold = alert.optString("threshold");
    boolean imperial = alert.optBoolean("imperial");
    boolean time = alert.optBoolean("time");
    // A time alert strips "min" from the threshold, so "5min" is said as "5 minutes"; a distance
    // alert "2" becomes "2 miles" or "2 kilometres".
    String when = time
        ? threshold.replace("min", "") + " minutes"
        : threshold + (imperial ? " miles" : " kilometres");
    String side = ctx.getString(alert.optBoolean("ahead")
        ? R.string.convoy_word_ahead : R.string.convoy_word_behind);
    return ctx.getString(R.string.convoy_gap_alert_said, alert.optString("name"), when, side);
  }

  /**
   * Renders one peer suggestion. tally is the host's name, shown as the one
   * who decides when this member does not; the running yes/no tally is shown
   * on every card.
   */
  public static LinearLayout cardView(Context ctx, JSONObject poll, String tally,
                               int remaining, int seconds, boolean big, CardActions a)
  {
    // The title is larger in big mode (20 sp against 17 sp), and the info line follows the same
    // pattern at 16 against 14.
    LinearLayout box = vertical(ctx);
    box.addView(text(ctx, cardTitle(ctx, poll), big ? 20 : 17, true));

    StringBuilder info = new StringBuilder(where(ctx, poll));
    boolean added = "added".equals(poll.optString("kind"));
    boolean decides = poll.optBoolean("decides");
    if (added)
    {
      // Informational only: the stop is already added; a member can only
      // skip it for themselves.
      info.append(info.length() > 0 ? " · " : "");
      info.append(ctx.getString(R.string.convoy_rerouting));
    }
    else
    {
      // When this member does not decide, name the host who does.
      if (!decides && !tally.isEmpty())
      {
        info.append(info.length() > 0 ? " · " : "");
        info.append(ctx.getString(R.string.convoy_host_decides, tally));
      }

      // The running tally, every card, every member.
      String status = tally(ctx, poll, "");
      if (!status.isEmpty())
      {
        info.append(info.length() > 0 ? "   " : "");
        info.append(status);
      }
    }
    if (info.length() > 0)
      box.addView(text(ctx, info.toString(), big ? 16 : 14, false));

    // The sids are captured once so every button acts on the whole merged poll, not just its first
    // suggestion.
    String[] sids = sids(poll);
    LinearLayout buttons = horizontal(ctx);
    // One of three button sets: an added stop gets a single skip button, a deciding member gets
    // approve and decline, and anyone else gets yes and no votes. Approve and decline still send
    // the answers "yes" and "no".
    if (added)
      button(ctx, buttons, ctx.getString(R.string.convoy_skip_for_me), big,
          v -> { for (String s : sids) Convoy.nativeSkipStop(s, true); a.dismiss(sids); });
    else if (decides)
    {
      button(ctx, buttons, ctx.getString(R.string.convoy_approve_stop), big, v -> a.answer(sids, "yes"));
      button(ctx, buttons, ctx.getString(R.string.convoy_no_stop), big, v -> a.answer(sids, "no"));
    }
    else
    {
      button(ctx, buttons, ctx.getString(R.string.convoy_vote_yes), big, v -> a.answer(sids, "yes"));
      button(ctx, buttons, ctx.getString(R.string.convoy_vote_no), big, v -> a.answer(sids, "no"));
    }
    box.addView(buttons);

    StringBuilder footer = new StringBuilder();
    // The footer shows how many more cards wait and the seconds left, each only when above zero;
    // with both at zero no footer row is added.
    if (remaining > 0)
      footer.append(ctx.getString(R.string.convoy_more_cards, remaining));
    if (seconds > 0)
      footer.append(footer.length() > 0 ? "   " : "")
            .append(ctx.getString(R.string.convoy_seconds_left, seconds));
    if (footer.length() > 0)
      box.addView(text(ctx, footer.toString(), 13, false));
    return box;
  }

  /**
   * The proposer's card: suggested → watching yes/no → resolved. An accepted
   * stop offers undo when undoable; an open suggestion can be withdrawn.
   */
  public static LinearLayout ownCardView(Context ctx, JSONObject poll, String host,
                                  boolean undoable, boolean big, CardActions a)
  {
    LinearLayout box = vertical(ctx);
    box.addView(text(ctx, poll.optString("emoji") + "  "
        + ctx.getString(R.string.convoy_you_suggested, place(ctx, poll)),
        big ? 20 : 17, true));

    // Unlike cardView, the proposer's card passes the host, so a pending poll also names whom it
    // waits on.
    String tally = tally(ctx, poll, host);
    if (!tally.isEmpty())
      box.addView(text(ctx, tally, big ? 16 : 14, false));

    String[] sids = sids(poll);
    LinearLayout buttons = horizontal(ctx);
    String outcome = poll.optString("outcome");
    // Any outcome not listed, including an empty or "pending" one, counts as still open and offers
    // withdraw.
    switch (outcome)
    {
      case "accepted":
        box.addView(text(ctx, ctx.getString(R.string.convoy_added_to_route), 14, false));
        // Undo is offered only for an accepted stop the caller marks undoable; it calls
        // nativeRemoveStop for each sid before dismissing the card.
        if (undoable)
          button(ctx, buttons, ctx.getString(R.string.convoy_undo), big,
              v -> { for (String s : sids) Convoy.nativeRemoveStop(s); a.dismiss(sids); });
        break;
      case "declined":
        box.addView(text(ctx, ctx.getString(R.string.convoy_host_declined,
            host, place(ctx, poll)), 14, false));
        break;
      case "expired":
        box.addView(text(ctx, ctx.getString(R.string.convoy_host_no_answer, host), 14, false));
        break;
      case "alone":
        // Nobody else to answer; the stop is on the route.
        box.addView(text(ctx, ctx.getString(R.string.convoy_added_to_route), 14, false));
        break;
      default:
        button(ctx, buttons, ctx.getString(R.string.convoy_withdraw), big,
            v -> a.answer(sids, "withdraw"));
        break;
    }
    // Close is always the last button, so even a resolved card with no other action can be
    // dismissed.
    button(ctx, buttons, ctx.getString(R.string.convoy_close), big, v -> a.dismiss(sids));
    box.addView(buttons);
    return box;
  }

  public static int dp(Context ctx, int dp)
  {
    // Converts density-independent pixels to whole pixels for the current display, rounding to the
    // nearest pixel.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        ctx.getResources().getDisplayMetrics()));
  }

  public static LinearLayout vertical(Context ctx)
  {
    LinearLayout l = new LinearLayout(ctx);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  public static LinearLayout horizontal(Context ctx)
  {
    // A row for the card's buttons, centred vertically.
    LinearLayout l = new LinearLayout(ctx);
    l.setOrientation(LinearLayout.HORIZONTAL);
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  public static TextView text(Context ctx, String s, int sp, boolean bold)
  {
    TextView t = new TextView(ctx);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(Color.BLACK);
    if (bold)
      t.setTypeface(Typeface.DEFAULT_BOLD);
    // Text is capped at two lines with black colour, independent of theme.
    t.setMaxLines(2);
    t.setPadding(0, dp(ctx, 2), 0, dp(ctx, 2));
    return t;
  }

  public static void button(Context ctx, LinearLayout parent, String label,
                             boolean big, View.OnClickListener l)
  {
    MaterialButton b = new MaterialButton(ctx);
    b.setText(label);
    // Labels as written, not upper-cased.
    b.setAllCaps(false);
    // Big mode raises the touch target from 48 dp to 64 dp.
    b.setMinHeight(dp(ctx, big ? 64 : 48));
    b.setOnClickListener(l);
    // Zero width with weight 1 makes the row split its width equally among its buttons.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    lp.setMarginStart(dp(ctx, 4));
    lp.setMarginEnd(dp(ctx, 4));
    parent.addView(b, lp);
  }
}
