/*
 * Builds the full-screen daily driving summary dialog from the JSON that
 * DriveSummary.nativeDayJson returns for one "yyyy-MM-dd" day. show creates the dialog and a
 * scrolling vertical container once, and render fills that container. The previous and next arrows
 * call render again on the same container with the neighbouring date, so moving between days
 * replaces the body without opening a new dialog. The other static helpers format distances,
 * durations, dates and the weekly community line in the user's units and locale, and build the
 * text views, rows and buttons that render stacks.
 */
package app.quadetix.roadgoose.drive;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.mydriving.DriveSummary;
import app.quadetix.sdk.settings.UnitLocale;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The daily driving summary dialog. Data: native {@link DriveSummary#nativeDayJson} for the shown
 * day, navigable day by day on the ‹ / › buttons.
 */
public abstract class DailySummary
{
  /**
   * Shows the summary as a fullscreen dialog.
   * @param date the day to open as "yyyy-MM-dd", or null for today.
   */
  public static void show(@NonNull Context context, @Nullable String date)
  {
    final Dialog dialog = new Dialog(context, com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar);
    final ScrollView scroll = new ScrollView(context);
    final LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
    scroll.addView(content);
    // Uses the theme's surface colour behind the scrolling body, or white when the theme lacks
    // that attribute.
    scroll.setBackgroundColor(MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, Color.WHITE));
    dialog.setContentView(scroll);
    // A null date falls back to today as computed natively from the current time; render runs
    // before show so the dialog opens with its body already built.
    render(context, dialog, content, date != null ? date : DriveSummary.nativeToday(System.currentTimeMillis()));
    dialog.show();
  }

  /** Rebuild the dialog body for {@code date}. */
  public static void render(@NonNull Context context, @NonNull Dialog dialog,
                            @NonNull LinearLayout content, @NonNull String date)
  {
    // Clearing first lets the arrow callbacks reuse this same container: each render replaces the
    // previous day's views instead of appending to them.
    content.removeAllViews();
    JSONObject day;
    try
    {
      // If the returned text is not valid JSON, the empty object makes every opt lookup below
      // return its default. Both arrows are then disabled and, with the summary on, the no-driving
      // note shows.
      day = new JSONObject(DriveSummary.nativeDayJson(date, System.currentTimeMillis(), false));
    }
    catch (JSONException e)
    {
      day = new JSONObject();
    }

    // --- navigation header: ‹ day title › ✕ --------------------------------------
    final LinearLayout nav = new LinearLayout(context);
    nav.setGravity(Gravity.CENTER_VERTICAL);
    // An empty or missing "prev" or "next" means there is no neighbouring day to open, so that
    // arrow is disabled; the values are final because the click lambdas capture them.
    final String prev = day.optString("prev");
    final String next = day.optString("next");
    nav.addView(arrow(context, "‹", R.string.drive_summary_prev_day, !prev.isEmpty(),
                      () -> render(context, dialog, content, prev)));
    final TextView dayTitle = text(context, dayTitle(date), 17, true, 0);
    dayTitle.setGravity(Gravity.CENTER);
    // Zero width with weight 1 lets the title take all the space left between the fixed-width
    // buttons and centre itself within it.
    nav.addView(dayTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    nav.addView(arrow(context, "›", R.string.drive_summary_next_day, !next.isEmpty(),
                      () -> render(context, dialog, content, next)));
    nav.addView(arrow(context, "✕", R.string.close, true, dialog::dismiss));
    content.addView(nav);

    // Secondary text colour, with a mid grey fallback when the theme lacks the attribute; passing
    // 0 to text instead keeps the default colour.
    final int secondary = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant, 0xff666666);
    // The summary is switched off.
    if (!DriveSummary.nativeIsSummaryOn())
    {
      content.addView(text(context, context.getString(R.string.drive_summary_off_note), 15, false, secondary));
    }
    else if (day.optInt("trips") == 0 && day.optInt("metres") == 0)
    {
      // A day without driving.
      content.addView(text(context, context.getString(R.string.drive_summary_no_driving), 15, false, secondary));
    }
    else
    {
      // Headline distance in large bold type; the JSON holds whole metres and distance converts
      // them to km or mi.
      content.addView(text(context, distance(day.optInt("metres")), 40, true, 0));
      row(context, content, R.string.drive_summary_time, duration(day.optInt("seconds")), secondary);
      row(context, content, R.string.drive_summary_trips, String.valueOf(day.optInt("trips")), secondary);
      row(context, content, R.string.drive_summary_longest, distance(day.optInt("longest")), secondary);
      // Optional list joined with a middle dot, e.g. ["A","B"] becomes "A · B"; the row is skipped
      // when the array is absent or empty.
      final JSONArray states = day.optJSONArray("states");
      if (states != null && states.length() > 0)
      {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < states.length(); i++)
          builder.append(i == 0 ? "" : " · ").append(states.optString(i));
        row(context, content, R.string.drive_summary_states, builder.toString(), secondary);
      }
      // Missing "alpr" and "cams" counts default to 0, so these two rows always appear once the
      // day had driving.
      row(context, content, R.string.drive_summary_plate_readers,
          String.valueOf(day.optInt("alpr")), secondary);
      row(context, content, R.string.drive_summary_cameras, String.valueOf(day.optInt("cams")), secondary);
    }

    // --- badges ------------------------------------------------------------------
    badges(context, content, R.string.drive_summary_earned, day.optJSONArray("earned"), false, secondary);
    // Earned badges show without progress and active goals with a 0–100 bar. Both sections are
    // added even when the summary is off or the day had no driving, and each adds nothing when its
    // array is empty.
    badges(context, content, R.string.drive_summary_goals, day.optJSONArray("goals"), true, secondary);

    // --- weekly community line ---------------------------------------------------
    final String community = communityLine(context, DriveSummary.nativeWeekJson());
    // The weekly line comes from nativeWeekJson and does not depend on the shown day; an empty
    // result means no valid week data, so no line is added.
    if (!community.isEmpty())
    {
      final TextView line = text(context, community, 13, false, secondary);
      line.setPadding(0, dp(context, 12), 0, 0);
      content.addView(line);
    }

    // The privacy note always closes the body, whichever branch ran above.
    final TextView privacy = text(context, context.getString(R.string.my_driving_privacy), 13, false, secondary);
    privacy.setPadding(0, dp(context, 12), 0, 0);
    content.addView(privacy);
  }

  /**
   * The label takes the free width (weight 1) in the secondary colour, and the bold value follows
   * at its natural width, so values line up at the row's end.
   */
  public static void row(@NonNull Context context, @NonNull LinearLayout content,
                         int labelRes, String value, int secondary)
  {
    final LinearLayout row = new LinearLayout(context);
    row.setPadding(0, dp(context, 4), 0, dp(context, 4));
    row.addView(text(context, context.getString(labelRes), 15, false, secondary),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    row.addView(text(context, value, 15, true, 0));
    content.addView(row);
  }

  /** Badge section (earned or active goals) — hidden entirely when empty. */
  public static void badges(@NonNull Context context, @NonNull LinearLayout content,
                            int headingRes, @Nullable JSONArray badges, boolean showProgress,
                            int secondary)
  {
    // Returning before the heading means an empty section leaves no stray title.
    if (badges == null || badges.length() == 0)
      return;
    final TextView heading = text(context, context.getString(headingRes), 15, true, 0);
    heading.setPadding(0, dp(context, 16), 0, dp(context, 4));
    content.addView(heading);
    for (int i = 0; i < badges.length(); i++)
    {
      // Entries that are not JSON objects are skipped; missing fields render as empty text.
      final JSONObject b = badges.optJSONObject(i);
      if (b == null)
        continue;
      final LinearLayout row = new LinearLayout(context);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(0, dp(context, 4), 0, dp(context, 4));
      // Decorative: the badge title already says what it is (and screen readers would otherwise
      // announce the emoji's long Unicode name).
      final TextView emoji = text(context, b.optString("emoji"), 26, false, 0);
      emoji.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      emoji.setPadding(0, 0, dp(context, 10), 0);
      row.addView(emoji);
      final LinearLayout texts = new LinearLayout(context);
      texts.setOrientation(LinearLayout.VERTICAL);
      texts.addView(text(context, b.optString("title"), 15, true, 0));
      texts.addView(text(context, b.optString("hint"), 13, false, secondary));
      if (showProgress)
      {
        final ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // With a max of 100 the value acts as a percentage, and a missing "progress" shows an
        // empty bar.
        bar.setProgress(b.optInt("progress"));
        texts.addView(bar);
      }
      row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      content.addView(row);
    }
  }

  /**
   * Builds a borderless text button whose spoken label comes from a string resource rather than
   * the ‹, › or ✕ symbol. A disabled button ignores clicks, which is how days that don't exist are
   * blocked, and the 48 dp minimum width keeps a usable touch target.
   */
  public static View arrow(Context context, String label, int contentDescription, boolean enabled, Runnable onClick)
  {
    final MaterialButton button = new MaterialButton(context, null, com.google.android.material.R.attr.borderlessButtonStyle);
    button.setText(label);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    button.setContentDescription(context.getString(contentDescription));
    button.setEnabled(enabled);
    button.setMinWidth(dp(context, 48));
    button.setOnClickListener(v -> onClick.run());
    return button;
  }

  /** The weekly community line, or "" when there is no (valid) week data. */
  public static String communityLine(Context context, String week)
  {
    // Empty input returns "" at once. getInt throws for a missing or non-numeric "mi" or "pr", and
    // the catch turns that into "" as well.
    if (week.isEmpty())
      return "";
    try
    {
      final JSONObject weekly = new JSONObject(week);
      final NumberFormat format = NumberFormat.getIntegerInstance();
      final String comparable = milesText(weekly.getInt("mi"));
      // The value "current" in "week" selects the this-week wording, and any other or missing
      // value selects last week; the "pr" count gets locale digit grouping.
      return context.getString("current".equals(weekly.optString("week"))
                                 ? R.string.drive_community_week
                                 : R.string.drive_community_last_week,
                               comparable, format.format(weekly.getInt("pr")));
    }
    catch (JSONException e)
    {
      return "";
    }
  }

  /** Whole miles, or the equivalent whole kilometres when the user runs metric. */
  public static String milesText(int miles)
  {
    // Imperial prints the miles as given. Metric converts at 1.609344 km per mile and rounds, e.g.
    // 10 mi becomes 16 km and 100 mi becomes 161 km.
    final NumberFormat format = NumberFormat.getIntegerInstance();
    if (imperial())
    {
      return format.format(miles) + " mi";
    }
    return format.format(Math.round(miles * 1.609344)) + " km";
  }

  /** Whether the user expects imperial units (miles). */
  public static boolean imperial()
  {
    // True only when UnitLocale reports 1; every other value is treated as metric.
    return UnitLocale.getUnits() == 1;
  }

  /** A single distance in the user's units, with one decimal below 100. */
  public static String distance(double metres)
  {
    // Divides by metres per mile or per kilometre, then shows one decimal below 100 units and none
    // from 100 up. For example, 1234 m metric gives "1.2 km", 150000 m gives "150 km", and
    // 160934.4 m imperial is exactly 100, so "100 mi".
    final boolean imperial = imperial();
    final double value = metres / (imperial ? 1609.344 : 1000.0);
    final NumberFormat format = NumberFormat.getNumberInstance();
    format.setMinimumFractionDigits(value < 100 ? 1 : 0);
    format.setMaximumFractionDigits(value < 100 ? 1 : 0);
    return format.format(value) + (imperial ? " mi" : " km");
  }

  public static String duration(long seconds)
  {
    // Integer division truncates: 3725 s is 62 min and 1 h, giving "1 h 2 min". Anything under 60
    // s gives "0 min", and the hours part is left out below 3600 s.
    final long minutes = seconds / 60, hours = minutes / 60;
    return hours > 0 ? hours + " h " + (minutes % 60) + " min" : minutes + " min";
  }

  public static String dayTitle(String isoDate)
  {
    try
    {
      // Parses with Locale.US so the ISO pattern reads the same on every device, then formats the
      // date as the device locale's full form with the weekday; unparseable input is returned as
      // given.
      final Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate);
      if (date != null)
        return DateFormat.getDateInstance(DateFormat.FULL).format(date);
    }
    catch (ParseException ignored)
    {
    }
    return isoDate;
  }

  public static TextView text(Context context, String value, int sp, boolean bold, int color)
  {
    final TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    if (bold)
      view.setTypeface(Typeface.DEFAULT_BOLD);
    // A colour of 0 leaves the theme's default text colour instead of setting a transparent one.
    if (color != 0)
      view.setTextColor(color);
    return view;
  }

  public static int dp(Context context, int value)
  {
    // Scales dp to pixels by screen density and truncates, e.g. 16 dp at density 2.625 gives 42
    // px.
    return (int) (value * context.getResources().getDisplayMetrics().density);
  }
}
