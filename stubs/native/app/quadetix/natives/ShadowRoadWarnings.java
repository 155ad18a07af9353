/*
 * Stand-in for the native core's road warnings (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.roadwarnings.RoadWarnings. Each area keeps its natives in its own
 * block below.
 */
package app.quadetix.natives;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.roadwarnings.RoadWarnings;

import java.util.Locale;

@Implements(RoadWarnings.class)
public class ShadowRoadWarnings
{
  // Place page and gas: the gas layer's regional price card, the selected airport's status.

  private static RoadWarnings.GasListener sGasListener;
  private static int sGasLayerMode;
  /** The airport whose status was asked for last: the first ask starts the fetch. */
  private static SearchData.Place sAirportAsked;

  @Implementation
  protected static void nativeSetGasListener(RoadWarnings.GasListener listener)
  {
    sGasListener = listener;
  }

  @Implementation
  protected static int nativeGetGasLayerMode()
  {
    return sGasLayerMode;
  }

  /** Turning the gas layer on shows the card of the region the map shows. */
  @Implementation
  protected static void nativeSetGasLayerMode(int mode) throws JSONException
  {
    sGasLayerMode = mode;
    final RoadWarnings.GasListener l = sGasListener;
    if (mode == 0 || l == null)
      return;
    final double[] at = Framework.nativeGetScreenRectCenter();
    final double[] series = ShadowGasPrices.regionalSeries(at[0], at[1]);
    final JSONArray grades = new JSONArray();
    for (String grade : new String[] {"regular", "premium", "diesel"})
    {
      final double off = ShadowGasPrices.gradeOffset(grade);
      final JSONArray s = new JSONArray();
      for (double v : series)
        s.put(v + off);
      final long cents = Math.round((series[series.length - 1] - series[series.length - 2]) * 100);
      grades.put(new JSONObject().put("grade", grade)
                     .put("text", String.format(Locale.US, "$%.2f", series[series.length - 1] + off))
                     .put("change", cents == 0 ? "" : String.format(Locale.US, "%+d¢ from last week", cents))
                     .put("series", s));
    }
    final String card = new JSONObject().put("title", "Gas prices · " + ShadowGasPrices.regionName(at[0], at[1]))
        .put("covered_by", ShadowGasPrices.regionName(at[0], at[1])).put("grades", grades)
        .put("updated", "Weekly averages, last " + series.length + " weeks")
        .put("credit", "U.S. Energy Information Administration").put("licence", "Public domain").toString();
    new Handler(Looper.getMainLooper()).post(() -> l.onGasCard(card));
  }

  /** "…" while the selected airport's status is fetched (its first ask), then its status; "" for no airport. */
  @Implementation
  protected static String nativeGetSelectedAirportStatus()
  {
    final SearchData.Place p = SearchData.sSelected;
    if (p == null || !"aeroway-aerodrome".equals(p.type))
      return "";
    if (p != sAirportAsked)
    {
      sAirportAsked = p;
      return "…";
    }
    return p.detail.isEmpty() ? "No delays reported" : p.detail;
  }
}
