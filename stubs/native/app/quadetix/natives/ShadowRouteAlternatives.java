/*
 * Stand-in for the native core's alternative routes (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.routing.RouteAlternatives. For the route that the routing
 * stand-in built, a batch holds that route and two detours through a point beside the middle of its
 * longest leg (a fifth of the leg's length off to each side): the preview's rows at once, the
 * others as alternatives once a followed route asks for them. Each batch has a generation; a pick
 * from an older batch is refused. Picking a route makes it the built route; while a slower route is
 * picked the fastest is offered once. A road-closed report on the followed route ahead moves it
 * to the quickest route clear of it, once, with a card that offers to keep the route it was on. The
 * brief reads the current route's time and length.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.routing.RouteAlternatives;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(RouteAlternatives.class)
public class ShadowRouteAlternatives
{
  private static final String[] TITLES = {"Route A", "Route B", "Route C"};

  /** The routes of the batch (lat/lon pairs), the one picked, and what the batch was made from. */
  private static final List<double[]> sRoutes = new ArrayList<>();
  private static int sCurrent;
  private static double[] sBuiltFrom;
  private static long sGeneration;
  private static boolean sOffered;
  private static boolean sRequested;
  /** The road-closed reports already carded, and the route a closure moved off (-1 none). */
  private static final Set<ShadowRouteReports.Item> sCarded = new HashSet<>();
  private static int sKept = -1;

  @Implementation
  protected static void nativeRequest()
  {
    newBatch();
    sRequested = true;
  }

  @Implementation
  protected static void nativeClear()
  {
    sRoutes.clear();
    sBuiltFrom = null;
    sRequested = false;
  }

  /** Keep my route: back to the route a closure moved off. */
  @Implementation
  protected static void nativeKeepRoute()
  {
    if (sKept >= 0 && sKept < sRoutes.size())
      pick(sKept);
    sKept = -1;
  }

  @Implementation
  protected static void nativeShowOverviewWithAlternatives() {}

  @Implementation
  protected static int nativeGetAvoidedReaders()
  {
    return 0;
  }

  @Implementation
  protected static boolean nativeSelect(int index, long generation)
  {
    sync();
    if (generation != sGeneration || index < 0 || index >= sRoutes.size())
      return false;
    pick(index);
    return true;
  }

  private static void pick(int index)
  {
    sCurrent = index;
    ShadowRoutingController.sPoints = sRoutes.get(index);
    sBuiltFrom = ShadowRoutingController.sPoints;
  }

  /** Each route of the batch: stride 22, fastest first. */
  @Implementation
  protected static String[] nativeGetRows()
  {
    sync();
    final List<String> out = new ArrayList<>();
    // While a route is being built again there is no batch, and no rows.
    final double best = sRoutes.isEmpty() ? 0 : seconds(0);
    for (int i = 0; i < sRoutes.size(); i++)
    {
      final double m = ShadowRoutingController.length(sRoutes.get(i));
      out.add(String.valueOf(i));
      out.add(label(i));
      out.add(String.valueOf(seconds(i)));
      out.add(String.valueOf(seconds(i) - best));
      out.add(detail(i));
      out.add(String.valueOf(m));
      out.add(i == sCurrent ? "1" : "0");
      out.add("1");
      out.add(i == 0 ? "1" : "0");
      out.add(i == 0 ? "1" : "0");
      out.add("0");
      out.add("0");
      out.add(i == 0 ? "Fastest" : "");
      out.add(TITLES[i]);
      out.add("");
      for (int k = 0; k < 6; k++)
        out.add("0");
      out.add(String.valueOf(sGeneration));
    }
    return out.toArray(new String[0]);
  }

  /** Once asked for, the routes other than the one followed: stride 6. */
  @Implementation
  protected static String[] nativeGetAlternatives()
  {
    sync();
    final List<String> out = new ArrayList<>();
    for (int i = 0; sRequested && i < sRoutes.size(); i++)
    {
      if (i == sCurrent)
        continue;
      out.add(String.valueOf(i));
      out.add(label(i));
      out.add(String.valueOf(seconds(i)));
      out.add(String.valueOf(seconds(i) - seconds(sCurrent)));
      out.add(detail(i));
      out.add(String.valueOf(sGeneration));
    }
    return out.toArray(new String[0]);
  }

  /** [index, saved minutes, via, more readers, generation] of the fastest route, once per batch. */
  @Implementation
  protected static String[] nativeTakeFasterOffer()
  {
    sync();
    final int saved = sRoutes.isEmpty() ? 0 : (int) ((seconds(sCurrent) - seconds(0)) / 60);
    if (sOffered || saved < 1)
      return null;
    sOffered = true;
    return new String[] {"0", String.valueOf(saved), "", "0", String.valueOf(sGeneration)};
  }

  /** A road closure this near the followed route lies on it. */
  static final double CLOSURE_M = 100;

  /**
   * Once per road-closed report (ShadowRouteReports) on the followed route ahead of the last fix:
   * [text, spoken, sound, can keep, delta min]. The quickest route of the batch clear of it is
   * taken, and the route it was on can be kept; without one there is no way around it.
   */
  @Implementation
  protected static String[] nativeTakeClosureCard()
  {
    sync();
    if (!ShadowRoutingController.isFollowing() || sRoutes.isEmpty())
      return null;
    final double passed = ShadowMyDriving.passed(sRoutes.get(sCurrent));
    for (ShadowRouteReports.Item item : ShadowRouteReports.state().mItems.values())
    {
      final double[] at = ShadowMyDriving.along(sRoutes.get(sCurrent), item.lat, item.lon);
      if (item.type != 6 || item.flagged || at[1] > CLOSURE_M || at[0] < passed || !sCarded.add(item))
        continue;
      int detour = -1;
      for (int i = 0; i < sRoutes.size(); i++)
        if (ShadowMyDriving.along(sRoutes.get(i), item.lat, item.lon)[1] > CLOSURE_M
            && (detour < 0 || seconds(i) < seconds(detour)))
          detour = i;
      if (detour < 0)
        return new String[] {"Road closed ahead: no way around it", "Road closed ahead", "1", "0", "0"};
      final long delta = Math.round((seconds(detour) - seconds(sCurrent)) / 60);
      sKept = sCurrent;
      pick(detour);
      return new String[] {"Road closed ahead: rerouted around it, +" + delta + " min",
                           "Road closed ahead. Rerouted around it.", "1", "1", String.valueOf(delta)};
    }
    return null;
  }

  @Implementation
  protected static boolean nativeTripBriefFuelPending()
  {
    return false;
  }

  /** One line: the current route's time and length. */
  @Implementation
  protected static String[] nativeTripBrief()
  {
    final double[] points = ShadowRoutingController.sPoints;
    if (points == null)
      return new String[0];
    return new String[] {"About " + minutes(ShadowRoutingController.seconds(points)) + " to go, "
                         + ShadowRoutingController.text(ShadowRoutingController.length(points))
                         + "."};
  }

  // A new route built by the routing stand-in makes a new batch around it.
  private static void sync()
  {
    final double[] built = ShadowRoutingController.sPoints;
    if (built == null)
      nativeClear();
    else if (built != sBuiltFrom)
      newBatch();
  }

  private static void newBatch()
  {
    final double[] base = ShadowRoutingController.sPoints;
    sRoutes.clear();
    sCurrent = 0;
    sOffered = false;
    sRequested = false;
    sKept = -1;
    sGeneration++;
    sBuiltFrom = base;
    if (base == null || base.length < 4)
      return;
    sRoutes.add(base);
    // The longest leg, and the point a fifth of its length off its middle, to either side.
    int leg = 0;
    double longest = -1;
    for (int i = 0; i + 3 < base.length; i += 2)
    {
      final double m = SearchData.metres(base[i], base[i + 1], base[i + 2], base[i + 3]);
      if (m > longest)
      {
        longest = m;
        leg = i;
      }
    }
    final double dLat = base[leg + 2] - base[leg], dLon = base[leg + 3] - base[leg + 1];
    for (int side : new int[] {1, -1})
    {
      final double[] detour = new double[base.length + 2];
      System.arraycopy(base, 0, detour, 0, leg + 2);
      detour[leg + 2] = base[leg] + dLat / 2 - side * dLon / 5;
      detour[leg + 3] = base[leg + 1] + dLon / 2 + side * dLat / 5;
      System.arraycopy(base, leg + 2, detour, leg + 4, base.length - leg - 2);
      sRoutes.add(detour);
    }
  }

  private static double seconds(int i)
  {
    return ShadowRoutingController.seconds(sRoutes.get(i));
  }

  private static String label(int i)
  {
    return minutes(seconds(i)) + " · "
           + ShadowRoutingController.text(ShadowRoutingController.length(sRoutes.get(i)));
  }

  private static String detail(int i)
  {
    final long more = Math.round((seconds(i) - seconds(0)) / 60);
    return i == 0 ? "" : "+" + more + " min";
  }

  private static String minutes(double seconds)
  {
    return Math.max(1, Math.round(seconds / 60)) + " min";
  }
}
