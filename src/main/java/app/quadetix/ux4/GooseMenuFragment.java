/*
 * Builds a menu sheet entirely in code: a grip, a header with a close button, a search box, a
 * scrolling list of tile groups, and two footer buttons. render() clears and rebuilds the group
 * list when the sheet is created and after every edit of the search text. It takes the tiles that
 * tilesOf() builds for groups 0 to 2 and keeps those whose labels contain the lowercased query.
 * While a query is present, it also appends matching layer labels and settings. Tapping a tile
 * dismisses the sheet and posts that tile's Runnable to the activity's decor view, and the search
 * watcher and render() share mQuery and mFannedOut.
 */
package app.quadetix.ux4;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.roadgoose.FounderPass;
import app.quadetix.roadgoose.RoadgooseMotion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Menu sheet: tiles grouped by what they do (the road around you, the map
 * you are looking at, and yourself), with a search box at the top that
 * filters them live. While searching, matching layers and settings are
 * listed as well.
 */
public class GooseMenuFragment extends Ux4Sheet
{
  /**
   * Container inside the scroll view that render() empties and refills. It is assigned in
   * onCreateView, so render() can only run after that point.
   */
  public LinearLayout mGroups;
  /**
   * Search text, trimmed and lowercased in the default locale, with empty meaning no filtering.
   * Labels are lowercased the same way before contains(), so "Park" and "park" both match a query
   * of "par".
   */
  public String mQuery = "";
  /**
   * Becomes true after the first render with an empty query, so the rise animation plays once per
   * fragment instance and not on later re-renders.
   */
  public boolean mFannedOut;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved)
  {
    final LinearLayout root = new LinearLayout(requireContext());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(12), dp(20), dp(24));
    padForNavigationBar(root);

    // The grip
    final LinearLayout.LayoutParams gp =
        new LinearLayout.LayoutParams(dp(40), dp(5));
    gp.gravity = Gravity.CENTER_HORIZONTAL;
    root.addView(handle(), gp);

    root.addView(header(), lp(MATCH_PARENT, WRAP_CONTENT, 0, 14, 0, 0));
    root.addView(searchField(), lp(MATCH_PARENT, dp(46), 0, 14, 0, 0));

    final ScrollView scroll = new ScrollView(requireContext());
    scroll.setFillViewport(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

    mGroups = new LinearLayout(requireContext());
    mGroups.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(mGroups, new ViewGroup.LayoutParams(
        MATCH_PARENT, WRAP_CONTENT));

    // Zero height with weight 1 gives the scroll view whatever height is left between the search
    // field and the footer, so the footer stays at the bottom while the groups scroll.
    final LinearLayout.LayoutParams sp =
        new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
    sp.topMargin = dp(12);
    root.addView(scroll, sp);

    root.addView(footerButtons(), lp(MATCH_PARENT, dp(48), 0, 12, 0, 0));

    // mGroups must exist before this call. Because mQuery starts empty, the first render shows
    // every visible tile and plays the fan-out.
    render();
    return root;
  }

  /**
   * Width and height are used as given (pixels or MATCH_PARENT/WRAP_CONTENT), but the four margins
   * are in dp. For example, lp(MATCH_PARENT, dp(46), 0, 14, 0, 0) gives a 46dp-high row with a
   * 14dp top margin.
   */
  public final LinearLayout.LayoutParams lp(int w, int h, int l, int t, int r, int b)
  {
    final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
    p.setMargins(dp(l), dp(t), dp(r), dp(b));
    return p;
  }

  public final View header()
  {
    final LinearLayout row = new LinearLayout(requireContext());
    row.setGravity(Gravity.CENTER_VERTICAL);

    final ImageView bird = new ImageView(requireContext());
    bird.setImageResource(R.drawable.ic_goose);
    bird.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(bird, new LinearLayout.LayoutParams(dp(40), dp(40)));

    final LinearLayout text = new LinearLayout(requireContext());
    text.setOrientation(LinearLayout.VERTICAL);
    final TextView title = new TextView(requireContext());
    title.setText(R.string.ux4_goose_title);
    title.setTextColor(color(R.color.ux4_text));
    title.setTextSize(22);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setAccessibilityHeading(true);
    text.addView(title);

    // Sub-line, shown only for founders.
    final TextView sub = new TextView(requireContext());
    sub.setTextColor(color(R.color.ux4_text_dim));
    sub.setTextSize(13);
    sub.setVisibility(View.GONE);
    text.addView(sub);
    // Zero width with weight 1 makes the title column take all the space between the bird icon and
    // the close button. The initializer block adds a 12dp start margin.
    row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)
    {{ setMarginStart(dp(12)); }});

    // The answer arrives asynchronously; ignore it once the sheet is gone.
    FounderPass.isFounder(f ->
    {
      // Boolean.TRUE.equals treats a null answer like false, so the sub-line stays hidden.
      if (isAdded() && Boolean.TRUE.equals(f))
      {
        sub.setText(R.string.ux4_goose_founder_sub);
        sub.setVisibility(View.VISIBLE);
      }
    });

    final ImageView close = new ImageView(requireContext());
    close.setImageResource(R.drawable.ic_close);
    close.setColorFilter(color(R.color.ux4_text));
    close.setScaleType(ImageView.ScaleType.CENTER);
    close.setBackground(rounded(color(R.color.ux4_tile), dp(22)));
    close.setContentDescription(getString(R.string.close));
    close.setOnClickListener(v -> dismiss());
    // A 48dp square keeps the close button a full-size touch target, and the 22dp corner radius on
    // it makes the background a circle.
    row.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));

    return row;
  }

  public final View searchField()
  {
    final LinearLayout row = new LinearLayout(requireContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(rounded(color(R.color.ux4_tile), dp(14)));
    row.setPadding(dp(14), 0, dp(14), 0);

    final ImageView glass = new ImageView(requireContext());
    glass.setImageResource(R.drawable.ic_search);
    glass.setColorFilter(color(R.color.ux4_text_dim));
    glass.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(glass, new LinearLayout.LayoutParams(dp(18), dp(18)));

    final EditText field = new EditText(requireContext());
    field.setBackground(null);
    field.setHint(R.string.ux4_goose_find);
    field.setContentDescription(getString(R.string.ux4_goose_find));
    field.setHintTextColor(color(R.color.ux4_text_dim));
    field.setTextColor(color(R.color.ux4_text));
    field.setTextSize(15);
    field.setSingleLine(true);
    field.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    field.addTextChangedListener(new TextWatcher()
    {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable s)
      {
        // Trimming means surrounding spaces never block a match, so " Park " is searched as
        // "park". Each keystroke triggers a full re-render.
        mQuery = s.toString().trim().toLowerCase(Locale.getDefault());
        render();
      }
    });
    row.addView(field, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)
    {{ setMarginStart(dp(10)); }});

    return row;
  }

  public final View footerButtons()
  {
    final LinearLayout row = new LinearLayout(requireContext());
    row.addView(footerButton(R.string.ux4_btn_settings, v ->
    {
      dismiss();
      ((MwmActivity) requireActivity()).onSettingsOptionSelected();
    }), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    row.addView(footerButton(R.string.ux4_btn_help, v ->
    {
      // Grab the activity before dismiss() detaches this fragment.
      final MwmActivity activity = (MwmActivity) requireActivity();
      dismiss();
      activity.onHelpOptionSelected();
    }), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)
    {{ setMarginStart(dp(10)); }});
    return row;
  }

  /**
   * text is a string resource id. Being clickable and focusable lets the button be reached and
   * activated by keyboard and accessibility services as well as by touch.
   */
  public final TextView footerButton(int text, View.OnClickListener click)
  {
    final TextView b = new TextView(requireContext());
    b.setText(text);
    b.setGravity(Gravity.CENTER);
    b.setTextColor(color(R.color.ux4_text));
    b.setTextSize(15);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setBackground(rounded(color(R.color.ux4_tile), dp(14)));
    b.setClickable(true);
    b.setFocusable(true);
    b.setOnClickListener(click);
    return b;
  }

  /**
   * Rebuilds the whole list from scratch rather than hiding views. A group left with no tiles is
   * skipped along with its title. The flag any records whether anything was added, and if nothing
   * was, a single "none" message is shown instead.
   */
  private void render()
  {
    mGroups.removeAllViews();
    boolean any = false;
    // Group index 0 is the road, 1 the map and 2 yourself. tilesOf() is called again on each pass,
    // so availability and on/off state are re-read every time.
    for (int g = 0; g < 3; g++)
    {
      final List<Tile> tiles = new ArrayList<>();
      // A tile whose visible flag is false is dropped even when the query is empty.
      for (final Tile t : tilesOf(g))
        if (t.visible && (mQuery.isEmpty() ||
            getString(t.label).toLowerCase(Locale.getDefault()).contains(mQuery)))
          tiles.add(t);
      if (tiles.isEmpty())
        continue;
      any = true;

      final TextView title = groupTitle(getString(
          g == 0 ? R.string.ux4_group_road
          : g == 1 ? R.string.ux4_group_map
          : R.string.ux4_group_you));

      final View grid = grid(tiles);
      mGroups.addView(title, lp(MATCH_PARENT, WRAP_CONTENT, 0,
          mGroups.getChildCount() > 0 ? 18 : 0, 0, 12));
      mGroups.addView(grid, lp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0));

      // The fan-out happens once, when the sheet first opens, not on
      // every keystroke.
      if (!mFannedOut && mQuery.isEmpty())
      {
        RoadgooseMotion.rise(title, g);
        RoadgooseMotion.rise(grid, g);
      }
    }

    // Since the first render always has an empty query, this flips during the opening render.
    // Clearing the search box later does not replay the animation.
    if (mQuery.isEmpty())
      mFannedOut = true;

    // While searching, matching layers are listed as well.
    if (!mQuery.isEmpty())
      any |= renderLayerHits();

    // While searching, matching settings are listed as well.
    if (!mQuery.isEmpty())
    {
      any |= SettingsHits.render(this, mGroups, mQuery);
    }
    if (!any)
    {
      final TextView none = new TextView(requireContext());
      none.setText(R.string.ux4_goose_none);
      none.setTextColor(color(R.color.ux4_text_dim));
      none.setPadding(0, dp(24), 0, 0);
      mGroups.addView(none);
    }
  }

  /**
   * Every layer label containing the query becomes a blue tile, and every such tile opens the same
   * layers sheet whichever label matched. It returns whether a section was added, and it uses the
   * same 18dp/0dp title margin rule as the groups.
   */
  public final boolean renderLayerHits()
  {
    final MwmActivity activity = (MwmActivity) requireActivity();
    final List<Tile> hits = new ArrayList<>();
    for (final int id : app.quadetix.ux4.LayersSheetFragment.SEARCHABLE_LABELS)
      if (getString(id).toLowerCase(Locale.getDefault()).contains(mQuery))
        hits.add(new Tile(id, R.drawable.ic_layers, R.color.ux4_blue, true, false,
            activity::openLayersSheet));
    if (hits.isEmpty())
      return false;
    mGroups.addView(groupTitle(getString(R.string.ux4_layers_title)),
        lp(MATCH_PARENT, WRAP_CONTENT, 0, mGroups.getChildCount() > 0 ? 18 : 0, 0, 12));
    mGroups.addView(grid(hits), lp(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0));
    return true;
  }

  /**
   * Four columns with zero width and column weight 1 share each row's width equally. UNDEFINED
   * specs let GridLayout place tiles in list order, so six tiles fill one row of four and a second
   * row of two.
   */
  public final View grid(List<Tile> tiles)
  {
    final GridLayout grid = new GridLayout(requireContext());
    grid.setColumnCount(4);
    for (int i = 0; i < tiles.size(); i++)
    {
      final View tile = tile(tiles.get(i));
      final GridLayout.LayoutParams gp = new GridLayout.LayoutParams(
          GridLayout.spec(GridLayout.UNDEFINED),
          GridLayout.spec(GridLayout.UNDEFINED, 1f));
      gp.width = 0;
      // Horizontal 4dp and vertical 7dp margins give 8dp gaps between columns and 14dp between
      // rows inside one grid.
      gp.setMargins(dp(4), dp(7), dp(4), dp(7));
      grid.addView(tile, gp);
    }
    return grid;
  }

  public final View tile(Tile t)
  {
    final LinearLayout tile = new LinearLayout(requireContext());
    tile.setOrientation(LinearLayout.VERTICAL);
    tile.setGravity(Gravity.CENTER_HORIZONTAL);
    tile.setClickable(true);
    tile.setFocusable(true);
    // The tile carries the label as its content description, while the icon and text are hidden
    // from accessibility, so screen readers announce each tile once.
    tile.setContentDescription(getString(t.label));

    // Lit tiles get an amber fill with a matching glyph tint.
    final FrameLayout icon = new FrameLayout(requireContext());
    // A lit tile swaps its own colour for amber and tints the glyph to match. An unlit tile keeps
    // the glyph's own colours on its group colour.
    icon.setBackground(rounded(
        color(t.lit ? R.color.ux4_amber : t.color), dp(16)));
    final ImageView glyph = new ImageView(requireContext());
    glyph.setImageResource(t.icon);
    glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    if (t.lit)
      glyph.setColorFilter(color(R.color.ux4_amber_chip_text));
    icon.addView(glyph, new FrameLayout.LayoutParams(dp(24), dp(24),
        Gravity.CENTER));
    tile.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));

    final TextView label = new TextView(requireContext());
    label.setText(t.label);
    label.setTextColor(color(R.color.ux4_text));
    label.setTextSize(12);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    label.setGravity(Gravity.CENTER);
    label.setMaxLines(2);
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams lpLabel =
        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    lpLabel.topMargin = dp(6);
    tile.addView(label, lpLabel);

    tile.setOnClickListener(v ->
    {
      // Resolve the activity before dismiss() detaches this fragment,
      // then defer the action until the dismissal has gone through.
      final MwmActivity activity = (MwmActivity) requireActivity();
      // dismissAllowingStateLoss does not throw if the activity's state has already been saved, so
      // a tap that arrives late still closes the sheet.
      dismissAllowingStateLoss();
      // post() queues the action behind the dismissal, so it runs after the sheet has started
      // going away rather than inside the click callback.
      activity.getWindow().getDecorView().post(t.action);
    });
    return tile;
  }

  /**
   * Needs an attached activity, since requireActivity throws otherwise. Any group number other
   * than 0 or 1 yields the "You" tiles. Every call builds new Tile objects.
   */
  public final List<Tile> tilesOf(int group)
  {
    final MwmActivity a = (MwmActivity) requireActivity();
    final List<Tile> out = new ArrayList<>();
    switch (group)
    {
      case 0: // The road around you
        out.add(new Tile(R.string.ux4_tile_gaggle, R.drawable.ic_ux4_gaggle,
            R.color.ux4_primary, true, false, a::onConvoyOptionSelected));
        out.add(new Tile(R.string.ux4_tile_share_drive, R.drawable.ic_ux4_share,
            R.color.ux4_primary, true, false, a::onShareDriveOptionSelected));
        out.add(new Tile(R.string.ux4_tile_share_location, R.drawable.ic_ux4_location,
            R.color.ux4_primary, true, false, a::onShareLocationOptionSelected));
        // Runs on every render of group 0, before availability and on/off state are read for the
        // work tile below.
        app.quadetix.roadgoose.work.WorkModeController.init(a);
        // The work tile is hidden when work mode is unavailable, and it is lit while work mode is
        // on.
        out.add(new Tile(R.string.ux4_tile_work, R.drawable.ic_ux4_work,
            R.color.ux4_primary,
            app.quadetix.roadgoose.work.WorkModeController.isAvailable(),
            app.quadetix.roadgoose.work.WorkModeController.isOn(), () ->
            {
              // State is read at tap time, not taken from the lit flag the tile was built with. If
              // switching on fails to take effect, the second check stays false and no snackbar
              // appears.
              final boolean on = app.quadetix.roadgoose.work.WorkModeController.isOn();
              app.quadetix.roadgoose.work.WorkModeController.setOn(!on);
              // The sheet is already gone, so confirm that work mode took.
              if (!on && app.quadetix.roadgoose.work.WorkModeController.isOn())
                com.google.android.material.snackbar.Snackbar.make(
                    a.getWindow().getDecorView(), R.string.work_mode_on_toast,
                    com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
            }));
        out.add(new Tile(R.string.ux4_tile_record, R.drawable.ic_ux4_record,
            R.color.ux4_primary, true, false, a::onTrackRecordingOptionSelected));
        out.add(new Tile(R.string.ux4_tile_parking, R.drawable.ic_ux4_park,
            R.color.ux4_primary, true, false, () ->
            app.quadetix.roadgoose.car.RecentParkingUi.showSheet(a)));
        break;
      case 1: // The map you are looking at
        out.add(new Tile(R.string.ux4_tile_download, R.drawable.ic_ux4_download,
            R.color.ux4_blue, true, false, a::onDownloadMapsOptionSelected));
        out.add(new Tile(R.string.ux4_tile_cameras, R.drawable.ic_ux4_cams,
            R.color.ux4_blue, true, false,
            () -> app.quadetix.roadgoose.car.FavoriteCamsUi.showSheet(a)));
        out.add(new Tile(R.string.ux4_tile_add_place, R.drawable.ic_ux4_add,
            R.color.ux4_blue, true, false, a::onAddPlaceOptionSelected));
        break;
      default: // You
        out.add(new Tile(R.string.ux4_tile_my_driving, R.drawable.ic_ux4_drive,
            R.color.ux4_purple, true, false,
            () -> app.quadetix.settings.SettingsSections.openMyDriving(a)));
        out.add(new Tile(R.string.ux4_tile_driver_card, R.drawable.ic_ux4_card,
            R.color.ux4_purple, true, false,
            () -> app.quadetix.roadgoose.car.DriverCardActivity.start(a)));
        // Opens settings at the section keyed "pref_screen_birds", titled with the bird mode
        // string.
        out.add(new Tile(R.string.ux4_tile_bird, R.drawable.ic_ux4_bird,
            R.color.ux4_purple, true, false, () ->
            app.quadetix.settings.SettingsActivity.startSection(a,
                "pref_screen_birds", a.getString(R.string.bird_mode))));
        out.add(new Tile(R.string.ux4_tile_marker, R.drawable.ic_ux4_marker,
            R.color.ux4_purple, true, false,
            () -> app.quadetix.settings.SettingsSections.showMarkerPicker(a)));
        // The dialog is only built once the founder answer arrives. A null or false answer shows
        // the pending message and the non-founder art.
        out.add(new Tile(R.string.ux4_tile_founder, R.drawable.ic_ux4_founder,
            R.color.ux4_purple, true, false,
            () -> app.quadetix.roadgoose.FounderPass.isFounder(f ->
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(a)
                    .setTitle(R.string.founder_title)
                    .setView(app.quadetix.roadgoose.RoadgooseMotion.founderArt(a,
                            Boolean.TRUE.equals(f)))
                    .setMessage(Boolean.TRUE.equals(f)
                            ? R.string.founder_yes : R.string.founder_pending)
                    .setPositiveButton(R.string.close, null)
                    .show())));
        break;
    }
    return out;
  }

  /**
   * Immutable description of one tile. label and color are resource ids: the label serves as text,
   * accessibility name and search key, and the color fills the icon unless the tile is lit.
   */
  public static final class Tile
  {
    public final int label;
    public final int icon;
    public final int color;
    public final boolean visible;
    public final boolean lit;
    public final Runnable action;

    public Tile(int label, int icon, int color, boolean visible, boolean lit, Runnable action)
    {
      this.label = label;
      this.icon = icon;
      this.color = color;
      this.visible = visible;
      this.lit = lit;
      this.action = action;
    }
  }
}
