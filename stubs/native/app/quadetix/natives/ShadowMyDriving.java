/*
 * Stand-in for the native core's My Driving entry points (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.mydriving.MyDriving. Each area keeps its natives in its
 * own block below.
 */
package app.quadetix.natives;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.MyDriving;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(MyDriving.class)
public class ShadowMyDriving
{
  // Search: Overture places (SearchData.sOverture), found by name or kind, nearest first.

  @Implementation
  protected static String nativeOvertureSearch(String query) throws JSONException
  {
    SearchData.sOvertureFound = new ArrayList<>(SearchData.find(SearchData.sOverture, query));
    final JSONArray out = new JSONArray();
    for (SearchData.Place p : SearchData.sOvertureFound)
    {
      final double m = SearchData.metres(p.lat, p.lon);
      final Object[] d = SearchData.format(m);
      out.put(new JSONObject().put("name", p.name).put("cat", p.kind).put("addr", p.address)
                  .put("lat", p.lat).put("lon", p.lon).put("dist_m", m).put("dist_value", d[0])
                  .put("dist_units", d[1]).put("dist", m < 0 ? "" : d[0] + (((Integer) d[1]) == 0 ? " m" : " km"))
                  .put("phone", p.phone).put("web", p.web).put("hours", p.hours).put("approx", p.approx)
                  .put("providers", p.foursquare ? "Sources: Foursquare, Meta" : "Sources: Meta")
                  .put("foursquare", p.foursquare).put("osm_type", p.type));
    }
    return out.toString();
  }

  /**
   * Where each place of the last Overture answer goes among the native hits: -1 when a hit is the
   * same place (same name within 150 m), else after every hit that answers the query as well.
   */
  @Implementation
  protected static String nativeOvertureMergePositions(String query, String hitsJson) throws JSONException
  {
    final JSONArray hits = new JSONArray(hitsJson);
    final JSONArray out = new JSONArray();
    for (SearchData.Place p : SearchData.sOvertureFound)
    {
      final int own = SearchData.placeScore(query, p);
      int position = 0;
      boolean same = false;
      for (int i = 0; i < hits.length(); i++)
      {
        final JSONObject h = hits.optJSONObject(i);
        final String name = h != null ? h.optString("n") : hits.optString(i);
        same |= h != null && String.join(" ", SearchData.words(name)).equals(String.join(" ", SearchData.words(p.name)))
            && SearchData.metres(h.optDouble("lat"), h.optDouble("lon"), p.lat, p.lon) <= 150;
        if (SearchData.score(query, name) <= own)
          position = i + 1;
      }
      out.put(same ? -1 : position);
    }
    return out.toString();
  }

  @Implementation
  protected static String nativeFoursquareNotice()
  {
    return "This place includes data from Foursquare, licensed under Apache 2.0.";
  }

  // Map screen: the night dim, the elevation readout and the way back to the route.
  /** Touches keep the screen lit this long after lifting the dim. */
  static final long LIT_AFTER_TOUCH_MS = 30_000;

  @Implementation
  protected static boolean nativeGetNightDim()
  {
    return MapScreenState.now().mNightDim;
  }

  @Implementation
  protected static void nativeSetNightDim(boolean on)
  {
    MapScreenState.now().mNightDim = on;
  }

  /** Dim while the setting is on at night (20:00-06:00), unless an alert must be seen or a touch lit it. */
  @Implementation
  protected static boolean nativeUpdateNightDim(boolean alertShowing)
  {
    final MapScreenState state = MapScreenState.now();
    final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    state.mDimmed = state.mNightDim && (hour >= 20 || hour < 6) && !alertShowing
                    && System.currentTimeMillis() >= state.mLitUntil;
    return state.mDimmed;
  }

  /** A touch while dimmed lifts the dim for a while, and is taken by the dim. */
  @Implementation
  protected static boolean nativeOnNightDimTouch()
  {
    final MapScreenState state = MapScreenState.now();
    if (!state.mDimmed)
      return false;
    state.mDimmed = false;
    state.mLitUntil = System.currentTimeMillis() + LIT_AFTER_TOUCH_MS;
    return true;
  }

  @Implementation
  protected static boolean nativeGetElevationReadout()
  {
    return MapScreenState.now().mElevationReadout;
  }

  @Implementation
  protected static void nativeSetElevationReadout(boolean on)
  {
    MapScreenState.now().mElevationReadout = on;
  }

  /** The fix's altitude in the chosen units; "" without one (no elevation model in the stand-in). */
  @Implementation
  protected static String nativeElevationLine(double lat, double lon, double altitudeM)
  {
    if (Double.isNaN(altitudeM))
      return "";
    final boolean feet = SettingsStore.now().mUnits == 1;
    return String.format(Locale.US, "Elevation %,d %s", Math.round(feet ? altitudeM / 0.3048 : altitudeM),
                         feet ? "ft" : "m");
  }

  /** The "Back to route" pill shows while the fixes followed have left the route (ShadowRoutingController). */
  @Implementation
  protected static boolean nativeShowBackToRoute()
  {
    return ShadowRoutingController.isOffRoute();
  }

  @Implementation
  protected static void nativeBackToRoute()
  {
    ShadowRoutingController.backToRoute();
  }

  // Trip recording: the fixes fed become trips in DriveLog; the totals and badges come from them.

  @Implementation
  protected static void nativeInit(String ledgerPath)
  {
    DriveLog.now().open(ledgerPath);
  }

  @Implementation
  protected static boolean nativeIsDriving()
  {
    return DriveLog.now().mDetector.mTrip != null;
  }

  /** True when the fix ended a drive: the car has just parked. */
  @Implementation
  protected static boolean nativeOnFix(long timeMs, double lat, double lon, boolean hasSpeed, double speedMs,
                                       double accuracyM, boolean mainProcess)
  {
    final DriveLog log = DriveLog.now();
    return log.keep(log.mDetector.fix(timeMs, lat, lon, hasSpeed, speedMs, accuracyM));
  }

  @Implementation
  protected static boolean nativeOnIdleCheck(long nowMs)
  {
    final DriveLog log = DriveLog.now();
    return log.keep(log.mDetector.idle(nowMs));
  }

  /** Today, the last seven days, the year so far and all time, with the badges of all time. */
  @Implementation
  protected static MyDriving.Summary nativeGetSummary(long nowMs)
  {
    final DriveLog log = DriveLog.now();
    final LocalDate today = DriveLog.day(nowMs);
    final MyDriving.Totals all = log.allTotals();
    final MyDriving.Badge[] badges = DriveLog.badges(all);
    int earned = 0;
    for (MyDriving.Badge b : badges)
      earned += b.earned() ? 1 : 0;
    return new MyDriving.Summary(today.toString(), today.getYear(), log.totals(today, today),
                                 log.totals(today.minusDays(6), today),
                                 log.totals(today.withDayOfYear(1), today), all, badges, earned);
  }

  /** The badges earned; a founder's card shows the founder badge first. */
  @Implementation
  protected static MyDriving.Badge[] nativeDriverBadges(boolean founder)
  {
    final List<MyDriving.Badge> out = new ArrayList<>();
    if (founder)
      out.add(new MyDriving.Badge("🥚", "Founder", 1, "Here from the start"));
    for (MyDriving.Badge b : DriveLog.badges(DriveLog.now().allTotals()))
      if (b.earned())
        out.add(b);
    return out.toArray(new MyDriving.Badge[0]);
  }

  /** The state tiles: "code,row,column". */
  @Implementation
  protected static String[] nativeUsTileMap()
  {
    final String[] out = new String[DriveLog.STATES.length];
    for (int i = 0; i < out.length; i++)
    {
      final String[] f = DriveLog.STATES[i].split(",");
      out[i] = f[0] + "," + f[2] + "," + f[3];
    }
    return out;
  }

  /** The codes of the states named (names not known are left out). */
  @Implementation
  protected static String[] nativeUsStateCodes(String[] names)
  {
    final List<String> out = new ArrayList<>();
    for (String name : names)
      for (String s : DriveLog.STATES)
        if (s.split(",")[1].equals(name))
          out.add(s.split(",")[0]);
    return out.toArray(new String[0]);
  }

  /**
   * Whether to ask for background location: only when logging has just been switched on, the
   * rationale was not shown before and background location is not granted yet (0 = don't ask).
   */
  @Implementation
  protected static int nativeBackgroundAsk(boolean wasOn, boolean isOnNow, boolean askedBefore,
                                           boolean hasFine, boolean hasBackground)
  {
    return !wasOn && isOnNow && !askedBefore && !hasBackground ? 1 : 0;
  }

  // Car, fuel and parking (CarStore): the vehicle and its fuel, the trip cost of the route built,
  // parked spots newest first.

  @Implementation
  protected static String nativeGetCar(long nowMs) throws JSONException
  {
    final CarStore c = CarStore.now();
    return new JSONObject().put("vehicle", c.mVehicle).put("mpg", c.mMpg).put("tank", c.mTank)
        .put("fuel", c.mFuel).put("ev_price", c.mEvPrice).put("remember_parking", c.mRememberParking)
        .put("parked_ms", c.mParkedMs).toString();
  }

  @Implementation
  protected static void nativeSetVehicle(String tag, double mpg, double tank)
  {
    final CarStore c = CarStore.now();
    c.mVehicle = tag;
    c.mMpg = mpg;
    c.mTank = tank;
  }

  @Implementation
  protected static void nativeSetFuel(double level)
  {
    CarStore.now().mFuel = Math.max(0, Math.min(1, level));
  }

  @Implementation
  protected static void nativeSetEvPrice(double pricePerKwh)
  {
    CarStore.now().mEvPrice = pricePerKwh;
  }

  @Implementation
  protected static String[] nativeVehiclePresets()
  {
    return CarStore.PRESETS.clone();
  }

  /** "$4.20 · 1.2 gal" (an EV: "$1.10 · 6.5 kWh") for the route built; "" without a car or a route. */
  @Implementation
  protected static String nativeTripCostLine()
  {
    final CarStore c = CarStore.now();
    if (c.mVehicle.isEmpty() || !(c.mMpg > 0) || ShadowRoutingController.sPoints == null)
      return "";
    final double amount = ShadowRoutingController.length(ShadowRoutingController.sPoints) / 1609.344 / c.mMpg;
    final boolean ev = "ev".equals(c.mVehicle);
    return String.format(Locale.US, "$%.2f · %.1f %s", amount * (ev ? c.mEvPrice : CarStore.GAS_PRICE), amount,
                         ev ? "kWh" : "gal");
  }

  @Implementation
  protected static void nativeSetRememberParking(boolean on)
  {
    CarStore.now().mRememberParking = on;
  }

  @Implementation
  protected static boolean nativeParkHere(double lat, double lon, long nowMs)
  {
    return CarStore.now().park(lat, lon, nowMs);
  }

  @Implementation
  protected static boolean nativeParkOnCarDisconnect()
  {
    return CarStore.now().parkAtLastFix();
  }

  /** A drive's route that ends parks the car where the user is; a walk does not. */
  @Implementation
  protected static boolean nativeParkOnRouteEnd(boolean driving)
  {
    return driving && CarStore.now().parkAtLastFix();
  }

  @Implementation
  protected static boolean nativeTakeFirstParkNote()
  {
    final CarStore c = CarStore.now();
    final boolean due = !c.mNoteTaken && !c.mSpots.isEmpty();
    c.mNoteTaken |= due;
    return due;
  }

  /** [{ms, lat, lon, title, ago, dist}], newest first; ago "5m", "3h", "2d"; dist from the last fix. */
  @Implementation
  protected static String nativeGetParkingHistory(long nowMs) throws JSONException
  {
    final JSONArray out = new JSONArray();
    final Location here = MwmApplication.sInstance.getLocationHelper().getSavedLocation();
    for (JSONObject spot : CarStore.now().mSpots)
    {
      final long min = Math.max(0, nowMs - spot.getLong("ms")) / 60000;
      final String ago = min < 60 ? min + "m" : min < 24 * 60 ? min / 60 + "h" : min / (24 * 60) + "d";
      final String dist = here == null ? "" : ShadowRoutingController.text(SearchData.metres(
          here.getLatitude(), here.getLongitude(), spot.getDouble("lat"), spot.getDouble("lon")));
      out.put(new JSONObject(spot.toString()).put("ago", ago).put("dist", dist));
    }
    return out.toString();
  }

  /** Forgets the spot parked at that time; the car is no longer marked there. */
  @Implementation
  protected static boolean nativeRemoveParking(long ms)
  {
    final CarStore c = CarStore.now();
    if (c.mParkedMs == ms)
      c.mParkedMs = 0;
    return c.mSpots.removeIf(spot -> spot.optLong("ms") == ms);
  }

  @Implementation
  protected static boolean nativeClearParkingHistory()
  {
    final CarStore c = CarStore.now();
    final boolean had = !c.mSpots.isEmpty();
    c.mSpots.clear();
    c.mParkedMs = 0;
    return had;
  }

  @Implementation
  protected static void nativeClearParked()
  {
    CarStore.now().mParkedMs = 0;
  }

  /** The type the map's selection has while it is the parked car. */
  static final String PARKED_CAR = "parked_car";

  /** The map's parked mark: at the spot parked last, none once cleared. */
  @Implementation
  protected static void nativeRefreshParkedMark(long nowMs)
  {
    final CarStore c = CarStore.now();
    c.mMark = null;
    for (JSONObject spot : c.mSpots)
      if (c.mParkedMs != 0 && spot.optLong("ms") == c.mParkedMs)
        c.mMark = new double[] {spot.optDouble("lat"), spot.optDouble("lon")};
  }

  /**
   * The map renderer hands on a tap: within 30 m of the parked mark it selects the car and opens
   * its page; true when it did.
   */
  public static boolean mapTap(double lat, double lon)
  {
    final double[] mark = CarStore.now().mMark;
    if (mark == null || SearchData.metres(lat, lon, mark[0], mark[1]) > 30)
      return false;
    final SearchData.Place car = new SearchData.Place();
    car.name = "Parked car";
    car.type = PARKED_CAR;
    car.lat = mark[0];
    car.lon = mark[1];
    SearchData.sSelected = car;
    ShadowFramework.select(MapObject.createMapObject(FeatureId.EMPTY, 1, car.name, "", car.lat, car.lon));
    return true;
  }

  @Implementation
  protected static boolean nativeIsParkedCarSelected()
  {
    final SearchData.Place p = SearchData.sSelected;
    return p != null && PARKED_CAR.equals(p.type);
  }

  // Route panel and state lines: what lies along the route built (the map's plate readers, the
  // weather stand-in's rain cells; this stand-in knows no honks), and the state the user is in.

  /** A plate reader is on the route within this many metres of a leg. */
  static final double READER_ROUTE_M = 150;

  /** [{label, dist}] of the map's plate readers on the route built ahead of the last fix, in route order. */
  @Implementation
  protected static String nativePlateReadersAlongRoute() throws JSONException
  {
    final double[] pts = ShadowRoutingController.sPoints;
    final JSONArray out = new JSONArray();
    if (pts == null)
      return out.toString();
    final double passed = passed(pts);
    final List<Object[]> readers = new ArrayList<>();
    for (SearchData.Place p : SearchData.sMap)
    {
      final double[] a = DriveLog.PLATE_READER.equals(p.type) ? along(pts, p.lat, p.lon) : null;
      if (a != null && a[1] <= READER_ROUTE_M && a[0] >= passed)
        readers.add(new Object[] {p, a[0] - passed});
    }
    readers.sort((x, y) -> Double.compare((Double) x[1], (Double) y[1]));
    for (Object[] r : readers)
    {
      final SearchData.Place p = (SearchData.Place) r[0];
      out.put(new JSONObject().put("label", p.address.isEmpty() ? p.name : p.name + " · " + p.address)
                  .put("dist", ShadowRoutingController.text((Double) r[1])));
    }
    return out.toString();
  }

  /** By rain cell kind (showers, rain, heavy rain): the hazard's title, icon and colour. */
  static final String[] RAIN_TITLES = {"Showers", "Rain", "Heavy rain"};
  static final String[] RAIN_ICONS = {"🌦️", "🌧️", "⛈️"};
  static final int[] RAIN_RGB = {0x93C5FD, 0x60A5FA, 0xF87171};

  /**
   * [{title, route, dist, icon, rgb}] of the rain cells (ShadowFramework) the route built runs
   * through ahead of the last fix, in route order; dist is where the route enters the cell, "" inside.
   */
  @Implementation
  protected static String nativeRouteHazards() throws JSONException
  {
    final double[] pts = ShadowRoutingController.sPoints;
    final JSONArray out = new JSONArray();
    if (pts == null)
      return out.toString();
    final double passed = passed(pts);
    final List<double[]> cells = new ArrayList<>();
    for (double[] cell : ShadowFramework.RAIN_CELLS)
    {
      final double[] a = along(pts, cell[0], cell[1]);
      final double half = a[1] <= cell[2] ? Math.sqrt(cell[2] * cell[2] - a[1] * a[1]) : -1;
      if (half >= 0 && a[0] + half >= passed)
        cells.add(new double[] {cell[3], Math.max(0, a[0] - half - passed)});
    }
    cells.sort((x, y) -> Double.compare(x[1], y[1]));
    for (double[] c : cells)
    {
      final int kind = (int) c[0];
      out.put(new JSONObject().put("title", RAIN_TITLES[kind]).put("route", "")
                  .put("dist", c[1] > 0 ? ShadowRoutingController.text(c[1]) : "")
                  .put("icon", RAIN_ICONS[kind]).put("rgb", RAIN_RGB[kind]));
    }
    return out.toString();
  }

  /** The map shows the whole route built. */
  @Implementation
  protected static void nativeFitRouteInView()
  {
    final double[] pts = ShadowRoutingController.sPoints;
    if (pts == null)
      return;
    double s = 90, w = 180, n = -90, e = -180;
    for (int i = 0; i + 1 < pts.length; i += 2)
    {
      s = Math.min(s, pts[i]);
      n = Math.max(n, pts[i]);
      w = Math.min(w, pts[i + 1]);
      e = Math.max(e, pts[i + 1]);
    }
    ShadowFramework.zoomToBox(s, w, n, e);
  }

  @Implementation
  protected static String nativeAlongTheWay()
  {
    return "{\"honks\":0}";
  }

  @Implementation
  protected static boolean nativeGetRoutePreviewCameras()
  {
    return CarStore.now().mPreviewCameras;
  }

  @Implementation
  protected static void nativeSetRoutePreviewCameras(boolean on)
  {
    CarStore.now().mPreviewCameras = on;
  }

  /** Gas stations this far off the route count as along it. */
  static final double GAS_OFF_ROUTE_M = 2000;

  /**
   * Answers as the gaggle engine's smart_gas event: the map's fuel stations ahead on the route
   * built, with the price reported there (else the area's estimate), the tank's share left on
   * arrival, and the cheapest station the fuel reaches as the pick. An EV gets no stations.
   */
  @Implementation
  protected static void nativeFindSmartGas() throws JSONException
  {
    final CarStore c = CarStore.now();
    final double[] pts = ShadowRoutingController.sPoints;
    final boolean ev = "ev".equals(c.mVehicle);
    final JSONArray ahead = new JSONArray();
    JSONObject pick = null;
    double cheapest = Double.MAX_VALUE;
    for (SearchData.Place p : SearchData.sMap)
    {
      final double[] at = pts == null || ev || !"amenity-fuel".equals(p.type) ? null : along(pts, p.lat, p.lon);
      final double aheadM = at == null ? -1 : at[0] - passed(pts);
      if (aheadM < 0 || at[1] > GAS_OFF_ROUTE_M)
        continue;
      final String key = ShadowGasPrices.nativeStationKey(p.lat, p.lon);
      final ShadowGasPrices.Report reported = ShadowGasPrices.state().mReports.getOrDefault(key, Map.of()).get("regular");
      final double price = reported != null ? reported.price : ShadowGasPrices.nativeEstimate(p.lat, p.lon, "regular");
      final double onArrival = c.mMpg > 0 && c.mTank > 0 ? c.mFuel - aheadM / 1609.344 / c.mMpg / c.mTank : c.mFuel;
      final JSONObject row = new JSONObject().put("key", key).put("name", p.name).put("lat", p.lat).put("lon", p.lon)
          .put("ahead_m", Math.round(aheadM)).put("dist", ShadowRoutingController.text(aheadM))
          .put("detour_min", Math.round(2 * at[1] / (50_000 / 60.0))).put("fuel_on_arrival", onArrival)
          .put("price", price).put("price_est", reported == null).put("chain", p.brand);
      ahead.put(row);
      cheapest = Math.min(cheapest, price);
      if (onArrival > 0 && (pick == null || price < pick.getDouble("price")))
        pick = row;
    }
    if (pick != null)
      pick.put("best", true);
    final JSONObject event = new JSONObject().put("ev", ev).put("grade", "regular").put("stations", ahead.length())
        .put("ahead", ahead).put("picks", pick == null ? new JSONArray() : new JSONArray().put(pick));
    if (ahead.length() > 0)
      event.put("cheapest", cheapest);
    ShadowConvoy.emit("smart_gas", event);
  }

  /** "US-XX|Name|1" once the last fix is in another state than the one before; "" otherwise. */
  @Implementation
  protected static String nativeTakeStateLine()
  {
    final Location l = MwmApplication.sInstance.getLocationHelper().getSavedLocation();
    final String[] state = l == null ? null : DriveLog.stateAt(l.getLatitude(), l.getLongitude());
    final CarStore c = CarStore.now();
    if (state == null || state[0].equals(c.mState))
      return "";
    final boolean crossed = c.mState != null;
    c.mState = state[0];
    return crossed ? "US-" + state[0] + "|" + state[1] + "|1" : "";
  }

  // Road cameras: the map's road cameras (SearchData) along the route built, and the one ahead.

  /** A camera is on the route within this many metres of a leg; a turn is near within MANEUVER_M. */
  static final double CAM_ROUTE_M = 150;
  static final double MANEUVER_M = 150;
  /** How long the brief style holds a new camera's card before it docks as a chip. */
  static final long CAM_CARD_MS = 12_000;

  /** {metres from the route's start to the point's projection on it, metres off the route}. */
  static double[] along(double[] pts, double lat, double lon)
  {
    double start = 0;
    double[] best = {0, Double.MAX_VALUE};
    for (int i = 0; i + 3 < pts.length; i += 2)
    {
      // Flat projection around the point, as SearchData.toRoad does.
      final double k = Math.cos(Math.toRadians(lat)) * 111_195, m = 111_195;
      final double ax = (pts[i + 1] - lon) * k, ay = (pts[i] - lat) * m;
      final double dx = (pts[i + 3] - pts[i + 1]) * k, dy = (pts[i + 2] - pts[i]) * m;
      final double len = dx * dx + dy * dy;
      final double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
      final double off = Math.hypot(ax + t * dx, ay + t * dy);
      final double leg = SearchData.metres(pts[i], pts[i + 1], pts[i + 2], pts[i + 3]);
      if (off < best[1])
        best = new double[] {start + t * leg, off};
      start += leg;
    }
    return best;
  }

  /** How far along the route the last fix was; 0 before one. */
  static double passed(double[] pts)
  {
    return Double.isNaN(ShadowRoutingController.sLat) ? 0
        : along(pts, ShadowRoutingController.sLat, ShadowRoutingController.sLon)[0];
  }

  /** [{id, url, name, route, dist, aheadM, credit, lat, lon}] in route order; aheadM < 0 behind. */
  @Implementation
  protected static String nativeCamerasAlongRoute() throws JSONException
  {
    final double[] pts = ShadowRoutingController.sPoints;
    final JSONArray out = new JSONArray();
    if (pts == null)
      return out.toString();
    final double passed = passed(pts);
    final java.util.List<Object[]> cams = new ArrayList<>();
    for (SearchData.Place p : SearchData.sMap)
      if ("man_made-surveillance".equals(p.type))
      {
        final double[] a = along(pts, p.lat, p.lon);
        if (a[1] <= CAM_ROUTE_M)
          cams.add(new Object[] {p, a[0]});
      }
    cams.sort((x, y) -> Double.compare((Double) x[1], (Double) y[1]));
    for (Object[] c : cams)
    {
      final SearchData.Place p = (SearchData.Place) c[0];
      final double ahead = (Double) c[1] - passed;
      final Object[] d = SearchData.format(Math.abs(ahead));
      final String[] path = p.detail.split("/");
      out.put(new JSONObject().put("id", "cam" + SearchData.sMap.indexOf(p)).put("url", p.detail).put("name", p.name)
                  .put("route", path.length > 5 ? path[5] : "").put("dist", d[0] + (((Integer) d[1]) == 0 ? " m" : " km"))
                  .put("aheadM", ahead).put("credit", "Image: state transportation department")
                  .put("lat", p.lat).put("lon", p.lon));
    }
    return out.toString();
  }

  @Implementation
  protected static int nativeCamerasAlongRouteCount() throws JSONException
  {
    return new JSONArray(nativeCamerasAlongRoute()).length();
  }

  /** 0 no camera; 1 its card, held CAM_CARD_MS in the brief style; 2 the chip. */
  @Implementation
  protected static int nativeUpdateCamAhead(String url)
  {
    final SettingsStore s = SettingsStore.now();
    if (url.isEmpty())
    {
      s.mCamAhead = "";
      return 0;
    }
    if (!url.equals(s.mCamAhead))
    {
      s.mCamAhead = url;
      s.mCamAheadSince = android.os.SystemClock.uptimeMillis();
    }
    return nativeCamAheadCardLeftMs() > 0 ? 1 : 2;
  }

  @Implementation
  protected static long nativeCamAheadCardLeftMs()
  {
    final SettingsStore s = SettingsStore.now();
    if (s.mCamAhead.isEmpty() || s.mCamAheadStyle == 1)
      return 0;
    return Math.max(0, CAM_CARD_MS - (android.os.SystemClock.uptimeMillis() - s.mCamAheadSince));
  }

  /** A turn of the route (a point between two legs) lies within MANEUVER_M ahead of the last fix. */
  @Implementation
  protected static boolean nativeCamAheadManeuverNear()
  {
    final double[] pts = ShadowRoutingController.sPoints;
    if (pts == null)
      return false;
    final double passed = passed(pts);
    double at = 0;
    for (int i = 0; i + 5 < pts.length; i += 2)
    {
      at += SearchData.metres(pts[i], pts[i + 1], pts[i + 2], pts[i + 3]);
      if (at >= passed && at - passed <= MANEUVER_M)
        return true;
    }
    return false;
  }

  @Implementation
  protected static int nativeGetCamAheadStyle()
  {
    return SettingsStore.now().mCamAheadStyle;
  }

  @Implementation
  protected static void nativeSetCamAheadStyle(int style)
  {
    SettingsStore.now().mCamAheadStyle = style;
  }

  /** The route map centres on the camera; an empty id clears the focus. */
  @Implementation
  protected static void nativeFocusRouteCam(String id, double lat, double lon, int index, boolean select)
  {
    if (!id.isEmpty())
      app.quadetix.sdk.Framework.nativeZoomToPoint(lat, lon, 16, true);
  }
}
