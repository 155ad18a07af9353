/*
 * Builds a modal dialog that lets the user pick a position-marker variant from a three-column grid
 * of preview cells. show reads the current choice and each variant's unlock state from MapMarker,
 * builds one cell per entry in NAMES with its image from loadPreview, and on a tap passes the
 * value returned by MapMarker.nativeSet to the Listener and closes the dialog. The same index
 * selects the name, the preview asset and the native marker. An optional footer from ExtrasUi
 * reopens the dialog so every cell is rebuilt from fresh state.
 */
package app.quadetix.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.quadetix.R;
import app.quadetix.roadgoose.ExtrasUi;
import app.quadetix.sdk.MapMarker;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * My Position map-marker picker: a grid of the marker variants with
 * their previews. The current choice is outlined in the accent colour;
 * locked variants are dimmed, disabled and marked with a lock.
 */
public abstract class MapMarkerPicker
{
  /**
   * Position in this array is the marker index passed to MapMarker's native calls and to
   * loadPreview.
   */
  public static final int[] NAMES = {
      R.string.map_marker_arrow,
      R.string.map_marker_goose,
      R.string.map_marker_car,
      R.string.map_marker_truck,
      R.string.map_marker_pink_goose,
      R.string.map_marker_canada_goose
  };

  public interface Listener
  {
    /**
     * Receives the value returned by MapMarker.nativeSet rather than the tapped cell's index.
     */
    void onChosen(int index);
  }

  public static int nameOf(int index)
  {
    // Out-of-range indices are clamped to the nearest end, e.g. -3 gives the arrow name and 9
    // gives the last entry, so a stored value outside the list never throws.
    return NAMES[Math.max(0, Math.min(index, NAMES.length - 1))];
  }

  public static void show(@NonNull Context context, @NonNull Listener listener)
  {
    float d = context.getResources().getDisplayMetrics().density;
    int current = MapMarker.nativeGet();
    // The fixed opaque colour is used only when the theme resolves no colorPrimary.
    int accent = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, 0xff3f7fd0);

    GridLayout grid = new GridLayout(context);
    grid.setColumnCount(3);
    int pad = (int) (12 * d);
    grid.setPadding(pad, pad, pad, pad);
    // A one-element array lets the click lambdas, created before the dialog exists, reach it. It
    // is assigned after the grid is built and read only when a tap or footer action runs.
    final AlertDialog[] dialog = new AlertDialog[1];
    for (int i = 0; i < NAMES.length; i++)
    {
      LinearLayout cell = new LinearLayout(context);
      cell.setOrientation(LinearLayout.VERTICAL);
      cell.setGravity(Gravity.CENTER_HORIZONTAL);
      int cellPad = (int) (6 * d);
      cell.setPadding(cellPad, cellPad, cellPad, cellPad);
      GradientDrawable highlight = new GradientDrawable();
      highlight.setCornerRadius(10 * d);
      // Only the cell whose index matches the current marker shows the accent outline; the others
      // draw a transparent stroke.
      highlight.setStroke((int) (2 * d), i == current ? accent : Color.TRANSPARENT);
      cell.setBackground(highlight);

      ImageView shape = new ImageView(context);
      shape.setLayoutParams(new LinearLayout.LayoutParams((int) (64 * d), (int) (64 * d)));
      shape.setImageBitmap(loadPreview(context, i));
      // The caption names the marker, so the image itself is not announced.
      shape.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      cell.addView(shape);

      TextView name = new TextView(context);
      name.setText(NAMES[i]);
      name.setGravity(Gravity.CENTER);
      name.setTextSize(12);
      name.setMaxLines(2);
      name.setLayoutParams(new LinearLayout.LayoutParams((int) (92 * d), ViewGroup.LayoutParams.WRAP_CONTENT));
      cell.addView(name);
      final boolean unlocked = MapMarker.nativeUnlocked(i);
      // A disabled view does not deliver clicks, so locked cells never reach the click listener
      // set below.
      cell.setEnabled(unlocked);
      cell.setAlpha(unlocked ? 1f : 0.4f);
      if (unlocked)
        cell.setContentDescription(context.getString(NAMES[i]));
      else
      {
        name.setText("🔒 " + context.getString(NAMES[i]));
        cell.setContentDescription(context.getString(R.string.extras_locked_a11y, context.getString(NAMES[i])));
      }

      // Copies the loop variable into an effectively final local for the lambda.
      final int index = i;
      cell.setOnClickListener(v -> {
        listener.onChosen(MapMarker.nativeSet(index));
        dialog[0].dismiss();
      });
      GridLayout.LayoutParams margins = new GridLayout.LayoutParams();
      int m = (int) (2 * d);
      margins.setMargins(m, m, m, m);
      grid.addView(cell, margins);
    }
    // The footer action closes this dialog and opens a new one, which re-reads the current choice
    // and unlock states. When footer is null the grid alone becomes the content.
    View footer = ExtrasUi.footer(context, () -> {
      dialog[0].dismiss();
      show(context, listener);
    });
    View content = grid;
    if (footer != null)
    {
      LinearLayout wrap = new LinearLayout(context);
      wrap.setOrientation(LinearLayout.VERTICAL);
      wrap.addView(grid);
      wrap.addView(footer);
      content = wrap;
    }
    dialog[0] = new MaterialAlertDialogBuilder(context)
        .setTitle(R.string.map_marker_title)
        .setView(content)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    dialog[0].show();
  }

  public static Bitmap loadPreview(@NonNull Context context, int index)
  {
    // The index is not clamped here, so a value outside PREVIEW_ASSETS throws
    // ArrayIndexOutOfBoundsException instead of being caught.
    try (InputStream in = context.getAssets().open("symbols/default/" + MapMarker.PREVIEW_ASSETS[index]))
    {
      return BitmapFactory.decodeStream(in);
    }
    catch (IOException e)
    {
      // A missing asset yields null, which setImageBitmap shows as an empty image.
      return null;
    }
  }
}
