/*
 * Shows the wildlife overlay's map legend and the detail sheets for taps that the native
 * road-warnings layer reports. attach() creates a single instance, registers it as the native
 * listener, and hooks layout changes of the content frame. Those layout changes, legend-state
 * callbacks, layer-mode changes and an 8-second main-thread timer all go through refreshLegend(),
 * which decides whether the legend is visible and where it sits. A tap builds either a sign sheet
 * or a hotspot sheet, replacing any open one. The hotspot sheet's month and time sliders query the
 * native model for the level and sun times on every move.
 */
package app.quadetix.roadgoose;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.settings.UnitLocale;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.Calendar;
import java.util.Locale;

/**
 * Wildlife overlay UI: sheets for hotspot and sign taps from the native
 * listener, the layer legend, and the month/time sliders that ask the native
 * model for the level.
 */
public final class WildlifeUi implements RoadWarnings.WildlifeListener
{
  /**
   * The one attached instance: attach() sets it and detach() clears it, so the static entry points
   * reach the current activity's UI or do nothing.
   */
  public static WildlifeUi sInstance;

  public final Activity mActivity;
  public final float mDensity;

  // Legend.
  public LinearLayout mLegend;
  public TextView mLegendNote;
  /**
   * Last legend state from the native listener: 0 keeps the legend hidden, and 2 switches the note
   * to the signs text.
   */
  public int mLegendState;
  /**
   * Whether the legend counted as active on the previous refresh, so the 8-second window restarts
   * only when it goes from inactive to active.
   */
  public boolean mLegendApplied;
  // The legend shows for 8 seconds when it first applies, and again after
  // onLayerModeChanged.
  public static boolean sLegendReshow;
  /**
   * Uptime deadline in milliseconds for showing the legend; the close button sets it to 0 to hide
   * the legend until the next restart of the window.
   */
  public long mLegendShownUntil;
  public final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * When the timeout fires, refreshLegend runs again, finds the deadline passed and hides the
   * legend.
   */
  public final Runnable mLegendTimeout = this::refreshLegend;

  public BottomSheetDialog mSheet;
  /**
   * Any relayout of the content frame recomputes the legend's bottom margin, so it follows the
   * anchor button as it moves or appears.
   */
  public final View.OnLayoutChangeListener mLayoutListener = (v, l, t, r, b, ol, ot, or, ob) -> refreshLegend();

  public static void attach(Activity activity)
  {
    // Detaching first leaves at most one instance registered with the native layer and the content
    // frame.
    detach();
    sInstance = new WildlifeUi(activity);
    final FrameLayout content = activity.findViewById(android.R.id.content);
    content.addOnLayoutChangeListener(sInstance.mLayoutListener);
    RoadWarnings.nativeSetWildlifeListener(sInstance);
  }

  public static void detach()
  {
    if (sInstance == null)
      return;
    final WildlifeUi ui = sInstance;
    // Cleared before teardown so onLayerModeChanged no longer reaches this instance while it is
    // being taken apart.
    sInstance = null;
    ui.mHandler.removeCallbacks(ui.mLegendTimeout);
    RoadWarnings.nativeSetWildlifeListener(null);
    ((FrameLayout) ui.mActivity.findViewById(android.R.id.content)).removeOnLayoutChangeListener(ui.mLayoutListener);
    if (ui.mLegend != null)
      ((ViewGroup) ui.mLegend.getParent()).removeView(ui.mLegend);
    ui.mLegend = null;
    if (ui.mSheet != null)
      ui.mSheet.dismiss();
  }

  // Re-shows the legend after the layer mode changes.
  public static void onLayerModeChanged()
  {
    // The flag is static, so a re-show requested while nothing is attached is used by the next
    // instance's first active refresh.
    sLegendReshow = true;
    if (sInstance != null)
      sInstance.refreshLegend();
  }

  // WildlifeListener
  @Override
  public void onWildlifeLegend(int state)
  {
    mLegendState = state;
    refreshLegend();
  }

  @Override
  public void onWildlifeTap(String species, int severity, boolean signed, boolean collisionData,
                            int recentCrossings, int recentYears, int[] profile, double distM,
                            double lat, double lon, String[] attribution, boolean mitigated,
                            boolean carcassRecords)
  {
    // Taps that arrive while the activity is closing open no sheet.
    if (mActivity.isFinishing())
      return;
    final RoadWarnings.WildlifeTap tap = new RoadWarnings.WildlifeTap(species, severity, signed,
        collisionData, recentCrossings, recentYears, profile, distM, lat, lon, attribution,
        mitigated, carcassRecords);
    if (mSheet != null)
      mSheet.dismiss();
    mSheet = tap.signed ? signSheet(tap) : hotspotSheet(tap);
    // The identity check stops a late dismiss callback from a replaced sheet from clearing the
    // reference to the sheet that replaced it.
    mSheet.setOnDismissListener(d -> { if (mSheet == d) mSheet = null; });
    mSheet.show();
  }

  // --- Legend overlays ------------------------------------------------------

  public void refreshLegend()
  {
    // Hidden while a route is being planned or followed.
    final boolean routing = RoutingController.get().isPlanning()
        || RoutingController.get().isNavigating();
    // All three conditions must hold: no routing, a nonzero legend state from native, and a
    // nonzero native layer mode.
    final boolean active = !routing
        && mLegendState != 0
        && RoadWarnings.nativeGetWildlifeLayerMode() != 0;

    // Start the timer when the legend first applies, or on a re-show
    // requested by onLayerModeChanged.
    if (active && (!mLegendApplied || sLegendReshow))
    {
      sLegendReshow = false;
      // Both the deadline and the posted timeout use 8 seconds; the deadline makes later refreshes
      // inside the window keep the legend visible, and the timeout forces a final refresh that
      // hides it.
      mLegendShownUntil = SystemClock.uptimeMillis() + 8_000;
      mHandler.removeCallbacks(mLegendTimeout);
      mHandler.postDelayed(mLegendTimeout, 8_000);
    }
    // Recorded after the timer check so an inactive refresh arms the timer again for the next time
    // the legend applies.
    mLegendApplied = active;

    final boolean showNow = active && SystemClock.uptimeMillis() < mLegendShownUntil;
    if (!showNow)
    {
      if (mLegend != null)
        mLegend.setVisibility(View.GONE);
      return;
    }

    // Bottom-start, raised to clear the bottom-row anchor.
    final FrameLayout content = mActivity.findViewById(android.R.id.content);
    // Built once and reused; later refreshes only update the note text, the margin and the
    // visibility.
    if (mLegend == null)
      mLegend = buildLegend(content);
    final boolean signs = mLegendState == 2;
    mLegendNote.setText(signs ? R.string.wildlife_legend_note_signs : R.string.wildlife_legend_note);

    final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mLegend.getLayoutParams();
    final int bottom = bottomClearOfSearch(content);
    // Layout params are set again only when the margin changes, which keeps this layout-listener
    // path from asking for a layout on every pass.
    if (lp.bottomMargin != bottom)
    {
      lp.bottomMargin = bottom;
      mLegend.setLayoutParams(lp);
    }
    mLegend.setVisibility(View.VISIBLE);
  }

  /** Bottom margin that keeps the legend 44dp above the bottom-row anchor's top
   *  edge, or 16dp when the anchor isn't shown. */
  public int bottomClearOfSearch(FrameLayout content)
  {
    final View anchor = bottomRowAnchor(mActivity);
    // With no anchor, a hidden anchor or one not yet measured, the legend sits 16dp above the
    // bottom edge.
    if (anchor == null || !anchor.isShown() || anchor.getHeight() == 0)
      return Math.round(16 * mDensity);
    final int[] a = new int[2];
    final int[] c = new int[2];
    anchor.getLocationInWindow(a);
    content.getLocationInWindow(c);
    // Anchor top in content coordinates; for example, with density 2, a 2000px-tall content frame
    // and the anchor top at 1800px, the margin is 200 + 88 = 288px.
    final int anchorTop = a[1] - c[1];
    return (content.getHeight() - anchorTop) + Math.round(44 * mDensity);
  }

  public LinearLayout buildLegend(FrameLayout content)
  {
    final LinearLayout box = new LinearLayout(mActivity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setBackground(rounded(0xFF1F2228, 14));
    box.setElevation(6 * mDensity);
    box.setPadding(dp(14), dp(2), dp(4), dp(10));

    // Header row: bold title + X close — hides the legend without turning the
    // wildlife layers off.
    final LinearLayout header = new LinearLayout(mActivity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    final TextView title = text(R.string.wildlife_legend_title, 14, 0xFFE8EBF0, true);
    header.addView(title, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    final android.widget.ImageView close = new android.widget.ImageView(mActivity);
    close.setImageResource(R.drawable.ic_close);
    close.setScaleType(android.widget.ImageView.ScaleType.CENTER);
    close.setColorFilter(0xFFA9AFB9);
    close.setContentDescription(mActivity.getString(R.string.close));
    final android.util.TypedValue tv = new android.util.TypedValue();
    mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
    close.setBackgroundResource(tv.resourceId);
    // Zeroing the deadline hides only the legend; mLegendApplied stays true, so it returns only
    // when the legend becomes inactive and active again or a layer-mode change asks for it.
    close.setOnClickListener(v -> { mLegendShownUntil = 0; refreshLegend(); });
    header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
    box.addView(header);

    final LinearLayout row1 = new LinearLayout(mActivity);
    row1.setGravity(Gravity.CENTER_VERTICAL);
    row1.addView(swatch(0xFFF5C451, R.string.wildlife_watch, false));
    row1.addView(swatch(0xFFF28A2E, R.string.wildlife_high, false));
    row1.addView(swatch(0xFFE0323C, R.string.wildlife_highest, false));
    box.addView(row1);

    final LinearLayout row2 = new LinearLayout(mActivity);
    row2.setGravity(Gravity.CENTER_VERTICAL);
    row2.setPadding(0, dp(6), 0, 0);
    row2.addView(swatch(0xFFF5C451, R.string.wildlife_sign, true));
    box.addView(row2);

    // Kept in a field because refreshLegend swaps its text between the hotspot and signs notes.
    mLegendNote = text(R.string.wildlife_legend_note, 12, 0xFFA9AFB9, false);
    mLegendNote.setPadding(0, dp(6), dp(10), 0);
    box.addView(mLegendNote);

    // Bottom-start corner.
    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.START);
    lp.setMarginStart(dp(8));
    // The larger end margin keeps the legend's width clear of the right edge of the map.
    lp.setMarginEnd(dp(72));
    content.addView(box, lp);
    return box;
  }

  /**
   * A colour chip with a label; the sign variant is a 14dp square with a 7dp radius, so it draws
   * as a circle, while zones are 18x10dp bars.
   */
  public View swatch(int color, int labelRes, boolean sign)
  {
    final LinearLayout cell = new LinearLayout(mActivity);
    cell.setGravity(Gravity.CENTER_VERTICAL);
    cell.setPadding(0, 0, dp(14), 0);
    final View zone = new View(mActivity);
    zone.setBackground(rounded(color, sign ? 7 : 3));
    cell.addView(zone, new LinearLayout.LayoutParams(
        dp(sign ? 14 : 18), dp(sign ? 14 : 10)));
    final TextView label = text(labelRes, 13, 0xFFE8EBF0, false);
    label.setPadding(dp(6), 0, 0, 0);
    cell.addView(label);
    return cell;
  }

  // --- Sheets ---------------------------------------------------------------

  public BottomSheetDialog signSheet(RoadWarnings.WildlifeTap tap)
  {
    final LinearLayout box = sheetBox();
    box.addView(text(R.string.wildlife_sign_title, 20, 0xFFE8EBF0, true));
    // Unknown species give null here, so the sign sheet leaves out the species line instead of
    // saying "other".
    final String species = speciesName(tap.species, false);
    if (species != null)
      box.addView(pad(text(species, 15, 0xFFE8EBF0, false), 6));
    if (!tap.collisionData)
      box.addView(pad(text(R.string.wildlife_no_records, 14, 0xFFA9AFB9, false), 6));
    for (String line : tap.attribution)
      box.addView(pad(text(line, 12, 0xFFA9AFB9, false), 6));
    return sheet(box);
  }

  public BottomSheetDialog hotspotSheet(RoadWarnings.WildlifeTap tap)
  {
    final LinearLayout box = sheetBox();
    // Passing true makes unknown keys read as the "other" species name, so the title always has a
    // name.
    final String species = speciesName(tap.species, true);

    // Title row: what it is + the short segment, and the risk level beside it.
    final LinearLayout head = new LinearLayout(mActivity);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(text(mActivity.getString(R.string.wildlife_title, species, distance(tap.lengthM)),
        20, 0xFFE8EBF0, true), new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Badge text and background use the same level mapping as the legend swatches.
    final TextView badge = text(levelName(tap.severity), 13, 0xFF1F2228, true);
    badge.setBackground(rounded(levelColor(tap.severity), 12));
    badge.setPadding(dp(10), dp(3), dp(10), dp(3));
    head.addView(badge);
    box.addView(head);

    // A mitigated segment says so up front.
    if (tap.mitigated)
      box.addView(pad(text(R.string.wildlife_mitigated, 14, 0xFFE8EBF0, false), 6));

    // Monthly profile.
    final int[] profile = tap.profile;
    // The chart and its heading appear only when at least one month has a value above zero.
    boolean anyMonth = false;
    for (int v : profile)
      if (v > 0)
      {
        anyMonth = true;
        break;
      }
    // Calendar months are 0-based; the bar chart highlight is 1-based.
    final int startMonth = Calendar.getInstance().get(Calendar.MONTH);
    final int currentMonth = startMonth + 1;
    if (anyMonth)
    {
      // The heading states what the records are: carcasses, mixed, or crossings.
      final int monthHeading = tap.carcassRecords ? R.string.wildlife_by_month_carcasses
          : RoadWarnings.nativeLastWildlifeTapMixed() ? R.string.wildlife_by_month_mixed
          : R.string.wildlife_by_month;
      box.addView(pad(text(monthHeading, 13, 0xFFA9AFB9, false), 14));
      box.addView(new BarView(mActivity, profile, currentMonth, levelColor(tap.severity), monthHeading),
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));
    }

    // With no busy months at all, busyMonths falls back to a default range.
    final String months = busyMonths(tap.months);
    box.addView(pad(text(mActivity.getString(R.string.wildlife_busy_months, months), 14, 0xFFE8EBF0, false), 10));

    // Sliders recompute through the native model on each move.
    final Calendar now = Calendar.getInstance();
    // Current time as minutes since midnight, e.g. 14:37 gives 877.
    final int startTen = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

    final TextView monthLabel = pad(text(R.string.wildlife_month, 13, 0xFFA9AFB9, false), 14);
    // Month slider runs 0..11, the same 0-based month Calendar returns, and update adds 1.
    final android.widget.SeekBar monthSeek = slider(11, startMonth);
    final TextView timeLabel = pad(text(R.string.wildlife_time, 13, 0xFFA9AFB9, false), 8);
    // Time slider is in 15-minute steps from 0 to 96; 877 minutes starts at step 58, which reads
    // back as 870 (14:30).
    final android.widget.SeekBar timeSeek = slider(96, startTen / 15);
    final TextView sunLine = text("", 12, 0xFFA9AFB9, false);
    final TextView readout = text("", 16, 0xFFE8EBF0, true);
    box.addView(monthLabel);
    box.addView(monthSeek);
    box.addView(timeLabel);
    box.addView(timeSeek);
    box.addView(pad(sunLine, 2));
    box.addView(pad(readout, 12));

    final Runnable update = () -> {
      final int month = monthSeek.getProgress() + 1;
      // Step 96 would be 1440, which is clamped to 1439 so the time stays within one day.
      final int minute = Math.min(timeSeek.getProgress() * 15, 24 * 60 - 1);
      final int[] sun = RoadWarnings.nativeWildlifeSun(month);
      sunLine.setText(sun == null ? "" : mActivity.getString(R.string.wildlife_sunrise_sunset,
          clock(sun[0]), clock(sun[1])));
      // The level the native model gives for the chosen month and minute; it sets both the readout
      // wording and its colour.
      final int would = RoadWarnings.nativeWildlifeLevel(month, minute);
      readout.setText(mActivity.getString(R.string.wildlife_readout,
          dayText(month) + ", " + clock(minute), lightName(minute, sun), levelName(would)));
      readout.setTextColor(levelColor(would));
    };
    final android.widget.SeekBar.OnSeekBarChangeListener listener =
        new android.widget.SeekBar.OnSeekBarChangeListener()
    {
      @Override public void onProgressChanged(android.widget.SeekBar s, int p, boolean u) { update.run(); }
      @Override public void onStartTrackingTouch(android.widget.SeekBar s) {}
      @Override public void onStopTrackingTouch(android.widget.SeekBar s) {}
    };
    monthSeek.setOnSeekBarChangeListener(listener);
    timeSeek.setOnSeekBarChangeListener(listener);
    // One call before any move fills the sun line and readout for the starting month and time.
    update.run();

    // Attribution lines for the data behind this rating.
    for (String line : tap.attribution)
      box.addView(pad(text(line, 12, 0xFFA9AFB9, false), 12));
    box.addView(pad(text(R.string.wildlife_counts_note, 12, 0xFFA9AFB9, false),
        tap.attribution.length == 0 ? 14 : 2));
    return sheet(box);
  }

  /**
   * Adds the close button at the end of the body, so every content view must already be added
   * before this is called; the ScrollView lets a tall body scroll inside the sheet.
   */
  public BottomSheetDialog sheet(LinearLayout body)
  {
    final MaterialButton close = new MaterialButton(mActivity);
    close.setText(R.string.close);
    close.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFBF175C));
    close.setTextColor(0xFFFFFFFF);
    close.setMinHeight(dp(48));
    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(14);
    body.addView(close, lp);

    final android.widget.ScrollView scroll = new android.widget.ScrollView(mActivity);
    scroll.addView(body);
    final BottomSheetDialog dialog = new BottomSheetDialog(mActivity);
    dialog.setContentView(scroll);
    close.setOnClickListener(v -> dialog.dismiss());
    return dialog;
  }

  public LinearLayout sheetBox()
  {
    final LinearLayout box = new LinearLayout(mActivity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setBackgroundColor(0xFF1F2228);
    box.setPadding(dp(20), dp(20), dp(20), dp(20));
    return box;
  }

  public android.widget.SeekBar slider(int max, int progress)
  {
    final android.widget.SeekBar seek = new android.widget.SeekBar(mActivity);
    seek.setMax(max);
    seek.setProgress(progress);
    seek.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFBF175C));
    seek.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFFBF175C));
    seek.setMinimumHeight(dp(44));
    return seek;
  }

  // --- Text ---------------------------------------------------------------

  public String levelName(int level)
  {
    // Level 3 and above reads as highest, 2 as high, and anything else, including 0 and 1, as
    // watch.
    return mActivity.getString(level >= 3 ? R.string.wildlife_highest
                                          : level == 2 ? R.string.wildlife_high
                                                       : R.string.wildlife_watch);
  }

  /**
   * Localized species name for a species key; unknown keys give null unless
   * withOther is set.
   */
  public String speciesName(String key, boolean withOther)
  {
    final int res;
    switch (key)
    {
      case "deer":      res = R.string.wildlife_species_deer; break;
      case "moose":     res = R.string.wildlife_species_moose; break;
      case "elk":       res = R.string.wildlife_species_elk; break;
      case "bighorn":   res = R.string.wildlife_species_bighorn; break;
      case "livestock": res = R.string.wildlife_species_livestock; break;
      default:          res = withOther ? R.string.wildlife_species_other : 0; break;
    }
    // A zero resource id stands for no name and becomes null.
    return res == 0 ? null : mActivity.getString(res);
  }

  public String distance(double meters)
  {
    // Units 1 are shown in miles.
    final boolean imperial = UnitLocale.getUnits() == 1;
    double value = meters / (imperial ? 1609.344 : 1000);
    // Short segments never show as zero: 50m becomes 0.05km, raised to 0.1, and prints as "0.1
    // km".
    value = Math.max(value, 0.1);
    return String.format(Locale.getDefault(), "%.1f %s", value, imperial ? "mi" : "km");
  }

  /** Renders a 12-bit month mask (bit 0 = January) as ranges of the locale's
   *  short month names, e.g. "Oct–Dec". An empty mask falls back to Oct–Dec
   *  (mask 3584). */
  public static String busyMonths(int mask)
  {
    if (mask == 0)
      mask = 0b1110_0000_0000; // Oct-Dec
    // Short month names come from the default locale, so range text follows the user's language.
    final String[] months = new java.text.DateFormatSymbols(Locale.getDefault()).getShortMonths();
    final StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < 12)
    {
      if ((mask & (1 << i)) == 0)
      {
        i += 1;
        continue;
      }
      int end = i;
      // Extends the run while the next bit is set; runs never wrap from December to January, so
      // mask 0b1000_0000_0011 gives "Jan–Feb, Dec".
      while (end + 1 < 12 && (mask & (1 << (end + 1))) != 0)
        end += 1;
      if (out.length() > 0)
        out.append(", ");
      out.append(months[i]);
      // A run of one month prints just its name; longer runs join first and last with an en dash.
      if (end > i)
        out.append('\u2013').append(months[end]);
      i = end + 1;
    }
    return out.toString();
  }

  public String clock(int minuteOfDay)
  {
    // Minutes past 1439 are clamped to the last minute of the day, then split into hour and
    // minute.
    final java.time.LocalTime time = java.time.LocalTime.of(
        Math.min(minuteOfDay, 24 * 60 - 1) / 60, Math.min(minuteOfDay, 24 * 60 - 1) % 60);
    final String clock = time.format(java.time.format.DateTimeFormatter
        .ofLocalizedTime(java.time.format.FormatStyle.SHORT)
        .withLocale(Locale.getDefault()));
    // Lower-case am/pm in English; other locales keep their own form.
    return "en".equals(Locale.getDefault().getLanguage()) ? clock.replace("AM", "am").replace("PM", "pm") : clock;
  }

  public String dayText(int month)
  {
    final String pattern = android.text.format.DateFormat
        .getBestDateTimePattern(Locale.getDefault(), "MMMd");
    // Uses the 15th of the month in the current year as a representative day, formatted with the
    // locale's best month-and-day pattern, e.g. "Mar 15".
    return java.time.LocalDate.of(java.time.LocalDate.now().getYear(), month, 15)
        .format(java.time.format.DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
  }

  /**
   * The sun array holds sunrise and sunset as minutes of day; without it the time counts as
   * daylight.
   */
  public String lightName(int minuteOfDay, int[] sun)
  {
    if (sun == null)
      return mActivity.getString(R.string.wildlife_daylight);
    // Within an hour of sunrise is dawn, and dawn is checked before dusk; with sunrise 360 and
    // sunset 1200, minute 400 is dawn and 1150 is dusk.
    if (Math.abs(minuteOfDay - sun[0]) <= 60)
      return mActivity.getString(R.string.wildlife_dawn);
    if (Math.abs(minuteOfDay - sun[1]) <= 60)
      return mActivity.getString(R.string.wildlife_dusk);
    // Outside both windows, times between sunrise minus 60 and sunset plus 60 are daylight, e.g.
    // 800; later or earlier times such as 1300 are night.
    return minuteOfDay >= sun[0] - 60 && minuteOfDay <= sun[1] + 60
        ? mActivity.getString(R.string.wildlife_daylight)
        : mActivity.getString(R.string.wildlife_night);
  }

  // --- Helpers ---------------------------------------------------------------

  public WildlifeUi(Activity activity)
  {
    mActivity = activity;
    // Density is read once and scales every dp value and corner radius this class builds.
    mDensity = activity.getResources().getDisplayMetrics().density;
  }

  public int dp(int v) { return Math.round(v * mDensity); }

  public GradientDrawable rounded(int color, int radiusDp)
  {
    final GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(radiusDp * mDensity);
    return d;
  }

  public TextView text(int res, int spSize, int color, boolean bold)
  {
    return text(mActivity.getString(res), spSize, color, bold);
  }

  public TextView text(String value, int spSize, int color, boolean bold)
  {
    final TextView tv = new TextView(mActivity);
    tv.setText(value);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
    tv.setTextColor(color);
    if (bold)
      tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
    return tv;
  }

  public TextView pad(TextView tv, int topDp)
  {
    tv.setPadding(tv.getPaddingLeft(), dp(topDp), tv.getPaddingRight(), tv.getPaddingBottom());
    return tv;
  }

  /** The view the legend stays clear of: the goose button, else the search
   *  button; null when neither exists. */
  public static View bottomRowAnchor(Activity activity)
  {
    final View watch = activity.findViewById(R.id.goose_button);
    // Prefers the goose button and falls back to the search button.
    return watch != null ? watch : activity.findViewById(R.id.btn_search);
  }

  /**
   * Colours match the legend's watch, high and highest swatches, using the same thresholds as
   * levelName.
   */
  public static int levelColor(int level)
  {
    if (level >= 3)
      return 0xFFE0323C;
    if (level == 2)
      return 0xFFF28A2E;
    return 0xFFF5C451;
  }

  /** Monthly histogram: bars on a 0..9 scale in the level colour (grey when
   *  empty), the current month ringed, single-letter month labels. */
  public static final class BarView extends View
  {
    public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int[] mValues;
    /**
     * One-based month to ring, compared against the slot index plus 1.
     */
    public final int mCurrent;
    public final int mColor;
    public final String[] mLetters = new String[12];

    public BarView(Activity activity, int[] values, int current, int color, int headingRes)
    {
      super(activity);
      mValues = values;
      mCurrent = current;
      mColor = color;
      final String[] months = new java.text.DateFormatSymbols(Locale.getDefault()).getShortMonths();
      for (int i = 0; i < 12; i++)
        mLetters[i] = months[i].isEmpty() ? "" : months[i].substring(0, 1).toUpperCase(Locale.getDefault());
      setContentDescription(activity.getString(headingRes));
    }

    @Override
    public void onDraw(Canvas canvas)
    {
      final float density = getResources().getDisplayMetrics().density;
      // Twelve equal slots; each bar is inset 18% of a slot on both sides.
      final float slot = getWidth() / 12f;
      final float baseline = getHeight() - 16 * density;
      final float barTop = 2 * density;
      final float corner = 2 * density;
      mPaint.setTextSize(11 * density);
      mPaint.setTextAlign(Paint.Align.CENTER);

      for (int i = 0; i < 12; i++)
      {
        // Values clamp to 9 and scale to the space between barTop and the baseline; at 84dp and
        // density 2, the range is 132px, so a value of 3 gives 44px, and 0 still draws a 4px grey
        // stub.
        final float height = Math.max(corner, Math.min(mValues[i], 9) * (baseline - barTop) / 9f);
        final float left = i * slot + slot * 0.18f;
        final RectF bar = new RectF(left, baseline - height, (i + 1) * slot - slot * 0.18f, baseline);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mValues[i] > 0 ? mColor : 0xFF3A3F48);
        canvas.drawRoundRect(bar, corner, corner, mPaint);

        if (i + 1 == mCurrent)
        {
          mPaint.setStyle(Paint.Style.STROKE);
          mPaint.setStrokeWidth(1.5f * density);
          mPaint.setColor(0xFFE8EBF0);
          // The ring spans the full column from barTop to the baseline, not just the bar, so the
          // current month shows even when its bar is short.
          canvas.drawRoundRect(new RectF(bar.left - density, barTop - density,
              bar.right + density, baseline + density), 3 * density, 3 * density, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(i + 1 == mCurrent ? 0xFFE8EBF0 : 0xFFA9AFB9);
        // Labels are drawn centred in the 16dp band under the baseline, with the current month's
        // letter in the brighter colour.
        canvas.drawText(mLetters[i], i * slot + slot / 2f, getHeight() - 3 * density, mPaint);
      }
    }
  }
}
