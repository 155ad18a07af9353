/*
 * Builds the views shared by the route screens in code: pixel conversion, rounded backgrounds,
 * styled text, tiles, and the containers that lay tiles out as a two-column grid or a scrolling
 * strip. It also builds buttons, sheet headers, section labels and a bottom-sheet wrapper. Every
 * size passes through dp(), so each dimension scales with screen density. Tiles made by tile() are
 * meant to be handed to grid() or row(), and row() changes the tiles' text limits and minimum
 * height as it adds them.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;
import java.util.Locale;

public abstract class RouteStyle
{
  /**
   * Converts density-independent units to pixels, rounding to the nearest pixel; at density 2.625,
   * 60 dp gives 157.5, which rounds to 158.
   */
  public static int dp(Context c, float v)
  {
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  public static GradientDrawable rounded(Context c, int fill, float radiusDp)
  {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(c, radiusDp));
    return d;
  }

  /**
   * Size is given in sp so the text follows the user's font scale; non-bold text keeps the default
   * typeface.
   */
  public static TextView text(Context c, CharSequence s, float sp, int color, boolean bold)
  {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold)
      t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  /// A rounded tile with a bold caption and an optional second line, each up to two lines.
  public static View tile(Context c, String caption, String address, View.OnClickListener click)
  {
    LinearLayout col = new LinearLayout(c);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_VERTICAL);
    // 60 dp minimum so the tile never collapses on sparse text.
    col.setMinimumHeight(dp(c, 60));
    col.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
    col.setBackground(rounded(c, 0xFF2B2933, 12));
    TextView t1 = text(c, caption, 15, 0xFFFFFFFF, true);
    t1.setMaxLines(2);
    t1.setEllipsize(TextUtils.TruncateAt.END);
    col.addView(t1);
    // The second line is added only for non-empty text, so a caption-only tile has a single child,
    // which the column's gravity centers vertically.
    if (!address.isEmpty())
    {
      TextView t2 = text(c, address, 13, 0xFFC9C3D3, false);
      t2.setMaxLines(2);
      t2.setEllipsize(TextUtils.TruncateAt.END);
      col.addView(t2);
    }
    if (click != null)
      col.setOnClickListener(click);
    return col;
  }

  /// Two columns per row; a lone last tile spans the full width.
  public static LinearLayout grid(Context c, List<View> tiles)
  {
    LinearLayout grid = new LinearLayout(c);
    grid.setOrientation(LinearLayout.VERTICAL);
    int gap = dp(c, 8);
    // Steps two tiles per row; with five tiles, rows start at i = 0, 2 and 4, and the last row
    // gets n = 1.
    for (int i = 0; i < tiles.size(); i += 2)
    {
      LinearLayout row = new LinearLayout(c);
      row.setOrientation(LinearLayout.HORIZONTAL);
      int n = Math.min(2, tiles.size() - i);
      for (int k = 0; k < n; k++)
      {
        // Zero width with weight 1 splits a row evenly between its tiles, and lets a single tile
        // take the whole width.
        LinearLayout.LayoutParams cell =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // Only the first of a pair gets an end margin, so the gap sits between the two cells and
        // never at the row's edge.
        if (n == 2 && k == 0)
          cell.setMarginEnd(gap);
        row.addView(tiles.get(i + k), cell);
      }
      LinearLayout.LayoutParams rowLp =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
      // Only rows after the first get a top gap, so no space appears above the grid.
      if (i > 0)
        rowLp.topMargin = gap;
      grid.addView(row, rowLp);
    }
    return grid;
  }

  /// A horizontally scrolling strip of fixed-width tiles; the width grows with the font scale.
  public static View row(Context c, List<View> tiles)
  {
    HorizontalScrollView sc = new HorizontalScrollView(c);
    sc.setHorizontalScrollBarEnabled(false);
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    int gap = dp(c, 8);
    for (int i = 0; i < tiles.size(); i++)
    {
      View tile = tiles.get(i);
      if (tile instanceof ViewGroup)
      {
        // Pin every direct caption TextView to one line with end ellipsis.
        ViewGroup g = (ViewGroup)tile;
        for (int j = 0; j < g.getChildCount(); j++)
        {
          View ch = g.getChildAt(j);
          // Only direct children are changed, and this replaces the two-line limit that tile()
          // sets.
          if (ch instanceof TextView)
          {
            ((TextView)ch).setMaxLines(1);
            ((TextView)ch).setEllipsize(TextUtils.TruncateAt.END);
          }
        }
      }
      // Replaces any minimum height set earlier, so a tile from tile() drops from 60 dp to 48 dp
      // inside a strip.
      tile.setMinimumHeight(dp(c, 48));
      // Font scales below 1 are clamped to 1, so tiles never shrink; at density 2 and font scale
      // 1.3 the width is round(312 × 1.3) = 406 px.
      float scale = Math.max(1f, c.getResources().getConfiguration().fontScale);
      LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(Math.round(dp(c, 156) * scale), ViewGroup.LayoutParams.MATCH_PARENT);
      // Every tile except the first gets a start gap, so the strip begins flush with its edge.
      if (i > 0)
        cell.setMarginStart(gap);
      row.addView(tile, cell);
    }
    sc.addView(row);
    return sc;
  }

  /// Primary action button.
  public static TextView primaryButton(Context c, String label, View.OnClickListener click)
  {
    TextView b = text(c, label, 17, 0xFFFFFFFF, true);
    b.setGravity(Gravity.CENTER);
    b.setMinHeight(dp(c, 52));
    b.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
    b.setBackground(rounded(c, 0xFFBE185D, 14));
    b.setOnClickListener(click);
    return b;
  }

  /// Sheet header: title plus a Done button with a 48 dp touch target.
  public static View header(Context c, String title, Runnable done)
  {
    LinearLayout row = new LinearLayout(c);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(c, 16), dp(c, 8), dp(c, 8), 0);
    // The zero-width, weight-1 title takes all leftover width, which pushes the Done button to the
    // end of the row.
    row.addView(text(c, title, 18, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView d = text(c, c.getString(R.string.done), 16, 0xFFF472B6, true);
    d.setGravity(Gravity.CENTER);
    d.setMinWidth(dp(c, 48));
    d.setMinHeight(dp(c, 48));
    d.setPadding(dp(c, 8), 0, dp(c, 8), 0);
    d.setOnClickListener(v -> done.run());
    row.addView(d);
    return row;
  }

  public static TextView section(Context c, int titleRes)
  {
    // Upper-cased with the device's default locale, so the result follows local casing rules.
    TextView s =
        text(c, c.getString(titleRes).toUpperCase(Locale.getDefault()), 12, 0xFFC9C3D3, true);
    s.setPadding(0, dp(c, 12), 0, dp(c, 4));
    return s;
  }

  public static LinearLayout.LayoutParams below(Context c, float topDp)
  {
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                      ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(c, topDp);
    return lp;
  }

  /// Bottom sheet with a dark surface rounded at the top, opened fully expanded.
  public static BottomSheetDialog sheet(Activity a, View content)
  {
    return sheet(a, content, false);
  }

  public static BottomSheetDialog sheet(Activity a, View content, boolean tallPeek)
  {
    BottomSheetDialog dlg = new BottomSheetDialog(a);
    // Only the top corners are rounded; the sheet's own background is cleared so they show.
    android.graphics.drawable.GradientDrawable panelBg = new android.graphics.drawable.GradientDrawable();
    panelBg.setColor(0xFF18171E);
    // The eight values are x/y radius pairs for top-left, top-right, bottom-right and bottom-left,
    // so only the first four are non-zero.
    panelBg.setCornerRadii(new float[]{dp(a, 20), dp(a, 20), dp(a, 20), dp(a, 20), 0, 0, 0, 0});
    content.setBackground(panelBg);
    dlg.setContentView(content);
    // The sheet container is looked up only once the dialog is showing; if it is not found, its
    // background stays as it is, but the state is still forced to expanded so the content opens at
    // full height.
    dlg.setOnShowListener(d -> {
      View sheet = dlg.findViewById(com.google.android.material.R.id.design_bottom_sheet);
      if (sheet != null)
        sheet.setBackgroundColor(0x00000000);
      BottomSheetBehavior<?> behavior = dlg.getBehavior();
      behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    });
    return dlg;
  }
}
