/*
 * Stand-in for the native core's gas prices (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.gas.GasPrices. The stations are the fuel stations of the map index
 * (SearchData); it keeps the prices reported and confirmed per station and grade with their times,
 * estimates a price from the fresh reports nearby or the regional weekly average, formats the
 * keypad's entry, watches fixes for a stop at a station (a key press on the prompt postpones its
 * clearing; closing it declines the offer), and answers through the listener on the main thread.
 * The prices live with the core's writable directory, as the settings do.
 */
package app.quadetix.natives;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.gas.GasPrices;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@Implements(GasPrices.class)
public class ShadowGasPrices
{
  public static final List<String> GRADES = List.of("regular", "midgrade", "premium", "diesel");
  /** A price older than this is stale. */
  public static final long STALE_MS = 3 * 24 * 3600 * 1000L;
  /** How near a fix must be to a station to count as at it, and how long a stop must last. */
  static final double AT_STATION_M = 60;
  static final long DWELL_MS = 20 * 1000;
  /** How long after the driver's last key press on the card its clearing waits. */
  static final long INPUT_HOLD_MS = 30 * 1000;

  /** One grade's price at a station: dollars (per gallon, or per litre in Canada), when, how. */
  public static final class Report
  {
    public double price;
    public long at;
    public boolean confirmed;
    public boolean cad;
  }

  /** The prices of the core started last: station key, then grade. */
  public static final class State
  {
    public final Map<String, Map<String, Report>> mReports = new HashMap<>();
    GasPrices.Listener mListener;
    boolean mArrivalOn = true;
    String mArrivalKey;
    long mStoppedSince;
    boolean mOffered;
    /** When the driver last pressed a key on the card (uptime), and whether the card was closed. */
    long mInputAtMs = -INPUT_HOLD_MS;
    boolean mClosed;
  }

  private static State sState;
  private static String sWritablePath;

  public static State state()
  {
    if (sState == null || !Objects.equals(sWritablePath, ShadowQuadeTix.sWritablePath))
    {
      sState = new State();
      sWritablePath = ShadowQuadeTix.sWritablePath;
    }
    return sState;
  }

  static void post(JSONObject event)
  {
    final GasPrices.Listener l = state().mListener;
    if (l != null)
      new Handler(Looper.getMainLooper()).post(() -> l.onGasEvent(event.toString()));
  }

  static SearchData.Place station(String key)
  {
    for (SearchData.Place p : SearchData.sMap)
      if ("amenity-fuel".equals(p.type) && nativeStationKey(p.lat, p.lon).equals(key))
        return p;
    return null;
  }

  /** The nearest fuel station within {@code m} metres, or null. */
  static SearchData.Place stationNear(double lat, double lon, double m)
  {
    SearchData.Place best = null;
    for (SearchData.Place p : SearchData.sMap)
      if ("amenity-fuel".equals(p.type) && SearchData.metres(lat, lon, p.lat, p.lon) <= m
          && (best == null || SearchData.metres(lat, lon, p.lat, p.lon) < SearchData.metres(lat, lon, best.lat, best.lon)))
        best = p;
    return best;
  }

  /** "$3.49⁹" when the price ends in nine tenths of a cent, "$3.49", or "159.9¢/L" in Canada. */
  static String text(Report r)
  {
    if (r.cad)
      return String.format(Locale.US, "%.1f¢/L", r.price * 100);
    final long mils = Math.round(r.price * 1000);
    return String.format(Locale.US, "$%d.%02d", mils / 1000, mils % 1000 / 10) + (mils % 10 == 9 ? "⁹" : "");
  }

  static String line(Report r)
  {
    final long min = Math.max(0, System.currentTimeMillis() - r.at) / 60000;
    final String ago = min < 1 ? "just now" : min < 60 ? min + " min ago" : min < 48 * 60 ? min / 60 + " h ago"
        : min / (24 * 60) + " d ago";
    return (r.confirmed ? "Confirmed " : "Reported ") + ago;
  }

  static boolean stale(Report r)
  {
    return System.currentTimeMillis() - r.at > STALE_MS;
  }

  static JSONObject price(String grade, Report r) throws JSONException
  {
    return new JSONObject().put("grade", grade).put("text", text(r)).put("line", line(r)).put("price", r.price)
        .put("stale", stale(r));
  }

  static void postPrices(String... keys) throws JSONException
  {
    final JSONObject stations = new JSONObject();
    for (String key : keys)
    {
      final JSONArray rows = new JSONArray();
      final Map<String, Report> prices = state().mReports.getOrDefault(key, Map.of());
      for (String grade : GRADES)
        if (prices.containsKey(grade))
          rows.put(price(grade, prices.get(grade)));
      stations.put(key, rows);
    }
    post(new JSONObject().put("type", "gas_prices").put("ok", true).put("asked", new JSONArray(keys))
             .put("stations", stations));
  }

  /** The mean fresh price of a grade within 25 km, with the number of stations, or null. */
  static double[] nearbyMean(double lat, double lon, String grade)
  {
    double sum = 0;
    int n = 0;
    for (Map.Entry<String, Map<String, Report>> e : state().mReports.entrySet())
    {
      final Report r = e.getValue().get(grade);
      final String[] at = e.getKey().split(",");
      if (r != null && !r.cad && !stale(r)
          && SearchData.metres(lat, lon, Double.parseDouble(at[0]), Double.parseDouble(at[1])) <= 25_000)
      {
        sum += r.price;
        n++;
      }
    }
    return n == 0 ? null : new double[] {sum / n, n};
  }

  /** The regional weekly averages the core holds (dollars a gallon, regular), newest last. */
  static double[] regionalSeries(double lat, double lon)
  {
    final double base = lon < -114 ? 4.21 : lon < -102 ? 3.32 : lat < 33 ? 2.94 : lon < -85 ? 3.11 : 3.27;
    final double[] weekly = {0.00, 0.03, 0.05, 0.02, -0.01, 0.04, 0.06, 0.08};
    final double[] out = new double[weekly.length];
    for (int i = 0; i < out.length; i++)
      out[i] = Math.round((base + weekly[i]) * 1000) / 1000.0;
    return out;
  }

  static double gradeOffset(String grade)
  {
    switch (grade)
    {
    case "midgrade": return 0.45;
    case "premium": return 0.80;
    case "diesel": return 0.62;
    default: return 0;
    }
  }

  static String regionName(double lat, double lon)
  {
    return lon < -114 ? "West Coast" : lon < -102 ? "Rocky Mountain" : lat < 33 ? "Gulf Coast" : lon < -85 ? "Midwest"
        : "East Coast";
  }

  @Implementation
  protected static void nativeSetListener(GasPrices.Listener l)
  {
    state().mListener = l;
  }

  @Implementation
  protected static String nativeStationKey(double lat, double lon)
  {
    return String.format(Locale.ROOT, "%.5f,%.5f", lat, lon);
  }

  @Implementation
  protected static String nativeGetSelectedStation() throws JSONException
  {
    final SearchData.Place p = SearchData.sSelected;
    if (p == null || !"amenity-fuel".equals(p.type))
      return "";
    return new JSONObject().put("key", nativeStationKey(p.lat, p.lon)).put("lat", p.lat).put("lon", p.lon)
        .put("name", p.name).toString();
  }

  @Implementation
  protected static void nativeRequestPrices(String[] keys) throws JSONException
  {
    postPrices(keys);
  }

  @Implementation
  protected static String nativeStationPrice(String key, String grade) throws JSONException
  {
    final Report r = state().mReports.getOrDefault(key, Map.of()).get(grade);
    if (r == null)
      return "";
    final JSONObject out = price(grade, r);
    out.remove("grade");
    return out.toString();
  }

  @Implementation
  protected static String nativeAverageLine(double lat, double lon, String grade)
  {
    final double[] mean = nearbyMean(lat, lon, grade);
    return mean == null ? "" : String.format(Locale.US, "Area average $%.2f · %d stations", mean[0], (int) mean[1]);
  }

  @Implementation
  protected static double nativeEstimate(double lat, double lon, String grade)
  {
    if (nativeIsCadPerLitre(lat, lon))
      return 0;
    final double[] mean = nearbyMean(lat, lon, grade);
    if (mean != null)
      return mean[0];
    final double[] series = regionalSeries(lat, lon);
    return series[series.length - 1] + gradeOffset(grade);
  }

  /** Canada, coarsely: north of the 49th parallel in the west, of 45 degrees in the east. */
  @Implementation
  protected static boolean nativeIsCadPerLitre(double lat, double lon)
  {
    return lon < -95 ? lat >= 49 : lon < -52 && lat >= 45;
  }

  /**
   * The keypad's entry: three digits "$d.dd" (and nine tenths of a cent when tenthNine) a gallon,
   * or four digits "ddd.d¢/L" in Canada. The price is set only for a whole entry in range: $1 to
   * $9.99, or 50 to 300 cents a litre.
   */
  @Implementation
  protected static String nativePriceEntry(String digits, boolean tenthNine, boolean cad) throws JSONException
  {
    final int need = cad ? 4 : 3;
    final String d = (digits + "____").substring(0, need);
    final boolean complete = digits.length() >= need;
    String price = "";
    final String text;
    if (cad)
    {
      text = d.substring(0, 3) + "." + d.charAt(3) + "¢/L";
      final double cents = complete ? Integer.parseInt(d) / 10.0 : 0;
      if (cents >= 50 && cents <= 300)
        price = String.format(Locale.US, "%.4f", cents / 100).replaceAll("0+$", "");
    }
    else
    {
      text = "$" + d.charAt(0) + "." + d.substring(1) + (tenthNine ? "⁹" : "");
      if (complete && d.charAt(0) != '0')
        price = d.charAt(0) + "." + d.substring(1) + (tenthNine ? "9" : "");
    }
    return new JSONObject().put("text", text).put("price", price).put("complete", complete).toString();
  }

  /** Records a price for the station at (lat, lon); "" when taken, else why not. */
  @Implementation
  protected static String nativeReport(double lat, double lon, String name, String grade, String price)
      throws JSONException
  {
    final boolean cad = nativeIsCadPerLitre(lat, lon);
    final double value;
    try
    {
      value = Double.parseDouble(price.trim());
    }
    catch (NumberFormatException e)
    {
      return "bad_price";
    }
    if (!GRADES.contains(grade))
      return "bad_grade";
    if (cad ? value < 0.5 || value > 3 : value < 1 || value >= 10)
      return "bad_price";
    record(nativeStationKey(lat, lon), grade, value, cad, false);
    return "";
  }

  /** Confirms the price shown for a grade: the same price is renewed, another one is reported. */
  @Implementation
  protected static void nativeConfirm(String key, String grade, double price) throws JSONException
  {
    final Report r = state().mReports.getOrDefault(key, Map.of()).get(grade);
    final String[] at = key.split(",");
    record(key, grade, price, r != null ? r.cad : nativeIsCadPerLitre(Double.parseDouble(at[0]),
        Double.parseDouble(at[1])), r != null && Math.abs(r.price - price) < 0.0005);
  }

  static void record(String key, String grade, double price, boolean cad, boolean confirmed) throws JSONException
  {
    final Report r = new Report();
    r.price = price;
    r.at = System.currentTimeMillis();
    r.cad = cad;
    r.confirmed = confirmed;
    state().mReports.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(grade, r);
    post(new JSONObject().put("type", "gas_report").put("ok", true));
    postPrices(key);
  }

  /**
   * Watches for a stop at a station: a slow fix within 60 m, still there 20 s later, shows the
   * prompt once; leaving (or driving off) hides it, unless a key was pressed on it in the last 30 s.
   */
  @Implementation
  protected static String nativeArrivalFix(long gpsTimeMs, double lat, double lon, boolean hasSpeed, double speed)
      throws JSONException
  {
    final State s = state();
    final SearchData.Place at = stationNear(lat, lon, AT_STATION_M);
    final String key = at == null ? null : nativeStationKey(at.lat, at.lon);
    if (at == null || (hasSpeed && speed >= 5))
    {
      if (s.mOffered && !s.mClosed && SystemClock.uptimeMillis() - s.mInputAtMs < INPUT_HOLD_MS)
        return "";
      final boolean shown = s.mOffered && !s.mClosed;
      s.mArrivalKey = null;
      s.mOffered = false;
      return shown ? new JSONObject().put("action", "hide").toString() : "";
    }
    if (!key.equals(s.mArrivalKey))
    {
      s.mArrivalKey = key;
      s.mStoppedSince = gpsTimeMs;
      s.mOffered = false;
      s.mClosed = false;
    }
    if (!s.mArrivalOn || s.mOffered || (hasSpeed && speed >= 2) || gpsTimeMs - s.mStoppedSince < DWELL_MS)
      return "";
    s.mOffered = true;
    final JSONObject prices = new JSONObject();
    for (Map.Entry<String, Report> e : s.mReports.getOrDefault(key, Map.of()).entrySet())
      prices.put(e.getKey(), new JSONObject().put("text", text(e.getValue())).put("price", e.getValue().price));
    return new JSONObject().put("action", "show").put("key", key).put("lat", at.lat).put("lon", at.lon)
        .put("name", at.name).put("prices", prices).toString();
  }

  /** A key pressed on the card (the engine notes when, on its own clock): its clearing waits; false ends the wait. */
  @Implementation
  protected static void nativeArrivalInput(long atMs, boolean typing)
  {
    state().mInputAtMs = typing ? SystemClock.uptimeMillis() : -INPUT_HOLD_MS;
  }

  /** The card is closed: the offer is declined, and not made again while the car stays at the station. */
  @Implementation
  protected static void nativeArrivalClose()
  {
    state().mClosed = true;
    state().mInputAtMs = -INPUT_HOLD_MS;
  }

  @Implementation
  protected static boolean nativeIsArrivalPromptOn()
  {
    return state().mArrivalOn;
  }

  @Implementation
  protected static void nativeSetArrivalPromptOn(boolean on)
  {
    state().mArrivalOn = on;
  }
}
