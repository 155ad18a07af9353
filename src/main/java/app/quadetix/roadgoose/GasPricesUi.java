package app.quadetix.roadgoose;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.roadgoose.gas.GasReportPrompt;
import app.quadetix.sdk.gas.GasPrices;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders the fuel prices the core emits as JSON events: the place-page section, plus text
 * helpers for other surfaces. Registered listeners receive every event; the place-page block
 * only reacts to answers that asked for its station key.
 */
public abstract class GasPricesUi
{
  /** Fixed grade ladder for the report dialog. */
  public static final String[] GRADES = { "regular", "midgrade", "premium", "diesel" };

  /** A surface rendering one core answer. */
  public interface Listener
  {
    void onGasEvent(@NonNull JSONObject event);
  }

  /**
   * Set once and never reset here: the native hook is installed only on the first addListener.
   */
  public static boolean sNativeListenerSet;
  /** CopyOnWriteArrayList: listeners may remove themselves while an event is delivered. */
  public static final List<Listener> sListeners = new CopyOnWriteArrayList<>();

  /** Subscribes a surface, installing the native emission hook on first use. */
  public static void addListener(@NonNull Listener listener)
  {
    if (!sNativeListenerSet)
    {
      sNativeListenerSet = true;
      // Each event is parsed once, and the same JSONObject goes to every listener. Malformed
      // events are logged and dropped.
      GasPrices.nativeSetListener(event -> {
        final JSONObject json;
        try
        {
          json = new JSONObject(event);
        }
        catch (JSONException e)
        {
          Trace.err("GasPricesUi", e);
          return;
        }
        // Iterates a snapshot, so a block removing itself during delivery does not disturb the
        // loop.
        for (final Listener l : sListeners)
          l.onGasEvent(json);
      });
    }
    // Duplicates are ignored, so a listener receives each event once.
    if (!sListeners.contains(listener))
      sListeners.add(listener);
  }

  public static void removeListener(@NonNull Listener listener)
  {
    sListeners.remove(listener);
  }

  /** True once an average line or regional estimate has been shown. */
  public static boolean sAverageShown;

  public static boolean wasAverageShown() { return sAverageShown; }

  /** The regular-grade average line for a position; empty when there is none. */
  @NonNull
  public static String averageLine(double lat, double lon)
  {
    // Always asks for the regular grade.
    final String line = GasPrices.nativeAverageLine(lat, lon, "regular");
    if (!line.isEmpty())
      sAverageShown = true;
    return line;
  }

  /** Localized grade label; unknown grades read as regular. */
  @NonNull
  public static String gradeLabel(@NonNull Context context, @NonNull String grade)
  {
    switch (grade)
    {
    case "midgrade": return context.getString(R.string.gas_grade_midgrade);
    case "premium": return context.getString(R.string.gas_grade_premium);
    case "diesel": return context.getString(R.string.gas_grade_diesel);
    default: return context.getString(R.string.gas_grade_regular);
    }
  }

  /** Plain-text price block for one station key, one line per grade, or null when the key has
   * no entry. */
  @Nullable
  public static String priceLines(@NonNull Context context, @NonNull JSONObject event,
                                  @NonNull String key)
  {
    // A missing "stations" object, missing key or empty array all give null rather than an empty
    // block.
    final JSONObject stations = event.optJSONObject("stations");
    final JSONArray arr = stations == null ? null : stations.optJSONArray(key);
    if (arr == null || arr.length() == 0)
      return null;
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < arr.length(); ++i)
    {
      final JSONObject s = arr.optJSONObject(i);
      // Each grade gives "<label> <text> · <line>", and lines are joined with newlines and no
      // trailing one.
      sb.append(i > 0 ? "\n" : "")
          .append(gradeLabel(context, s.optString("grade")))
          .append(' ').append(s.optString("text"))
          .append(" \u00b7 ").append(s.optString("line"));
    }
    return sb.toString();
  }

  // === Place page ==========================================================================

  /** Place-page state holder (set as the section view's tag): paints the section on answers
   * that asked for its key. */
  public static final class PlacePageBlock implements Listener
  {
    public final View mRoot;
    public final String mKey;
    public final double mLat;
    public final double mLon;
    public final String mName;
    public JSONObject mAnswer;

    public PlacePageBlock(@NonNull View root, @NonNull JSONObject stationJson)
    {
      mRoot = root;
      mKey = stationJson.optString("key");
      mLat = stationJson.optDouble("lat");
      mLon = stationJson.optDouble("lon");
      mName = stationJson.optString("name");
    }

    @Override
    public void onGasEvent(@NonNull JSONObject event)
    {
      // A different tag means bindPlacePage has since rebound this view to a newer block.
      if (mRoot.getTag() != this || !mRoot.isAttachedToWindow())
      {
        removeListener(this); // Stale or detached view: self-unsubscribe.
        return;
      }
      switch (event.optString("type"))
      {
      case "gas_prices":
        // Answers asked for other stations are ignored. The matching answer is kept so an averages
        // event can repaint it.
        if (contains(event.optJSONArray("asked"), mKey))
        {
          mAnswer = event;
          show(event);
        }
        break;
      case "gas_averages":
        // Averages arrived: repaint the last answer, if any.
        if (mAnswer != null)
          show(mAnswer);
        break;
      default:
        break;
      }
    }

    public void show(@NonNull JSONObject event)
    {
      final Context context = mRoot.getContext();
      // A missing "ok" counts as success; only an explicit false hides the section.
      if (!event.optBoolean("ok", true))
      {
        // Nothing to show: the section stays hidden.
        mRoot.setVisibility(View.GONE);
        return;
      }
      mRoot.setVisibility(View.VISIBLE);
      final LinearLayout rows = mRoot.findViewById(R.id.pp__gas_rows);
      final TextView average = mRoot.findViewById(R.id.pp__gas_average);
      // Rows are rebuilt on every paint, so repainting never duplicates them.
      rows.removeAllViews();

      final JSONObject stations = event.optJSONObject("stations");
      final JSONArray arr = stations == null ? null : stations.optJSONArray(mKey);
      final boolean noPrices = arr == null || arr.length() == 0;
      for (int i = 0; !noPrices && i < arr.length(); ++i)
        {
          final JSONObject s = arr.optJSONObject(i);
          final String grade = s.optString("grade");
          final LinearLayout row = new LinearLayout(context);
          row.setOrientation(LinearLayout.HORIZONTAL);

          final TextView line = new TextView(context);
          line.setText(gradeLabel(context, grade) + ' ' + s.optString("text") + '\n'
              + s.optString("line"));
          androidx.core.widget.TextViewCompat.setTextAppearance(line,
              R.style.MwmTextAppearance_Body3);
          if (s.optBoolean("stale"))
            line.setAlpha(0.55f); // Dim stale prices.
          row.addView(line, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

          final com.google.android.material.button.MaterialButton confirm =
              new com.google.android.material.button.MaterialButton(context);
          confirm.setText(R.string.gas_still_right);
          confirm.setAllCaps(false);
          // Disabled after one tap. A repaint creates a fresh, enabled button.
          confirm.setOnClickListener(v -> {
            v.setEnabled(false);
            GasPrices.nativeConfirm(mKey, grade, s.optDouble("price"));
          });
          row.addView(confirm);

          rows.addView(row);
        }
      // Without station prices, fall back to the regional estimate, else the no-price line.
      rows.setVisibility(noPrices ? View.GONE : View.VISIBLE);
      // The regional estimate is requested only when the station has no prices. A value of 0 or
      // less means no estimate, and the no-price line is shown instead.
      final double avg = noPrices ? GasPrices.nativeEstimate(mLat, mLon, "regular") : 0.0;
      if (avg > 0.0)
        sAverageShown = true;
      average.setText(avg > 0.0
          ? context.getString(R.string.along_price_est,
              String.format(Locale.US, "$%.2f", avg)) + '\n'
              + context.getString(R.string.gas_eia_credit)
          : context.getString(R.string.along_no_price));
      // The average line and the price rows are mutually exclusive.
      average.setVisibility(noPrices ? View.VISIBLE : View.GONE);

      // Reassigned on each paint, so the report sheet always gets this block's position and name.
      mRoot.findViewById(R.id.pp__gas_report).setOnClickListener(
          v -> GasReportPrompt.showReportSheet(context, mLat, mLon, mName));
    }
  }

  /** Wires (or rewires) the place-page section and asks the core for the selected station's
   * prices. Hides the section when no station is selected. */
  public static void bindPlacePage(@Nullable View root)
  {
    if (root == null)
      return;
    // A native failure or an empty answer both leave station null, which hides the section.
    JSONObject station = null;
    try
    {
      final String json = GasPrices.nativeGetSelectedStation();
      if (!json.isEmpty())
        station = new JSONObject(json);
    }
    catch (JSONException e)
    {
      Trace.err("GasPricesUi", e);
    }

    // The old block is unsubscribed before it is replaced, so a view has at most one listening
    // block.
    final Object prev = root.getTag();
    if (prev instanceof PlacePageBlock)
      removeListener((PlacePageBlock) prev);

    if (station == null)
    {
      root.setTag(null);
      root.setVisibility(View.GONE);
      return;
    }
    final PlacePageBlock block = new PlacePageBlock(root, station);
    root.setTag(block);
    addListener(block);
    // Subscribed before the request is sent, so the answer finds the block already listening.
    root.setVisibility(View.GONE); // Shown on the first answer.
    GasPrices.nativeRequestPrices(new String[] { block.mKey });
  }

  public static boolean contains(@Nullable JSONArray arr, @NonNull String key)
  {
    // A null array contains nothing.
    for (int i = 0; arr != null && i < arr.length(); ++i)
      if (key.equals(arr.optString(i)))
        return true;
    return false;
  }

  // === Report dialog =======================================================================

  /** Price-entry dialog: grade radio buttons + one price field; the core validates the entry
   * and a rejected price shows a toast. */
  public static void showReportDialog(@NonNull Context context, double lat, double lon,
                                      @NonNull String name)
  {
    final float density = context.getResources().getDisplayMetrics().density;
    // Padding is converted from dp: 20 dp at the sides and 8 dp on top. At density 2 that is 40 px
    // and 16 px.
    final int side = Math.round(20 * density);
    final int pad = Math.round(8 * density);
    final LinearLayout body = new LinearLayout(context);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(side, pad, side, 0);

    final RadioGroup grades = new RadioGroup(context);
    for (int i = 0; i < GRADES.length; ++i)
    {
      final android.widget.RadioButton radio = new android.widget.RadioButton(context);
      // Each radio needs a unique id so that check and getCheckedRadioButtonId can find it.
      radio.setId(View.generateViewId());
      radio.setText(gradeLabel(context, GRADES[i]));
      radio.setTag(GRADES[i]);
      grades.addView(radio);
      // The first grade (regular) is preselected, so a grade is normally chosen.
      if (i == 0)
        grades.check(radio.getId());
    }
    body.addView(grades);

    final EditText price = new EditText(context);
    price.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
        | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
    price.setHint(R.string.gas_price_hint);
    body.addView(price);

    new MaterialAlertDialogBuilder(context)
        .setTitle(R.string.gas_report_price)
        .setView(body)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.gas_send, (dialog, which) -> {
          final View chosen = grades.findViewById(grades.getCheckedRadioButtonId());
          // With nothing checked, the id is -1 and the lookup returns null, so the report falls
          // back to regular.
          final String grade = chosen == null ? "regular" : (String) chosen.getTag();
          // The raw field text goes to the core for validation. A non-empty result means the price
          // was rejected.
          final String error = GasPrices.nativeReport(lat, lon, name, grade, price.getText().toString());
          if (!error.isEmpty())
            android.widget.Toast.makeText(context, R.string.gas_price_invalid,
                android.widget.Toast.LENGTH_LONG).show();
        })
        .show();
  }
}
