/*
 * Shows a fuel-price card, emitted by the core as JSON, in a bottom sheet built entirely in code.
 * attach registers one static instance as the native gas listener, and detach unregisters it and
 * dismisses its sheet. onGasCard parses each emission and passes it to show, which replaces any
 * open sheet. show lays out a title, one row per grade with a Sparkline, and footer lines, using
 * text, padTop and dp for styled views and pixel sizes.
 */
package app.quadetix.roadgoose;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.quadetix.R;
import app.quadetix.sdk.roadwarnings.RoadWarnings;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fuel-price card, shown in a bottom sheet whenever the core emits one.
 *
 * Bare view-built card: LinearLayouts plus a tiny hand-drawn sparkline. Every string is a card
 * field from the JSON.
 */
public final class GasCardUi implements RoadWarnings.GasListener
{
  /**
   * The instance currently registered with the native core, or null after detach.
   */
  public static GasCardUi sInstance;

  public final Activity mActivity;
  /**
   * The open sheet, or null; the dismiss listener clears it only while it still refers to the
   * dialog being dismissed.
   */
  public BottomSheetDialog mSheet;

  public GasCardUi(@NonNull Activity activity)
  {
    mActivity = activity;
  }

  /** Installs the emission callback for this Activity, replacing any previous one. */
  public static void attach(@NonNull Activity activity)
  {
    // Detaching first dismisses the previous Activity's sheet and clears the old listener before
    // the new instance is registered.
    detach();
    sInstance = new GasCardUi(activity);
    RoadWarnings.nativeSetGasListener(sInstance);
  }

  public static void detach()
  {
    final GasCardUi instance = sInstance;
    if (instance == null)
      return;
    // The static field is cleared before the native call, so a second detach returns early and
    // does nothing.
    sInstance = null;
    RoadWarnings.nativeSetGasListener(null);
    if (instance.mSheet != null)
      instance.mSheet.dismiss();
  }

  @Override
  public void onGasCard(@NonNull String cardJson)
  {
    try
    {
      // A card missing title, grades, or a row's grade, text or series makes show throw, and the
      // card is dropped here; any previous sheet has already been dismissed by then.
      show(new JSONObject(cardJson));
    }
    catch (JSONException ignored)
    {
      // Malformed card: drop it.
    }
  }

  public void show(@NonNull JSONObject card) throws JSONException
  {
    // Only one card is open at a time, so a new emission replaces the old sheet.
    if (mSheet != null)
      mSheet.dismiss();

    final LinearLayout content = new LinearLayout(mActivity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setBackgroundColor(0xFF1F2228);
    final int pad = dp(20);
    content.setPadding(pad, pad, pad, pad);

    // Title line, verbatim from the card.
    content.addView(text(card.getString("title"), 22, 0xFFE8EBF0, true));

    final String coveredBy = card.optString("covered_by");
    // optString returns an empty string for an absent key, so missing optional fields add no line;
    // here a fixed resource string is shown rather than the field's value.
    if (!coveredBy.isEmpty())
      content.addView(text(mActivity.getString(R.string.gas_card_covered_by), 13, 0xFFA9AFB9, false));

    // Price rows: grade, price, optional change, and a sparkline of the row's series.
    final JSONArray grades = card.getJSONArray("grades");
    for (int i = 0; i < grades.length(); i++)
    {
      final JSONObject row = grades.getJSONObject(i);
      final LinearLayout rowView = new LinearLayout(mActivity);
      rowView.setOrientation(LinearLayout.HORIZONTAL);
      rowView.setGravity(Gravity.CENTER_VERTICAL);
      rowView.setPadding(0, dp(12), 0, 0);

      final LinearLayout labels = new LinearLayout(mActivity);
      labels.setOrientation(LinearLayout.VERTICAL);
      labels.addView(text(gradeName(row.getString("grade")), 14, 0xFFA9AFB9, false));
      labels.addView(text(row.getString("text"), 20, 0xFFE8EBF0, true));
      final String change = row.optString("change");
      if (!change.isEmpty())
        labels.addView(text(change, 13, 0xFFA9AFB9, false));
      // Zero width with weight 1 gives the labels all the width left beside the fixed 110 by 30 dp
      // sparkline.
      rowView.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      final JSONArray series = row.getJSONArray("series");
      final double[] values = new double[series.length()];
      for (int s = 0; s < values.length; s++)
        values[s] = series.getDouble(s);
      rowView.addView(new Sparkline(values), new LinearLayout.LayoutParams(dp(110), dp(30)));
      // Accessibility reads the row as one phrase of grade, price and change; when change is empty
      // the phrase ends in a space.
      rowView.setContentDescription(gradeName(row.getString("grade")) + " "
          + row.getString("text") + " " + change);
      content.addView(rowView);
    }

    // The updated line is always added, with a 16 dp top margin, even when the field is empty.
    content.addView(text(card.optString("updated"), 13, 0xFFA9AFB9, false), padTop(16));

    final String savedCopy = card.optString("saved_copy");
    if (!savedCopy.isEmpty())
      content.addView(text(mActivity.getString(R.string.gas_card_saved_copy, savedCopy), 13, 0xFFA9AFB9, false));

    final String note = card.optString("note");
    if (!note.isEmpty())
      content.addView(text(note, 13, 0xFFA9AFB9, false));

    final String licence = card.optString("licence");
    // A credit "X" with licence "Y" reads "X (Y)"; with no licence only the credit is shown.
    content.addView(text(card.optString("credit")
        + (licence.isEmpty() ? "" : " (" + licence + ")"), 13, 0xFFA9AFB9, false));

    content.addView(text(mActivity.getString(R.string.gas_card_nearby), 13, 0xFFA9AFB9, false));

    final ScrollView scroll = new ScrollView(mActivity);
    scroll.addView(content);
    mSheet = new BottomSheetDialog(mActivity);
    mSheet.setContentView(scroll);
    mSheet.setOnDismissListener(dialog -> {
      // The comparison matters because show may already have put a new sheet in mSheet when the
      // old one's dismiss callback runs; without it the new sheet would be forgotten.
      if (mSheet == dialog)
        mSheet = null;
    });
    mSheet.show();
  }

  public String gradeName(@NonNull String grade)
  {
    // Any grade other than diesel or premium, midgrade included, gets the regular label.
    switch (grade)
    {
    case "diesel": return mActivity.getString(R.string.gas_grade_diesel);
    case "premium": return mActivity.getString(R.string.gas_grade_premium);
    default: return mActivity.getString(R.string.gas_grade_regular);
    }
  }

  @NonNull
  public TextView text(@NonNull String value, float sp, int color, boolean bold)
  {
    final TextView view = new TextView(mActivity);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    if (bold)
      view.setTypeface(Typeface.DEFAULT_BOLD);
    // Every text view gets 4 dp of top padding, which spaces the stacked lines.
    view.setPadding(0, dp(4), 0, 0);
    return view;
  }

  @NonNull
  public LinearLayout.LayoutParams padTop(int dp)
  {
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The argument is in dp, so padTop(16) gives a 16 dp margin whatever the density.
    params.topMargin = dp(dp);
    return params;
  }

  public int dp(int value)
  {
    // At density 2.0, dp(20) gives 40 px, rounded to the nearest pixel.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        mActivity.getResources().getDisplayMetrics()));
  }

  /** Tiny self-drawn trend line. */
  public final class Sparkline extends View
  {
    public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final double[] mValues;

    public Sparkline(@NonNull double[] values)
    {
      super(mActivity);
      mValues = values;
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setStrokeWidth(dp(2));
      mPaint.setStrokeJoin(Paint.Join.ROUND);
      mPaint.setColor(0xFF7BD88F);
      // Decorative next to the row's text, which already carries the numbers: hidden from
      // accessibility so the price is not announced twice.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas)
    {
      // A line needs two points, and this check also keeps the x step below from dividing by zero.
      if (mValues.length < 2)
        return;
      double min = Double.MAX_VALUE;
      double max = -Double.MAX_VALUE;
      for (double value : mValues)
      {
        min = Math.min(min, value);
        max = Math.max(max, value);
      }
      // The floor keeps a flat series from dividing by zero; if all values are equal, every point
      // lies on the bottom inset.
      final double span = Math.max(max - min, 1e-4);
      final float inset = dp(2);
      final Path path = new Path();
      for (int i = 0; i < mValues.length; i++)
      {
        // Points are spread evenly across the view: with 3 values, width 110 px and a 4 px inset,
        // x is 4, 55 and 106.
        final float x = inset + (getWidth() - 2 * inset) * i / (mValues.length - 1);
        // Y is flipped so that higher prices draw higher, with the minimum on the bottom inset and
        // the maximum on the top inset.
        final float y = (float) (getHeight() - inset - (getHeight() - 2 * inset) * (mValues[i] - min) / span);
        if (i == 0)
          path.moveTo(x, y);
        else
          path.lineTo(x, y);
      }
      canvas.drawPath(path, mPaint);
    }
  }
}
