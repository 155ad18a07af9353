package app.quadetix.sdk;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.bookmarks.data.MapObject;

import java.util.Calendar;
import java.util.Date;

/**
 * The map engine's Java face: the map view, the alert, update and imagery settings the core keeps,
 * system messages, transit lines drawn on the map and a few route answers. Everything here is held
 * and worked out by the native core.
 */
public abstract class Framework
{
  /** The 3D view settings; nativeGet3dMode fills them in. */
  public static class Params3dMode
  {
    @Keep
    public boolean enabled;
    @Keep
    public boolean buildings;
  }

  /** Passed to generateRouteAltitudeChart for the route's altitude range. */
  public static class RouteAltitudeLimits
  {
  }

  /** Gets the planned route's weather, laid out as RouteWeather reads it; called on the main thread. */
  public interface RouteWeatherListener
  {
    @Keep
    void onRouteWeather(long[] data);
  }

  /**
   * Gets the object selected on the map for the place page, null when the selection ends; called
   * on the main thread.
   */
  public interface PlacePageListener
  {
    @Keep
    void onPlacePage(@Nullable MapObject object);
  }

  /**
   * The date of the map data. The core gives the version as a yyMMdd number, e.g. 260105 is
   * 5 January 2026.
   */
  @NonNull
  public static Date getDataVersion()
  {
    final long version = nativeGetDataVersion();
    final Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(2000 + (int) (version / 10000), (int) (version / 100 % 100) - 1, (int) (version % 100));
    return calendar.getTime();
  }

  /** The planned route's altitude profile as a width x height picture, or null without a route. */
  @Nullable
  public static Bitmap generateRouteAltitudeChart(int width, int height, @NonNull RouteAltitudeLimits limits)
  {
    final int[] pixels = nativeGenerateRouteAltitudeChartBits(width, height, limits);
    if (pixels == null || pixels.length != width * height)
      return null;
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  public static native long nativeGetDataVersion();
  /** ARGB pixels, row by row. */
  public static native int[] nativeGenerateRouteAltitudeChartBits(int width, int height,
                                                                  RouteAltitudeLimits limits);

  // The map view.
  public static native void nativeZoomToPoint(double lat, double lon, int zoom, boolean animate);
  public static native void nativeSetViewportCenter(double lat, double lon, int zoom);
  /** {lat, lon} of the centre of what the map shows. */
  public static native double[] nativeGetScreenRectCenter();
  public static native void nativeSetVisibleRect(int left, int top, int right, int bottom);
  public static native void nativeSetPlacePageListener(@Nullable PlacePageListener listener);
  /** Ends the selection on the map; the listener closes its page. */
  public static native void nativeDeactivatePopup();
  public static native boolean nativeIsRoutingActive();
  public static native boolean nativeIsEarthViewEnabled();
  public static native void nativeSetEarthViewEnabled(boolean enabled);
  public static native void nativeGet3dMode(Params3dMode mode);
  public static native void nativeSet3dMode(boolean enabled, boolean buildings);
  public static native boolean nativeAreRoadCamerasShown();
  public static native void nativeSetRoadCamerasShown(boolean shown);
  /** The image URL of the road camera selected on the map, "" when none. */
  @NonNull
  public static native String nativeGetSelectedRoadCamImageUrl();
  public static native void nativeSetRadarEnabled(boolean enabled);
  public static native void nativeRadarTick(boolean navigating);

  // Transit lines drawn on the map; latLon holds lat, lon pairs.
  public static native void nativeShowTransitLine(String id, double[] latLon, int color, float width);
  public static native void nativeShowTransitRect(double south, double west, double north, double east);
  public static native void nativeClearTransitLines();
  /** Checks the transit index against the signature key pinned in the core. */
  public static native boolean nativeCheckTransitIndex(byte[] index, byte[] signature);
  /** The URL to fetch a large file from, for its URL on the data server. */
  public static native String nativeBigFileUrl(String url);

  // Route answers.
  /** [name, type (5 = not spoken), lat, lon, distance in m, walk "1"], or null; taking it consumes it. */
  @Nullable
  public static native String[] nativeTakeArrival();
  public static native void nativeCheckRouteWeather(RouteWeatherListener listener);
  public static native boolean nativeShouldAlertTurn(int carDirection, double meters, double speedMps);

  // Alerts.
  public static native int nativeGetAlertLevel();
  public static native void nativeSetAlertLevel(int level);
  public static native int nativeGetAlprAlertMode();
  public static native void nativeSetAlprAlertMode(int mode);
  public static native int nativeGetPreferFewerReaders();
  public static native void nativeSetPreferFewerReaders(int mode);
  /** {enabled (1 on), start, end}, in minutes after midnight. */
  public static native int[] nativeGetQuietHours();
  public static native void nativeSetQuietHours(boolean enabled, int startMinutes, int endMinutes);
  public static native boolean nativeGetRailroadCrossingAlerts();
  public static native void nativeSetRailroadCrossingAlerts(boolean enabled);
  public static native boolean nativeGetSchoolZoneAlerts();
  public static native void nativeSetSchoolZoneAlerts(boolean enabled);
  public static native boolean nativeGetRoadConditionsAlerts();
  public static native void nativeSetRoadConditionsAlerts(boolean enabled);
  public static native boolean nativeGetOverSpeedChime();
  public static native void nativeSetOverSpeedChime(boolean enabled);
  /** How an alert of this kind goes out now: 0 not at all, 1 shown, 2 and up also heard. */
  public static native int nativeAlertDelivery(int kind, boolean important);

  // System messages: [id, level ("2" hard), title, message, kind ("update")].
  public static native void nativeSystemMessageRefresh();
  @Nullable
  public static native String[] nativeSystemMessageNext();
  public static native void nativeSystemMessageMarkShown(String id);

  // App updates.
  public static native void nativeAppUpdateInit(long currentVersionCode);
  public static native boolean nativeAppUpdateIsDue();
  public static native boolean nativeAppUpdateIsRequired();
  public static native boolean nativeAppUpdateIsEnabled();
  public static native void nativeAppUpdateSetEnabled(boolean enabled);
  /** Epoch seconds of the last check, <= 0 when never checked. */
  public static native long nativeAppUpdateLastCheck();
  /**
   * Blocking: fetches the release data. {status "ok" or a word, _, versionCode, versionName, url,
   * sha256, size, notes}; empty when unreachable.
   */
  @NonNull
  public static native String[] nativeAppUpdateCheck();

  // Imagery: the source is "" (none), a preset id or "custom".
  public static native String nativeGetImagerySource();
  public static native void nativeSetImagerySource(String sourceId);
  public static native boolean nativeIsImageryEnabled();
  public static native void nativeSetImageryEnabled(boolean enabled);
  @NonNull
  public static native String[] nativeGetImageryPresetIds();
  public static native String nativeGetImagerySourceName(String sourceId);
  public static native String nativeGetImagerySourceLicense(String sourceId);
  public static native String nativeGetImagerySourceAttribution(String sourceId);
  public static native boolean nativeImageryNeedsPrivacyWarning(String sourceId);
  public static native String nativeGetImageryCustomUrl();
  /** 0 when the URL was taken, else its error code. */
  public static native int nativeSetImageryCustomUrl(String url);
  public static native int nativeGetImageryAreaOpacity();
  public static native void nativeSetImageryAreaOpacity(int opacity);
  public static native int nativeGetImageryCacheSizeMB(String sourceId);
  public static native void nativeSetImageryCacheSizeMB(String sourceId, int sizeMB);

  /** Map style bits (1 night, 2 Outdoors); with restartRenderer the map is redrawn at once. */
  public static native void nativeSetMapStyle(int style, boolean restartRenderer);
}
