package app.quadetix.roadgoose.weather;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.NavAboveCard;
import app.quadetix.roadgoose.car.RouteExtras;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.routing.RoutingController;

import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Route weather: asks native for the planned route's forecast, keeps the summary for the
// route extras, and shows it as a card or, while navigating, as a transient chip above the
// bottom navigation panel.
public abstract class RouteWeather {

  /** The last weather check's summary ("" until one arrives) and the first-line one-liner. */
  public static String sLastForecast = "";
  public static String sLastTileLine = "";
  public static String sLastIcon = "\u2600\ufe0f";

  /** Checks the current route, stores the result and refreshes the route extras. */
  public static void check(Activity activity) {
    sLastForecast = "";
    sLastTileLine = "";
    WeakReference<Activity> host = new WeakReference<>(activity);
    Framework.nativeCheckRouteWeather((long[] data) -> {
      Activity a = host.get();
      if (a == null || a.isFinishing()) return;
      sLastForecast = text(a, data);
      sLastTileLine = tileLine(a, data);
      sLastIcon = icon(data);
      RouteExtras.refresh(a);
    });
  }

  /** The last checked route's summary ("" when none). */
  public static String lastForecast() {
    return sLastForecast;
  }

  /** The last checked route's first condition line plus the temperature range ("" when none). */
  public static String lastTileLine() {
    return sLastTileLine;
  }

  /** The last checked route's dominant condition (☀ / 🌧 / ⛈ / 🌙). */
  public static String lastIcon() {
    return sLastIcon;
  }

  /**
   * Layout: [?, light (1 after dark, 2 sunset en route), sunset time, arrive wet, stretch count],
   * then per stretch [kind, from, to, time], then the temperature block
   * [present, min, max, has arrival, arrival, fahrenheit].
   */
  private static final int HEAD = 5;
  private static final int STRIDE = 4;

  public static int tempAt(long[] data) {
    return HEAD + (int) data[4] * STRIDE;
  }

  /** Whether the push carried the temperature extension. */
  public static boolean hasTemp(long[] data) {
    return data.length >= tempAt(data) + 6 && data[tempAt(data)] != 0;
  }

  public static String degrees(long[] data, long celsius) {
    boolean fahrenheit = data[tempAt(data) + 5] != 0;
    return fahrenheit ? (celsius + "°F") : (celsius + "°C");
  }

  /** "min–max" in the driver's unit, or a single value when the route is uniform. */
  public static String tempRange(long[] data) {
    int at = tempAt(data);
    long min = data[at + 1];
    long max = data[at + 2];
    return min == max ? degrees(data, min) : (min + "\u2060\u2013\u2060" + degrees(data, max));
  }

  /** One line per wet stretch, then the clear or arrive-wet line. */
  public static List<String> conditionLines(Activity activity, long[] data) {
    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    boolean wet = data[3] != 0;
    int crossings = (int) data[4];

    List<String> lines = new ArrayList<>();
    for (int i = 0; i < crossings; i++) {
      int at = HEAD + i * STRIDE;
      long wmo = data[at];
      String condition = activity.getString(
          wmo == 2 ? R.string.route_weather_heavy : (wmo == 1 ? R.string.route_weather_rain : R.string.route_weather_showers));
      String line = activity.getString(R.string.route_weather_stretch, condition, data[at + 1], data[at + 2],
          timeFormat.format(new Date(data[at + 3])));
      if (data[at + 1] == data[at + 2]) line = line.replace(data[at + 1] + "–" + data[at + 2], String.valueOf(data[at + 1]));
      lines.add(line);
    }
    if (crossings == 0) lines.add(activity.getString(R.string.route_weather_clear));
    else if (wet) lines.add(activity.getString(R.string.route_weather_arrive_wet));
    return lines;
  }

  /** The full forecast text. */
  public static String text(Activity activity, long[] data) {
    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    long dominant = data[1];
    long sunset = data[2];

    List<String> lines = conditionLines(activity, data);
    if (hasTemp(data)) {
      String way = activity.getString(R.string.route_weather_temp_way, tempRange(data));
      lines.add(data[tempAt(data) + 3] != 0
          ? way + " · " + activity.getString(R.string.route_weather_temp_arrive, degrees(data, data[tempAt(data) + 4]))
          : way);
    }
    if (dominant == 1) lines.add(activity.getString(R.string.route_weather_after_dark));
    else if (dominant == 2) lines.add(activity.getString(R.string.route_weather_sunset, timeFormat.format(new Date(sunset))));
    return TextUtils.join("\n", lines);
  }

  /** The first condition line, plus the temp range. */
  public static String tileLine(Activity activity, long[] data) {
    String one = conditionLines(activity, data).get(0);
    return hasTemp(data) ? one + " · " + tempRange(data) : one;
  }

  /** The dominant condition: ⛈ when any wet stretch is heavy, 🌧 when any is wet at all. */
  public static String icon(long[] data) {
    int crossings = (int) data[4];
    for (int i = 0; i < crossings; i++) {
      if (data[HEAD + i * STRIDE] == 2) return "\u26c8\ufe0f";
    }
    if (crossings > 0) return "\ud83c\udf27\ufe0f";
    return data[1] == 1 ? "\ud83c\udf19" : "\u2600\ufe0f";
  }

  /**
   * While navigating, shows the forecast as a chip above the navigation panel; otherwise, or
   * when the chip can't be shown, as a card. Tapping dismisses; otherwise it clears on its own.
   */
  public static void showCard(Activity activity, String forecast) {
    if (RoutingController.get().isNavigating()) {
      if (showChip(activity, lastIcon() + " " + forecast)) return;
    }
    show(activity, forecast);
  }

  /** The auto-dismissing chip — false when there is nowhere to show it. */
  public static boolean showChip(Activity activity, String text) {
    if (activity == null || activity.isFinishing()) return false;

    View panel = activity.findViewById(R.id.nav_bottom_frame);
    FrameLayout content = activity.findViewById(android.R.id.content);
    if (panel == null || content == null || panel.getVisibility() != View.VISIBLE || panel.getHeight() == 0) return false;

    float density = activity.getResources().getDisplayMetrics().density;
    int[] panelLoc = new int[2];
    int[] contentLoc = new int[2];
    panel.getLocationInWindow(panelLoc);
    content.getLocationInWindow(contentLoc);

    TextView chip = new TextView(activity);
    chip.setText(text);
    chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    chip.setTypeface(Typeface.DEFAULT_BOLD);
    chip.setTextColor(Color.BLACK);
    chip.setSingleLine(true);
    chip.setEllipsize(TextUtils.TruncateAt.END);
    int hPad = Math.round(12 * density);
    int vPad = Math.round(6 * density);
    chip.setPadding(hPad, vPad, hPad, vPad);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(0xFFFFD54F);
    shape.setCornerRadius(14 * density);
    chip.setBackground(shape);

    LinearLayout container = NavAboveCard.container(activity);
    if (container == null) return false;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.leftMargin = Math.round(12 * density);
    params.bottomMargin = Math.round(8 * density);
    container.addView(chip, 0, params);

    Runnable remove = () -> container.removeView(chip);
    chip.setOnClickListener(v -> remove.run());
    chip.postDelayed(() -> chip.animate().alpha(0f).setDuration(400).withEndAction(remove), 10_000);
    // Clears as soon as navigation stops; polled once a second while the chip is shown.
    Runnable[] poll = new Runnable[1];
    chip.postDelayed(poll[0] = () -> {
      if (chip.getParent() == null) return;
      if (!RoutingController.get().isNavigating()) remove.run();
      else chip.postDelayed(poll[0], 1000);
    }, 1000);
    return true;
  }

  public static void show(Activity activity, String forecast) {
    if (activity == null || activity.isFinishing()) return;
    LinearLayout cards = RouteExtras.container(activity);

    float density = activity.getResources().getDisplayMetrics().density;
    MaterialCardView card = new MaterialCardView(activity);
    card.setRadius(14 * density);
    card.setCardElevation(6 * density);
    TextView text = new TextView(activity);
    text.setText(forecast);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    int padding = Math.round(14 * density);
    int pad10 = Math.round(10 * density);
    text.setPadding(padding, pad10, padding, pad10);
    card.addView(text);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = Math.round(8 * density);
    cards.addView(card, 0, params);

    Runnable remove = () -> cards.removeView(card);
    card.setOnClickListener(v -> remove.run());
    card.postDelayed(() -> card.animate().alpha(0f).setDuration(400).withEndAction(remove), 12_000);
  }
}
