/*
 * Stand-in for the native core's Framework entry points (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.Framework. Each area keeps its natives in its own block
 * below; state that several natives share lives in the area's state classes beside this file.
 */
package app.quadetix.natives;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.stubserver.TransitRoutes;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Framework.class)
public class ShadowFramework
{
  // Map screen, layers, system messages.
  /**
   * The core's own messages: while the update server's last release no longer allows this build,
   * an "update" message that can't be cancelled, once per oldest allowed build.
   */
  @Implementation
  protected static void nativeSystemMessageRefresh()
  {
    final MapScreenState state = MapScreenState.now();
    final String id = "update-" + SettingsStore.now().mUpdateMinVersion;
    synchronized (state)
    {
      if (!nativeAppUpdateIsRequired() || state.mShown.contains(id)
          || state.mMessages.stream().anyMatch(m -> m[0].equals(id)))
        return;
      state.mMessages.add(new String[] {id, "2", "Update required",
          "This version of Roadgoose is no longer supported. Update to keep using it.", "update"});
    }
  }

  @Implementation
  protected static String[] nativeSystemMessageNext()
  {
    final MapScreenState state = MapScreenState.now();
    synchronized (state)
    {
      return state.mMessages.peek();
    }
  }

  @Implementation
  protected static void nativeSystemMessageMarkShown(String id)
  {
    final MapScreenState state = MapScreenState.now();
    synchronized (state)
    {
      state.mMessages.removeIf(m -> m[0].equals(id));
      state.mShown.add(id);
    }
  }

  // Place page and road cameras: the object selected on the map (SearchData.sSelected), handed to
  // the map screen's listener, and the camera selected.

  static Framework.PlacePageListener sPlacePageListener;

  @Implementation
  protected static void nativeSetPlacePageListener(Framework.PlacePageListener listener)
  {
    sPlacePageListener = listener;
  }

  /** Hands the selection to the map screen on the main thread; null closes its page. */
  static void select(MapObject object)
  {
    final Framework.PlacePageListener listener = sPlacePageListener;
    if (listener != null)
      new Handler(Looper.getMainLooper()).post(() -> listener.onPlacePage(object));
  }

  @Implementation
  protected static void nativeDeactivatePopup()
  {
    SearchData.sSelected = null;
    select(null);
  }

  @Implementation
  protected static String nativeGetSelectedRoadCamImageUrl()
  {
    final SearchData.Place p = SearchData.sSelected;
    return p != null && "man_made-surveillance".equals(p.type) ? p.detail : "";
  }

  @Implementation
  protected static boolean nativeAreRoadCamerasShown()
  {
    return SettingsStore.now().mRoadCamerasShown;
  }

  @Implementation
  protected static void nativeSetRoadCamerasShown(boolean shown)
  {
    SettingsStore.now().mRoadCamerasShown = shown;
  }


  // Settings: alerts, imagery, 3D, units.
  /** The imagery sources the core ships: {id, name, licence, attribution, needs privacy warning}. */
  static final String[][] IMAGERY_PRESETS = {
      {"s2_mirror", "Sentinel-2 cloudless (app mirror)", "CC BY 4.0",
       "Contains modified Copernicus Sentinel data", "0"},
      {"usgs_imagery", "USGS Imagery", "Public domain", "U.S. Geological Survey, The National Map", "1"},
      {"world_imagery", "World Imagery", "", "Satellite and aerial imagery from its publisher", "1"},
  };
  static final int MAX_URL_LENGTH = 2048;

  @Implementation
  protected static int nativeGetAlertLevel()
  {
    return SettingsStore.now().mAlertLevel;
  }

  @Implementation
  protected static void nativeSetAlertLevel(int level)
  {
    SettingsStore.now().mAlertLevel = Math.max(0, Math.min(2, level));
  }

  @Implementation
  protected static int nativeGetAlprAlertMode()
  {
    return SettingsStore.now().mAlprMode;
  }

  @Implementation
  protected static void nativeSetAlprAlertMode(int mode)
  {
    SettingsStore.now().mAlprMode = Math.max(0, Math.min(2, mode));
  }

  @Implementation
  protected static int nativeGetPreferFewerReaders()
  {
    return SettingsStore.now().mPreferReaders;
  }

  @Implementation
  protected static void nativeSetPreferFewerReaders(int mode)
  {
    SettingsStore.now().mPreferReaders = Math.max(0, Math.min(2, mode));
  }

  @Implementation
  protected static int[] nativeGetQuietHours()
  {
    final SettingsStore s = SettingsStore.now();
    return new int[]{s.mQuiet ? 1 : 0, s.mQuietStart, s.mQuietEnd};
  }

  @Implementation
  protected static void nativeSetQuietHours(boolean enabled, int startMinutes, int endMinutes)
  {
    final SettingsStore s = SettingsStore.now();
    s.mQuiet = enabled;
    s.mQuietStart = Math.floorMod(startMinutes, 24 * 60);
    s.mQuietEnd = Math.floorMod(endMinutes, 24 * 60);
  }

  @Implementation
  protected static boolean nativeGetRailroadCrossingAlerts()
  {
    return SettingsStore.now().mRailroad;
  }

  @Implementation
  protected static void nativeSetRailroadCrossingAlerts(boolean enabled)
  {
    SettingsStore.now().mRailroad = enabled;
  }

  @Implementation
  protected static boolean nativeGetSchoolZoneAlerts()
  {
    return SettingsStore.now().mSchool;
  }

  @Implementation
  protected static void nativeSetSchoolZoneAlerts(boolean enabled)
  {
    SettingsStore.now().mSchool = enabled;
  }

  @Implementation
  protected static boolean nativeGetRoadConditionsAlerts()
  {
    return SettingsStore.now().mRoadConditions;
  }

  @Implementation
  protected static void nativeSetRoadConditionsAlerts(boolean enabled)
  {
    SettingsStore.now().mRoadConditions = enabled;
  }

  @Implementation
  protected static boolean nativeGetOverSpeedChime()
  {
    return SettingsStore.now().mOverSpeed;
  }

  @Implementation
  protected static void nativeSetOverSpeedChime(boolean enabled)
  {
    SettingsStore.now().mOverSpeed = enabled;
  }

  /**
   * How an alert reaches the driver: 0 not at all, 1 shown only, 2 shown with sound. Level 0
   * silences all, level 1 all but important ones; in the quiet hours alerts are shown only.
   */
  @Implementation
  protected static int nativeAlertDelivery(int kind, boolean important)
  {
    final SettingsStore s = SettingsStore.now();
    if (s.mAlertLevel == 0 || (s.mAlertLevel == 1 && !important))
      return 0;
    final java.util.Calendar now = java.util.Calendar.getInstance();
    final int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
    final boolean quiet = s.mQuiet && (s.mQuietStart <= s.mQuietEnd
        ? minute >= s.mQuietStart && minute < s.mQuietEnd
        : minute >= s.mQuietStart || minute < s.mQuietEnd);
    return quiet ? 1 : 2;
  }

  /** The preset with this id, or null. */
  private static String[] preset(String id)
  {
    for (String[] p : IMAGERY_PRESETS)
      if (p[0].equals(id))
        return p;
    return null;
  }

  @Implementation
  protected static String nativeGetImagerySource()
  {
    return SettingsStore.now().mImagerySource;
  }

  /** Takes "", a preset id, or "custom" once a custom URL is set; anything else is refused. */
  @Implementation
  protected static void nativeSetImagerySource(String sourceId)
  {
    final SettingsStore s = SettingsStore.now();
    if (sourceId.isEmpty() || preset(sourceId) != null
        || ("custom".equals(sourceId) && !s.mCustomUrl.isEmpty()))
      s.mImagerySource = sourceId;
  }

  @Implementation
  protected static boolean nativeIsImageryEnabled()
  {
    return SettingsStore.now().mImageryEnabled;
  }

  @Implementation
  protected static void nativeSetImageryEnabled(boolean enabled)
  {
    SettingsStore.now().mImageryEnabled = enabled;
  }

  @Implementation
  protected static String[] nativeGetImageryPresetIds()
  {
    final String[] ids = new String[IMAGERY_PRESETS.length];
    for (int i = 0; i < ids.length; i++)
      ids[i] = IMAGERY_PRESETS[i][0];
    return ids;
  }

  /** A preset's name; a custom source is named by its host. */
  @Implementation
  protected static String nativeGetImagerySourceName(String sourceId)
  {
    final String[] p = preset(sourceId);
    if (p != null)
      return p[1];
    return "custom".equals(sourceId) ? Uri.parse(SettingsStore.now().mCustomUrl).getHost() : "";
  }

  @Implementation
  protected static String nativeGetImagerySourceLicense(String sourceId)
  {
    final String[] p = preset(sourceId);
    return p == null ? "" : p[2];
  }

  @Implementation
  protected static String nativeGetImagerySourceAttribution(String sourceId)
  {
    final String[] p = preset(sourceId);
    if (p != null)
      return p[3];
    return "custom".equals(sourceId) ? Uri.parse(SettingsStore.now().mCustomUrl).getHost() : "";
  }

  /** Every source not served by the app's own mirror learns where the map is looked at. */
  @Implementation
  protected static boolean nativeImageryNeedsPrivacyWarning(String sourceId)
  {
    final String[] p = preset(sourceId);
    return p != null ? "1".equals(p[4]) : "custom".equals(sourceId);
  }

  @Implementation
  protected static String nativeGetImageryCustomUrl()
  {
    return SettingsStore.now().mCustomUrl;
  }

  /**
   * Checks a tile URL template and keeps it when valid. Returns 0, or the first fault: 1 empty,
   * 2 too long, 3 whitespace, 4 bad character, 5 not http(s), 6 bad host, 7 unknown placeholder,
   * 8-10 missing {z}, {x}, {y}.
   */
  @Implementation
  protected static int nativeSetImageryCustomUrl(String url)
  {
    final int error = checkTileUrl(url);
    if (error == 0)
      SettingsStore.now().mCustomUrl = url;
    return error;
  }

  static int checkTileUrl(String url)
  {
    if (url.isEmpty())
      return 1;
    if (url.length() > MAX_URL_LENGTH)
      return 2;
    if (url.chars().anyMatch(Character::isWhitespace))
      return 3;
    if (!url.matches("[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%{}]+"))
      return 4;
    if (!url.startsWith("https://") && !url.startsWith("http://"))
      return 5;
    final String host = Uri.parse(url.replaceAll("[{}]", "")).getHost();
    if (host == null || !host.matches("([A-Za-z0-9-]+\\.)*[A-Za-z0-9-]+") || host.startsWith("-"))
      return 6;
    final java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{([^}]*)\\}").matcher(url);
    while (m.find())
      if (!m.group(1).matches("[zxy]"))
        return 7;
    if (!url.contains("{z}"))
      return 8;
    if (!url.contains("{x}"))
      return 9;
    return url.contains("{y}") ? 0 : 10;
  }

  @Implementation
  protected static int nativeGetImageryAreaOpacity()
  {
    return SettingsStore.now().mAreaOpacity;
  }

  @Implementation
  protected static void nativeSetImageryAreaOpacity(int opacity)
  {
    SettingsStore.now().mAreaOpacity = Math.max(0, Math.min(100, opacity));
  }

  /** Each source has its own tile cache: 256 MB unless set, kept between 16 MB and 4 GB. */
  @Implementation
  protected static int nativeGetImageryCacheSizeMB(String sourceId)
  {
    return SettingsStore.now().mCacheSizeMB.getOrDefault(sourceId, 256);
  }

  @Implementation
  protected static void nativeSetImageryCacheSizeMB(String sourceId, int sizeMB)
  {
    SettingsStore.now().mCacheSizeMB.put(sourceId, Math.max(16, Math.min(4096, sizeMB)));
  }

  @Implementation
  protected static boolean nativeIsEarthViewEnabled()
  {
    return SettingsStore.now().mEarthView;
  }

  @Implementation
  protected static void nativeSetEarthViewEnabled(boolean enabled)
  {
    SettingsStore.now().mEarthView = enabled;
  }

  @Implementation
  protected static void nativeGet3dMode(Framework.Params3dMode mode)
  {
    mode.enabled = SettingsStore.now().m3d;
    mode.buildings = SettingsStore.now().m3dBuildings;
  }

  @Implementation
  protected static void nativeSet3dMode(boolean enabled, boolean buildings)
  {
    SettingsStore.now().m3d = enabled;
    SettingsStore.now().m3dBuildings = buildings;
  }

  /** The map data's date as yyMMdd: the stand-in's world data are made for the run, today. */
  @Implementation
  protected static long nativeGetDataVersion()
  {
    final java.util.Calendar today = java.util.Calendar.getInstance();
    return (today.get(java.util.Calendar.YEAR) % 100) * 10000L
           + (today.get(java.util.Calendar.MONTH) + 1) * 100 + today.get(java.util.Calendar.DAY_OF_MONTH);
  }


  // App updates.
  /** Whether the core checks for app updates on its schedule: the update settings' switch. */
  @Implementation
  protected static boolean nativeAppUpdateIsEnabled()
  {
    return SettingsStore.now().mUpdateChecks;
  }

  @Implementation
  protected static void nativeAppUpdateSetEnabled(boolean enabled)
  {
    SettingsStore.now().mUpdateChecks = enabled;
  }

  @Implementation
  protected static void nativeAppUpdateInit(long currentVersionCode)
  {
    SettingsStore.now().mUpdateCurrent = currentVersionCode;
  }

  /** A check is due when checks are on and the server last answered a day ago or more (or never). */
  @Implementation
  protected static boolean nativeAppUpdateIsDue()
  {
    final SettingsStore settings = SettingsStore.now();
    return settings.mUpdateChecks
           && System.currentTimeMillis() / 1000 - settings.mUpdateLastCheck >= 24 * 60 * 60;
  }

  /** Required when the last release the server gave no longer allows this build. */
  @Implementation
  protected static boolean nativeAppUpdateIsRequired()
  {
    return SettingsStore.now().mUpdateCurrent < SettingsStore.now().mUpdateMinVersion;
  }

  @Implementation
  protected static long nativeAppUpdateLastCheck()
  {
    return SettingsStore.now().mUpdateLastCheck;
  }

  @Implementation
  protected static String[] nativeAppUpdateCheck()
  {
    return AppUpdateFeed.check();
  }


  // Reports, alerts, radar, route weather.
  /** Radar frames loop over the last hour in 10-minute steps, one step a tick. */
  static final int RADAR_FRAMES = 6;
  /** Whether the map draws the radar layer, and the frame it shows (-1 none). */
  public static boolean sRadarOn;
  public static int sRadarFrame = -1;

  @Implementation
  protected static void nativeSetRadarEnabled(boolean enabled)
  {
    sRadarOn = enabled;
    sRadarFrame = enabled ? 0 : -1;
  }

  @Implementation
  protected static void nativeRadarTick(boolean navigating)
  {
    // While driving the loop holds on the newest frame, so the map stays calm.
    if (sRadarOn)
      sRadarFrame = navigating ? RADAR_FRAMES - 1 : (sRadarFrame + 1) % RADAR_FRAMES;
  }

  /** The stand-in's wind: the bearing it blows from (a westerly) and its speed in m/s. */
  static final double[] WIND = {270, 5};

  /** Rain cells of the stand-in's forecast: {lat, lon, radius m, kind (0 showers, 1 rain, 2 heavy)}. */
  static final double[][] RAIN_CELLS = {{45.5200, -122.7500, 5000, 1}, {45.6000, -121.9000, 12000, 2},
                                        {44.0600, -121.3100, 3000, 0}};

  /**
   * The built route's forecast, in the layout RouteWeather reads: {_, light (1 after dark, 2 sunset
   * on the way), sunset ms, arrive wet, stretches}, {kind, from km, to km, time ms} per wet stretch,
   * {1, min, max, 1, arrival, fahrenheit} temperatures. Rain falls inside the rain cells; it is 15 °C
   * at 45° N, a degree colder for each 150 km north.
   */
  @Implementation
  protected static void nativeCheckRouteWeather(Framework.RouteWeatherListener listener)
  {
    final double[] points = ShadowRoutingController.sPoints;
    if (points == null || listener == null)
      return;
    final int seconds = ShadowRoutingController.seconds(points);
    final double speed = seconds > 0 ? ShadowRoutingController.length(points) / seconds : 1;
    final long start = System.currentTimeMillis();
    final java.util.List<long[]> stretches = new java.util.ArrayList<>();
    long[] open = null;
    double km = 0, minC = Double.MAX_VALUE, maxC = -Double.MAX_VALUE, lastC = 0, lastLat = points[0];
    for (int i = 0; i + 3 < points.length; i += 2)
    {
      final double leg = SearchData.metres(points[i], points[i + 1], points[i + 2], points[i + 3]);
      for (double m = 0; m < leg; m += 1000, km++)
      {
        final double f = m / leg;
        final double lat = points[i] + f * (points[i + 2] - points[i]);
        final double lon = points[i + 1] + f * (points[i + 3] - points[i + 1]);
        lastLat = lat;
        lastC = 15 - (lat - 45) * 111 / 150;
        minC = Math.min(minC, lastC);
        maxC = Math.max(maxC, lastC);
        int kind = -1;
        for (double[] cell : RAIN_CELLS)
          if (SearchData.metres(lat, lon, cell[0], cell[1]) <= cell[2])
            kind = Math.max(kind, (int) cell[3]);
        if (open != null && open[0] != kind)
          open = null;
        if (kind >= 0 && open == null)
          stretches.add(open = new long[] {kind, (long) km, (long) km, start + (long) (km * 1000 / speed * 1000)});
        else if (open != null)
          open[2] = (long) km;
      }
    }
    final boolean fahrenheit = SettingsStore.now().mUnits == 1;
    final long arrive = start + seconds * 1000L;
    final long sunset = sunsetMs(lastLat, points[points.length - 1], start);
    final long[] head = {0, arrive > sunset ? (start < sunset ? 2 : 1) : 0, sunset,
        open != null && open[2] >= (long) km - 1 ? 1 : 0, stretches.size()};
    final long[] data = new long[head.length + 4 * stretches.size() + 6];
    System.arraycopy(head, 0, data, 0, head.length);
    for (int i = 0; i < stretches.size(); i++)
      System.arraycopy(stretches.get(i), 0, data, head.length + 4 * i, 4);
    final int t = head.length + 4 * stretches.size();
    data[t] = 1;
    data[t + 1] = degrees(minC, fahrenheit);
    data[t + 2] = degrees(maxC, fahrenheit);
    data[t + 3] = 1;
    data[t + 4] = degrees(lastC, fahrenheit);
    data[t + 5] = fahrenheit ? 1 : 0;
    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onRouteWeather(data));
  }

  private static long degrees(double celsius, boolean fahrenheit)
  {
    return Math.round(fahrenheit ? celsius * 9 / 5 + 32 : celsius);
  }

  /** Today's sunset at the place, in epoch ms (solar time, no equation of time). */
  static long sunsetMs(double lat, double lon, long nowMs)
  {
    final java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
    utc.setTimeInMillis(nowMs);
    final int day = utc.get(java.util.Calendar.DAY_OF_YEAR);
    final double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (day + 10) / 365));
    final double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
    final double halfDayMin = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) * 4;
    final double sunsetUtcMin = 12 * 60 - 4 * lon + halfDayMin;
    utc.set(java.util.Calendar.HOUR_OF_DAY, 0);
    utc.set(java.util.Calendar.MINUTE, 0);
    utc.set(java.util.Calendar.SECOND, 0);
    utc.set(java.util.Calendar.MILLISECOND, 0);
    return utc.getTimeInMillis() + (long) (sunsetUtcMin * 60_000);
  }

  /** A turn is announced once it is within 30 seconds at the current speed, and 150 m at least. */
  @Implementation
  protected static boolean nativeShouldAlertTurn(int carDirection, double meters, double speedMps)
  {
    final RoutingInfo.CarDirection direction = RoutingInfo.CarDirection.values()[carDirection];
    if (direction == RoutingInfo.CarDirection.NO_TURN || direction == RoutingInfo.CarDirection.GO_STRAIGHT)
      return false;
    return meters <= Math.max(150, 30 * Math.max(0, speedMps));
  }


  // Place page, road cameras.


  // Routing helpers, arrivals, transit lines.

  /** The arrival a followed route left at its end (ShadowRoutingController), taken once. */
  static String[] sArrival;

  @Implementation
  protected static String[] nativeTakeArrival()
  {
    final String[] arrival = sArrival;
    sArrival = null;
    return arrival;
  }

  /** Whether the routing engine holds a route (ShadowRoutingController). */
  @Implementation
  protected static boolean nativeIsRoutingActive()
  {
    return ShadowRoutingController.sPoints != null;
  }

  /** The transit lines the map draws, by id: {color, width, lat, lon, lat, lon...}. */
  public static final Map<String, double[]> sTransitLines = new ConcurrentHashMap<>();

  @Implementation
  protected static void nativeShowTransitLine(String id, double[] latLon, int color, float width)
  {
    final double[] line = new double[latLon.length + 2];
    line[0] = color;
    line[1] = width;
    System.arraycopy(latLon, 0, line, 2, latLon.length);
    sTransitLines.put(id, line);
  }

  @Implementation
  protected static void nativeShowTransitRect(double south, double west, double north, double east)
  {
    nativeZoomToPoint((south + north) / 2, (west + east) / 2, 15, true);
  }

  @Implementation
  protected static void nativeClearTransitLines()
  {
    sTransitLines.clear();
  }

  /** The index must carry a signature by the key the core pins: the stand-in server's, made for the run. */
  @Implementation
  protected static boolean nativeCheckTransitIndex(byte[] index, byte[] signature)
  {
    if (index == null || signature == null)
      return false;
    try
    {
      final Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(TransitRoutes.indexKey());
      verifier.update(index);
      return verifier.verify(signature);
    }
    catch (GeneralSecurityException e)
    {
      return false;
    }
  }

  /** No big-file mirror is set, so files come from the data server itself. */
  @Implementation
  protected static String nativeBigFileUrl(String url)
  {
    return url;
  }


  // Search and the place editor: the map's viewport, which they move and read.

  static double sViewLat = 45.52, sViewLon = -122.68;
  static int sViewZoom = 15;

  @Implementation
  protected static void nativeZoomToPoint(double lat, double lon, int zoom, boolean animate)
  {
    sViewLat = lat;
    sViewLon = lon;
    sViewZoom = zoom;
  }

  /** The map shows the box: one zoom level less for each doubling of its span, from street level at 0.005 degrees. */
  static void zoomToBox(double south, double west, double north, double east)
  {
    final double span = Math.max(north - south, east - west);
    nativeZoomToPoint((south + north) / 2, (west + east) / 2,
        span <= 0.005 ? 17 : Math.max(3, 17 - (int) Math.ceil(Math.log(span / 0.005) / Math.log(2))), true);
  }

  @Implementation
  protected static void nativeSetViewportCenter(double lat, double lon, int zoom)
  {
    nativeZoomToPoint(lat, lon, zoom, false);
  }

  @Implementation
  protected static double[] nativeGetScreenRectCenter()
  {
    return new double[] {sViewLat, sViewLon};
  }
}
