/*
 * Stand-in for the native core's road-warning engine (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.roadwarnings.RoadWarnings. It keeps the warning settings
 * with the core's writable directory, the cell carrier, and the wildlife zones that its map layer
 * draws; a tap on a zone (mapTap, as the map renderer hands it on) reaches the listener on the main
 * thread. Its warning spots are taken once each, when the latest fix LocationHelper hands on comes
 * within 20 seconds' drive (300 m at least) of one whose kind is on, not snoozed or hidden; the
 * railroad, school-zone and road-condition kinds also follow the alert settings' switches. A
 * route's preview lists those spots along it, and the map's airports on it with their status.
 */
package app.quadetix.natives;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.roadwarnings.RoadWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Implements(RoadWarnings.class)
public class ShadowRoadWarnings
{
  /** The engine's state; a new writable directory (a fresh install) starts from the defaults. */
  static final class State
  {
    final String mPath = ShadowQuadeTix.sWritablePath;
    // Cell carrier: -1 any, else 0 AT&T, 1 Verizon, 2 T-Mobile, 3 UScellular.
    int mCarrier = -1;
    boolean mCarrierManual;
    // Wildlife warnings 0 off, 1 rut season, 2 always; the map layer 0 off, 1 auto, 2 on.
    int mWildlifeMode = 1;
    int mWildlifeLayerMode;
    RoadWarnings.WildlifeListener mWildlifeListener;
    Zone mLastTap;
    // Warnings: the kinds turned off, snoozes (epoch s), hidden spots {kind, lat, lon, label}, the
    // spots taken or dismissed this drive, and when another alert last showed (uptime ms).
    final Set<String> mOff = new HashSet<>(offFor(0));
    final Map<String, Long> mSnoozedUntil = new HashMap<>();
    final List<String[]> mHidden = new ArrayList<>();
    final Set<String> mTaken = new HashSet<>();
    long mOtherAlertAtMs = -OTHER_ALERT_QUIET_MS;
    boolean mRv;
    int mHeightCm;
  }

  private static State sState;

  static State state()
  {
    if (sState == null || !Objects.equals(sState.mPath, ShadowQuadeTix.sWritablePath))
      sState = new State();
    return sState;
  }

  private static void post(Runnable r)
  {
    new Handler(Looper.getMainLooper()).post(r);
  }

  // Warnings ---------------------------------------------------------------------------------------

  /** The kinds each preset turns on: essentials, everything, quiet. */
  static final String[][] PRESETS = {
      {"speedcam", "clearance", "hazmat", "wildfire", "chains", "wildlife", "grade", "railroad", "school", "road", "weather"},
      RoadWarnings.ALL_KINDS,
      {"clearance", "wildfire", "chains", "road", "weather"}};
  static final long SNOOZE_S = 2 * 3600;
  /** No warning comes within 10 s of another alert, so they come one at a time. */
  static final long OTHER_ALERT_QUIET_MS = 10_000;

  /** The engine's warning spots: {kind, id, lat, lon, what, spoken, sound, action, credit, height cm}. */
  static final String[][] SPOTS = {
      {"speedcam", "cam:3rd-st", "44.0500", "-121.3000", "Speed camera", "Speed camera ahead", "1", "", "City of Bend open data", ""},
      {"railroad", "rail:franklin", "44.0560", "-121.3080", "Railroad crossing", "Railroad crossing ahead", "1", "", "", ""},
      {"school", "school:greenwood", "44.0600", "-121.2950", "School zone, 20 mph when children are present", "School zone ahead", "1", "", "", ""},
      {"clearance", "bridge:division", "44.0700", "-121.3100", "Low bridge, 12 ft 8 in", "Low bridge ahead", "1", "reroute", "State bridge inventory", "386"},
      {"road", "road:us-20", "44.0800", "-121.3300", "Road closed ahead for repairs", "Road closed ahead", "1", "reroute", "State road conditions", ""},
      {"wildlife", "wildlife:none", "44.0300", "-121.2700", "Deer crossing area for the next 2 km", "Watch for deer", "1", "", "", ""}};

  static final String[] CREDITS = {"Speed cameras: City of Bend open data",
                                   "Low bridges: state bridge inventory",
                                   "Road closures: state road conditions",
                                   "Railroad crossings: Federal Railroad Administration"};

  static Set<String> offFor(int preset)
  {
    final Set<String> off = new HashSet<>(Arrays.asList(RoadWarnings.ALL_KINDS));
    off.removeAll(Arrays.asList(PRESETS[preset]));
    return off;
  }

  static long nowS()
  {
    return System.currentTimeMillis() / 1000;
  }

  @Implementation
  protected static String[] nativeTakeRoadWarning(double speedMps)
  {
    final State s = state();
    final Location fix = MwmApplication.sInstance.getLocationHelper().getSavedLocation();
    if (fix == null || android.os.SystemClock.uptimeMillis() - s.mOtherAlertAtMs < OTHER_ALERT_QUIET_MS)
      return null;
    final double reach = Math.max(300, 20 * Math.max(0, speedMps));
    for (String[] spot : SPOTS)
    {
      final double lat = Double.parseDouble(spot[2]), lon = Double.parseDouble(spot[3]);
      if (s.mTaken.contains(spot[1]) || !nativeKindAllowed(spot[0]) || isHidden(spot[0], lat, lon))
        continue;
      // A low bridge warns only an RV taller than it.
      if (!spot[9].isEmpty() && s.mHeightCm < Integer.parseInt(spot[9]))
        continue;
      final double m = SearchData.metres(fix.getLatitude(), fix.getLongitude(), lat, lon);
      if (m > reach)
        continue;
      s.mTaken.add(spot[1]);
      final String in = ShadowStringUtils.nativeFormatDistance(m).toString(MwmApplication.sInstance);
      return new String[] {spot[0], spot[1], spot[2], spot[3], spot[4] + " in " + in, spot[5], spot[6],
                           spot[7], spot[8]};
    }
    return null;
  }

  /** A warning spot or airport this near the route built lies along it. */
  static final double PREVIEW_ROUTE_M = 1000;

  /**
   * The warnings along the route built, flat {kind, text, urgent}: its spots that would warn (urgent
   * when they reroute), then the map's airports on it with their status while airports warn.
   */
  @Implementation
  protected static String[] nativeGetRoutePreviewNotices()
  {
    final double[] pts = ShadowRoutingController.sPoints;
    final List<String> flat = new ArrayList<>();
    if (pts == null)
      return new String[0];
    for (String[] spot : SPOTS)
    {
      final double lat = Double.parseDouble(spot[2]), lon = Double.parseDouble(spot[3]);
      if (!nativeKindAllowed(spot[0]) || isHidden(spot[0], lat, lon)
          || (!spot[9].isEmpty() && state().mHeightCm < Integer.parseInt(spot[9])))
        continue;
      final double[] at = ShadowMyDriving.along(pts, lat, lon);
      if (at[1] <= PREVIEW_ROUTE_M)
        flat.addAll(Arrays.asList(spot[0], spot[4] + " in " + ShadowRoutingController.text(at[0]),
                                  spot[7].isEmpty() ? "0" : "1"));
    }
    for (SearchData.Place p : SearchData.sMap)
      if ("aeroway-aerodrome".equals(p.type) && nativeKindAllowed("airport")
          && ShadowMyDriving.along(pts, p.lat, p.lon)[1] <= PREVIEW_ROUTE_M)
        flat.addAll(Arrays.asList("airport", p.name + "\n" + (p.detail.isEmpty() ? "No delays reported" : p.detail), "0"));
    return flat.toArray(new String[0]);
  }

  private static boolean isHidden(String kind, double lat, double lon)
  {
    for (String[] h : state().mHidden)
      if (h[0].equals(kind) && SearchData.metres(lat, lon, Double.parseDouble(h[1]), Double.parseDouble(h[2])) < 50)
        return true;
    return false;
  }

  /**
   * A kind warns when it is on and not snoozed; clearance and hazmat need RV mode; railroad
   * crossings, school zones and road conditions follow their switches in the alert settings.
   */
  @Implementation
  protected static boolean nativeKindAllowed(String kind)
  {
    if (("clearance".equals(kind) || "hazmat".equals(kind)) && !state().mRv)
      return false;
    final SettingsStore alerts = SettingsStore.now();
    if (("railroad".equals(kind) && !alerts.mRailroad) || ("school".equals(kind) && !alerts.mSchool)
        || ("road".equals(kind) && !alerts.mRoadConditions))
      return false;
    return nativeIsKindOn(kind) && nativeSnoozedUntil(kind) == 0;
  }

  @Implementation
  protected static boolean nativeSetKindOn(String kind, boolean on)
  {
    if (!Arrays.asList(RoadWarnings.ALL_KINDS).contains(kind))
      return false;
    if (on)
      state().mOff.remove(kind);
    else
      state().mOff.add(kind);
    return true;
  }

  @Implementation
  protected static boolean nativeIsKindOn(String kind)
  {
    return !state().mOff.contains(kind);
  }

  @Implementation
  protected static boolean nativeSnooze(String kind)
  {
    state().mSnoozedUntil.put(kind, nowS() + SNOOZE_S);
    return true;
  }

  @Implementation
  protected static boolean nativeUnsnooze(String kind)
  {
    return state().mSnoozedUntil.remove(kind) != null;
  }

  @Implementation
  protected static long nativeSnoozedUntil(String kind)
  {
    final Long until = state().mSnoozedUntil.get(kind);
    return until == null || until <= nowS() ? 0 : until;
  }

  @Implementation
  protected static boolean nativeHideSpot(String kind, double lat, double lon, String name)
  {
    if (isHidden(kind, lat, lon))
      return false;
    state().mHidden.add(new String[] {kind, String.valueOf(lat), String.valueOf(lon), name});
    return true;
  }

  @Implementation
  protected static boolean nativeUnhideSpot(String kind, double lat, double lon)
  {
    return state().mHidden.removeIf(h -> h[0].equals(kind)
        && SearchData.metres(lat, lon, Double.parseDouble(h[1]), Double.parseDouble(h[2])) < 50);
  }

  /** The hidden spots, flat: kind, lat, lon, label. */
  @Implementation
  protected static String[] nativeGetSpots()
  {
    final List<String> flat = new ArrayList<>();
    for (String[] h : state().mHidden)
      flat.addAll(Arrays.asList(h));
    return flat.toArray(new String[0]);
  }

  @Implementation
  protected static void nativeDismissForDrive(String spotId)
  {
    state().mTaken.add(spotId);
  }

  @Implementation
  protected static void nativeNoteOtherAlertShown(double seconds)
  {
    state().mOtherAlertAtMs = android.os.SystemClock.uptimeMillis();
  }

  /** The preset whose kinds are exactly the ones on, else -1. */
  @Implementation
  protected static int nativeCurrentPreset()
  {
    for (int i = 0; i < PRESETS.length; i++)
      if (offFor(i).equals(state().mOff))
        return i;
    return -1;
  }

  @Implementation
  protected static void nativeApplyPreset(int preset)
  {
    if (preset < 0 || preset >= PRESETS.length)
      return;
    state().mOff.clear();
    state().mOff.addAll(offFor(preset));
  }

  @Implementation
  protected static boolean nativeGetRvMode()
  {
    return state().mRv;
  }

  @Implementation
  protected static void nativeSetRvMode(boolean on)
  {
    state().mRv = on;
  }

  @Implementation
  protected static void nativeSetVehicleHeightCm(int heightCm)
  {
    state().mHeightCm = Math.max(0, heightCm);
  }

  @Implementation
  protected static int nativeGetVehicleHeightCm()
  {
    return state().mHeightCm;
  }

  @Implementation
  protected static String[] nativeGetAttribution()
  {
    return CREDITS.clone();
  }

  // Cell carrier ---------------------------------------------------------------------------------

  /** The US networks by MCC+MNC: {carrier, codes...}. */
  static final String[][] CARRIERS = {
      {"0", "310030", "310070", "310150", "310170", "310280", "310380", "310410", "310560", "310680", "311180"},
      {"1", "310004", "310010", "310012", "310013", "311270", "311480", "311481", "311489"},
      {"2", "310160", "310200", "310210", "310220", "310230", "310240", "310250", "310260", "310270",
       "310310", "310490", "310660", "310800", "311490", "312530"},
      {"3", "311220", "311580", "311581", "311588"}};

  @Implementation
  protected static int nativeCarrierFromMccMnc(String plmn)
  {
    for (String[] carrier : CARRIERS)
      for (int i = 1; i < carrier.length; ++i)
        if (carrier[i].equals(plmn))
          return Integer.parseInt(carrier[0]);
    return -1;
  }

  @Implementation
  protected static void nativeSetCellCarrier(int carrier, boolean manual)
  {
    state().mCarrier = Math.max(-1, Math.min(3, carrier));
    state().mCarrierManual = manual;
  }

  @Implementation
  protected static boolean nativeIsCellCarrierManual()
  {
    return state().mCarrierManual;
  }

  @Implementation
  protected static int nativeGetCellCarrier()
  {
    return state().mCarrier;
  }

  // Wildlife -------------------------------------------------------------------------------------

  /** A wildlife zone of the layer: a road segment with its records by month (0-9). */
  static final class Zone
  {
    final String species;
    final boolean signed;
    final double lat, lon, lengthM;
    final int[] profile;
    final boolean carcasses;

    Zone(String species, boolean signed, double lat, double lon, double lengthM, boolean carcasses, int... profile)
    {
      this.species = species;
      this.signed = signed;
      this.lat = lat;
      this.lon = lon;
      this.lengthM = lengthM;
      this.carcasses = carcasses;
      this.profile = profile;
    }

    int busyMonths()
    {
      int mask = 0;
      for (int m = 0; m < 12; ++m)
        if (profile[m] >= 5)
          mask |= 1 << m;
      return mask;
    }

    int severity()
    {
      int max = 0;
      for (int v : profile)
        max = Math.max(max, v);
      return max >= 7 ? 3 : max >= 4 ? 2 : 1;
    }
  }

  /** The zones the layer draws: deer and elk hotspots and a signed crossing on the Oregon map. */
  static final Zone[] ZONES = {
      new Zone("deer", false, 45.5400, -122.6000, 1800, false, 2, 1, 1, 2, 3, 4, 3, 3, 5, 8, 9, 6),
      new Zone("elk", false, 45.6000, -121.9000, 3200, true, 1, 1, 1, 1, 2, 3, 2, 2, 4, 6, 5, 3),
      new Zone("deer", true, 45.4800, -122.7400, 600, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)};

  static final String[] ATTRIBUTION = {"Wildlife-vehicle collision records: state transportation department",
                                       "Crossing signs: OpenStreetMap contributors"};

  /** The map renderer hands on a tap: a zone within 300 m opens its sheet; true when one did. */
  public static boolean mapTap(double lat, double lon)
  {
    final State s = state();
    if (s.mWildlifeLayerMode == 0 || s.mWildlifeListener == null)
      return false;
    for (Zone z : ZONES)
    {
      final float[] d = new float[1];
      Location.distanceBetween(lat, lon, z.lat, z.lon, d);
      // Auto mode draws hotspots only; signs show when the layer is on.
      if (d[0] > 300 || (z.signed && s.mWildlifeLayerMode != 2))
        continue;
      s.mLastTap = z;
      final RoadWarnings.WildlifeListener listener = s.mWildlifeListener;
      post(() -> listener.onWildlifeTap(z.species, z.severity(), z.signed, false, z.busyMonths(),
                                        z.signed ? 0 : 24, z.profile.clone(), z.lengthM, z.lat, z.lon,
                                        ATTRIBUTION.clone(), !z.signed, z.carcasses));
      return true;
    }
    return false;
  }

  @Implementation
  protected static void nativeSetWildlifeListener(RoadWarnings.WildlifeListener listener)
  {
    state().mWildlifeListener = listener;
    legend();
  }

  @Implementation
  protected static void nativeSetWildlifeMode(int mode)
  {
    state().mWildlifeMode = Math.max(0, Math.min(2, mode));
  }

  @Implementation
  protected static int nativeGetWildlifeMode()
  {
    return state().mWildlifeMode;
  }

  @Implementation
  protected static void nativeSetWildlifeLayerMode(int mode)
  {
    state().mWildlifeLayerMode = Math.max(0, Math.min(2, mode));
    legend();
  }

  @Implementation
  protected static int nativeGetWildlifeLayerMode()
  {
    return state().mWildlifeLayerMode;
  }

  /** The layer tells the legend what it draws: 0 nothing, 1 hotspots, 2 hotspots and signs. */
  private static void legend()
  {
    final State s = state();
    final RoadWarnings.WildlifeListener listener = s.mWildlifeListener;
    final int legend = s.mWildlifeLayerMode;
    if (listener != null)
      post(() -> listener.onWildlifeLegend(legend));
  }

  @Implementation
  protected static boolean nativeLastWildlifeTapMixed()
  {
    return false;
  }

  /** Sunrise and sunset (minutes of the day) mid-month at the last tapped zone. */
  @Implementation
  protected static int[] nativeWildlifeSun(int month)
  {
    final Zone z = state().mLastTap;
    if (z == null)
      return null;
    final double day = 30.4 * (month - 1) + 15;
    final double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (day + 10) / 365));
    final double cos = -Math.tan(Math.toRadians(z.lat)) * Math.tan(decl);
    final double halfDayMin = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) * 4;
    // Local solar noon; the zone's offset from its time zone's meridian (UTC-8) moves it.
    final int noon = (int) Math.round(12 * 60 + 4 * (-120 - z.lon));
    return new int[] {(int) (noon - halfDayMin), (int) (noon + halfDayMin)};
  }

  /** The last tapped zone's level for a month and time: its records, one higher at dawn and dusk. */
  @Implementation
  protected static int nativeWildlifeLevel(int month, int minuteOfDay)
  {
    final Zone z = state().mLastTap;
    if (z == null)
      return 1;
    final int v = z.profile[Math.max(0, Math.min(11, month - 1))];
    int level = v >= 7 ? 3 : v >= 4 ? 2 : 1;
    final int[] sun = nativeWildlifeSun(month);
    if (Math.abs(minuteOfDay - sun[0]) <= 90 || Math.abs(minuteOfDay - sun[1]) <= 90)
      ++level;
    return Math.min(3, level);
  }

  // Place page and gas: the gas layer's regional price card, the selected airport's status -----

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
    post(() -> l.onGasCard(card));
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
