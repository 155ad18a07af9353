/*
 * Turns the ride's JSON stats and BikeMode readings into localized text and Android views for the
 * ride screen. tiles() assembles a list of dash tiles in a fixed order (wind, weather, darkness,
 * wildlife), adding each one only when its data is present. climbsCard() builds a separate
 * vertical card with a summary line, a drawn altitude profile and a row of extremes. The small
 * helpers map numeric codes and species names to string resources. tiles() and climbsCard() read
 * imperial() once and pass the result down, so every figure in a view uses the same units.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.bike.BikeFormat;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bike.BikeMode;
import app.quadetix.sdk.settings.UnitLocale;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The dash tiles and the climbs card for a ride. Distances follow the
 *  driver's unit setting. */
public abstract class RideTiles {
  // 1 is the imperial unit setting.
  public static boolean imperial() { return UnitLocale.getUnits() == 1; }

  /** The ride numbers from BikeMode, or null when there are none or they are
   *  not marked valid. */
  public static JSONObject plan() {
    // Any parse failure, including a null or malformed string, is caught and yields null rather
    // than throwing.
    try {
      var o = new JSONObject(BikeMode.ridePlanJson());
      // A missing "valid" key reads as false, so the plan is rejected.
      return o.optBoolean("valid") ? o : null;
    } catch (Exception e) { return null; }
  }

  /** A wall-clock time in the device's time format - used by the dark tile. */
  public static String clock(Activity a, long ms) {
    // getTimeFormat follows the device's 12- or 24-hour setting.
    return DateFormat.getTimeFormat(a).format(new Date(ms));
  }

  /** The sentence on how the ride splits between paths and roads, or "" when
   *  there is no split to speak of. */
  public static String shareLine(Activity a, JSONObject stats) {
    if (stats == null) return "";
    // Missing lengths default to 0, so a ride with neither key still reaches roadShare with both
    // at zero.
    double paths = stats.optDouble("paths_m", 0), roads = stats.optDouble("roads_m", 0);
    switch (BikeFormat.roadShare(paths, roads)) {
      case 0:  return a.getString(R.string.bike_share_all_paths);
      // In this case the sentence quotes the road distance; in case 2 it quotes the path distance.
      // Any other code from roadShare gives no sentence.
      case 1:  return a.getString(R.string.bike_share_paths, BikeFormat.distance(roads, imperial()));
      case 2:  return a.getString(R.string.bike_share_roads, BikeFormat.distance(paths, imperial()));
      default: return "";
    }
  }

  /** The hills card - a summary line, the drawn altitude profile and the
   *  extremes beneath it. Null when the ride has no altitude. */
  public static View climbsCard(Activity a, JSONObject stats) {
    if (stats == null || !stats.optBoolean("alt")) return null;
    boolean imp = imperial();
    JSONArray climbs = stats.optJSONArray("climbs");
    // A missing "climbs" array counts as zero climbs and takes the "none" wording.
    int n = climbs == null ? 0 : climbs.length();
    String count = n == 0 ? a.getString(R.string.bike_climbs_none)
        : n == 1 ? a.getString(R.string.bike_climbs_one)
        : a.getString(R.string.bike_climbs_many, n);
    // The climb with the largest gain, described by its length and grade.
    String worst = "";
    // Starting below zero lets a climb with a gain of exactly 0 still be chosen.
    double worstGain = -1;
    for (int i = 0; i < n; i++) {
      JSONObject c = climbs.optJSONObject(i);
      // The comparison is strict, so on a tie the earliest climb wins. A climb without "gain_m"
      // reads as NaN and is never chosen, because NaN > x is false.
      if (c != null && c.optDouble("gain_m") > worstGain) {
        worstGain = c.optDouble("gain_m");
        worst = a.getString(R.string.bike_climb_biggest,
            BikeFormat.distance(c.optDouble("length_m"), imp), BikeFormat.percent(c.optDouble("grade")));
      }
    }
    // With two climbs the line reads as the title, the total ascent and the two-climbs count,
    // joined by middle dots.
    String line = a.getString(R.string.bike_climbs_title) + " \u00b7 "
        + a.getString(R.string.bike_climbs_total, BikeFormat.altitude(stats.optDouble("ascent_m"), imp))
        + " \u00b7 " + count;
    LinearLayout card = new LinearLayout(a);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(RouteStyle.dp(a, 12), RouteStyle.dp(a, 8), RouteStyle.dp(a, 12), RouteStyle.dp(a, 8));
    card.setBackground(RouteStyle.rounded(a, 0xFF2B2933, 12));
    card.addView(RouteStyle.text(a, line, 15, 0xFFFFFFFF, true));
    // The width is the screen width less 64 dp. It is clamped to at least 1 pixel so a very narrow
    // display never asks for a zero-width chart.
    Bitmap profile = Framework.generateRouteAltitudeChart(
        Math.max(1, a.getResources().getDisplayMetrics().widthPixels - RouteStyle.dp(a, 64)),
        RouteStyle.dp(a, 44), new Framework.RouteAltitudeLimits());
    // When the chart cannot be drawn, the card simply goes without the image.
    if (profile != null) {
      ImageView image = new ImageView(a);
      image.setImageBitmap(profile);
      image.setScaleType(ImageView.ScaleType.FIT_XY);
      // The bitmap is hidden from accessibility services; the card's content description carries
      // the same information in words.
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      card.addView(image, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, RouteStyle.dp(a, 44)));
    }
    // Lowest altitude, the biggest climb and highest altitude in small type
    // beneath the profile.
    LinearLayout under = new LinearLayout(a);
    TextView dim = RouteStyle.text(a, BikeFormat.altitude(stats.optDouble("min_alt_m"), imp), 12, 0xFFC9C3D3, false);
    // The weights of 1, 2 and 1 give the middle column half the row and each extreme a quarter.
    under.addView(dim, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    TextView mid = RouteStyle.text(a, worst, 12, 0xFFC9C3D3, false);
    mid.setGravity(android.view.Gravity.CENTER);
    under.addView(mid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
    TextView high = RouteStyle.text(a, BikeFormat.altitude(stats.optDouble("max_alt_m"), imp), 12, 0xFFC9C3D3, false);
    high.setGravity(android.view.Gravity.END);
    under.addView(high, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    card.addView(under);
    // If no climb was chosen, worst is "" and the description ends in a trailing comma and space.
    card.setContentDescription(line + ", " + worst);
    return card;
  }

  /** The dash tiles for a ride: wind, weather, darkness and wildlife. */
  public static List<View> tiles(Activity a, JSONObject stats) {
    boolean imp = imperial();
    List<View> out = new ArrayList<>();
    // Wind first.
    if (BikeMode.getWind()) {
      List<BikeFormat.Wind> winds = BikeFormat.winds(BikeMode.rideWindJson());
      BikeFormat.WindLine line = BikeFormat.windLine(winds);
      BikeFormat.Wind w = BikeFormat.mainWind(winds);
      // No wind tile is added unless both a line type and a main wind were derived.
      if (line != null && w != null) {
        String kind = kind(a, w.kind);
        String speed = BikeFormat.speed(w.mps, imp);
        String body = switch (line) {
          case FROM -> speed + " \u00b7 " + at(a, w.fromM, imp);
          // This branch reads winds.get(1), so it relies on a FIRST line coming with at least two
          // wind entries.
          case FIRST -> a.getString(R.string.bike_wind_first, speed, BikeFormat.distance(w.toM, imp))
              + " \u00b7 " + then(a, winds.get(1).kind);
          case CALM -> a.getString(R.string.bike_wind_calm);
          case WHOLE -> a.getString(R.string.bike_wind_whole, speed);
        };
        // A calm line is titled "light" whatever kind the main wind has.
        out.add(RouteStyle.tile(a, line == BikeFormat.WindLine.CALM
            ? a.getString(R.string.bike_wind_light) : kind, body, null));
      }
    }
    // Weather along the route.
    View rain = AlongSheets.weatherTile(a);
    if (rain != null) out.add(rain);
    JSONObject dark = stats == null ? null : stats.optJSONObject("dark");
    if (dark != null) {
      String line = a.getString(R.string.bike_dark_arrive,
          clock(a, dark.optLong("arrive_ms")), clock(a, dark.optLong("sunset_ms")));
      // Kind 3 uses a fixed "already dark" body instead of the arrival and sunset times. Kinds 2
      // and 1 show the times, with a warning sign on kind 2. Any other kind adds no tile.
      switch (dark.optInt("kind")) {
        case 3: out.add(RouteStyle.tile(a, "\u26a0\ufe0f " + a.getString(R.string.bike_dark_title),
            a.getString(R.string.bike_dark_already), null)); break;
        case 2: out.add(RouteStyle.tile(a, "\u26a0\ufe0f " + a.getString(R.string.bike_dark_after_title), line, null)); break;
        case 1: out.add(RouteStyle.tile(a, a.getString(R.string.bike_dark_title), line, null)); break;
      }
    }
    // Wildlife on the road.
    JSONArray wildlife = stats == null ? null : stats.optJSONArray("wildlife");
    if (wildlife != null && wildlife.length() > 0) {
      JSONObject first = wildlife.optJSONObject(0);
      String body = a.getString(R.string.bike_wildlife_at,
          species(a, first.optString("species")), at(a, first.optDouble("start_m"), imp));
      // With three sightings, for example, the body names the first and then adds "2 more".
      if (wildlife.length() > 1)
        body += " \u00b7 " + a.getString(R.string.bike_wildlife_more, wildlife.length() - 1);
      out.add(RouteStyle.tile(a, "\uD83E\uDD8C " + a.getString(R.string.bike_wildlife_title), body, null));
    }
    return out;
  }

  // 1 is a headwind, 2 a tailwind, anything else light.
  public static String kind(Activity a, int kind) {
    // Codes 1 and 2 choose the head and tail strings; every other value, including 0, falls back
    // to light.
    return a.getString(kind == 1 ? R.string.bike_wind_head
        : kind == 2 ? R.string.bike_wind_tail : R.string.bike_wind_light);
  }

  /**
   * Uses the same codes as kind(), but gives the "then" wording that follows a first wind segment.
   */
  public static String then(Activity a, int kind) {
    return a.getString(kind == 1 ? R.string.bike_wind_then_head
        : kind == 2 ? R.string.bike_wind_then_tail : R.string.bike_wind_then_light);
  }

  public static String at(Activity a, double meters, boolean imp) {
    // The unit setting picks both the template and the number that atNumber formats into it.
    return a.getString(imp ? R.string.bike_at_mile : R.string.bike_at_km, BikeFormat.atNumber(meters, imp));
  }

  public static String species(Activity a, String name) {
    // Names are matched exactly and case-sensitively. An empty name, which optString returns for a
    // missing key, shows as the "other" species.
    switch (name) {
      case "deer":      return a.getString(R.string.wildlife_species_deer);
      case "moose":     return a.getString(R.string.wildlife_species_moose);
      case "elk":       return a.getString(R.string.wildlife_species_elk);
      case "bighorn":   return a.getString(R.string.wildlife_species_bighorn);
      case "livestock": return a.getString(R.string.wildlife_species_livestock);
      default:          return a.getString(R.string.wildlife_species_other);
    }
  }
}
