/*
 * Builds the work mode screen in code and rebuilds it from scratch on each render: a work mode
 * switch, a month, quarter or year picker with previous and next arrows, the selected period's
 * trips under day headings, then export and delete buttons and a privacy note. The selected period
 * lives in mKind, mYear and mIndex, and range() turns it through WorkMode into two bounds and a
 * title. The bounds drive both the trip query and the delete-period action. Navigation, saved
 * edits and confirmed deletes call render() directly, and controller changes reach it through a
 * listener registered between onResume and onPause. Exports write a PDF or CSV into the cache
 * directory and hand it to a share chooser.
 */
package app.quadetix.roadgoose.work;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.mydriving.WorkMode;
import app.quadetix.sdk.settings.UnitLocale;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Work mode home: the toggle, trips grouped by day, and export + destructive
 *  actions at the bottom. */
public final class WorkModeFragment extends Fragment
{
  /**
   * Root column of the screen; it is null until onCreateView runs, and render() returns early
   * while it is null.
   */
  public LinearLayout mList;
  /**
   * Selected period kind, one of "month", "quarter" or "year", passed as is to
   * WorkMode.nativePeriodRange.
   */
  public String mKind = "month";
  /**
   * Year of the selected period; step() changes it directly in year mode, or when the index wraps
   * past either end.
   */
  public int mYear;
  public int mIndex; // 1-based: month 1-12, quarter 1-4

  /**
   * Held as one instance so that removeListener in onPause gets the same object that onResume
   * added; a fresh method reference would be a different object.
   */
  public final Runnable mOnChange = this::render;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved)
  {
    Context ctx = requireContext();
    // The controller is initialised before render() and addSwitch() ask it whether work mode is
    // available or on.
    WorkModeController.init(ctx);

    Calendar cal = Calendar.getInstance();
    mYear = cal.get(Calendar.YEAR);
    // Calendar.MONTH is 0-based, so in month mode this is 1 for January and 12 for December; in
    // quarter mode it is the current quarter.
    mIndex = mKind.equals("quarter") ? cal.get(Calendar.MONTH) / 3 + 1
                                     : cal.get(Calendar.MONTH) + 1;

    // Only the inner LinearLayout is kept and rebuilt; the ScrollView lets a long list of trips
    // scroll.
    ScrollView scroll = new ScrollView(ctx);
    mList = new LinearLayout(ctx);
    mList.setOrientation(LinearLayout.VERTICAL);
    final int pad = dp(16);
    mList.setPadding(pad, pad, pad, pad);
    scroll.addView(mList);
    return scroll;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Refresh stored trip addresses on every open.
    WorkModeController.addListener(mOnChange);
    // Addresses are resolved only when work mode is available; render() then shows whatever is
    // stored at that moment.
    if (WorkModeController.isAvailable())
      WorkMode.nativeResolveAddresses();
    render();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Removing the same runnable stops controller changes from rendering while the fragment is
    // paused.
    WorkModeController.removeListener(mOnChange);
  }

  private void render()
  {
    // Listener and dialog callbacks can arrive before the view exists or after the fragment is
    // detached, and requireContext() would throw then.
    if (mList == null || !isAdded())
      return;
    // Every render starts from an empty column, so no view from an earlier render survives.
    mList.removeAllViews();

    // When work mode is unavailable, only the privacy text is shown: no switch, picker, trips or
    // actions.
    if (!WorkModeController.isAvailable())
    {
      mList.addView(text(getString(R.string.work_privacy), 14, false, secondary()));
      return;
    }

    addSwitch();
    addPeriodBar();

    // range[0] and range[1] bound the trip query; range[2] is the title shown between the arrows.
    String[] range = range();
    JSONArray trips = trips(range);
    // The empty message does not end the render, so the action buttons still appear, disabled by a
    // count of zero.
    if (trips.length() == 0)
    {
      mList.addView(text(getString(R.string.work_trips_empty), 15, false,
                         secondary()));
    }

    String day = null;
    DateFormat dayFmt = DateFormat.getDateInstance(DateFormat.FULL);
    for (int i = 0; i < trips.length(); i++)
    {
      JSONObject trip = trips.optJSONObject(i);
      String d = dayFmt.format(new Date(trip.optLong("start")));
      // A heading is added whenever the formatted day differs from the previous trip's, so trips
      // share a heading only when they are adjacent in the order nativeTripsJson returns them.
      if (!d.equals(day))
      {
        day = d;
        TextView head = text(d, 15, true,
                             MaterialColors.getColor(mList, com.google.android.material.R.attr.colorOnSurface));
        head.setPadding(0, dp(16), 0, dp(4));
        mList.addView(head);
      }
      mList.addView(tripRow(trip));
    }

    // The shown count enables export and delete-period and is the number put in the delete
    // confirmation.
    addActions(trips.length());

    TextView privacy = text(getString(R.string.work_privacy), 13, false, secondary());
    privacy.setPadding(0, dp(16), 0, 0);
    mList.addView(privacy);
  }

  public final void addSwitch()
  {
    Context ctx = requireContext();
    MaterialSwitch toggle = new MaterialSwitch(ctx);
    toggle.setText(R.string.work_mode);
    toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    toggle.setChecked(WorkModeController.isOn());
    toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_goose_hardhat, 0, 0, 0);
    toggle.setCompoundDrawablePadding(dp(8));
    // The listener is attached after setChecked, so setting the initial state does not call setOn.
    toggle.setOnCheckedChangeListener((button, checked) ->
    {
      // Only a real change of state is passed on.
      if (checked != WorkModeController.isOn())
        WorkModeController.setOn(checked);
    });
    mList.addView(toggle);
    mList.addView(text(getString(R.string.work_mode_hint), 13, false, secondary()));
  }

  public final void addPeriodBar()
  {
    Context ctx = requireContext();
    MaterialButtonToggleGroup group = new MaterialButtonToggleGroup(ctx);
    // Single selection plus required selection keeps exactly one kind checked; tapping the checked
    // button does not clear it.
    group.setSingleSelection(true);
    group.setSelectionRequired(true);

    String[] kinds = { "month", "quarter", "year" };
    int[] labels = { R.string.work_period_month, R.string.work_period_quarter,
                     R.string.work_period_year };
    for (int i = 0; i < 3; i++)
    {
      MaterialButton button = new MaterialButton(ctx, null,
                                                 com.google.android.material.R.attr.materialButtonOutlinedStyle);
      button.setId(View.generateViewId());
      button.setText(labels[i]);
      final String kind = kinds[i];
      button.setOnClickListener(v ->
      {
        // Tapping the current kind again keeps the period the user has navigated to.
        if (kind.equals(mKind))
          return;
        mKind = kind;
        Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        // A new kind jumps to the period containing today; year mode takes the quarter formula
        // here, but step() never moves mIndex in year mode.
        mIndex = kind.equals("month") ? cal.get(Calendar.MONTH) + 1
                                      : cal.get(Calendar.MONTH) / 3 + 1;
        render();
      });
      group.addView(button);
      // The check happens after addView, so the id belongs to a child of the group.
      if (kind.equals(mKind))
        group.check(button.getId());
    }
    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    gp.topMargin = dp(12);
    mList.addView(group, gp);

    LinearLayout nav = new LinearLayout(ctx);
    nav.setOrientation(LinearLayout.HORIZONTAL);
    nav.setGravity(android.view.Gravity.CENTER_VERTICAL);
    MaterialButton prev = new MaterialButton(ctx, null,
                                             androidx.appcompat.R.attr.borderlessButtonStyle);
    prev.setText("‹");
    prev.setOnClickListener(v -> step(-1));
    MaterialButton next = new MaterialButton(ctx, null,
                                             androidx.appcompat.R.attr.borderlessButtonStyle);
    next.setText("›");
    next.setOnClickListener(v -> step(1));
    TextView title = text(range()[2], 17, true,
                          MaterialColors.getColor(mList, com.google.android.material.R.attr.colorOnSurface));
    title.setGravity(android.view.Gravity.CENTER);
    nav.addView(prev);
    // Zero width with weight 1 makes the title fill the space between the two arrows and keeps
    // them at the edges.
    nav.addView(title, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    nav.addView(next);
    mList.addView(nav);
  }

  public final void step(int dir)
  {
    if (mKind.equals("year"))
      mYear += dir;
    else
    {
      // The index wraps and carries into the year: in month mode, step(1) from 12 gives 13, which
      // becomes 1 of the next year; in quarter mode, step(-1) from 1 gives 0, which becomes 4 of
      // the previous year.
      int last = mKind.equals("month") ? 12 : 4;
      mIndex += dir;
      if (mIndex < 1)
      {
        mIndex = last;
        mYear--;
      }
      else if (mIndex > last)
      {
        mIndex = 1;
        mYear++;
      }
    }
    render();
  }

  public final String[] range()
  {
    String[] r = WorkMode.nativePeriodRange(mKind, mYear, mIndex);
    // When the native call returns null, both bounds are empty and the title is just the year.
    return r != null ? r : new String[] { "", "", String.valueOf(mYear) };
  }

  public static JSONArray trips(String[] range)
  {
    try
    {
      // A JSONException gives an empty list, so bad data shows the empty state instead of crashing
      // the render.
      return new JSONArray(WorkMode.nativeTripsJson(range[0], range[1]));
    }
    catch (JSONException e)
    {
      return new JSONArray();
    }
  }

  public final boolean km()
  {
    // True when the unit setting returns 0; every distance, label and export then uses kilometres,
    // and miles otherwise.
    return UnitLocale.getUnits() == 0;
  }

  public final View tripRow(JSONObject trip)
  {
    Context ctx = requireContext();
    LinearLayout row = new LinearLayout(ctx);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(0, dp(6), 0, dp(6));

    DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
    // Metres are divided by 1000 for kilometres or by 1609.344 for miles; 16093.44 metres shows as
    // 16.1 km or 10.0 mi.
    double dist = trip.optDouble("metres") / (km() ? 1000.0 : 1609.344);
    TextView head = text(time.format(new Date(trip.optLong("start"))) + " – "
            + time.format(new Date(trip.optLong("end"))) + "  ·  "
            + String.format(Locale.getDefault(), "%.1f %s", dist, km() ? "km" : "mi"),
        15, true, MaterialColors.getColor(row, com.google.android.material.R.attr.colorOnSurface));
    row.addView(head);

    row.addView(text(trip.optString("from") + "  →  " + trip.optString("to"), 14,
                     false, secondary()));

    // The third line holds tolls, parking and note, each only when present, with separators only
    // between parts; with none of them the line is left out.
    StringBuilder money = new StringBuilder();
    if (trip.optLong("tolls") > 0)
      money.append(getString(R.string.work_tolls)).append(' ').append(money(trip.optLong("tolls")));
    if (trip.optLong("parking") > 0)
    {
      if (money.length() > 0)
        money.append("  ·  ");
      money.append(getString(R.string.work_parking)).append(' ')
           .append(money(trip.optLong("parking")));
    }
    if (!trip.optString("note").isEmpty())
    {
      if (money.length() > 0)
        money.append("  ·  ");
      money.append(trip.optString("note"));
    }
    if (money.length() > 0)
      row.addView(text(money.toString(), 13, false, secondary()));

    // The theme's selectable background gives the row touch feedback for its click and long-click.
    row.setBackgroundResource(outValue(android.R.attr.selectableItemBackground));
    row.setOnClickListener(v -> edit(trip));
    row.setOnLongClickListener(v ->
    {
      // A long press deletes one trip after confirmation; confirm() renders again once the delete
      // has run.
      confirm(getString(R.string.work_delete_trip), 1,
              () -> WorkMode.nativeDeleteTrip(trip.optLong("id")));
      return true;
    });
    return row;
  }

  public final void edit(JSONObject trip)
  {
    Context ctx = requireContext();
    LinearLayout content = new LinearLayout(ctx);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(24), dp(8), dp(24), 0);

    // Amounts are shown in currency units through cents(), so a trip without tolls or parking
    // starts with an empty field.
    EditText tolls = field(getString(R.string.work_tolls), cents(trip.optLong("tolls")), true);
    EditText parking = field(getString(R.string.work_parking), cents(trip.optLong("parking")), true);
    EditText note = field(getString(R.string.work_note), trip.optString("note"), false);
    content.addView(tolls);
    content.addView(parking);
    content.addView(note);

    new MaterialAlertDialogBuilder(ctx)
        .setTitle(trip.optString("from") + " → " + trip.optString("to"))
        .setView(content)
        .setPositiveButton(R.string.work_save, (d, w) ->
        {
          // Empty or unreadable amounts are saved as 0, and the note is saved trimmed; the list is
          // then rebuilt to show the change.
          WorkMode.nativeEditTrip(trip.optLong("id"), parseCents(tolls),
                                  parseCents(parking), note.getText().toString().trim());
          render();
        })
        .setNeutralButton(R.string.work_delete_trip, (d, w) ->
            confirm(getString(R.string.work_delete_trip), 1,
                    () -> WorkMode.nativeDeleteTrip(trip.optLong("id"))))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  public final void addActions(int count)
  {
    Context ctx = requireContext();

    MaterialButton export = new MaterialButton(ctx);
    export.setText(R.string.work_export);
    // Export and delete-period are enabled only when the shown period has trips.
    export.setEnabled(count > 0);
    export.setOnClickListener(v -> exportDialog());
    LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ep.topMargin = dp(16);
    mList.addView(export, ep);

    MaterialButton del = new MaterialButton(ctx, null,
                                            androidx.appcompat.R.attr.borderlessButtonStyle);
    del.setText(R.string.work_delete_period);
    del.setEnabled(count > 0);
    del.setOnClickListener(v ->
    {
      // The range is read again at click time, so the delete uses the period on screen when the
      // button is pressed.
      String[] r = range();
      confirm(getString(R.string.work_delete_period), count,
              () -> WorkMode.nativeDeleteRange(r[0], r[1]));
    });
    mList.addView(del);

    MaterialButton all = new MaterialButton(ctx, null,
                                            androidx.appcompat.R.attr.borderlessButtonStyle);
    all.setText(R.string.work_delete_all);
    // Delete-all counts trips with both bounds empty, which costs a second native query on every
    // render.
    int total = trips(new String[] { "", "" }).length();
    all.setEnabled(total > 0);
    all.setOnClickListener(v -> confirm(getString(R.string.work_delete_all), total,
                                        WorkMode::nativeDeleteAll));
    mList.addView(all);
  }

  public final void confirm(String what, int count, Runnable action)
  {
    new MaterialAlertDialogBuilder(requireContext())
        .setTitle(what)
        .setMessage(getString(R.string.work_delete_confirm, count))
        .setPositiveButton(R.string.delete, (d, w) ->
        {
          // The action runs before render() so the rebuilt list reflects the deletion.
          action.run();
          render();
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  public final void exportDialog()
  {
    Context ctx = requireContext();
    LinearLayout content = new LinearLayout(ctx);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(24), dp(8), dp(24), 0);

    double rate = WorkMode.nativeGetRate();
    // A stored rate is shown without trailing zeros, so 0.450 appears as "0.45" and 1.0 as "1"; a
    // rate of 0 or below leaves the field empty.
    EditText rateField = field(getString(km() ? R.string.work_rate_km : R.string.work_rate),
        rate > 0 ? java.math.BigDecimal.valueOf(rate).stripTrailingZeros().toPlainString() : "",
        true);
    TextView hint = text(getString(R.string.work_rate_hint), 12, false, secondary());
    EditText name = field(getString(R.string.work_name),
                          WorkMode.nativeGetName(), false);
    content.addView(rateField);
    content.addView(hint);
    content.addView(name);

    String[] range = range();
    // Both export buttons save the typed rate and name before calling share(), so the settings are
    // stored before the report is built.
    new MaterialAlertDialogBuilder(ctx)
        .setTitle(getString(R.string.work_export) + " · " + range[2])
        .setView(content)
        .setPositiveButton(R.string.work_export_pdf, (d, w) -> { saveExportSettings(rateField, name); share(true); })
        .setNeutralButton(R.string.work_export_csv, (d, w) -> { saveExportSettings(rateField, name); share(false); })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /** Persist what was typed next to the share. An empty, unreadable or
   *  implausible rate is stored as 0. The name is stored trimmed. */
  public static void saveExportSettings(EditText rateField, EditText nameField)
  {
    double rate;
    try
    {
      // A comma decimal separator is accepted: "0,45" parses as 0.45.
      rate = Double.parseDouble(rateField.getText().toString().trim()
                                      .replace(',', '.'));
    }
    catch (NumberFormatException e)
    {
      rate = 0;
    }
    // Only a rate strictly between 0 and 100 is kept; NaN and infinity also fail this test and
    // become 0.
    if (!(rate > 0 && rate < 100))
      rate = 0;
    WorkMode.nativeSetRate(rate);
    WorkMode.nativeSetName(nameField.getText().toString().trim());
  }

  /** The name of the vehicle as chosen in the car profile, resolved against the
   *  fixed preset list. Empty when none matches. */
  public final String vehicle()
  {
    try
    {
      String id = new JSONObject(
          MyDriving.nativeGetCar(System.currentTimeMillis())).optString("vehicle");
      String[] presets = MyDriving.nativeVehiclePresets();
      // Presets form a flat array of five-string records with the id at offset 0 and the name at
      // offset 2; the bound skips a trailing partial record, so a length of 12 checks only offsets
      // 0 and 5.
      for (int i = 0; i + 4 < presets.length; i += 5)
        if (presets[i].equals(id))
          return presets[i + 2];
    }
    catch (JSONException ignored) {}
    return "";
  }

  public final void share(boolean pdf)
  {
    Context ctx = requireContext();
    String[] range = range();
    String currency = "$";
    try
    {
      // Currency.getInstance throws IllegalArgumentException for a locale without a supported
      // country, and the "$" default is then kept.
      currency = java.util.Currency.getInstance(Locale.getDefault()).getSymbol();
    }
    catch (IllegalArgumentException ignored) {}
    try
    {
      File dir = new File(ctx.getCacheDir(), "share");
      // The share directory is created on first use; failing to create it aborts the export with a
      // toast.
      if (!dir.isDirectory() && !dir.mkdirs())
        throw new IOException("no " + dir);
      // Spaces in the period title become dashes, and exporting the same period again overwrites
      // the earlier file.
      String stem = "Roadgoose-work-mileage-" + range[2].replace(' ', '-');
      File file = new File(dir, stem + (pdf ? ".pdf" : ".csv"));

      if (pdf)
        WorkLogPdf.write(new JSONObject(WorkMode.nativeReportJson(
            range[0], range[1], km(), currency, vehicle(), range[2])), file);
      else
        try (FileOutputStream out = new FileOutputStream(file))
        {
          out.write(WorkMode.nativeCsv(
              range[0], range[1], km(), currency, vehicle(),
              range[2]).getBytes(StandardCharsets.UTF_8));
        }

      // getUriForFile needs the authority of a declared FileProvider whose paths cover this file,
      // and throws otherwise; the catch below shows that as a toast.
      Uri uri = FileProvider.getUriForFile(ctx, "app.roadgoose.web.provider", file);
      Intent intent = new Intent(Intent.ACTION_SEND)
          .setType(pdf ? "application/pdf" : "text/csv")
          .putExtra(Intent.EXTRA_STREAM, uri)
          .putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.work_trips) + " · " + range[2])
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The URI is also set as clip data, so the read-grant flag applies to it for the app the
      // user picks.
      intent.setClipData(android.content.ClipData.newRawUri(null, uri));
      startActivity(Intent.createChooser(intent, getString(R.string.work_export)));
    }
    catch (Exception e)
    {
      // Any failure while writing or sharing ends in a toast with the exception message instead of
      // a crash.
      Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /* ------------------------------ helpers ------------------------------ */

  public final EditText field(String hint, String value, boolean numeric)
  {
    EditText field = new EditText(requireContext());
    field.setHint(hint);
    field.setText(value);
    // Numeric fields accept decimals for money and the rate; text fields capitalise sentences for
    // the name and note.
    field.setInputType(numeric
        ? android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        : android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    return field;
  }

  public static long parseCents(EditText field)
  {
    try
    {
      String s = field.getText().toString().trim().replace(',', '.');
      if (s.isEmpty())
        return 0;
      // "12,5" becomes 12.50 and then 1250 cents; "1.005" rounds half up to 101; a value too large
      // for a long throws ArithmeticException and becomes 0.
      return new java.math.BigDecimal(s).setScale(2, RoundingMode.HALF_UP)
          .movePointRight(2).longValueExact();
    }
    catch (NumberFormatException | ArithmeticException e)
    {
      return 0; // a typo is not money; it is stored as none
    }
  }

  public static String cents(long cents)
  {
    // Cents are shown with two decimals, so 1250 gives "12.50"; zero and negative amounts give an
    // empty string.
    return cents > 0 ? java.math.BigDecimal.valueOf(cents, 2).toPlainString() : "";
  }

  public static String money(long cents)
  {
    // Formats with the default locale's currency formatter, so 1250 cents is formatted as 12.5 in
    // that currency.
    return NumberFormat.getCurrencyInstance().format(cents / 100.0);
  }

  private TextView text(String value, int sp, boolean bold, int color)
  {
    TextView view = new TextView(requireContext());
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    if (bold)
      view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
    view.setPadding(0, dp(2), 0, dp(2));
    return view;
  }

  public final int secondary()
  {
    // The colour is resolved from mList's theme, so this is called only after onCreateView.
    return MaterialColors.getColor(mList, com.google.android.material.R.attr.colorOnSurfaceVariant);
  }

  public final int outValue(int attr)
  {
    TypedValue value = new TypedValue();
    requireContext().getTheme().resolveAttribute(attr, value, true);
    // The resolved resource id is used as a background drawable id.
    return value.resourceId;
  }

  private int dp(int value)
  {
    // Converts dp to pixels with rounding; dp(6) at density 1.5 gives 9.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
