/*
 * Stand-in for the native core's routing engine (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.routing.RoutingController. Routes run straight between the points
 * they are given; distances come from those lines and times from a steady 50 km/h. Each area keeps
 * the natives it needs in its own block below.
 */
package app.quadetix.natives;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.util.StringUtils;

@Implements(RoutingController.class)
public class ShadowRoutingController
{
  // Route build and following (live navigation data, turn alerts).
  /** Metres per second the stand-in's times assume. */
  static final double SPEED_MPS = 50 / 3.6;
  /** Within this many metres of a point the point is reached. */
  static final double REACHED_M = 20;

  private static RoutingController.RoutingListener sListener;
  /** The route's points as lat/lon pairs: start, stops, end; null without a route. */
  private static double[] sRoute;
  /** The index of the next point the user drives to while following. */
  private static int sNext;

  @Implementation
  protected static void nativeSetRoutingListener(RoutingController.RoutingListener listener)
  {
    sListener = listener;
  }

  @Implementation
  protected static void nativeBuildRoute(double[] latLons, int routerType)
  {
    sRoute = latLons.clone();
    sNext = 1;
    final RoutingController.RoutingListener listener = sListener;
    if (listener != null)
      new Handler(Looper.getMainLooper()).post(() -> listener.onRoutingEvent(0));
  }

  @Implementation
  protected static void nativeCloseRouting()
  {
    sRoute = null;
  }

  @Implementation
  protected static void nativeFollowRoute()
  {
    sNext = 1;
  }

  @Implementation
  protected static double[] nativeGetRoutePoints()
  {
    return sRoute == null ? null : sRoute.clone();
  }

  /** Where the fix is on the route: it heads for the next point, reached within 20 m. */
  @Implementation
  protected static RoutingInfo nativeGetRouteFollowingInfo(double lat, double lon)
  {
    final double[] r = sRoute;
    if (r == null)
      return null;
    final int points = r.length / 2;
    while (sNext < points - 1 && metres(lat, lon, r, sNext) < REACHED_M)
      ++sNext;
    final double toTurn = metres(lat, lon, r, sNext);
    double toTarget = toTurn;
    double total = 0;
    for (int i = 1; i < points; ++i)
    {
      final double leg = metres(r[2 * i - 2], r[2 * i - 1], r, i);
      total += leg;
      if (i > sNext)
        toTarget += leg;
    }
    final boolean last = sNext == points - 1;
    final boolean finished = last && toTurn < REACHED_M;
    final int direction = last ? RoutingInfo.CarDirection.REACHED_YOUR_DESTINATION.ordinal()
                               : turn(r, sNext);
    final RoutingInfo.SessionState state = finished ? RoutingInfo.SessionState.ROUTE_FINISHED
                                                    : RoutingInfo.SessionState.ON_ROUTE;
    return new RoutingInfo(StringUtils.nativeFormatDistance(toTarget), StringUtils.nativeFormatDistance(toTurn),
                           StringUtils.nativeFormatDistance(toTurn), "", "", "", "", "", "", "", false,
                           total > 0 ? 100 * (1 - toTarget / total) : 100, (int) (toTarget / SPEED_MPS),
                           (int) (toTurn / SPEED_MPS), 0, direction,
                           last ? RoutingInfo.PedestrianTurnDirection.REACHED_YOUR_DESTINATION.ordinal()
                                : RoutingInfo.PedestrianTurnDirection.GO_STRAIGHT.ordinal(),
                           state.ordinal());
  }

  /** The turn at point i, from the bearings of the legs into and out of it. */
  private static int turn(double[] r, int i)
  {
    final Location a = point(r, i - 1);
    final Location b = point(r, i);
    double change = b.bearingTo(point(r, i + 1)) - a.bearingTo(b);
    change = (change + 540) % 360 - 180;
    final double abs = Math.abs(change);
    if (abs < 20)
      return RoutingInfo.CarDirection.GO_STRAIGHT.ordinal();
    final boolean right = change > 0;
    if (abs < 60)
      return (right ? RoutingInfo.CarDirection.TURN_SLIGHT_RIGHT : RoutingInfo.CarDirection.TURN_SLIGHT_LEFT).ordinal();
    if (abs < 120)
      return (right ? RoutingInfo.CarDirection.TURN_RIGHT : RoutingInfo.CarDirection.TURN_LEFT).ordinal();
    if (abs < 170)
      return (right ? RoutingInfo.CarDirection.TURN_SHARP_RIGHT : RoutingInfo.CarDirection.TURN_SHARP_LEFT).ordinal();
    return (right ? RoutingInfo.CarDirection.U_TURN_RIGHT : RoutingInfo.CarDirection.U_TURN_LEFT).ordinal();
  }

  private static Location point(double[] r, int i)
  {
    final Location l = new Location("route");
    l.setLatitude(r[2 * i]);
    l.setLongitude(r[2 * i + 1]);
    return l;
  }

  private static double metres(double lat, double lon, double[] r, int i)
  {
    final float[] out = new float[1];
    Location.distanceBetween(lat, lon, r[2 * i], r[2 * i + 1], out);
    return out[0];
  }
}
