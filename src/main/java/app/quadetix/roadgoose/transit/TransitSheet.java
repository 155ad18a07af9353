/*
 * Builds and runs a bottom sheet, laid over an activity's content view, that lists transit journey
 * options taken from a JSON response. sheet() builds the host, panel, header, summary line and
 * scrolling list the first time it is called, and empties the list and summary on every call, so
 * each show method starts from a blank list. showResults turns up to five journeys into cards,
 * each with a collapsible step timeline. Selecting a card highlights it, fills the summary and
 * hands the journey and vehicles to TransitMapLines. mSelected and mOpen carry the chosen card and
 * the expanded timelines across redraws that keep the selection, and close() removes everything.
 */
package app.quadetix.roadgoose.transit;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.quadetix.R;
import app.quadetix.roadgoose.GooseReaderDrawable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransitSheet
{
  /**
   * Held weakly, so the sheet does not by itself keep the activity reachable. Helpers read it
   * again on each use and fall back to empty text, raw dp values or fallback colours once it is
   * gone.
   */
  private final WeakReference<AppCompatActivity> mActivity;
  /**
   * Card positions (not indices into the journeys array) whose timeline is expanded. card() reads
   * it to reopen those timelines when results are redrawn with keepSelection, and showResults
   * clears it otherwise.
   */
  private final Set<Integer> mOpen = new HashSet<>();

  /**
   * Non-null from the first successful sheet() until close(). isShown() depends on this, and mList
   * and mSummary are created and cleared together with it.
   */
  private CoordinatorLayout mHost;
  private LinearLayout mList;
  private TextView mSummary;
  /**
   * Vehicles from the latest results, drawn again by select() each time a card is chosen.
   */
  private JSONArray mVehicles;
  /**
   * Position of the highlighted card among the cards actually built. It is reset to 0 when it
   * points past the last card.
   */
  private int mSelected;
  /**
   * Zone used for every time, day and zone-suffix string. showResults replaces it with the pack's
   * zone.
   */
  private TimeZone mTimeZone = TimeZone.getDefault();

  public TransitSheet(AppCompatActivity activity)
  {
    mActivity = new WeakReference<>(activity);
  }

  /**
   * Because sheet() empties the list first, the spinner replaces whatever the sheet showed before.
   */
  public void showLoading(String message)
  {
    final LinearLayout panel = sheet();
    if (panel == null)
      return;

    final ImageView goose = new ImageView(panel.getContext());
    goose.setImageDrawable(new GooseReaderDrawable(panel.getContext()));
    // Converts 56 dp to pixels, e.g. 154 px at density 2.75.
    final int size = Math.round(56 * panel.getResources().getDisplayMetrics().density);
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    panel.addView(goose, params);
    panel.addView(label(text(R.string.transit_loading, message), 15, false, 0));
  }

  /**
   * Replaces the list contents with a single message, since sheet() clears the list first. Nothing
   * happens if the activity is gone or finishing.
   */
  public void showMessage(String message)
  {
    final ViewGroup panel = sheet();
    if (panel != null)
      panel.addView(label(message, 15, false, 0));
  }

  public boolean isShown()
  {
    return mHost != null;
  }

  /**
   * Selection state, vehicles and time zone are stored before any error check, so even an error
   * response resets the selection when keepSelection is false.
   */
  public void showResults(JSONObject response, TransitPacks.Pack pack, JSONArray vehicles, boolean keepSelection)
  {
    if (!keepSelection)
    {
      mSelected = 0;
      mOpen.clear();
    }
    mVehicles = vehicles;
    mTimeZone = pack.timeZone;

    // A missing error key becomes "", so the empty-string checks below mean "no error".
    final String error = response.optString("error", "");
    if ("no_stop_near_start".equals(error))
    {
      showMessage(text(R.string.transit_no_stop_start));
      return;
    }
    if ("no_stop_near_destination".equals(error))
    {
      showMessage(text(R.string.transit_no_stop_end));
      return;
    }

    final JSONArray journeys = response.optJSONArray("journeys");
    if (journeys == null || journeys.length() == 0)
    {
      // An unrecognised error code is shown only when there are no journeys, wrapped in the
      // generic error string. With no code at all, the plain no-journeys text is shown.
      showMessage(error.isEmpty() ? text(R.string.transit_no_journeys) : text(R.string.transit_error, error));
      return;
    }

    // Called only after the error checks, because showMessage calls sheet() on its own.
    final ViewGroup panel = sheet();
    if (panel == null)
      return;

    final List<View> cards = new ArrayList<>();
    final List<JSONObject> shown = new ArrayList<>();
    // The limit of five applies to array positions, so null entries use up a slot: if entry 2 is
    // null, only four cards are built, from entries 0, 1, 3 and 4.
    for (int i = 0; i < journeys.length() && i < 5; i++)
    {
      final JSONObject journey = journeys.optJSONObject(i);
      if (journey == null)
        continue;
      // The shared cards list is still being filled here, but click listeners read it later, when
      // it holds every card. The index is the card's position before it is added.
      final View card = card(journey, cards, cards.size());
      cards.add(card);
      shown.add(journey);
      panel.addView(card);
    }
    if (!pack.attribution.isEmpty())
      panel.addView(label(text(R.string.transit_timetable_credit, pack.attribution), 12, false, secondaryText()));

    // A kept selection survives only if that card still exists: selecting 3 with only 2 cards
    // built falls back to 0.
    if (mSelected >= cards.size())
      mSelected = 0;
    final JSONObject first = shown.isEmpty() ? null : shown.get(mSelected);
    // Only a fresh result set (keepSelection false) passes fit as true to the map drawing.
    if (first != null && !cards.isEmpty())
      select(first, cards, mSelected, !keepSelection);
  }

  /**
   * Card layout from top to bottom: a row with the optional day, the departure–arrival times and
   * the duration; then a line with the leave hint and the transfer count; then an optional live
   * status; then one chip per leg; then a details button over a hidden timeline.
   */
  private View card(JSONObject journey, List<View> cards, int index)
  {
    final AppCompatActivity activity = mActivity.get();
    final LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(12), dp(10), dp(12), dp(10));
    final LinearLayout.LayoutParams cardParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    cardParams.topMargin = dp(8);
    card.setLayoutParams(cardParams);
    card.setBackground(cardBackground(false));

    // Epoch seconds, the same unit leave() compares against the current time divided by 1000.
    final long departure = journey.optLong("dep");
    final long arrival = journey.optLong("arr");

    final LinearLayout topRow = new LinearLayout(activity);
    topRow.setOrientation(LinearLayout.HORIZONTAL);
    topRow.setGravity(Gravity.CENTER_VERTICAL);
    final String date = day(departure);
    final TextView range = label((date.isEmpty() ? "" : date + "  ")
        + text(R.string.transit_times, time(departure), time(arrival)), 18, true, 0);
    // Zero width with weight 1 lets the time range take the free space and pushes the duration to
    // the end.
    topRow.addView(range, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    topRow.addView(label(duration(arrival - departure), 18, true, 0));
    card.addView(topRow);

    final int transfers = journey.optInt("transfers");
    // Three texts: 0 gives direct, 1 gives the single-transfer text, and any other count is
    // formatted into the plural string.
    final String info = transfers == 0 ? text(R.string.transit_direct)
        : transfers == 1 ? text(R.string.transit_one_transfer)
        : text(R.string.transit_transfers, transfers);
    card.addView(label(leave(journey) + " · " + info, 14, false, secondaryText()));

    // Live status of the first ride, shown only while it still covers boarding.
    final JSONObject ride = firstRide(journey);
    if (ride != null && liveCovers(ride))
      card.addView(liveLabel(ride));

    final LinearLayout lines = new LinearLayout(activity);
    lines.setOrientation(LinearLayout.HORIZONTAL);
    lines.setGravity(Gravity.CENTER_VERTICAL);
    final JSONArray legs = journey.optJSONArray("legs");
    for (int i = 0; legs != null && i < legs.length(); i++)
    {
      final JSONObject leg = legs.optJSONObject(i);
      if (leg == null)
        continue;
      if (TransitMapLines.isWalk(leg))
        lines.addView(chip("\uD83D\uDEB6 " + minutes(leg.optLong("arr") - leg.optLong("dep")), 0xFF8A8A8A, Color.WHITE));
      else
      {
        String text = leg.optString("route");
        // Falls back to the localized mode name when the leg has no route label.
        if (text.isEmpty())
          text = modeName(leg);
        // The background comes from the line colour and the text colour from textColor() so that
        // it stays readable.
        lines.addView(chip(icon(leg.optString("mode")) + " " + text, TransitMapLines.color(leg), textColor(leg)));
      }
    }
    card.addView(lines);

    // The timeline is built up front and only its visibility changes. It starts open if this card
    // position is in mOpen.
    final LinearLayout timeline = timeline(journey);
    timeline.setVisibility(View.GONE);
    final MaterialButton details = textButton(activity);
    details.setText(R.string.transit_details);
    if (mOpen.contains(index))
    {
      timeline.setVisibility(View.VISIBLE);
      details.setText(R.string.transit_hide_details);
    }
    // Toggling records the state in mOpen so a redraw that keeps the selection reopens it, and it
    // also selects this card with fit true.
    details.setOnClickListener(v ->
    {
      final boolean open = timeline.getVisibility() == View.GONE;
      timeline.setVisibility(open ? View.VISIBLE : View.GONE);
      details.setText(open ? R.string.transit_hide_details : R.string.transit_details);
      if (open)
        mOpen.add(index);
      else
        mOpen.remove(index);
      select(journey, cards, index, true);
    });
    card.addView(details, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    card.addView(timeline);
    card.setOnClickListener(v -> select(journey, cards, index, true));
    return card;
  }

  /**
   * Goes through the legs with cursor holding the previous leg's arrival in epoch seconds, 0
   * before the first timed leg. A walk leg adds one step. A ride adds an optional wait step, a
   * boarding step, a ride summary with expandable stops and a get-off step. A final arrival step
   * is always added.
   */
  private LinearLayout timeline(JSONObject journey)
  {
    final AppCompatActivity activity = mActivity.get();
    final LinearLayout timeline = new LinearLayout(activity);
    timeline.setOrientation(LinearLayout.VERTICAL);
    final JSONArray legs = journey.optJSONArray("legs");
    final int legCount = legs == null ? 0 : legs.length();
    long cursor = 0;
    for (int i = 0; i < legCount; i++)
    {
      final JSONObject leg = legs.optJSONObject(i);
      if (leg == null)
        continue;
      if (TransitMapLines.isWalk(leg))
      {
        final int walking = minutes(leg.optLong("arr") - leg.optLong("dep"));
        final JSONObject endpoint = leg.optJSONObject("to");
        final String endpointName = endpoint == null ? "" : endpoint.optString("name");
        // A walk leg in the last position, or one whose endpoint is named "destination", uses the
        // walk-to-destination text instead of naming the stop.
        final String text = i == legCount - 1 || "destination".equals(endpointName)
            ? text(R.string.transit_walk_to_destination, walking)
            : text(R.string.transit_walk_to, walking, endpointName);
        timeline.addView(step(0xFF8A8A8A, time(leg.optLong("dep")), "\uD83D\uDEB6 " + text, null));
        cursor = leg.optLong("arr");
        continue;
      }

      final JSONArray stops = leg.optJSONArray("stops");
      final int stopCount = stops == null ? 0 : stops.length();
      // A ride needs at least a boarding stop and an exit stop; otherwise the leg adds nothing and
      // cursor keeps its previous value.
      if (stopCount < 2)
        continue;
      final JSONObject board = stops.optJSONObject(0);
      final JSONObject exitStop = stops.optJSONObject(stopCount - 1);
      final long departure = board.optLong("dep");
      final long arrival = exitStop.optLong("arr");
      // No wait step comes before the first timed leg. The step is shown from 60 s, e.g. cursor
      // 10:00:00 and departure 10:04:30 give 270 s, which rounds to 5 minutes.
      if (cursor > 0)
      {
        final long wait = departure - cursor;
        if (wait >= 60)
        {
          timeline.addView(step(0xFF8A8A8A, time(cursor),
              "\u23F1 " + text(R.string.transit_wait, minutes(wait)), null));
        }
      }

      final int color = TransitMapLines.color(leg);
      final String route = leg.optString("route");
      // The boarding title joins the mode glyph, the mode name and the route, if there is one.
      String destination = icon(leg.optString("mode")) + " " + text(R.string.transit_board,
          modeName(leg) + (route.isEmpty() ? "" : " " + route));
      String detail = text(R.string.transit_toward, leg.optString("headsign"))
          + "\n" + text(R.string.transit_at_stop, board.optString("name"));
      // Prefix the live status while it still covers boarding this ride.
      if (liveCovers(leg))
        detail = liveText(leg) + "\n" + detail;
      timeline.addView(step(color, time(departure), destination, detail));

      // Stops ridden excludes the boarding stop, e.g. 5 stops give 4 ridden, and the expandable
      // list shows the stops at positions 1 to 3.
      final int stopsRidden = stopCount - 1;
      final String summary = stopsRidden == 1
          ? text(R.string.transit_ride_one_stop, duration(arrival - departure))
          : text(R.string.transit_ride_stops, stopsRidden, duration(arrival - departure));

      final LinearLayout stopList = new LinearLayout(activity);
      stopList.setOrientation(LinearLayout.VERTICAL);
      stopList.setVisibility(View.GONE);
      for (int stopIndex = 1; stopIndex < stopsRidden; stopIndex++)
      {
        final JSONObject stop = stopList(stops, stopIndex);
        // Prefers the arrival time and falls back to departure. A stop with neither shows an empty
        // time, since time() treats 0 as missing.
        final String stopTime = time(stop.optLong("arr", stop.optLong("dep")));
        stopList.addView(label(stopTime + "   " + stop.optString("name"), 13, false, secondaryText()));
      }
      final View ride = step(color, "", summary, null);
      // The show-stops button appears only when there is at least one intermediate stop.
      if (stopCount > 2)
      {
        final MaterialButton stopsButton = textButton(activity);
        stopsButton.setText(R.string.transit_show_stops);
        stopsButton.setOnClickListener(v ->
        {
          final boolean open = stopList.getVisibility() == View.GONE;
          stopList.setVisibility(open ? View.VISIBLE : View.GONE);
          stopsButton.setText(open ? R.string.transit_hide_stops : R.string.transit_show_stops);
        });
        ((LinearLayout) ((LinearLayout) ride).getChildAt(1)).addView(stopsButton);
        ((LinearLayout) ((LinearLayout) ride).getChildAt(1)).addView(stopList);
      }
      timeline.addView(ride);

      timeline.addView(step(color, time(arrival),
          text(R.string.transit_get_off, exitStop.optString("name")), null));
      cursor = arrival;
    }
    // The closing step, in green, uses the journey's overall arrival time.
    timeline.addView(step(0xFF2E7D32, time(journey.optLong("arr")),
        "\uD83C\uDFC1 " + text(R.string.transit_arrive, time(journey.optLong("arr"))), null));
    return timeline;
  }

  /**
   * Returns an empty object instead of null so that opt* calls return defaults: time 0, which
   * shows as "", and an empty name.
   */
  private static JSONObject stopList(JSONArray stops, int index)
  {
    final JSONObject stop = stops.optJSONObject(index);
    return stop == null ? new JSONObject() : stop;
  }

  /**
   * Each row has a fixed 64 dp time column and a body whose start edge carries a 4 dp bar in the
   * leg's colour. The bar is a single-layer LayerDrawable sized and pinned through its layer width
   * and gravity, and the 14 dp start padding keeps the text clear of it.
   */
  private View step(int color, String time, String title, String detail)
  {
    final AppCompatActivity activity = mActivity.get();
    final LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.addView(label(time, 13, true, 0), new LinearLayout.LayoutParams(dp(64), LinearLayout.LayoutParams.WRAP_CONTENT));
    final LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    final GradientDrawable line = new GradientDrawable();
    line.setColor(color);
    body.setBackground(new LayerDrawable(new Drawable[] {line}));
    ((LayerDrawable) body.getBackground()).setLayerWidth(0, dp(4));
    ((LayerDrawable) body.getBackground()).setLayerGravity(0, Gravity.START | Gravity.FILL_VERTICAL);
    body.setPadding(dp(14), dp(4), 0, dp(6));
    body.addView(label(title, 15, true, 0));
    if (detail != null)
      body.addView(label(detail, 13, false, secondaryText()));
    row.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    return row;
  }

  /**
   * Stores the index and gives every card a new border, thicker for the chosen one. It then
   * rewrites the summary with the day, times, duration and zone suffix, and redraws the map lines
   * and vehicles for the journey.
   */
  private void select(JSONObject journey, List<View> cards, int index, boolean fit)
  {
    mSelected = index;
    for (int i = 0; i < cards.size(); i++)
      cards.get(i).setBackground(cardBackground(i == index));
    if (mSummary != null)
    {
      final long departure = journey.optLong("dep");
      final long arrival = journey.optLong("arr");
      final String date = day(departure);
      mSummary.setText((date.isEmpty() ? "" : date + "  ")
          + text(R.string.transit_times, time(departure), time(arrival))
          + " · " + duration(arrival - departure)
          + TransitTime.zoneSuffix(departure, mTimeZone));
    }
    TransitMapLines.draw(journey, fit);
    // Vehicles are drawn for the selected journey, so redraw them on every selection.
    TransitMapLines.drawVehicles(mVehicles, journey);
  }

  /**
   * The first non-walking leg of a journey, or null if there is none.
   */
  private static JSONObject firstRide(JSONObject journey)
  {
    final JSONArray legs = journey.optJSONArray("legs");
    for (int i = 0; legs != null && i < legs.length(); i++)
    {
      final JSONObject leg = legs.optJSONObject(i);
      if (leg != null && !TransitMapLines.isWalk(leg))
        return leg;
    }
    return null;
  }

  /**
   * Whether a live leg boards between five minutes ago and an hour from now.
   */
  public static boolean liveCovers(JSONObject leg)
  {
    if (!leg.optBoolean("live"))
      return false;
    final JSONArray stops = leg.optJSONArray("stops");
    final JSONObject board = stops == null ? null : stops.optJSONObject(0);
    // With no boarding stop the time is 0, so untilBoarding is far below -300 and the result is
    // false. Boarding in 1800 s gives true, while 360 s ago (-360) gives false.
    final long vehicleTime = board == null ? 0 : board.optLong("dep");
    final long untilBoarding = vehicleTime - System.currentTimeMillis() / 1000;
    return untilBoarding >= -300 && untilBoarding <= 3600;
  }

  private String liveText(JSONObject leg)
  {
    // delay_s is in seconds. 150 gives 3 minutes late (2.5 rounds up), -90 gives 2 early, and
    // anything between -59 and 59 counts as on time.
    final long delay = leg.optLong("delay_s");
    if (delay >= 60)
      return "\u25CF " + text(R.string.transit_live_late, minutes(delay));
    if (delay <= -60)
      return "\u25CF " + text(R.string.transit_live_early, minutes(-delay));
    return "\u25CF " + text(R.string.transit_live_on_time);
  }

  private TextView liveLabel(JSONObject leg)
  {
    final long delay = leg.optLong("delay_s");
    // Red from two minutes late, green otherwise.
    final int color = delay >= 120 ? 0xFFC62828 : 0xFF2E7D32;
    return label(liveText(leg), 13, true, color);
  }

  /**
   * The fill is transparent. The selected card gets a 2 dp blue stroke, and the others a 1 dp
   * outline from the theme.
   */
  private GradientDrawable cardBackground(boolean selected)
  {
    final GradientDrawable drawable = new GradientDrawable();
    drawable.setCornerRadius(dp(12));
    drawable.setColor(Color.TRANSPARENT);
    drawable.setStroke(dp(selected ? 2 : 1), selected ? 0xFF2B5797
        : themeColor(com.google.android.material.R.attr.colorOutlineVariant, 0x33000000));
    return drawable;
  }

  private String leave(JSONObject journey)
  {
    final long departure = journey.optLong("dep");
    final long now = System.currentTimeMillis() / 1000;
    final long seconds = departure - now;
    // Departures under a minute away, including ones in the past, say leave now. Under three hours
    // the text is relative, e.g. 5400 s gives 1 h 30. Later departures show the clock time.
    if (seconds < 60)
      return text(R.string.transit_leave_now);
    if (seconds < 3 * 3600)
      return text(R.string.transit_leave_in, duration(seconds));
    return text(R.string.transit_leave_at, time(departure));
  }

  /**
   * Uses the rounded, clamped minutes, e.g. 3725 s gives 62 minutes, shown as 1 h 2 min. Below 60
   * minutes only minutes are shown.
   */
  private String duration(long seconds)
  {
    final int minutes = minutes(seconds);
    if (minutes < 60)
      return text(R.string.transit_minutes, minutes);
    return text(R.string.transit_hours_minutes, minutes / 60, minutes % 60);
  }
  /**
   * Rounds to the nearest minute and never returns less than 1, so zero or negative spans show as
   * 1. For example, 89 s gives 1 and 90 s gives 2.
   */
  private static int minutes(long seconds)
  {
    return (int) Math.max(1, Math.round(seconds / 60.0));
  }
  /**
   * Returns one glyph for each known mode string and a shared glyph for any other value, including
   * "".
   */
  private static String icon(String mode)
  {
    switch (mode)
    {
    case "bus": return "\uD83D\uDE8C";
    case "rail": return "\uD83D\uDE86";
    case "subway": return "\uD83D\uDE87";
    case "tram": return "\uD83D\uDE8A";
    case "ferry": return "\u26F4";
    default: return "\uD83D\uDE8D";
    }
  }
  /**
   * Same mode keys as icon(). Unknown modes use the generic localized name.
   */
  private String modeName(JSONObject leg)
  {
    switch (leg.optString("mode"))
    {
    case "bus": return text(R.string.transit_mode_bus);
    case "rail": return text(R.string.transit_mode_rail);
    case "subway": return text(R.string.transit_mode_subway);
    case "tram": return text(R.string.transit_mode_tram);
    case "ferry": return text(R.string.transit_mode_ferry);
    default: return text(R.string.transit_mode_other);
    }
  }
  private static int textColor(JSONObject leg)
  {
    final String explicit = leg.optString("text_color");
    // An explicit six-digit hex text colour is used, with alpha forced opaque, only when it
    // differs (ignoring case) from the route colour string.
    if (explicit.matches("[0-9A-Fa-f]{6}") && !explicit.equalsIgnoreCase(leg.optString("color")))
      return 0xFF000000 | Integer.parseInt(explicit, 16);
    final int color = TransitMapLines.color(leg);
    // Weighted brightness of the line colour, e.g. 0xFFD700 gives 255×0.299 + 215×0.587 ≈ 202,
    // which is above 160, so the text is black.
    final int luma = (int) ((((color >> 16) & 0xFF) * 0.299
        + ((color >> 8) & 0xFF) * 0.587 + (color & 0xFF) * 0.114));
    return luma > 160 ? 0xFF000000 : 0xFFFFFFFF;
  }

  /**
   * Returns null when the activity is gone or finishing. Otherwise it builds the host once and
   * empties the list and summary on every call.
   */
  private LinearLayout sheet()
  {
    final AppCompatActivity activity = mActivity.get();
    if (activity == null || activity.isFinishing())
      return null;

    if (mHost == null)
    {
      // The host is added on top of the content view, filling it.
      final ViewGroup content = activity.findViewById(android.R.id.content);
      mHost = new CoordinatorLayout(activity);
      content.addView(mHost, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      final LinearLayout panel = new LinearLayout(activity);
      panel.setOrientation(LinearLayout.VERTICAL);
      final GradientDrawable background = new GradientDrawable();
      background.setColor(com.google.android.material.color.MaterialColors.getColor(
          content, com.google.android.material.R.attr.colorSurface));
      final float corner = dp(16);
      // Corner radii go in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
      // only the top corners are rounded.
      background.setCornerRadii(new float[] {
          corner, corner, corner, corner, 0, 0, 0, 0});
      panel.setBackground(background);
      panel.setElevation(dp(8));
      // A clickable panel takes touches itself, so they do not pass through to the views
      // underneath.
      panel.setClickable(true);

      final View handle = new View(activity);
      final GradientDrawable handleDrawable = new GradientDrawable();
      handleDrawable.setColor(0x55888888);
      handleDrawable.setCornerRadius(dp(2));
      handle.setBackground(handleDrawable);
      final LinearLayout.LayoutParams handleParams =
          new LinearLayout.LayoutParams(dp(36), dp(4));
      handleParams.gravity = Gravity.CENTER_HORIZONTAL;
      handleParams.topMargin = dp(8);
      panel.addView(handle, handleParams);

      final LinearLayout header = new LinearLayout(activity);
      header.setOrientation(LinearLayout.HORIZONTAL);
      header.setGravity(Gravity.CENTER_VERTICAL);
      header.setPadding(dp(16), 0, dp(4), 0);
      header.addView(label(text(R.string.transit_options_title), 20, true, 0),
          new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      final MaterialButton close = textButton(activity);
      close.setText("\u2715");
      close.setTextSize(2, 20);
      close.setContentDescription(text(R.string.close));
      close.setOnClickListener(v -> close());
      header.addView(close);
      panel.addView(header);

      mSummary = label("", 14, true, 0);
      mSummary.setPadding(dp(16), 0, dp(16), dp(6));
      panel.addView(mSummary);

      final androidx.core.widget.NestedScrollView scroll =
          new androidx.core.widget.NestedScrollView(activity);
      mList = new LinearLayout(activity);
      mList.setOrientation(LinearLayout.VERTICAL);
      mList.setPadding(dp(16), 0, dp(16), dp(24));
      scroll.addView(mList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // With zero height and weight 1, the list scroller takes the height left after the handle,
      // header and summary.
      panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

      final CoordinatorLayout.LayoutParams params =
          new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
      final BottomSheetBehavior<LinearLayout> behavior = new BottomSheetBehavior<>();
      // Without fit-to-contents the sheet has a half-expanded state, set here to 50%. Fully
      // expanded it stops 96 dp from the top, it peeks 112 dp when collapsed, it cannot be swiped
      // away, and it opens half expanded.
      behavior.setFitToContents(false);
      behavior.setHalfExpandedRatio(0.5f);
      behavior.setExpandedOffset(dp(96));
      behavior.setPeekHeight(dp(112));
      behavior.setHideable(false);
      behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
      behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
        @Override public void onStateChanged(View sheet, int state)
        {
          // If the sheet ever reports the hidden state, it is torn down the same way as the close
          // button.
          if (state == BottomSheetBehavior.STATE_HIDDEN)
            close();
        }
        @Override public void onSlide(View sheet, float offset) {}
      });
      params.setBehavior(behavior);
      mHost.addView(panel, params);
    }
    // Runs on every call, including the first, so each show method starts empty.
    mList.removeAllViews();
    mSummary.setText("");
    return mList;
  }

  /**
   * Map lines are cleared first, then the host is detached and the fields are set to null. The
   * next sheet() call rebuilds everything, and isShown() becomes false. A second call after
   * closing only clears the map lines again.
   */
  public void close()
  {
    TransitMapLines.clear();
    if (mHost != null && mHost.getParent() instanceof ViewGroup)
      ((ViewGroup) mHost.getParent()).removeView(mHost);
    mHost = null;
    mList = null;
    mSummary = null;
  }

  /**
   * Size unit 2 is scaled pixels. A colour of 0 keeps the theme's default text colour, so fully
   * transparent text cannot be requested.
   */
  private TextView label(String text, int sp, boolean bold, int color)
  {
    final TextView view = new TextView(mActivity.get());
    view.setText(text);
    view.setTextSize(2, sp);
    if (bold)
      view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
    if (color != 0)
      view.setTextColor(color);
    view.setPadding(0, dp(2), 0, dp(2));
    return view;
  }

  /**
   * Builds on label() and adds a rounded background, centring, a 28 dp minimum height and margins
   * that space out a row of chips.
   */
  private TextView chip(String text, int background, int textColor)
  {
    final TextView chip = label(text, 14, true, textColor);
    final GradientDrawable shape = new GradientDrawable();
    shape.setColor(background);
    shape.setCornerRadius(dp(6));
    chip.setBackground(shape);
    chip.setPadding(dp(8), dp(4), dp(8), dp(4));
    chip.setGravity(Gravity.CENTER);
    chip.setMinHeight(dp(28));
    final LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMarginEnd(dp(6));
    params.topMargin = dp(6);
    chip.setLayoutParams(params);
    return chip;
  }

  /**
   * Zero seconds counts as missing and gives "", which is also the result once the activity is
   * gone.
   */
  private String time(long seconds)
  {
    final AppCompatActivity activity = mActivity.get();
    return activity == null || seconds == 0 ? "" : TransitTime.format(activity, seconds, mTimeZone);
  }

  private String day(long seconds)
  {
    return TransitTime.dayIfNotToday(seconds, mTimeZone);
  }

  /**
   * Formats the string resource with args, or returns "" once the activity is gone.
   */
  private String text(int resId, Object... args)
  {
    final AppCompatActivity activity = mActivity.get();
    return activity == null ? "" : activity.getString(resId, args);
  }

  /**
   * Converts dp to pixels, e.g. 12 dp at density 3 gives 36 px. Without an activity the dp value
   * is returned unchanged.
   */
  private int dp(int value)
  {
    final AppCompatActivity activity = mActivity.get();
    return activity == null ? value : Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * A borderless button with its text tinted to the theme's on-surface colour, or to dark grey as
   * the fallback.
   */
  private MaterialButton textButton(AppCompatActivity activity)
  {
    final MaterialButton button = new MaterialButton(activity, null,
        com.google.android.material.R.attr.borderlessButtonStyle);
    button.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface, 0xFF212121));
    return button;
  }

  private int secondaryText()
  {
    return themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF616161);
  }

  /**
   * The fallback is used when the activity is gone or, in MaterialColors, when the attribute does
   * not resolve.
   */
  private int themeColor(int attr, int fallback)
  {
    final AppCompatActivity activity = mActivity.get();
    return activity == null ? fallback
        : com.google.android.material.color.MaterialColors.getColor(activity, attr, fallback);
  }
}
