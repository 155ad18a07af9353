/*
 * Builds the vehicle and fuel bottom sheets on top of car state held by native `MyDriving`.
 * `car()` fetches that state as JSON on every call, and the formatting helpers turn it into
 * display lines. `showVehicleSetup` lists the preset catalog; tapping a tile closes that sheet and
 * opens `showNumbers`, whose Save writes the vehicle (and EV price) back through native calls.
 * `showFuel` writes a fuel fraction the same way. Each sheet then calls `onChanged`. Each sheet
 * keeps its dialog in a one-element array, because the click lambdas are built before the dialog
 * exists.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.settings.UnitLocale;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.slider.Slider;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Vehicle & fuel sheets, backed by native `MyDriving`. */
public abstract class CarUi {
  // ---- Data / parsing ----
  public static JSONObject car() {
    // A JSON parse failure yields an empty object, so `isSet` is false and every `opt*` read falls
    // back to its default.
    try { return new JSONObject(MyDriving.nativeGetCar(System.currentTimeMillis())); }
    catch (JSONException e) { return new JSONObject(); }
  }
  public static boolean isSet(JSONObject car) { return !car.optString("vehicle").isEmpty(); }
  public static boolean isEv(JSONObject car) { return "ev".equals(car.optString("vehicle")); }
  public static String carLine(Context c, JSONObject car) {
    if (!isSet(car)) return c.getString(R.string.car_not_set);
    String[] p = preset(car.optString("vehicle"));
    // An unknown tag gives no preset, so only the efficiency text is shown.
    return (p == null ? "" : p[1] + " " + p[2] + " · ") + efficiency(c, car);
  }
  public static String efficiency(Context c, JSONObject car) {
    double mpg = car.optDouble("mpg", 0);
    // `mpg` holds mi/kWh for an EV. It is converted to metric only when units are not 1 and the
    // value is positive; a zero value keeps the imperial strings. For example, 30 mpg gives
    // 235.214583/30 = 7.84, shown as "7.8" L/100 km, and 4 mi/kWh gives 100/(4·1.609344) ≈ 15.5
    // kWh/100 km.
    if (UnitLocale.getUnits() != 1 && mpg > 0) {
      if (isEv(car)) return c.getString(R.string.car_kwh_per_100km, String.format(Locale.US, "%.1f", 100 / (mpg * 1.609344)));
      return c.getString(R.string.car_l_per_100km, String.format(Locale.US, "%.1f", 235.214583 / mpg));
    }
    return isEv(car) ? c.getString(R.string.car_mi_per_kwh, num(mpg)) : c.getString(R.string.car_mpg, num(mpg));
  }
  /** 0..100; a fraction-based level is rounded to 5 % steps. */
  public static int fuelPercent(JSONObject car) {
    // An explicit `fuel_pct` is returned unrounded. Otherwise the fraction defaults to 1.0 (full)
    // and snaps to 5 % steps: 0.62·20 = 12.4 rounds to 12, giving 60.
    if (car.has("fuel_pct")) return car.optInt("fuel_pct");
    return (int) Math.round(car.optDouble("fuel", 1.0) * 20) * 5;
  }
  public static String fuelLine(Context c, JSONObject car) {
    return c.getString(isEv(car) ? R.string.car_charge_level : R.string.car_fuel_level, fuelPercent(car));
  }

  /** Named catalog vehicles — parallel 5-tuples: tag, brand, model, efficiency, tank. */
  public static String[] preset(String tag) {
    String[] a = MyDriving.nativeVehiclePresets();
    // The `i + 4 < length` check stops a trailing partial tuple from being read. A match returns a
    // new five-element array, and no match falls through to null.
    for (int i = 0; i + 4 < a.length; i += 5)
      if (a[i].equals(tag)) return new String[] { a[i], a[i+1], a[i+2], a[i+3], a[i+4] };
    return null;
  }
  /**
   * Whole numbers print without a decimal point: 30.0 becomes "30", while 33.6 stays "33.6" with
   * one decimal.
   */
  public static String num(double v) { return v == Math.rint(v) ? String.valueOf((long)v) : String.format(Locale.US, "%.1f", v); }

  // ---- Sheet chrome ----
  /** Title row with a Save action on the right. */
  public static View editHeader(Activity a, String title, Runnable onSave) {
    LinearLayout h = new LinearLayout(a);
    h.setGravity(Gravity.CENTER_VERTICAL);
    // The right padding is smaller than the left because the Save label brings its own 8 dp
    // horizontal padding.
    h.setPadding(RouteStyle.dp(a, 16), RouteStyle.dp(a, 8), RouteStyle.dp(a, 8), 0);
    TextView t = RouteStyle.text(a, title, 18, 0xFFFFFFFF, true);
    t.setMaxLines(2);
    h.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView save = RouteStyle.text(a, a.getString(R.string.car_save), 16, 0xFFF472B6, true);
    save.setGravity(Gravity.CENTER);
    // A 48 dp minimum keeps the Save text a full-size touch target.
    save.setMinWidth(RouteStyle.dp(a, 48));
    save.setMinHeight(RouteStyle.dp(a, 48));
    save.setPadding(RouteStyle.dp(a, 8), 0, RouteStyle.dp(a, 8), 0);
    // Save only runs `onSave`; dismissing the sheet is left to that callback.
    save.setOnClickListener(x -> onSave.run());
    h.addView(save);
    return h;
  }

  /** Header above a scrollable body, wrapped in a RouteStyle sheet (returns its BottomSheetDialog). */
  public static BottomSheetDialog sheet(Activity a, View header, View body) {
    LinearLayout root = new LinearLayout(a);
    root.setOrientation(LinearLayout.VERTICAL);
    root.addView(header);
    ScrollView sc = new ScrollView(a);
    // Only the body scrolls, so the header and its Save action stay visible on long content.
    sc.addView(body);
    root.addView(sc);
    return RouteStyle.sheet(a, root);
  }

  public static LinearLayout body(Activity a) {
    LinearLayout b = new LinearLayout(a);
    b.setOrientation(LinearLayout.VERTICAL);
    int p = RouteStyle.dp(a, 16);
    b.setPadding(p, RouteStyle.dp(a, 4), p, p);
    return b;
  }

  // ---- Vehicle picker + number entry ----
  public static void showVehicleSetup(Activity a, Runnable onChanged) {
    String[] catalog = MyDriving.nativeVehiclePresets();
    // Integer division drops any trailing entries that do not form a complete 5-tuple.
    int count = catalog.length / 5;
    String current = car().optString("vehicle");
    // The holder is filled below, before `show()`, so any tile tap can already dismiss the dialog.
    final BottomSheetDialog[] dref = new BottomSheetDialog[1];
    LinearLayout body = body(a);
    for (int i = 0; i < count; i++) {
      String[] p = { catalog[i*5], catalog[i*5+1], catalog[i*5+2], catalog[i*5+3], catalog[i*5+4] };
      View tile = RouteStyle.tile(a, p[1] + "  " + p[2] + (p[0].equals(current) ? "  ✓" : ""), "",
          v -> { dref[0].dismiss(); showNumbers(a, p, onChanged); });
      // The first tile gets no top gap; the rest are spaced 8 dp apart.
      body.addView(tile, RouteStyle.below(a, i == 0 ? 0 : 8));
    }
    TextView title = RouteStyle.text(a, a.getString(R.string.car_setup_title), 18, 0xFFFFFFFF, true);
    title.setPadding(RouteStyle.dp(a, 16), RouteStyle.dp(a, 16), RouteStyle.dp(a, 16), RouteStyle.dp(a, 8));
    BottomSheetDialog d = sheet(a, title, body);
    dref[0] = d;
    d.show();
  }

  public static void showNumbers(Activity a, String[] p, Runnable onChanged) {
    boolean isEv = "ev".equals(p[0]);
    JSONObject cur = car();
    // For the currently saved vehicle the stored numbers are prefilled; for any other preset, the
    // catalog's efficiency and tank values are used.
    boolean same = p[0].equals(cur.optString("vehicle"));
    LinearLayout body = body(a);
    EditText mpgF  = field(a, body, isEv ? R.string.car_mi_per_kwh_label : R.string.car_mpg_label,
        num(same ? cur.optDouble("mpg") : Double.parseDouble(p[3])));
    EditText tankF = field(a, body, isEv ? R.string.car_battery_label : R.string.car_tank_label,
        num(same ? cur.optDouble("tank") : Double.parseDouble(p[4])));
    // Only an EV gets a price field, prefilled from `ev_price` or 0.17 when that is absent.
    EditText priceF = isEv ? field(a, body, R.string.car_ev_price_label, num(cur.optDouble("ev_price", 0.17))) : null;
    final BottomSheetDialog[] dref = new BottomSheetDialog[1];
    View header = editHeader(a, p[1] + " " + p[2], () -> {
      // An unparsable or out-of-range entry falls back to the preset's catalog value, not to the
      // previously stored one.
      MyDriving.nativeSetVehicle(p[0], parse(mpgF, Double.parseDouble(p[3])), parse(tankF, Double.parseDouble(p[4])));
      if (priceF != null) MyDriving.nativeSetEvPrice(parse(priceF, 0.17));
      dref[0].dismiss();
      if (onChanged != null) onChanged.run();
    });
    BottomSheetDialog d = sheet(a, header, body);
    dref[0] = d;
    d.show();
  }

  /** A labelled numeric row (label left · field right) on its own darker rounded "cell". */
  public static EditText field(Activity a, LinearLayout body, int labelRes, String value) {
    LinearLayout row = new LinearLayout(a);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Keeps each row at a comfortable 52 dp touch height for use with the numeric keypad.
    row.setMinimumHeight(RouteStyle.dp(a, 52));   // a comfortable touch row for the numeric keypad
    row.setPadding(RouteStyle.dp(a, 14), 0, RouteStyle.dp(a, 14), 0);
    row.setBackground(RouteStyle.rounded(a, 0xFF2B2933, 12));   // #2B2933 cell, no border
    TextView label = RouteStyle.text(a, a.getString(labelRes), 16, 0xFFFFFFFF, false);
    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    EditText f = new EditText(a);
    f.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
    f.setText(value);
    f.setTextColor(0xFFF472B6);
    f.setBackground(null);   // no per-field underline
    f.setGravity(Gravity.END);
    f.setMinWidth(RouteStyle.dp(a, 80));
    row.addView(f);
    // The gap is chosen from the child count, so the first row sits flush and each later row gets
    // 8 dp.
    body.addView(row, RouteStyle.below(a, body.getChildCount() == 0 ? 0 : 8));
    return f;
  }

  public static double parse(EditText f, double fallback) {
    try {
      // A comma is accepted as the decimal separator, so "7,5" parses as 7.5. Values outside the
      // open range 0–1000, such as "0" or "1200", return the fallback, as does non-numeric text.
      double v = Double.parseDouble(f.getText().toString().trim().replace(',', '.'));
      return (v > 0 && v < 1000) ? v : fallback;
    } catch (NumberFormatException e) { return fallback; }
  }

  // ---- Charge / fuel sheet: a slider, one button for "Charged/Filled up",
  //      Save in the header stores the slider value. ----
  public static void showFuel(Activity a, Runnable onChanged) {
    JSONObject car = car();
    LinearLayout body = body(a);
    // Empty-to-full slider in a tinted panel.
    LinearLayout panel = new LinearLayout(a);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(RouteStyle.dp(a, 14), RouteStyle.dp(a, 12), RouteStyle.dp(a, 14), RouteStyle.dp(a, 8));
    panel.setBackground(RouteStyle.rounded(a, 0xFF2B2933, 12));
    final TextView label = RouteStyle.text(a, "", 17, 0xFFFFFFFF, true);
    panel.addView(label);
    Slider slider = new Slider(a);
    slider.setValueFrom(0); slider.setValueTo(100); slider.setStepSize(5);
    slider.setValue(fuelPercent(car));
    ColorStateList accent = ColorStateList.valueOf(0xFFF472B6);
    slider.setThumbTintList(accent);
    slider.setTrackActiveTintList(accent);
    slider.setTrackInactiveTintList(ColorStateList.valueOf(0x66F472B6));
    slider.setHaloTintList(ColorStateList.valueOf(0x33F472B6));
    slider.setTickVisible(false);
    // The label is set once here and again on every slider change, so it always shows the current
    // percentage.
    Runnable update = () -> label.setText(a.getString(R.string.car_empty_full, (int) slider.getValue()));
    update.run();
    slider.addOnChangeListener((s, v, fromUser) -> update.run());
    panel.addView(slider);
    body.addView(panel);
    final BottomSheetDialog[] dref = new BottomSheetDialog[1];
    // Action button at the bottom sets a full tank / charge.
    body.addView(RouteStyle.primaryButton(a, a.getString(isEv(car) ? R.string.car_charged_up : R.string.car_filled_up),
        v -> { MyDriving.nativeSetFuel(1.0); dref[0].dismiss(); if (onChanged != null) onChanged.run(); }),
        RouteStyle.below(a, 16));
    // Two write paths exist. The bottom button always stores 1.0, while header Save stores the
    // slider percentage as a fraction, e.g. 45 becomes 0.45.
    View header = editHeader(a, a.getString(isEv(car) ? R.string.car_charge_title : R.string.car_fuel_title), () -> {
      MyDriving.nativeSetFuel(slider.getValue() / 100.0);
      dref[0].dismiss();
      if (onChanged != null) onChanged.run();
    });
    BottomSheetDialog d = sheet(a, header, body);
    dref[0] = d;
    d.show();
  }
}
