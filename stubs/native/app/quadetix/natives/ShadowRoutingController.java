/*
 * Stand-in for the native core's routing engine (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.routing.RoutingController. A route runs straight between the points
 * it is given; its length is the sum of the legs, its time that length at the router type's speed.
 * The core has no transit data, so a transit request is built as a walk and reported as such.
 * Build results reach the listener on the main thread, and the gaggle engine hears of each route
 * built. The followed route is saved in a file of the writable directory, so it is offered again
 * after a restart. A fix off the followed route leaves it; back to route runs it again from there.
 */
package app.quadetix.natives;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Router;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.util.Distance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(RoutingController.class)
public class ShadowRoutingController
{
  private static final int RESULT_BUILT = 0;
  private static final int RESULT_TRANSIT_FALLBACK = 1;
  /** Metres per second for each router type, by ordinal (transit walks). */
  private static final double[] SPEEDS = {50 / 3.6, 5 / 3.6, 16 / 3.6, 5 / 3.6};
  /** A point of the route counts as passed, and the end as reached, within this many metres. */
  static final double ARRIVED_M = 30;

  private static final Handler sMain = new Handler(Looper.getMainLooper());
  private static RoutingController.RoutingListener sListener;
  /** The built route's points (lat/lon pairs) and router type; null when none is built. */
  static double[] sPoints;
  static int sRouterType;
  /** The last fix the route was followed from; NaN before one. */
  static double sLat = Double.NaN, sLon = Double.NaN;
  /** The index of the next point of the followed route; 0 while not followed. */
  private static int sNext;
  private static Runnable sPending;
  /** The followed route's end title, as saved. */
  private static String sEndTitle = "";
  /** A drive that stops further than this from the end is offered the walk. */
  static final double WALK_M = 15;

  /** A new process: the engine holds no route. */
  public static void reset()
  {
    nativeCloseRouting();
  }

  @Implementation
  protected static void nativeSetRoutingListener(RoutingController.RoutingListener listener)
  {
    sListener = listener;
  }

  @Implementation
  protected static void nativeBuildRoute(double[] latLons, int routerType)
  {
    nativeCloseRouting();
    final double[] points = latLons.clone();
    sPending = () -> {
      sPending = null;
      sPoints = points;
      sRouterType = routerType;
      if (sListener != null)
        sListener.onRoutingEvent(routerType == Router.Transit.ordinal() ? RESULT_TRANSIT_FALLBACK : RESULT_BUILT);
      ShadowConvoy.routeBuilt(points);
    };
    sMain.post(sPending);
  }

  @Implementation
  protected static void nativeCloseRouting()
  {
    if (sPending != null)
      sMain.removeCallbacks(sPending);
    sPending = null;
    sPoints = null;
    sNext = 0;
    sLat = sLon = Double.NaN;
  }

  @Implementation
  protected static void nativeFollowRoute()
  {
    sNext = 1;
  }

  @Implementation
  protected static double[] nativeGetRoutePoints()
  {
    return sPoints;
  }

  /** Passes the route's points within reach of the fix; the end reached finishes the route. */
  @Implementation
  protected static RoutingInfo nativeGetRouteFollowingInfo(double lat, double lon)
  {
    if (sPoints == null || sNext == 0)
      return null;
    sLat = lat;
    sLon = lon;
    final int count = sPoints.length / 2;
    while (sNext < count - 1 && metres(lat, lon, sNext) <= ARRIVED_M)
      sNext++;
    final boolean finished = metres(lat, lon, count - 1) <= ARRIVED_M;
    if (finished)
      arrive(lat, lon);
    final double toNext = metres(lat, lon, sNext);
    double toEnd = toNext;
    for (int i = sNext; i < count - 1; i++)
      toEnd += SearchData.metres(sPoints[2 * i], sPoints[2 * i + 1], sPoints[2 * i + 2], sPoints[2 * i + 3]);
    final double total = length(sPoints);
    final double speed = SPEEDS[sRouterType];
    return new RoutingInfo(distance(toEnd), distance(toNext), distance(toNext), "", "", "", "", "", "", "",
                           false, total <= 0 ? 100 : Math.max(0, 100 * (1 - toEnd / total)),
                           (int) Math.round(toEnd / speed), (int) Math.round(toNext / speed), 0,
                           finished ? RoutingInfo.CarDirection.REACHED_YOUR_DESTINATION.ordinal()
                                    : sNext < count - 1 ? turn(sNext) : RoutingInfo.CarDirection.GO_STRAIGHT.ordinal(),
                           finished ? RoutingInfo.PedestrianTurnDirection.REACHED_YOUR_DESTINATION.ordinal()
                                    : RoutingInfo.PedestrianTurnDirection.GO_STRAIGHT.ordinal(),
                           finished ? RoutingInfo.SessionState.ROUTE_FINISHED.ordinal()
                                    : RoutingInfo.SessionState.ON_ROUTE.ordinal());
  }

  // Turn alerts: the turn at a point between two legs, from the change of their bearings.
  private static int turn(int point)
  {
    final double change = (bearing(point) - bearing(point - 1) + 540) % 360 - 180;
    final double abs = Math.abs(change);
    final RoutingInfo.CarDirection[] right = {RoutingInfo.CarDirection.GO_STRAIGHT,
        RoutingInfo.CarDirection.TURN_SLIGHT_RIGHT, RoutingInfo.CarDirection.TURN_RIGHT,
        RoutingInfo.CarDirection.TURN_SHARP_RIGHT, RoutingInfo.CarDirection.U_TURN_RIGHT};
    final RoutingInfo.CarDirection[] left = {RoutingInfo.CarDirection.GO_STRAIGHT,
        RoutingInfo.CarDirection.TURN_SLIGHT_LEFT, RoutingInfo.CarDirection.TURN_LEFT,
        RoutingInfo.CarDirection.TURN_SHARP_LEFT, RoutingInfo.CarDirection.U_TURN_LEFT};
    final int step = abs < 20 ? 0 : abs < 60 ? 1 : abs < 120 ? 2 : abs < 170 ? 3 : 4;
    return (change > 0 ? right : left)[step].ordinal();
  }

  /** The bearing in degrees of the leg from point i to point i + 1. */
  private static double bearing(int i)
  {
    final android.location.Location from = new android.location.Location("route");
    from.setLatitude(sPoints[2 * i]);
    from.setLongitude(sPoints[2 * i + 1]);
    final android.location.Location to = new android.location.Location("route");
    to.setLatitude(sPoints[2 * i + 2]);
    to.setLongitude(sPoints[2 * i + 3]);
    return from.bearingTo(to);
  }

  /**
   * The arrival the map's arrival card takes (Framework.nativeTakeArrival): the end's title, type 0,
   * its position, the metres left, and a walk offered when a drive stopped short of it.
   */
  private static void arrive(double lat, double lon)
  {
    final int end = sPoints.length / 2 - 1;
    final double left = metres(lat, lon, end);
    ShadowFramework.sArrival = new String[] {sEndTitle, "0", String.valueOf(sPoints[2 * end]),
        String.valueOf(sPoints[2 * end + 1]), String.valueOf(left),
        sRouterType == Router.Vehicle.ordinal() && left > WALK_M ? "1" : "0"};
  }

  @Implementation
  protected static void nativeSaveRoute(String[] route) throws IOException
  {
    sEndTitle = route[route.length - 3];
    Files.write(savedFile().toPath(), String.join("\n", route).getBytes(StandardCharsets.UTF_8));
  }

  @Implementation
  protected static String[] nativeGetSavedRoute() throws IOException
  {
    final File f = savedFile();
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n", -1) : null;
  }

  @Implementation
  protected static void nativeDeleteSavedRoute()
  {
    savedFile().delete();
  }

  /** Whether a route is being followed. */
  static boolean isFollowing()
  {
    return sPoints != null && sNext > 0;
  }

  /** A followed route is left once the last fix is this far from it. */
  static final double OFF_ROUTE_M = 100;

  /** Whether the last fix of the followed route has left it. */
  static boolean isOffRoute()
  {
    return isFollowing() && !Double.isNaN(sLat) && ShadowMyDriving.along(sPoints, sLat, sLon)[1] > OFF_ROUTE_M;
  }

  /** Back to route: off it, the route runs again from the last fix through the points not passed. */
  static void backToRoute()
  {
    if (!isOffRoute())
      return;
    final double[] points = new double[sPoints.length - 2 * sNext + 2];
    points[0] = sLat;
    points[1] = sLon;
    System.arraycopy(sPoints, 2 * sNext, points, 2, sPoints.length - 2 * sNext);
    sPoints = points;
    sNext = 1;
  }

  /** The built route's length in metres: the sum of its straight legs. */
  static double length(double[] points)
  {
    double m = 0;
    for (int i = 0; i + 3 < points.length; i += 2)
      m += SearchData.metres(points[i], points[i + 1], points[i + 2], points[i + 3]);
    return m;
  }

  /** A route's time in seconds at the built route's router type's speed. */
  static int seconds(double[] points)
  {
    return (int) Math.round(length(points) / SPEEDS[sRouterType]);
  }

  /** A distance as the core words it: "850 m", "23.4 km". */
  static String text(double m)
  {
    final Object[] d = SearchData.format(m);
    return d[0] + ((Integer) d[1] == 0 ? " m" : " km");
  }

  private static double metres(double lat, double lon, int point)
  {
    return SearchData.metres(lat, lon, sPoints[2 * point], sPoints[2 * point + 1]);
  }

  private static Distance distance(double m)
  {
    return ShadowStringUtils.nativeFormatDistance(m);
  }

  private static File savedFile()
  {
    return new File(ShadowQuadeTix.sWritablePath, "saved_route.txt");
  }
}
