/*
 * Draws a transit route result on the map through Framework's native line calls. draw clears
 * existing lines and turns each leg into a flat latitude/longitude array. Walk legs become a
 * single grey from→to segment, and ride legs follow their stops in the route colour. Each line is
 * named by its leg index, and the map can optionally be framed around all points. drawVehicles
 * marks vehicles whose route matches a riding leg of the same result. parseColor is shared with
 * the departures list.
 */
package app.quadetix.roadgoose.transit;

import androidx.annotation.Nullable;

import app.quadetix.sdk.Framework;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TransitMapLines
{
  public static void clear()
  {
    Framework.nativeClearTransitLines();
  }

  public static boolean isWalk(JSONObject leg)
  {
    return "walk".equals(leg.optString("type"));
  }

  public static int color(JSONObject leg)
  {
    return parseColor(leg.optString("color"), 0xFF3A6EA5);
  }

  public static void draw(JSONObject result, boolean showPreview)
  {
    // Clearing first matters because line ids are "leg"+index; without it, a new result with fewer
    // legs would leave the old extra legs on the map.
    Framework.nativeClearTransitLines();
    JSONArray legs = result.optJSONArray("legs");
    // Bounds start inverted, so south <= north holds only once at least one point has been seen;
    // the preview check below relies on that.
    double south = 90;
    double west = 180;
    double north = -90;
    double east = -180;
    for (int i = 0; legs != null && i < legs.length(); i++)
    {
      JSONObject leg = legs.optJSONObject(i);
      if (leg == null)
        continue;
      List<Double> coordinates = new ArrayList<>();
      int color;
      float width;
      if (isWalk(leg))
      {
        addPoint(coordinates, leg.optJSONObject("from"));
        addPoint(coordinates, leg.optJSONObject("to"));
        color = 0xFF8A8A8A;
        width = 4f;
      }
      else
      {
        JSONArray stops = leg.optJSONArray("stops");
        for (int j = 0; stops != null && j < stops.length(); j++)
          addPoint(coordinates, stops.optJSONObject(j));
        color = color(leg);
        width = 7f;
      }
      double[] flat = new double[coordinates.size()];
      // addPoint always adds pairs, so the list length is even; the loop fills the array and
      // widens the bounds with each point.
      for (int j = 0; j + 1 < flat.length; j += 2)
      {
        flat[j] = coordinates.get(j);
        flat[j + 1] = coordinates.get(j + 1);
        south = Math.min(south, flat[j]);
        north = Math.max(north, flat[j]);
        west = Math.min(west, flat[j + 1]);
        east = Math.max(east, flat[j + 1]);
      }
      // At least two points (four values) are needed for a line; a leg with a single point still
      // widens the bounds but draws nothing.
      if (flat.length >= 4)
        Framework.nativeShowTransitLine("leg" + i, flat, color, width);
    }
    if (showPreview && south <= north)
    {
      // Spans are floored at 0.005° so a tiny route still gets a usable frame. The box reaches 1.3
      // spans south, 0.25 north and 15% east and west; for latitudes 10.00–10.02 it runs from
      // 9.974 to 10.025.
      double latSpan = Math.max(north - south, 0.005);
      double lonSpan = Math.max(east - west, 0.005);
      double lonPad = lonSpan * 0.15;
      Framework.nativeShowTransitRect(south - latSpan * 1.3, west - lonPad,
                                      north + latSpan * 0.25, east + lonPad);
    }
  }

  public static void addPoint(List<Double> coordinates, JSONObject point)
  {
    // Points without "lat" are skipped; a missing "lon" would become NaN.
    if (point == null || !point.has("lat"))
      return;
    coordinates.add(point.optDouble("lat"));
    coordinates.add(point.optDouble("lon"));
  }

  public static int parseColor(String hex, int fallback)
  {
    // Accepts exactly six hex digits without '#', forces full opacity ("3A6EA5" gives 0xFF3A6EA5),
    // and treats "000000" like a missing value so the fallback is used.
    if (hex.matches("[0-9A-Fa-f]{6}") && !hex.equals("000000"))
      return (int) (0xff000000L | Long.parseLong(hex, 16));
    return fallback;
  }

  public static void drawVehicles(@Nullable JSONArray vehicles, JSONObject result)
  {
    if (vehicles == null)
      return;
    // Only routes from riding legs with a non-empty route name are collected; vehicles on any
    // other route are skipped below.
    Set<String> routes = new HashSet<>();
    JSONArray legs = result.optJSONArray("legs");
    for (int i = 0; legs != null && i < legs.length(); i++)
    {
      JSONObject leg = legs.optJSONObject(i);
      if (leg != null && !isWalk(leg) && !leg.optString("route").isEmpty())
        routes.add(leg.optString("route"));
    }
    for (int i = 0; i < vehicles.length(); i++)
    {
      JSONObject vehicle = vehicles.optJSONObject(i);
      if (vehicle == null || !routes.contains(vehicle.optString("route")))
        continue;
      double latitude = vehicle.optDouble("lat");
      double longitude = vehicle.optDouble("lon");
      int color = parseColor(vehicle.optString("color"), 0xFF3A6EA5);
      // Each vehicle is a near-zero segment drawn twice, a wide white line and a narrower coloured
      // one with the same ends, so it appears as a ringed dot; ids carry the vehicle index.
      Framework.nativeShowTransitLine("veh-ring" + i,
                                      new double[] {latitude, longitude, latitude + 0.000001,
                                                    longitude + 0.000001},
                                      0xFFFFFFFF, 22f);
      Framework.nativeShowTransitLine("veh" + i,
                                      new double[] {latitude, longitude, latitude + 0.000001,
                                                    longitude + 0.000001},
                                      color, 15f);
    }
  }
}
