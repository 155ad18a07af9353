/*
 * Stand-in for the native core's Framework entry points (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.Framework. Each area keeps its natives in its own block
 * below; state that several natives share lives in the area's state classes beside this file.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Framework;

@Implements(Framework.class)
public class ShadowFramework
{
  // Map screen, layers, system messages.


  // Settings: alerts, imagery, 3D, units.


  // App updates.


  // Reports, alerts, radar, route weather.


  // Place page, road cameras.


  // Routing helpers, arrivals, transit lines.


  // Search and the place editor: the map's viewport, which they move and read.

  private static double sViewLat = 45.52, sViewLon = -122.68;

  @Implementation
  protected static void nativeZoomToPoint(double lat, double lon, int zoom, boolean animate)
  {
    sViewLat = lat;
    sViewLon = lon;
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
