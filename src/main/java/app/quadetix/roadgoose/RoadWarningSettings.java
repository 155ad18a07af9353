/*
 * Builds the road-warnings settings sheet in a scrolling dialog and keeps it in step with the
 * warning engine in RoadWarnings. show creates the dialog once, and fill clears the column and
 * rebuilds every row from values read back from the engine. Each change handler writes the new
 * value to the engine and then calls fill again, so no setting is cached in this class. askHeight,
 * parseHeightCm and the format helpers handle vehicle height in feet or meters, and toggleRow, row
 * and header are the shared view builders.
 */
package app.quadetix.roadgoose;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.quadetix.R;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.sdk.settings.UnitLocale;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Date;
import java.util.Locale;

/**
 * Road-warnings settings sheet: preset quick-pick, wildlife mode, cell carrier, RV mode with the
 * vehicle height, one switch per kind, hidden spots with undo, and source credits.
 */
public abstract class RoadWarningSettings
{
  /**
   * The root column is wrapped in a ScrollView so a long list of kinds and spots can scroll. Done
   * has no listener and only closes the dialog, because every change is applied as soon as it is
   * made.
   */
  public static void show(Activity host)
  {
    final float dp = host.getResources().getDisplayMetrics().density;
    LinearLayout root = new LinearLayout(host);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = Math.round(8f * dp);
    root.setPadding(Math.round(24f * dp), pad, Math.round(24f * dp), pad);

    ScrollView scroll = new ScrollView(host);
    scroll.addView(root);

    AlertDialog dialog = new MaterialAlertDialogBuilder(host)
        .setTitle(R.string.warn_settings_title)
        .setView(scroll)
        .setPositiveButton(R.string.done, null)
        .create();

    // Filling before show means the dialog opens already populated; later rebuilds reuse the same
    // root and dialog.
    fill(host, root, dialog);
    dialog.show();
  }

  public static void fill(Activity host, LinearLayout root, AlertDialog dialog)
  {
    // Clearing first is what makes fill safe to call again and again; without it each rebuild
    // would append a second copy of the sheet.
    root.removeAllViews();

    int preset = RoadWarnings.nativeCurrentPreset();
    int[] presetName = {R.string.warn_preset_essential, R.string.warn_preset_everything, R.string.warn_preset_quiet};
    int[] presetText = {R.string.warn_preset_essential_text, R.string.warn_preset_everything_text, R.string.warn_preset_quiet_text};
    // A negative preset means the current settings match no preset and shows the custom label; 0
    // to 2 index the parallel name and text arrays, so preset 1 shows the "everything" name.
    TextView presetRow = row(host, host.getString(R.string.warn_preset),
        host.getString(preset >= 0 ? presetName[preset] : R.string.warn_preset_custom));
    presetRow.setOnClickListener(v -> {
      CharSequence[] items = new CharSequence[3];
      for (int i = 0; i < 3; i++)
        items[i] = host.getString(presetName[i]) + "\n" + host.getString(presetText[i]);
      new MaterialAlertDialogBuilder(host)
          .setTitle(R.string.warn_preset)
          .setSingleChoiceItems(items, preset, (d, which) -> {
            // which is the list position, which follows the order of presetName.
            RoadWarnings.nativeApplyPreset(which);
            d.dismiss();
            // Rebuilding shows the new preset label along with every kind switch the preset
            // changed.
            fill(host, root, dialog);
          })
          .show();
    });
    root.addView(presetRow);

    TextView calm = row(host, host.getString(R.string.warn_calm_note), null);
    calm.setAlpha(0.7f);
    calm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    root.addView(calm);

    int[] wmodeName = {R.string.warn_wildlife_off, R.string.warn_wildlife_rut, R.string.warn_wildlife_always};
    final int wmode = RoadWarnings.nativeGetWildlifeMode();
    // The mode is used directly as an index, so the engine must return 0, 1 or 2 (off, rut,
    // always).
    TextView wmodeRow = row(host, host.getString(R.string.warn_wildlife_mode), host.getString(wmodeName[wmode]));
    wmodeRow.setOnClickListener(v -> {
      CharSequence[] items = {host.getString(wmodeName[0]), host.getString(wmodeName[1]), host.getString(wmodeName[2])};
      new MaterialAlertDialogBuilder(host)
          .setTitle(R.string.warn_wildlife_mode)
          .setSingleChoiceItems(items, wmode, (d, which) -> {
            RoadWarnings.nativeSetWildlifeMode(which);
            d.dismiss();
            fill(host, root, dialog);
          })
          .show();
    });
    root.addView(wmodeRow);

    // Carrier: detected from the SIM unless picked by hand.
    {
      int carrier = RoadWarnings.nativeGetCellCarrier();
      // A negative carrier means any carrier; otherwise it indexes carrierNames. A carrier that
      // was not picked by hand is wrapped in the auto label.
      String label = host.getString(carrier < 0 ? R.string.warn_carrier_any : carrierNames()[carrier]);
      if (carrier >= 0 && !RoadWarnings.nativeIsCellCarrierManual())
        label = host.getString(R.string.warn_carrier_auto, label);
      TextView row = row(host, host.getString(R.string.warn_carrier), label);
      row.setOnClickListener(v -> {
        int[] names = carrierNames();
        // The list is one longer than carrierNames because position 0 is "follow SIM". For
        // example, which 2 stores carrier 1, the second name in carrierNames.
        CharSequence[] items = new CharSequence[names.length + 1];
        items[0] = host.getString(R.string.warn_carrier_follow_sim);
        for (int i = 0; i < names.length; i++) items[i + 1] = host.getString(names[i]);
        new MaterialAlertDialogBuilder(host)
            .setTitle(R.string.warn_carrier)
            .setItems(items, (d, which) -> {
              if (which == 0)
              {
                RoadWarnings.nativeSetCellCarrier(-1, false);  // hand control back to the SIM
                CellCarrier.detect(host);
              }
              else RoadWarnings.nativeSetCellCarrier(which - 1, true);
              fill(host, root, dialog);
            })
            .show();
      });
      root.addView(row);
    }

    // RV mode: when on, the vehicle height row is shown.
    boolean rv = RoadWarnings.nativeGetRvMode();
    // The listener rebuilds the sheet so the height row appears or disappears with the switch.
    root.addView(toggle(host, R.string.warn_rv_mode, R.string.warn_rv_mode_text, rv, on -> {
      RoadWarnings.nativeSetRvMode(on);
      // No height yet: ask for it right away.
      if (on && RoadWarnings.nativeGetVehicleHeightCm() == 0)
        askHeight(host, () -> fill(host, root, dialog));
      else
        fill(host, root, dialog);
    }));
    if (rv)
    {
      // Zero means no height has been stored yet.
      int cm = RoadWarnings.nativeGetVehicleHeightCm();
      TextView heightRow = row(host, host.getString(R.string.warn_vehicle_height),
          cm == 0 ? host.getString(R.string.warn_vehicle_height_unset) : formatHeight(cm));
      heightRow.setOnClickListener(v -> askHeight(host, () -> fill(host, root, dialog)));
      root.addView(heightRow);
    }

    root.addView(header(host, R.string.warn_kinds_header));
    for (String kind : RoadWarnings.ALL_KINDS)
    {
      // The snooze time is in seconds, hence the multiply by 1000 for Date. Zero or less means not
      // snoozed, so the paused-until line is left out. The time follows the device's 12/24-hour
      // setting.
      long until = RoadWarnings.nativeSnoozedUntil(kind);
      String secondary = until > 0
          ? host.getString(R.string.warn_paused_until,
              DateFormat.getTimeFormat(host).format(new Date(until * 1000)))
          : null;
      MaterialSwitchRow entry = toggleRow(host, host.getString(RoadWarningCard.kindName(kind)),
          secondary, RoadWarnings.nativeIsKindOn(kind), on -> {
            RoadWarnings.nativeSetKindOn(kind, on);
            // Turning a kind on drops any pending snooze
            if (on) RoadWarnings.nativeUnsnooze(kind);
            fill(host, root, dialog);  // re-render: snooze note appears/disappears
          });
      root.addView(entry.view);
    }

    RoadWarnings.Spot[] spots = RoadWarnings.spots();
    root.addView(header(host, R.string.warn_spots_header));
    if (spots.length == 0)
      root.addView(row(host, host.getString(R.string.warn_spots_none), null));
    for (RoadWarnings.Spot s : spots)
    {
      TextView r = row(host, s.label, host.getString(R.string.warn_spot_undo));
      r.setOnClickListener(v -> {
        // The hidden spot is identified by kind, lat and lon; the rebuild then drops its row.
        RoadWarnings.nativeUnhideSpot(s.kind, s.lat, s.lon);
        fill(host, root, dialog);
      });
      root.addView(r);
    }
    // Source credits from the engine.
    String[] attributions = RoadWarnings.nativeGetAttribution();
    // The credits header is added only when the engine returns at least one line.
    if (attributions.length > 0)
    {
      root.addView(header(host, R.string.warn_credits_header));
      for (String line : attributions)
      {
        TextView r = row(host, line, null);
        r.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        r.setAlpha(0.7f);
        root.addView(r);
      }
    }
  }

  /**
   * The array positions are the carrier indices stored in the engine, so reordering this list
   * changes what every saved carrier value means.
   */
  public static int[] carrierNames()
  {
    return new int[]{R.string.warn_carrier_att, R.string.warn_carrier_verizon, R.string.warn_carrier_tmobile,
        R.string.warn_carrier_uscellular};
  }

  /** Vehicle height ask: the hint and the parse follow the global units setting; Save is only
      enabled for a height between 1.5 and 6 m. */
  public static void askHeight(Activity host, Runnable onDone)
  {
    // Units code 1 means feet and inches; any other value is treated as meters.
    boolean ft = UnitLocale.getUnits() == 1;
    final EditText input = new EditText(host);
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    input.setHint(ft ? R.string.warn_vehicle_height_placeholder_ft : R.string.warn_vehicle_height_placeholder_m);
    int cm0 = RoadWarnings.nativeGetVehicleHeightCm();
    // The current height is prefilled in the same units the parser expects. Locale.US forces a dot
    // as the decimal mark.
    if (cm0 > 0)
      input.setText(ft ? formatFeet(cm0) : String.format(Locale.US, "%.2f", cm0 / 100.0));
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(host)
        .setTitle(R.string.warn_vehicle_height)
        .setMessage(ft ? R.string.warn_vehicle_height_hint_ft : R.string.warn_vehicle_height_hint_m)
        .setView(input)
        .setPositiveButton(R.string.save, (d, which) -> {
          // Unparseable input leaves the stored height unchanged, but onDone still runs.
          int cm = parseHeightCm(input.getText().toString(), ft);
          if (cm > 0)
            RoadWarnings.nativeSetVehicleHeightCm(cm);
          // Save, Cancel and a back-press or outside-touch cancel all run onDone, so the sheet is
          // always rebuilt. The RV switch relies on this to redraw after asking for a height.
          onDone.run();
        })
        .setNegativeButton(R.string.cancel, (d, which) -> onDone.run())
        .setOnCancelListener(d -> onDone.run());
    AlertDialog d = builder.show();
    // getButton returns the button only after the dialog is shown, so this must come after
    // builder.show. Save starts enabled only if the prefilled text already parses.
    Button save = d.getButton(AlertDialog.BUTTON_POSITIVE);
    save.setEnabled(parseHeightCm(input.getText().toString(), ft) > 0);
    input.addTextChangedListener(new TextWatcher()
    {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) {}
      public void afterTextChanged(Editable e)
      {
        save.setEnabled(parseHeightCm(e.toString(), ft) > 0);
      }
    });
  }

  /** Accepts "13'6\"" / "13 6" / "13'" (feet+inches) or "4.11" / "4,11" (meters, no unit),
      whichever the global units setting implies. Returns centimeters, or 0 when unparseable or
      out of range — never throws. */
  public static int parseHeightCm(String raw, boolean ft)
  {
    // Prime and double-prime marks are turned into ASCII ' and " so either style of typing parses
    // the same way.
    String s = raw.trim().replace('′', '\'').replace('″', '"');
    try
    {
      double cm;
      if (ft)
      {
        // Accept "13'6\"" / "13' 6\"" / "13 6" / "13" — capture the numbers, not the marks.
        String[] parts = s.replaceAll("[^0-9.]+", " ").trim().split(" ");
        // Example: "13'6\"" becomes "13 6", giving 13*12 + 6 = 162 in, then 411.48 cm, which
        // rounds to 411. An empty string parses as "" and throws, so it returns 0.
        double totalIn = Double.parseDouble(parts[0]) * 12.0
            + (parts.length > 1 ? Double.parseDouble(parts[1]) : 0.0);
        cm = totalIn * 2.54;
      }
      else cm = 100.0 * Double.parseDouble(s.replace(',', '.').replaceAll("[^0-9.]", ""));
      // Keep only plausible vehicle heights.
      if (cm <= 150 || cm >= 600) return 0;
      return (int) Math.round(cm);
    }
    catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
    {
      // Each parse failure collapses to 0, which callers treat as invalid.
      return 0;
    }
  }

  public static String formatHeight(int cm)
  {
    if (UnitLocale.getUnits() == 1)
      return formatFeet(cm);
    // Uses the device locale, so the decimal mark may be a comma; parseHeightCm accepts either
    // mark.
    return String.format(Locale.getDefault(), "%.2f m", cm / 100.0);
  }

  public static String formatFeet(int cm)
  {
    // Example: 411 cm / 2.54 = 161.81, which rounds to 162 in and prints as 13′6″. That matches
    // the parser's example, so the text round-trips.
    int totalIn = (int) Math.round(cm / 2.54);
    return (totalIn / 12) + "′" + (totalIn % 12) + "″";
  }

  /** A switch row with a one-line description. */
  public static LinearLayout toggle(Activity host, int title, int text, boolean checked,
                                    OnToggle apply)
  {
    // Callers that only need the layout get the view from the wrapper.
    return toggleRow(host, host.getString(title), host.getString(text), checked, apply).view;
  }

  public static MaterialSwitchRow toggleRow(Activity host, String main, String secondary,
                                            boolean checked, OnToggle apply)
  {
    final float dp = host.getResources().getDisplayMetrics().density;
    LinearLayout row = new LinearLayout(host);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    int pad = Math.round(8f * dp);
    row.setPadding(0, pad, 0, pad);

    LinearLayout col = new LinearLayout(host);
    col.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(host);
    title.setText(main);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    col.addView(title);
    if (secondary != null)
    {
      TextView line = new TextView(host);
      line.setText(secondary);
      line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      line.setAlpha(0.7f);
      col.addView(line);
    }
    // Zero width with weight 1 lets the text column take the remaining width and keeps the switch
    // at the right edge.
    row.addView(col, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    MaterialSwitch sw = new MaterialSwitch(host);
    sw.setChecked(checked);
    // The listener is attached after setChecked, so setting the initial state does not call apply
    // and start a rebuild loop.
    sw.setOnCheckedChangeListener((b, on) -> apply.onToggle(on));
    row.addView(sw);
    return new MaterialSwitchRow(row);
  }

  /** The layout of a switch row built by toggleRow. */
  public static final class MaterialSwitchRow
  {
    public final LinearLayout view;
    public MaterialSwitchRow(LinearLayout view) { this.view = view; }
  }

  public static TextView header(Activity host, int text)
  {
    final float dp = host.getResources().getDisplayMetrics().density;
    TextView h = new TextView(host);
    h.setText(text);
    h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    h.setAllCaps(true);
    h.setAlpha(0.7f);
    h.setPadding(0, Math.round(16f * dp), 0, Math.round(4f * dp));
    return h;
  }

  public static TextView row(Activity host, String label, String detail)
  {
    final float dp = host.getResources().getDisplayMetrics().density;
    TextView r = new TextView(host);
    // The detail goes on the same line after a middle dot; a null detail shows only the label.
    r.setText(detail != null ? label + "  ·  " + detail : label);
    r.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    int pad = Math.round(10f * dp);
    r.setPadding(0, pad, 0, pad);
    // A 44dp minimum height gives every tappable row a full touch target.
    r.setMinHeight(Math.round(44f * dp));
    return r;
  }

  /**
   * Receives the switch's new checked state.
   */
  public interface OnToggle { void onToggle(boolean on); }
}
