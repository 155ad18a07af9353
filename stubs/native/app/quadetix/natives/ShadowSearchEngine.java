/*
 * Stand-in for the native core's search engine (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.search.SearchEngine. It searches the named places of the map index in
 * SearchData by name or kind, nearest first, hands the results back on the main thread, and keeps
 * what is marked and selected on the map.
 */
package app.quadetix.natives;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.search.Popularity;
import app.quadetix.sdk.search.SearchEngine;
import app.quadetix.sdk.search.SearchResult;
import app.quadetix.sdk.util.Distance;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches SearchData's place list, matching kind or type for a category query and using
 * SearchData.find otherwise, and posts the results with the caller's timestamp to
 * SearchEngine.INSTANCE on the main looper. Later map calls read the last results kept in
 * SearchData and set or clear its shown and selected places.
 */
@Implements(SearchEngine.class)
public class ShadowSearchEngine
{
  @Implementation
  protected static void nativeRunSearch(String query, String locale, long timestamp, boolean isCategory,
                                        boolean onMap, double lat, double lon)
  {
    SearchData.sLat = lat;
    SearchData.sLon = lon;
    final List<SearchData.Place> found = new ArrayList<>();
    if (isCategory)
    {
      for (SearchData.Place p : SearchData.sMap)
        if (SearchData.score(query, p.kind) < 2 || query.trim().equalsIgnoreCase(p.type))
          found.add(p);
      found.sort((a, b) -> Double.compare(SearchData.metres(a.lat, a.lon), SearchData.metres(b.lat, b.lon)));
    }
    else
      found.addAll(SearchData.find(SearchData.sMap, query));
    final SearchResult[] results = new SearchResult[found.size()];
    for (int i = 0; i < results.length; i++)
      results[i] = result(found.get(i));
    SearchData.sResults = found;
    if (onMap)
      SearchData.sShown = new ArrayList<>(found);
    new Handler(Looper.getMainLooper()).post(() -> SearchEngine.INSTANCE.onResultsUpdate(results, timestamp));
  }

  private static SearchResult result(SearchData.Place p)
  {
    final double m = SearchData.metres(p.lat, p.lon);
    final Object[] d = SearchData.format(m);
    return new SearchResult(p.name, new SearchResult.Description(
        new FeatureId("map", 1, SearchData.sMap.indexOf(p)), p.kind, p.address,
        new Distance(m < 0 ? -1 : m, (String) d[0], (byte) (int) (Integer) d[1]), "", 0, 0, 0, false),
        p.lat, p.lon, null, null, Popularity.defaultInstance());
  }

  @Implementation
  protected static void nativeShowResultsOnMap(boolean fit)
  {
    SearchData.sShown = new ArrayList<>(SearchData.sResults);
    if (!fit || SearchData.sShown.isEmpty())
      return;
    double s = 90, w = 180, n = -90, e = -180;
    for (SearchData.Place p : SearchData.sShown)
    {
      s = Math.min(s, p.lat);
      n = Math.max(n, p.lat);
      w = Math.min(w, p.lon);
      e = Math.max(e, p.lon);
    }
    ShadowFramework.zoomToBox(s, w, n, e);
  }

  @Implementation
  protected static void nativeShowResult(int index)
  {
    if (index < 0 || index >= SearchData.sResults.size())
      return;
    SearchData.sSelected = SearchData.sResults.get(index);
    Framework.nativeZoomToPoint(SearchData.sSelected.lat, SearchData.sSelected.lon, 17, true);
  }

  @Implementation
  protected static void nativeClearResultsOnMap()
  {
    SearchData.sShown = new ArrayList<>();
    SearchData.sSelected = null;
  }
}
