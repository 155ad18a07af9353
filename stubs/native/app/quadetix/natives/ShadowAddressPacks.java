/*
 * Stand-in for the native core's address packs and online search (libquadetix is not in the
 * project): a Robolectric shadow of app.quadetix.sdk.addresses.AddressPacks. It searches the
 * streets and house numbers of the downloaded packs in SearchData, hints at packs to download,
 * measures the way to the nearest road, searches the online places while the network is up and
 * the user agreed, blends both sources, and takes place fixes.
 */
package app.quadetix.natives;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.addresses.AddressPacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(AddressPacks.class)
public class ShadowAddressPacks
{
  /** Online searches allowed per run of the program before the service says it is busy. */
  private static final int ONLINE_LIMIT = 20;
  /** Place fixes taken per run before the service says it is busy. */
  private static final int FIX_LIMIT = 5;

  @Implementation
  protected static boolean nativeIsEnabled()
  {
    return SearchData.sPacksEnabled;
  }

  @Implementation
  protected static void nativeSetEnabled(boolean enabled)
  {
    SearchData.sPacksEnabled = enabled;
  }

  /** A leading house number, then the street words: "210 oak" -> {"210", "oak"}. */
  private static String[] split(String query)
  {
    final String[] w = SearchData.words(query);
    if (w.length > 0 && Character.isDigit(w[0].charAt(0)))
      return new String[] {w[0], String.join(" ", Arrays.copyOfRange(w, 1, w.length))};
    return new String[] {"", String.join(" ", w)};
  }

  private static boolean streetMatches(SearchData.Street s, String words)
  {
    return !words.isEmpty() && SearchData.allWordsStart(SearchData.words(words),
                                                        SearchData.words(s.name + " " + s.city));
  }

  @Implementation
  protected static String nativeSearch(String query) throws JSONException
  {
    final JSONArray out = new JSONArray();
    if (!SearchData.sPacksEnabled)
      return out.toString();
    final String[] q = split(query);
    for (SearchData.Street s : SearchData.sStreets)
    {
      final SearchData.Region region = SearchData.regionOf(s);
      if (region == null || !region.downloaded || !streetMatches(s, q[1]))
        continue;
      boolean numbered = false;
      for (SearchData.Address a : SearchData.sAddresses)
        if (a.street == s && !q[0].isEmpty() && a.number.equalsIgnoreCase(q[0]))
        {
          out.put(row(a.number + " " + s.name, s, region, a.lat, a.lon, "house", true));
          numbered = true;
        }
      // Without the number asked for, the street itself, halfway between its ends.
      final int last = s.line.length - 2;
      if (!numbered)
        out.put(row(s.name, s, region, (s.line[0] + s.line[last]) / 2, (s.line[1] + s.line[last + 1]) / 2,
                    "street", false));
    }
    return out.toString();
  }

  private static JSONObject row(String title, SearchData.Street s, SearchData.Region region, double lat,
                                double lon, String precision, boolean first) throws JSONException
  {
    final double m = SearchData.metres(lat, lon);
    final Object[] d = SearchData.format(m);
    return new JSONObject().put("title", title).put("subtitle", s.city + ", " + region.state)
        .put("lat", lat).put("lon", lon).put("dist_m", m).put("dist_value", d[0]).put("dist_units", d[1])
        .put("dist", m < 0 ? "" : d[0] + (((Integer) d[1]) == 0 ? " m" : " km"))
        .put("detail", "street".equals(precision) ? "Street only: no such house number here" : "")
        .put("first", first).put("precision", precision).put("place", false)
        .put("attribution", "Addresses: " + region.name);
  }

  @Implementation
  protected static String nativeHint(String query) throws JSONException
  {
    if (!SearchData.sPacksEnabled)
      return "";
    final String[] words = SearchData.words(query);
    for (SearchData.Region r : SearchData.sRegions)
      if (!r.downloaded && SearchData.allWordsStart(SearchData.words(r.city), words))
        return new JSONObject().put("kind", "download")
            .put("maps", new JSONArray().put(new JSONObject().put("id", r.id).put("name", r.name)))
            .put("downloading", r.downloading).put("bytes", r.bytes).put("state", r.state).toString();
    // A query that starts with a house number looks like an address the packs lack.
    return words.length > 0 && Character.isDigit(words[0].charAt(0))
           ? new JSONObject().put("kind", "generic").toString() : "";
  }

  @Implementation
  protected static double nativeDistanceToRoad(double lat, double lon)
  {
    return SearchData.toRoad(lat, lon);
  }

  /** The row is the address the query types: the same house number, and the street words. */
  @Implementation
  protected static boolean nativeIsTypedAddress(String query, String rowName, String city)
  {
    final String[] q = split(query);
    final String[] row = split(rowName);
    return !q[0].isEmpty() && q[0].equalsIgnoreCase(row[0])
        && (q[1].isEmpty() || SearchData.allWordsStart(SearchData.words(q[1]),
                                                      SearchData.words(row[1] + " " + city)));
  }

  /** The same name (ignoring case and punctuation) within 100 m. */
  @Implementation
  protected static boolean nativeIsSameRow(String an, double ala, double alo, String bn, double bla, double blo)
  {
    return String.join(" ", SearchData.words(an)).equals(String.join(" ", SearchData.words(bn)))
        && SearchData.metres(ala, alo, bla, blo) <= 100;
  }

  @Implementation
  protected static boolean nativeOnlineEnabled()
  {
    return SearchData.sOnlineEnabled;
  }

  @Implementation
  protected static void nativeSetOnlineEnabled(boolean enabled)
  {
    SearchData.sOnlineEnabled = enabled;
  }

  @Implementation
  protected static boolean nativeOnlineNoticePending()
  {
    return SearchData.sNoticePending;
  }

  @Implementation
  protected static void nativeSetOnlineNoticeShown()
  {
    SearchData.sNoticePending = false;
  }

  @Implementation
  protected static boolean nativeOnlineAutoPaused()
  {
    return SearchData.sOnlineSearches >= ONLINE_LIMIT;
  }

  /** The area to search around: the last search position, else the map's centre. */
  @Implementation
  protected static double[] nativeOnlineArea()
  {
    return Double.isNaN(SearchData.sLat) ? Framework.nativeGetScreenRectCenter()
                                         : new double[] {SearchData.sLat, SearchData.sLon};
  }

  /**
   * Whether the text may leave the phone: online search on, and nothing personal in it (no
   * e-mail address, no phone number of 7 or more digits).
   */
  @Implementation
  protected static boolean nativeOnlineMaySend(String query)
  {
    final String q = query == null ? "" : query.trim();
    return SearchData.sOnlineEnabled && q.length() >= 2 && q.length() <= 100 && !q.contains("@")
        && q.replaceAll("[^0-9]", "").length() < 7;
  }

  @Implementation
  protected static String nativeSearchOnlineTimed(String query, double lat, double lon, String lang,
                                                  boolean consent) throws JSONException
  {
    final JSONObject out = new JSONObject();
    if (!SearchData.sNetwork)
      return out.put("status", "offline").toString();
    if (!nativeOnlineMaySend(query) || query.trim().length() < 3)
      return out.put("status", "bad_query").toString();
    if (++SearchData.sOnlineSearches > ONLINE_LIMIT)
      return out.put("status", "rate_limited").toString();
    final JSONArray results = new JSONArray();
    for (SearchData.Place p : SearchData.find(SearchData.sOnline, query))
      results.put(new JSONObject().put("title", p.name).put("subtitle", p.address).put("lat", p.lat)
                      .put("lon", p.lon).put("place", true).put("closed", p.closed).put("precision", "house")
                      .put("phone", p.phone).put("hours", p.hours).put("attribution", "Online search"));
    return out.put("status", "ok").put("results", results).toString();
  }

  /**
   * One order for local rows and online rows: by how well each name answers the query, local rows
   * first when equal; online row j is written -j-1.
   */
  @Implementation
  protected static String nativeBlend(String query, String rowsJson, String onlineJson) throws JSONException
  {
    final JSONArray rows = new JSONArray(rowsJson);
    final JSONArray online = new JSONArray(onlineJson);
    final List<int[]> all = new ArrayList<>();
    for (int i = 0; i < rows.length(); i++)
    {
      final JSONObject o = rows.optJSONObject(i);
      final String name = o != null ? o.optString("n") : rows.optString(i);
      // A street without a house number answers an address query less well than a house.
      final int penalty = o != null && o.optBoolean("street") ? 1 : 0;
      all.add(new int[] {Math.min(3, SearchData.score(query, name) + penalty), 0, i});
    }
    for (int j = 0; j < online.length(); j++)
      all.add(new int[] {SearchData.score(query, online.getJSONObject(j).optString("title")), 1, -j - 1});
    all.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
    final JSONArray order = new JSONArray();
    for (int[] e : all)
      order.put(e[2]);
    return order.toString();
  }

  @Implementation
  protected static String nativeSendFix(String kind, boolean unnamed, String place, double lat, double lon,
                                        String text, boolean permissionGranted, double zoomHint, double confidence)
  {
    if (!SearchData.sNetwork)
      return "offline";
    final String t = text == null ? "" : text.trim();
    if ((!"closed".equals(kind) && t.isEmpty()) || t.contains("http") || t.contains("www.")
        || (unnamed && ("closed".equals(kind) || "name".equals(kind))))
      return "rejected";
    if (SearchData.sFixes.size() >= FIX_LIMIT)
      return "rate_limited";
    SearchData.sFixes.add(new Object[] {kind, unnamed, place, lat, lon, t});
    return "ok";
  }

  // About screen: the attributions of the packs on this phone.
  /** A JSON array with a line for each downloaded pack. */
  @Implementation
  protected static String nativeAttributions()
  {
    final JSONArray out = new JSONArray();
    for (SearchData.Region r : SearchData.sRegions)
      if (r.downloaded)
        out.put(r.name + " (" + r.state + ")");
    return out.toString();
  }
}
