/*
 * Builds the bike settings screen by appending views to a caller's vertical LinearLayout in a
 * fixed order: section headers, a three-way route picker, switch rows, a units row and a footer.
 * addTo drives the whole build, and the small static builders (row, block, header, text, sub, dp)
 * produce padded views sized in density pixels. switchRow connects a MaterialSwitch to a
 * caller-supplied Consumer. Each control starts from BikeMode's current value, so the screen keeps
 * no state of its own.
 */
package app.quadetix.roadgoose.bike;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.quadetix.R;
import app.quadetix.sdk.bike.BikeMode;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * The bike settings surface: quiet routes, bike climbs, the ride HUD
 * toggles, and the Android advisory.
 * Every setting is written to BikeMode the moment it changes.
 */
public abstract class BikeSettingsSection
{
  /**
   * Views are appended after whatever the layout already holds, so calling this twice adds a
   * second full set.
   */
  public static void addTo(@NonNull LinearLayout screen)
  {
    var context = screen.getContext();
    screen.addView(header(context, R.string.bike_settings_title));

    var quiet = block(context);
    quiet.addView(text(context, context.getString(R.string.bike_quiet_title), 16, true));
    quiet.addView(sub(context, R.string.bike_quiet_sub));
    // Three-way route preference as a segmented picker.
    var group = new MaterialButtonToggleGroup(context);
    group.setSingleSelection(true);
    // Required selection means tapping the checked button cannot clear it, so the route preference
    // is never left unset.
    group.setSelectionRequired(true);
    int[] values = {0, 1, 2};
    int[] titles = {
        R.string.bike_route_prefs_fastest,
        R.string.bike_route_prefs_balanced,
        R.string.bike_quiet_quietest };
    // Holds the generated view id for each button index so the listener can map a checkedId back
    // to values[i].
    var buttonIds = new int[values.length];
    for (int i = 0; i < values.length; ++i)
    {
      var button = new MaterialButton(context, null,
                                      com.google.android.material.R.attr.materialButtonOutlinedStyle);
      // The toggle group selects buttons by view id, so each button needs a unique id before
      // check() can address it.
      button.setId(View.generateViewId());
      button.setText(titles[i]);
      button.setAllCaps(false);
      buttonIds[i] = button.getId();
      // Zero width with weight 1 splits the group's width equally across the three buttons.
      group.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    // A stored preference beyond the known values snaps to the nearest
    // offered one instead of leaving the picker unchecked.
    int startIndex = Math.max(0, Math.min(values.length - 1, BikeMode.getQuietness()));
    // A stored 5 clamps to index 2, and a stored -1 clamps to index 0. The button is checked
    // before the listener is attached, so this initial selection does not write back to BikeMode.
    group.check(buttonIds[startIndex]);
    // A selection change reports the old button as unchecked and the new one as checked, and only
    // the checked event is written.
    group.addOnButtonCheckedListener((checkedGroup, checkedId, isChecked) -> {
      if (!isChecked)
        return;
      for (int i = 0; i < buttonIds.length; ++i)
        if (buttonIds[i] == checkedId)
          BikeMode.setQuietness(values[i]);
    });
    var groupLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
    groupLp.topMargin = dp(context, 6);
    quiet.addView(group, groupLp);
    screen.addView(quiet);

    // This switch sits under the quiet-routes block and before the ride header, so it belongs to
    // the first section.
    screen.addView(switchRow(
        context, R.string.bike_avoid_climbs, R.string.bike_avoid_climbs_sub,
        BikeMode.getAvoidClimbs(),
        checked -> BikeMode.setAvoidClimbs(checked)));

    screen.addView(header(context, R.string.bike_settings_ride));
    screen.addView(switchRow(
        context, R.string.bike_wind_setting, R.string.bike_wind_setting_sub,
        BikeMode.getWind(),
        checked -> BikeMode.setWind(checked)));
    screen.addView(switchRow(
        context, R.string.bike_dark_setting, R.string.bike_dark_setting_sub,
        BikeMode.getBeforeDark(),
        checked -> BikeMode.setBeforeDark(checked)));

    var units = row(context);
    // The weighted label takes the spare width, which pushes the phone-units text to the right
    // edge.
    units.addView(text(context, context.getString(R.string.bike_units), 16, false),
                  new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    units.addView(text(context, context.getString(R.string.bike_units_phone), 14, false));
    screen.addView(units);

    var footer = sub(context, R.string.bike_settings_footer_android);
    footer.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 24));
    screen.addView(footer);
  }

  @NonNull
  public static View switchRow(@NonNull Context context, int title, int subtitle, boolean checked,
                               @NonNull Consumer<Boolean> onChanged)
  {
    var rowView = row(context);
    var labels = new LinearLayout(context);
    labels.setOrientation(LinearLayout.VERTICAL);
    labels.addView(text(context, context.getString(title), 16, false));
    labels.addView(sub(context, subtitle));
    rowView.addView(labels, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    var toggle = new MaterialSwitch(context);
    // The switch is seeded before its listener exists, so the starting value never calls
    // onChanged.
    toggle.setChecked(checked);
    // Screen readers announce the switch by its setting title, because the switch itself has no
    // visible text.
    toggle.setContentDescription(context.getString(title));
    toggle.setOnCheckedChangeListener((button, isChecked) -> onChanged.accept(isChecked));
    rowView.addView(toggle);
    // A tap anywhere on the row flips the switch, and that fires the same listener as a direct tap
    // on the switch.
    rowView.setOnClickListener(v -> toggle.toggle());
    return rowView;
  }

  @NonNull
  public static LinearLayout row(@NonNull Context context)
  {
    var rowView = new LinearLayout(context);
    rowView.setGravity(Gravity.CENTER_VERTICAL);
    rowView.setMinimumHeight(dp(context, 56));
    rowView.setPadding(dp(context, 16), dp(context, 6), dp(context, 8), dp(context, 6));
    return rowView;
  }

  @NonNull
  public static LinearLayout block(@NonNull Context context)
  {
    var block = new LinearLayout(context);
    block.setOrientation(LinearLayout.VERTICAL);
    block.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
    return block;
  }

  @NonNull
  public static TextView header(@NonNull Context context, int title)
  {
    // The title is upper-cased with the device locale, so locale-specific casing rules apply.
    var header = text(context, context.getString(title).toUpperCase(Locale.getDefault()), 12, true);
    header.setPadding(dp(context, 16), dp(context, 20), dp(context, 16), dp(context, 4));
    header.setAccessibilityHeading(true);
    return header;
  }

  @NonNull
  public static TextView text(@NonNull Context context, @NonNull String value, float sizeSp, boolean bold)
  {
    var view = new TextView(context);
    view.setText(value);
    // SP units make the text follow the user's font-scale setting.
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    if (bold)
      view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  @NonNull
  public static TextView sub(@NonNull Context context, int stringRes)
  {
    var view = text(context, context.getString(stringRes), 13, false);
    // Lower alpha dims secondary text relative to titles without choosing a separate colour.
    view.setAlpha(0.7f);
    return view;
  }

  public static int dp(@NonNull Context context, float dp)
  {
    // At a density of 2.75, a value of 16 dp gives 44 pixels, and a value of 6 dp gives 16.5,
    // which rounds to 17.
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }
}
