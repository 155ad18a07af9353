/*
 * Builds the layers bottom sheet in code and keeps it in step with layer state held outside the
 * fragment: presets, Bike mode, safety layers, map layers and the elevation readout. onCreateView
 * creates the fixed skeleton once and stores the section containers in fields. render() then
 * empties and refills each container from live state, so every rebuild shows current values rather
 * than a cached copy. Each tap writes the new state first, then calls onLayersChanged to refresh
 * the host map screen, then re-renders. Flows that end in a dialog re-render only if the fragment
 * is still attached, because onLayersChanged needs its context, activity and view.
 */
package app.quadetix.ux4;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.quadetix.R;
import app.quadetix.maplayer.ImageryPrivacyDialog;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.roadgoose.WildlifeUi;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.util.PowerManagment;

import com.google.android.material.chip.ChipGroup;

import java.util.List;

/**
 * ux4 layers sheet. Sections, top to bottom:
 *   1) Preset chips (Clean / Driving / Bike / Everything)
 *   2) Riding rows — only while Bike mode is on
 *   3) Safety toggles — ALPR/cameras/road/radar/traffic (on/off) + wildlife
 *      (tap the row for Auto/On/Off)
 *   4) Map chips (Earth view, Satellite, Gas prices, Outdoors, Contours,
 *      Subway, 3D)
 *   5) On screen — the elevation readout
 */
public class LayersSheetFragment extends Ux4Sheet
{
  /** Labels of the rows in this sheet that can be searched for. */
  public static final int[] SEARCHABLE_LABELS = {R.string.ux4_layer_alpr, R.string.ux4_layer_cameras,
      R.string.ux4_layer_wildlife, R.string.ux4_layer_road, R.string.ux4_layer_radar, R.string.ux4_layer_traffic,
      R.string.ux4_map_satellite, R.string.ux4_map_outdoors, R.string.ux4_map_contours, R.string.ux4_map_subway,
      R.string.ux4_map_3d, R.string.elevation_readout};

  /**
   * Section containers and the Custom badge are created in onCreateView, so no render method may
   * run before it.
   */
  public TextView mCustom;
  public ChipGroup mMapChips;
  public LinearLayout mOnScreen;
  public LinearLayout mPresets;
  public LinearLayout mRiding;
  public LinearLayout mSafety;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                           @Nullable Bundle savedInstanceState)
  {
    // Runs first and needs only the context; the onboarding dialog does not depend on the views
    // built below.
    showIntroOnce();
    LinearLayout root = new LinearLayout(requireContext());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(12), dp(20), dp(24));
    padForNavigationBar(root);

    LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(40), dp(5));
    handleLp.gravity = Gravity.CENTER_HORIZONTAL;
    root.addView(handle(), handleLp);

    // Title row: "Layers" + a "Custom" badge when the layer state
    // doesn't match any preset.
    LinearLayout titleRow = new LinearLayout(requireContext());
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = new TextView(requireContext());
    title.setText(R.string.ux4_layers_title);
    title.setTextColor(color(R.color.ux4_text));
    title.setTextSize(24);
    title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    // TalkBack treats this as the panel's header.
    title.setAccessibilityHeading(true);
    // Zero width with weight 1 gives the title all spare width, which pushes the Custom badge to
    // the row's end.
    titleRow.addView(title, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    mCustom = new TextView(requireContext());
    mCustom.setText(R.string.ux4_layers_custom);
    mCustom.setTextColor(color(R.color.ux4_text_dim));
    mCustom.setTextSize(13);
    mCustom.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    // Stays hidden until renderPresets finds that the layer state matches no preset.
    mCustom.setVisibility(View.GONE);
    titleRow.addView(mCustom);
    root.addView(titleRow, margins(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));

    // The body scrolls so the lower sections stay reachable on small screens.
    ScrollView scroll = new ScrollView(requireContext());
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    LinearLayout body = new LinearLayout(requireContext());
    body.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 gives the scroll view whatever height remains below the handle and
    // the title row.
    root.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // Presets at the top.
    mPresets = new LinearLayout(requireContext());
    mPresets.setOrientation(LinearLayout.VERTICAL);
    body.addView(mPresets, margins(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 16, 0, 0));

    // Riding — filled only while in Bike mode, empty otherwise.
    mRiding = new LinearLayout(requireContext());
    mRiding.setOrientation(LinearLayout.VERTICAL);
    // Added without margins; renderRiding adds its own spaced group title, so an empty container
    // takes no visible space.
    body.addView(mRiding);

    body.addView(groupTitle(getString(R.string.ux4_layers_safety)),
        margins(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 0, 20, 0, 6));
    mSafety = new LinearLayout(requireContext());
    mSafety.setOrientation(LinearLayout.VERTICAL);
    body.addView(mSafety);

    body.addView(groupTitle(getString(R.string.ux4_layers_map)),
        margins(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 0, 20, 0, 10));
    mMapChips = new ChipGroup(requireContext());
    mMapChips.setChipSpacingHorizontal(dp(8));
    mMapChips.setChipSpacingVertical(dp(8));
    body.addView(mMapChips);

    // On screen — display affordances that aren't data layers, such as
    // the elevation readout.
    body.addView(groupTitle(getString(R.string.ux4_layers_on_screen)),
        margins(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 0, 20, 0, 6));
    mOnScreen = new LinearLayout(requireContext());
    mOnScreen.setOrientation(LinearLayout.VERTICAL);
    body.addView(mOnScreen);

    // First fill of every section; all the containers above must exist before this call.
    render();
    return root;
  }

  // ============================================================
  // render — every section reads the current layer state each time it
  // is drawn; every toggle calls render().
  // ============================================================

  /** One-time onboarding dialog; not shown while navigating. */
  private void showIntroOnce()
  {
    android.content.SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(requireContext());
    // The flag is written only by the positive button, so closing the dialog any other way shows
    // it again the next time the sheet opens.
    if (prefs.getBoolean("rg_layers_intro_seen", false))
      return;
    // Returning here leaves the flag unset, so the intro waits for a later opening outside
    // navigation.
    if (RoutingController.get().isNavigating())
      return;

    new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
        .setTitle(R.string.layers_intro_title)
        .setMessage(R.string.layers_intro_text)
        .setPositiveButton(R.string.gaggle_intro_ok,
            (dialog, which)
                -> prefs.edit().putBoolean("rg_layers_intro_seen", true).apply())
        .show();
  }

  /** LayoutParams with margins given in dp. */
  public final LinearLayout.LayoutParams margins(int w, int h, int left, int top,
                                                 int right, int bottom)
  {
    // Only the margins are converted from dp; w and h pass through unchanged, so they must be
    // pixel sizes or MATCH_PARENT/WRAP_CONTENT.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
    lp.setMargins(dp(left), dp(top), dp(right), dp(bottom));
    return lp;
  }

  /**
   * Rebuilds all five sections in their on-screen order; each method clears its container first,
   * so repeated calls never duplicate rows.
   */
  private void render()
  {
    renderPresets();
    renderRiding();
    renderSafety();
    renderMapChips();
    renderOnScreen();
  }

  public final void renderPresets()
  {
    // active is null when the current layer state matches no preset; that null also shows the
    // Custom badge at the end of this method.
    mPresets.removeAllViews();
    LayersPresets.Preset active = LayersPresets.current(requireContext());
    // titles and subs are indexed by position in Preset.values(), so they must follow the enum's
    // declaration order and hold at least as many entries as there are presets.
    int[] titles = {R.string.ux4_layers_clean, R.string.ux4_layers_driving,
                    R.string.bike_preset,
                    R.string.ux4_layers_everything};
    int[] subs = {R.string.ux4_layers_clean_sub, R.string.ux4_layers_driving_sub,
                  R.string.bike_preset_sub,
                  R.string.ux4_layers_everything_sub};
    LayersPresets.Preset[] presets = LayersPresets.Preset.values();
    // Pack into rows of 2 — each chip carries a title and a subtitle.
    ViewGroup row = null;
    for (int i = 0; i < presets.length; i++)
    {
      // Even indices open a new row. With four presets, i=0 and i=2 create rows and i=1 and i=3
      // join them; only the second row gets the 10 dp top gap. row is set on i=0, before any chip
      // is added.
      if ((i % 2) == 0)
      {
        row = new LinearLayout(requireContext());
        mPresets.addView(row, margins(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            0, i == 0 ? 0 : 10, 0, 0));
      }
      final LayersPresets.Preset p = presets[i];
      final int ti = i;
      boolean on = (p == active);
      LinearLayout chip = new LinearLayout(requireContext());
      chip.setOrientation(LinearLayout.VERTICAL);
      chip.setGravity(Gravity.CENTER_VERTICAL);
      chip.setPadding(dp(12), dp(8), dp(12), dp(8));
      // The active chip gets the primary fill and a contrasting ring; inactive chips use the tile
      // colour for both fill and stroke, so the stroke blends in.
      GradientDrawable gd = rounded(color(on ? R.color.ux4_primary : R.color.ux4_tile),
                                    dp(16));
      gd.setStroke(dp(2),
                   color(on ? R.color.ux4_primary_ring : R.color.ux4_tile));
      chip.setBackground(gd);
      chip.setClickable(true);
      chip.setFocusable(true);
      // The selected flag lets TalkBack announce "selected" on top of the ring.
      chip.setSelected(on);
      chip.setContentDescription(getString(titles[ti]) + ", " + getString(subs[ti]));
      TextView t = new TextView(requireContext());
      t.setText(titles[ti]);
      t.setTextColor(color(R.color.ux4_text));
      t.setTextSize(16);
      t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      if (p == LayersPresets.Preset.BIKE)
      {
        // Cyclist icon left of the label.
        t.setCompoundDrawablesRelativeWithIntrinsicBounds(
            app.quadetix.R.drawable.ic_bike_mode, 0, 0, 0);
        t.setCompoundDrawablePadding(dp(6));
      }
      chip.addView(t);
      TextView s = new TextView(requireContext());
      s.setText(subs[ti]);
      s.setTextColor(0xFFD8D3EA);
      s.setTextSize(11);
      // Redundant with the chip's combined contentDescription.
      s.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      chip.addView(s);
      chip.setOnClickListener(v -> {
        // Capture Bike mode before apply() so a change can be announced.
        final boolean wasBike = app.quadetix.sdk.bike.BikeMode.isOn();
        LayersPresets.apply(requireContext(), p);
        final boolean nowBike = app.quadetix.sdk.bike.BikeMode.isOn();
        if (nowBike != wasBike)
        {
          android.widget.Toast.makeText(requireContext(),
              nowBike ? R.string.bike_mode_on : R.string.bike_mode_off
              , android.widget.Toast.LENGTH_SHORT).show();
        }
        // Passes TRAFFIC, so onLayersChanged refreshes the map screen but skips the Outdoors theme
        // restart and the contours hint.
        onLayersChanged(Mode.TRAFFIC);
        // A full re-render is needed, since a preset can change Bike mode and so add or remove the
        // riding section.
        render();
      });
      ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
          0, dp(68), 1);
      // Odd positions are the right-hand chip of a pair; the gap goes on its start so both chips
      // keep equal weight.
      if (ti % 2 == 1)
        lp.setMarginStart(dp(10));
      row.addView(chip, lp);
    }
    mCustom.setVisibility(active == null ? View.VISIBLE : View.GONE);
  }

  public final void renderRiding()
  {
    // The riding group is only drawn while Bike mode is on.
    mRiding.removeAllViews();
    // Returning after the clear leaves the container empty and zero-height.
    if (!app.quadetix.sdk.bike.BikeMode.isOn())
      return;
    mRiding.addView(groupTitle(getString(R.string.bike_layers_section)),
        margins(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 0, 20, 0, 6));
    // Paths row — always shown on while Bike mode is on; tapping it turns
    // Bike mode off.
    ridingRow(R.string.bike_layer_paths, R.string.bike_layer_paths_sub,
        0xFF7F7DF2, true,
        clicked -> {
          // Turning Bike mode off makes the render() below drop this whole section, Paths row
          // included.
          app.quadetix.sdk.bike.BikeMode.setOn(false, true);
          android.widget.Toast.makeText(requireContext(),
              R.string.bike_mode_off, android.widget.Toast.LENGTH_SHORT).show();
          onLayersChanged(null);
          render();
        });
    // Wind only flips a Bike mode setting and re-renders; it does not call onLayersChanged.
    ridingRow(R.string.bike_layer_wind, R.string.bike_layer_wind_sub,
        0xFF5FC6E0, app.quadetix.sdk.bike.BikeMode.getWind(),
        clicked -> {
          app.quadetix.sdk.bike.BikeMode.setWind(
              !app.quadetix.sdk.bike.BikeMode.getWind());
          render();
        });
    // Footnote about the layers hidden while riding.
    TextView hint = new TextView(requireContext());
    hint.setText(R.string.bike_layers_hidden);
    hint.setTextColor(color(R.color.ux4_text_dim));
    hint.setTextSize(12);
    mRiding.addView(hint,
        margins(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 4, 6, 4, 0));
  }

  /** A ride-layer row: colour dot, title + dim subtitle, Material3 switch.
   * The same listener handles taps on the switch and on the row. */
  public final void ridingRow(int title, int sub, int dot, boolean on,
                              View.OnClickListener onToggle)
  {
    // Appends straight to mRiding, so it is only meaningful while renderRiding is filling that
    // container.
    android.content.Context ctx = requireContext();
    LinearLayout r = new LinearLayout(ctx);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setMinimumHeight(dp(56));
    r.setPadding(dp(4), 0, dp(4), 0);
    View d = new View(ctx);
    d.setBackground(rounded(dot, dp(6)));
    // Decorative dot — the switch + row labels carry the semantics.
    d.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    r.addView(d, new LinearLayout.LayoutParams(dp(12), dp(12)));
    LinearLayout text = new LinearLayout(ctx);
    text.setOrientation(LinearLayout.VERTICAL);
    TextView t = new TextView(ctx);
    t.setText(title);
    t.setTextColor(color(R.color.ux4_text));
    t.setTextSize(16);
    t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    text.addView(t);
    TextView s = new TextView(ctx);
    s.setText(sub);
    s.setTextColor(color(R.color.ux4_text_dim));
    s.setTextSize(12);
    text.addView(s);
    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    tl.setMarginStart(dp(12));
    r.addView(text, tl);

    com.google.android.material.materialswitch.MaterialSwitch sw =
        new com.google.android.material.materialswitch.MaterialSwitch(ctx);
    // Sets the starting state only; neither listener reads the switch, and render() rebuilds the
    // row from fresh state after each change.
    sw.setChecked(on);
    sw.setContentDescription(getString(title));
    // The checked state maps to the primary colour; the empty state set catches every other state
    // and gives the handle colour.
    sw.setTrackTintList(new android.content.res.ColorStateList(
        new int[][] { new int[] { android.R.attr.state_checked },
                      new int[] { } },
        new int[] { color(R.color.ux4_primary),
                    color(R.color.ux4_handle) }));
    // A tint of 0 makes the track decoration fully transparent.
    sw.setTrackDecorationTintList(
        android.content.res.ColorStateList.valueOf(0));
    sw.setThumbTintList(
        android.content.res.ColorStateList.valueOf(color(R.color.ux4_text)));
    sw.setOnClickListener(onToggle);
    r.addView(sw);
    r.setOnClickListener(onToggle);
    mRiding.addView(r,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  public final void renderSafety()
  {
    // The six safety rows are rebuilt from scratch at each render, in the order they are added to
    // the list.
    mSafety.removeAllViews();
    List<SafetyRow> rows = new java.util.ArrayList<>();
    rows.add(new SafetyRow(Mode.ALPR, R.string.ux4_layer_alpr,
                           R.string.ux4_layer_alpr_sub, color(R.color.ux4_purple)));
    rows.add(new SafetyRow(Mode.CAMERAS, R.string.ux4_layer_cameras,
                           R.string.ux4_layer_cameras_sub, color(R.color.ux4_blue)));
    // Wildlife passes 0 as its subtitle because its text comes from wildlifeSub, which reflects
    // the native three-way mode.
    rows.add(new SafetyRow(Mode.WILDLIFE, R.string.ux4_layer_wildlife, 0,
                           0xFFE07A1F));
    rows.add(new SafetyRow(Mode.ROAD_CONDITIONS, R.string.ux4_layer_road,
                           R.string.ux4_layer_road_sub, 0xFFD33A2C));
    rows.add(new SafetyRow(Mode.RADAR, R.string.ux4_layer_radar,
                           R.string.ux4_layer_radar_sub, 0xFF2AA198));
    rows.add(new SafetyRow(Mode.TRAFFIC, R.string.ux4_layer_traffic,
                           R.string.ux4_layer_traffic_sub, 0xFF3A9A4A));
    android.content.Context ctx = requireContext();
    int size = rows.size();
    for (int i = 0; i < size; i++)
    {
      final SafetyRow r = rows.get(i);
      // Read for every row at each render; for Wildlife the switch shows Mode.WILDLIFE.isEnabled
      // while the subtitle shows the native mode.
      final boolean on = r.mode.isEnabled(ctx);
      LinearLayout row = new LinearLayout(ctx);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setMinimumHeight(dp(56));
      row.setPadding(dp(4), 0, dp(4), 0);
      row.setClickable(true);
      row.setFocusable(true);
      View dot = new View(ctx);
      dot.setBackground(rounded(r.dot, dp(6)));
      // Decorative colour cue — the row's text carries the meaning.
      dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      row.addView(dot, new LinearLayout.LayoutParams(dp(12), dp(12)));
      LinearLayout text = new LinearLayout(ctx);
      text.setOrientation(LinearLayout.VERTICAL);
      TextView t = new TextView(ctx);
      t.setText(r.name);
      t.setTextColor(color(R.color.ux4_text));
      t.setTextSize(16);
      t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      text.addView(t);
      TextView s = new TextView(ctx);
      // getString(0) would throw Resources.NotFoundException, so the Wildlife row must take the
      // wildlifeSub branch.
      s.setText(r.mode == Mode.WILDLIFE ? wildlifeSub() : getString(r.sub));
      s.setTextColor(color(R.color.ux4_text_dim));
      s.setTextSize(12);
      text.addView(s);
      LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      tl.setMarginStart(dp(12));
      row.addView(text, tl);
      com.google.android.material.materialswitch.MaterialSwitch sw =
          new com.google.android.material.materialswitch.MaterialSwitch(ctx);
      sw.setChecked(on);
      sw.setContentDescription(getString(r.name));
      sw.setTrackTintList(new android.content.res.ColorStateList(
          new int[][] { new int[] { android.R.attr.state_checked },
                        new int[] { } },
          new int[] { color(R.color.ux4_primary),
                      color(R.color.ux4_handle) }));
      // Hide the Material3 track decoration icon.
      sw.setTrackDecorationTintList(
          android.content.res.ColorStateList.valueOf(0));
      sw.setThumbTintList(
          android.content.res.ColorStateList.valueOf(color(R.color.ux4_text)));
      // The switch always goes through toggle, even for Wildlife, where toggle flips between Off
      // and Auto.
      sw.setOnClickListener(v -> toggle(r.mode, v));
      row.addView(sw);
      // Tapping the Wildlife row itself opens the three-way chooser instead of toggling.
      if (r.mode == Mode.WILDLIFE)
        row.setOnClickListener(v -> chooseWildlifeMode(v));
      else
        row.setOnClickListener(v -> toggle(r.mode, v));
      mSafety.addView(row,
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT));
      // A 1 dp separator follows every row, including the last.
      View sep = new View(ctx);
      sep.setBackgroundColor(color(R.color.ux4_tile));
      mSafety.addView(sep,
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
    }
  }

  public final String wildlifeSub()
  {
    // Uses the same codes as chooseWildlifeMode: 1 reads Auto and 2 reads On; 0 and any other
    // value fall through to Off.
    int mode = RoadWarnings.nativeGetWildlifeLayerMode();
    if (mode == 1)
      return getString(R.string.ux4_layer_wildlife_auto);
    if (mode == 2)
      return getString(R.string.ux4_layer_wildlife_on);
    return getString(R.string.ux4_layer_wildlife_off);
  }

  /** "On screen" — the live elevation readout row. */
  public final void renderOnScreen()
  {
    // A single row laid out like a safety row but bound to the native elevation readout flag, read
    // afresh at each render.
    mOnScreen.removeAllViews();
    android.content.Context ctx = requireContext();
    boolean on = MyDriving.nativeGetElevationReadout();
    LinearLayout row = new LinearLayout(ctx);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(56));
    row.setPadding(dp(4), 0, dp(4), 0);
    row.setClickable(true);
    row.setFocusable(true);
    View dot = new View(ctx);
    dot.setBackground(rounded(0xFFB08D57, dp(6)));
    // Decorative colour cue — the row's text carries the meaning.
    dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(dot, new LinearLayout.LayoutParams(dp(12), dp(12)));
    LinearLayout text = new LinearLayout(ctx);
    text.setOrientation(LinearLayout.VERTICAL);
    TextView t = new TextView(ctx);
    t.setText(R.string.elevation_readout);
    t.setTextColor(color(R.color.ux4_text));
    t.setTextSize(16);
    t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    text.addView(t);
    TextView s = new TextView(ctx);
    s.setText(R.string.elevation_readout_summary);
    s.setTextColor(color(R.color.ux4_text_dim));
    s.setTextSize(12);
    text.addView(s);
    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    tl.setMarginStart(dp(12));
    row.addView(text, tl);
    com.google.android.material.materialswitch.MaterialSwitch sw =
        new com.google.android.material.materialswitch.MaterialSwitch(ctx);
    sw.setChecked(on);
    sw.setContentDescription(getString(R.string.elevation_readout));
    sw.setTrackTintList(new android.content.res.ColorStateList(
        new int[][] { new int[] { android.R.attr.state_checked },
                      new int[] { } },
        new int[] { color(R.color.ux4_primary),
                    color(R.color.ux4_handle) }));
    sw.setTrackDecorationTintList(android.content.res.ColorStateList.valueOf(0));
    sw.setThumbTintList(
        android.content.res.ColorStateList.valueOf(color(R.color.ux4_text)));
    // Flips the native value read at click time, not the switch's checked state, then refreshes
    // the map screen and the whole sheet.
    View.OnClickListener flip = v -> {
      MyDriving.nativeSetElevationReadout(
          !MyDriving.nativeGetElevationReadout());
      onLayersChanged(null);
      render();
    };
    // The switch and the row share the same toggle.
    sw.setOnClickListener(flip);
    row.addView(sw);
    row.setOnClickListener(flip);
    mOnScreen.addView(row,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  public final void renderMapChips()
  {
    // Chips are rebuilt in a fixed order: Earth view, Satellite, Gas prices, Outdoors, Contours,
    // Subway, 3D.
    mMapChips.removeAllViews();
    android.content.Context ctx = requireContext();
    // Read once for the 3D chip's starting state; the 3D click handler reads a fresh copy.
    Framework.Params3dMode m3 = new Framework.Params3dMode();
    Framework.nativeGet3dMode(m3);
    // Earth view bypasses Mode and onLayersChanged: it flips the native flag, redraws only the map
    // chips, and refreshes imagery attribution when the host is MwmActivity.
    addMapChip(R.string.ux4_map_earth_view, Framework.nativeIsEarthViewEnabled(),
        v -> {
          Framework.nativeSetEarthViewEnabled(!Framework.nativeIsEarthViewEnabled());
          renderMapChips();
          android.app.Activity a = getActivity();
          if (a instanceof app.quadetix.MwmActivity)
            ((app.quadetix.MwmActivity) a).refreshImageryAttribution();
        });
    // Satellite goes through toggleMap, which hands turning it on to enableSatellite.
    addMapChip(R.string.ux4_map_satellite, Mode.SATELLITE.isEnabled(ctx),
        v -> toggleMap(Mode.SATELLITE, v));
    addMapChip(R.string.button_layer_gas_prices,
        Mode.GAS_PRICES.isEnabled(ctx), v -> toggleMap(Mode.GAS_PRICES, v));
    addMapChip(R.string.ux4_map_outdoors, Mode.OUTDOORS.isEnabled(ctx),
        v -> toggleMap(Mode.OUTDOORS, v));
    addMapChip(R.string.ux4_map_contours, Mode.ISOLINES.isEnabled(ctx),
        v -> toggleMap(Mode.ISOLINES, v));
    addMapChip(R.string.ux4_map_subway, Mode.SUBWAY.isEnabled(ctx),
        v -> toggleMap(Mode.SUBWAY, v));
    // 3D buildings count as off, and can't be toggled, under power scheme 3.
    boolean threeDOn = m3.buildings && PowerManagment.getScheme() != 3;
    addMapChip(R.string.ux4_map_3d, threeDOn, v -> {
      if (PowerManagment.getScheme() == 3)
        return;
      Framework.Params3dMode cur = new Framework.Params3dMode();
      Framework.nativeGet3dMode(cur);
      // Keeps the general 3D flag and flips only buildings, e.g. enabled=true, buildings=true
      // becomes true, false.
      Framework.nativeSet3dMode(cur.enabled, !cur.buildings);
      renderMapChips();
    });
  }

  /**
   * Appends a pill to mMapChips in call order; on only styles the chip, and click must change
   * state and re-render by itself.
   */
  public final void addMapChip(int title, boolean on, View.OnClickListener click)
  {
    android.content.Context ctx = requireContext();
    TextView chip = new TextView(ctx);
    chip.setText(title);
    chip.setGravity(Gravity.CENTER);
    chip.setTextColor(color(R.color.ux4_text));
    chip.setTextSize(14);
    chip.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    chip.setMinHeight(dp(48));
    chip.setPadding(dp(14), 0, dp(14), 0);
    chip.setBackground(rounded(color(on ? R.color.ux4_blue : R.color.ux4_tile),
                               dp(24)));
    chip.setClickable(true);
    chip.setFocusable(true);
    // selected/stateDescription make the on/off state legible without colour.
    chip.setSelected(on);
    chip.setStateDescription(getString(on ? R.string.on : R.string.off));
    chip.setOnClickListener(click);
    mMapChips.addView(chip);
  }

  public final void toggle(Mode mode, View anchor)
  {
    // Takes the context from the tapped view, but onLayersChanged and render still need the
    // fragment attached.
    android.content.Context ctx = anchor.getContext();
    // Called for every mode, Wildlife included, before the state changes.
    app.quadetix.sdk.util.SharedPropertiesUtils.setLayerMarkerShownForLayerMode(mode);
    if (mode == Mode.WILDLIFE)
    {
      int cur = RoadWarnings.nativeGetWildlifeLayerMode();
      // Two-state toggle over the three-way native mode: Off (0) becomes Auto (1), while Auto (1)
      // and On (2) both become Off (0).
      RoadWarnings.nativeSetWildlifeLayerMode(cur == 0 ? 1 : 0);
      WildlifeUi.onLayerModeChanged();
    }
    else
    {
      // Every other safety mode is a plain boolean flipped through Mode.
      mode.setEnabled(ctx, !mode.isEnabled(ctx));
    }
    onLayersChanged(mode);
    render();
  }

  public final void toggleMap(Mode mode, View anchor)
  {
    android.content.Context ctx = anchor.getContext();
    app.quadetix.sdk.util.SharedPropertiesUtils.setLayerMarkerShownForLayerMode(mode);
    // Only turning satellite on is diverted; turning it off uses the plain flip below.
    if (mode == Mode.SATELLITE && !mode.isEnabled(ctx))
    {
      enableSatellite(ctx);
      // No onLayersChanged or render here; enableSatellite does both once the layer is actually
      // enabled, or opens imagery settings instead.
      return;
    }
    mode.setEnabled(ctx, !mode.isEnabled(ctx));
    onLayersChanged(mode);
    render();
  }

  /** Lets the user pick the wildlife layer mode — Auto / On / Off — in a
   * single-choice dialog; the current mode is preselected, Off if unknown. */
  public final void chooseWildlifeMode(View anchor)
  {
    android.content.Context ctx = anchor.getContext();
    String[] labels = { ctx.getString(R.string.wildlife_layer_auto),
                         ctx.getString(R.string.wildlife_layer_on),
                         ctx.getString(R.string.wildlife_layer_off) };
    // codes[i] is the native value for labels[i], so the two arrays must stay aligned.
    int[] codes = { 1, 2, 0 };
    int current = RoadWarnings.nativeGetWildlifeLayerMode();
    // Default index 2 is Off. For example, current 2 leaves selected at 1 (On) after the loop,
    // while an unknown value keeps 2.
    int selected = 2;
    for (int i = 0; i < codes.length; i++)
      if (codes[i] == current)
        selected = i;
    new com.google.android.material.dialog
        .MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.button_layer_wildlife)
            .setSingleChoiceItems(labels, selected, (d, which) -> {
              RoadWarnings.nativeSetWildlifeLayerMode(codes[which]);
              WildlifeUi.onLayerModeChanged();
              // Picking an item applies it and closes the dialog at once, with no confirm button.
              d.dismiss();
              // The dialog can outlive the sheet; without this check onLayersChanged would throw
              // from requireContext on a detached fragment.
              if (isAdded())
              {
                onLayersChanged(Mode.WILDLIFE);
                render();
              }
            })
            .show();
  }

  /** Satellite needs an imagery source; without one, opens the imagery
   * settings instead. Otherwise the layer turns on once the user confirms
   * {@link ImageryPrivacyDialog}. */
  public final void enableSatellite(android.content.Context ctx)
  {
    String imagerySource = Framework.nativeGetImagerySource();
    // With a null or empty source the user is sent to imagery settings, and satellite stays off.
    if (android.text.TextUtils.isEmpty(imagerySource))
    {
      startActivity(new Intent(ctx, app.quadetix.settings.ImagerySettingsActivity.class));
      return;
    }
    // Enabling happens only inside this callback, so the layer changes only when
    // ImageryPrivacyDialog invokes it.
    ImageryPrivacyDialog.confirm(ctx, imagerySource, () -> {
      Mode.SATELLITE.setEnabled(ctx, true);
      // The callback may run after the sheet is gone; the layer is still enabled, but the sheet
      // refresh is skipped.
      if (isAdded())
      {
        onLayersChanged(Mode.SATELLITE);
        render();
      }
    });
  }

  /**
   * Refreshes what depends on the layer state: the elevation readout and
   * imagery attribution on the map screen, the layer button, the theme for
   * Outdoors, and the contours hint for isolines.
   */
  public final void onLayersChanged(@Nullable Mode mode)
  {
    // Both require calls throw when the fragment is detached, which is why the dialog callbacks
    // check isAdded first.
    android.content.Context ctx = requireContext();
    android.app.Activity activity = requireActivity();
    if (activity instanceof app.quadetix.MwmActivity)
    {
      ((app.quadetix.MwmActivity) activity).refreshElevationReadout();
      ((app.quadetix.MwmActivity) activity).refreshImageryAttribution();
      // The lookup returns null when the host has no fragment with that id, hence the check below.
      MapButtonsController chips = (MapButtonsController)
          ((app.quadetix.MwmActivity) activity).getSupportFragmentManager()
              .findFragmentById(R.id.map_buttons);
      if (chips != null)
        chips.updateLayerButton();
    }
    // Outdoors needs the theme re-applied.
    if (mode == Mode.OUTDOORS)
      app.quadetix.util.ThemeSwitcher.INSTANCE.restart(true);
    // A null mode, as passed by the riding and elevation toggles, skips both mode-specific steps;
    // for isolines the hint shows only when the isolines manager asks for it.
    if (mode == Mode.ISOLINES
        && app.quadetix.MwmApplication.from(ctx).getIsolinesManager()
            .shouldShowNotification())
      app.quadetix.util.Utils.showSnackbar(ctx, requireView().getRootView(),
          R.string.isolines_toast_zooms_1_10);
  }

  // ============================================================
  // nested helpers
  // ============================================================
  public static final class SafetyRow
  {
    public final Mode mode;
    /**
     * name and sub are string resource ids and dot is a colour int; sub is 0 for Wildlife, whose
     * subtitle is computed instead.
     */
    public final int name, sub, dot;

    public SafetyRow(Mode mode, int name, int sub, int dot)
    {
      this.mode = mode;
      this.name = name;
      this.sub = sub;
      this.dot = dot;
    }
  }

}
