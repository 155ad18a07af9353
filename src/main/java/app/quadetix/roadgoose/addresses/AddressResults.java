/*
 * Merges offline address-pack hits, download hints and online rows into the search engine's result
 * array. It keeps sInner as the map from each shown row back to the engine's own index, which
 * innerIndex reads when a row is picked. merge runs mergeOffline first, which clears or rebuilds
 * sInner, then typedAddressFirst and onePerPlace, which reorder rows and compose sInner with the
 * previous mapping; online rows are appended or blended last. open, showPending and showCard turn
 * an address row into a dialog with route and fix actions, deferring it through sPending when the
 * map activity is not in front.
 */
package app.quadetix.roadgoose.addresses;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.downloader.DownloaderActivity;
import app.quadetix.downloader.MapManagerHelper;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.addresses.AddressPacks;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.search.Popularity;
import app.quadetix.sdk.search.SearchResult;
import app.quadetix.sdk.util.Distance;
import app.quadetix.sdk.util.StringUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes offline address pack hits, download hints and online rows into the
 * search engine's results, and shows the card for an address row.
 */
public abstract class AddressResults {
  /**
   * Search row built from one address object, which stays in `address` so the card and blending
   * can read fields such as precision; missing numeric keys become NaN through optDouble.
   */
  public static final class Result extends SearchResult {
    public final JSONObject address;

    public Result(JSONObject a, String region, String origin) {
      super(a.optString("title"),
            new Description(FeatureId.EMPTY, region, a.optString("subtitle"),
                            new Distance(a.optDouble("dist_m"), a.optString("dist_value"),
                                         (byte) a.optInt("dist_units")), origin, 0, 0, 0, false),
            a.optDouble("lat"), a.optDouble("lon"), null, null, Popularity.defaultInstance());
      address = a;
    }
  }

  /**
   * Row with coordinates 0,0 and distance -1 whose JSON `hint` keeps the "kind" and "maps" that
   * onHintClick dispatches on.
   */
  public static final class Hint extends SearchResult {
    public final JSONObject hint;

    public Hint(JSONObject h, String note, String action, String why) {
      super(note, new Description(FeatureId.EMPTY, "", why, new Distance(-1, "", (byte) 0),
                                  action, 0, 0, 0, false),
            0, 0, null, null, Popularity.defaultInstance());
      hint = h;
    }
  }

  /**
   * Last offline search result for sQuery, reused while the query text is unchanged.
   */
  public static JSONArray sFound = new JSONArray();
  /** Address waiting to be shown once the map activity is in front. */
  public static JSONObject sPending;
  /**
   * Query that sFound belongs to; clearing it forces the next mergeOffline to search again even
   * for the same text.
   */
  public static String sQuery;

  public static void reset() {
    sQuery = null;
    OnlineSearch.reset();
  }

  public static void setOnlineRefresh(Runnable onDone) {
    OnlineSearch.setRefresh(onDone);
  }

  /** Maps each shown row to the engine's index, or -1 for rows added here. */
  public static int[] sInner;

  /** The engine index behind a row, or the position itself when no mapping is known. */
  public static int innerIndex(int position) {
    // With sInner {-1, 0, 1}, position 0 gives -1 (an added row), position 2 gives 1, and position
    // 5 is out of range so 5 is returned.
    return sInner == null || position < 0 || position >= sInner.length
        ? position : sInner[position];
  }

  public static SearchResult[] merge(Activity activity, String query, SearchResult[] engine) {
    // Without tap, online search and download hints stay off.
    return merge(activity, query, engine, false);
  }

  /** @param tap whether online search and download hints may be used */
  public static SearchResult[] merge(Activity activity, String query, SearchResult[] engine, boolean tap) {
    // mergeOffline resets sInner, so each later step composes its reordering with a mapping from
    // this same call.
    engine = mergeOffline(activity, query, engine, tap);
    // Typed addresses first, then one row per place.
    engine = onePerPlace(activity, typedAddressFirst(engine, query));
    // Online rows need a tap and a trimmed query of at least two characters.
    if (!tap || query == null || query.trim().length() < 2) {
      return engine;
    }
    var q = query.trim();
    // OnlineSearch is told whether the phone produced no place rows at all.
    var online = OnlineSearch.rows(activity, q, nothingOnPhone(engine));
    if (OnlineSearch.hasResults()) {
      // Online results are in: let the core order both sources.
      return blended(activity, q, engine);
    }
    if (online.length == 0) {
      return engine;
    }
    // Engine rows keep their mapping and online rows get -1: three engine rows mapped {-1, 0, 1}
    // plus two online rows give {-1, 0, 1, -1, -1}.
    var out = new SearchResult[engine.length + online.length];
    var inner = new int[out.length];
    Arrays.fill(inner, -1);
    for (int i = 0; i < engine.length; ++i) {
      // sInner can still be null here when mergeOffline added nothing and no later step reordered,
      // so the identity index is used.
      inner[i] = sInner != null ? sInner[i] : i;
    }
    System.arraycopy(engine, 0, out, 0, engine.length);
    System.arraycopy(online, 0, out, engine.length, online.length);
    sInner = inner;
    return out;
  }

  /**
   * Both sources in one order chosen by the core; negative positions in that
   * order stand for online rows, which get no engine index.
   */
  public static SearchResult[] blended(Activity activity, String query, SearchResult[] engine) {
    // Each engine row is sent at its own index so the returned positions can point back into
    // engine; place rows go as objects with position, locality and street-precision flags, others
    // as bare titles.
    var rows = new JSONArray();
    for (var r : engine) {
      var title = r.name != null ? r.name : "";
      // Rows with their own coordinates are passed with position and kind.
      if (r.type == 2 && !(r instanceof Hint)) {
        try {
          rows.put(new JSONObject().put("n", title).put("lat", r.lat).put("lon", r.lon)
                       .put("loc", r.description != null && r.description.isLocality)
                       .put("street", r instanceof Result nr
                           && "street".equals(nr.address.optString("precision"))));
          // Skips the plain-title fallback; if building the object throws, the row is still sent
          // as a title so indices stay aligned.
          continue;
        } catch (JSONException ignored) {
        }
      }
      rows.put(title);
    }
    JSONArray order;
    try {
      order = new JSONArray(AddressPacks.nativeBlend(query, rows.toString(),
                                                     OnlineSearch.resultsJson().toString()));
    } catch (JSONException e) {
      order = new JSONArray();
    }
    // An empty order with engine rows keeps the engine list and the current sInner untouched.
    if (order.length() == 0 && engine.length > 0) {
      return engine;
    }
    var out = new SearchResult[order.length()];
    var inner = new int[order.length()];
    for (int i = 0; i < order.length(); ++i) {
      // Negative positions encode online results as -p-1: p = -1 picks online row 0, p = -3 online
      // row 2.
      int p = order.optInt(i, 0);
      if (p >= 0 && p < engine.length) {
        out[i] = engine[p];
        inner[i] = sInner != null ? sInner[p] : p;
      } else {
        out[i] = OnlineSearch.resultRow(activity, -p - 1);
        inner[i] = -1;
      }
    }
    sInner = inner;
    return out;
  }

  /** When the query starts with a digit, rows matching it as a typed address go first. */
  public static SearchResult[] typedAddressFirst(SearchResult[] rows, String query) {
    // Only queries whose first character is a digit are treated as typed addresses.
    var q = query == null ? "" : query.trim();
    if (q.isEmpty() || !Character.isDigit(q.charAt(0))) {
      return rows;
    }
    var out = new SearchResult[rows.length];
    var map = new int[rows.length];
    int n = 0;
    // First pass takes the typed-address rows, second pass the rest.
    for (int rank = 0; rank < 2; ++rank) {
      for (int i = 0; i < rows.length; ++i) {
        var r = rows[i];
        var city = r.description == null ? "" : r.description.region + " " + r.description.description;
        // Only named place rows can count as typed; the city text is the region and description
        // joined by a space.
        boolean typed = r.type == 2 && !(r instanceof Hint) && r.name != null
            && AddressPacks.nativeIsTypedAddress(q, r.name, city);
        if ((rank == 0) == typed) {
          // The new slot maps through the old sInner, so earlier reorderings are kept.
          map[n] = sInner != null ? sInner[i] : i;
          out[n++] = r;
        }
      }
    }
    sInner = map;
    return out;
  }

  /** Drops place rows that the core considers the same as an earlier one. */
  public static SearchResult[] onePerPlace(Activity activity, SearchResult[] rows) {
    // Each place row is compared with every place row kept so far; a dropped duplicate never joins
    // `seen`.
    var out = new SearchResult[rows.length];
    var map = new int[rows.length];
    var seen = new ArrayList<SearchResult>();
    int n = 0;
    for (int i = 0; i < rows.length; ++i) {
      var r = rows[i];
      // Hints and other row types are always kept.
      if (r.type == 2 && !(r instanceof Hint)) {
        {
          boolean dup = false;
          for (var prev : seen) {
            // Once dup is true the || skips further native comparisons.
            dup = dup || AddressPacks.nativeIsSameRow(prev.getTitle(activity), prev.lat, prev.lon,
                                                      r.getTitle(activity), r.lat, r.lon);
          }
          if (dup) {
            continue;
          }
          seen.add(r);
        }
      }
      map[n] = sInner != null ? sInner[i] : i;
      out[n++] = r;
    }
    // Nothing dropped: the same array is returned and sInner, already matching it, is left as is.
    if (n == rows.length) {
      return rows;
    }
    sInner = Arrays.copyOf(map, n);
    return Arrays.copyOf(out, n);
  }

  /** True when no row is a place row. */
  public static boolean nothingOnPhone(SearchResult[] rows) {
    for (var r : rows) {
      if (r.type == 2 && !(r instanceof Hint)) {
        return false;
      }
    }
    return true;
  }

  /** Offline address hits: "first" ones ahead of the engine's rows, the others after them. */
  public static SearchResult[] mergeOffline(Activity activity, String query, SearchResult[] engine, boolean hintAllowed) {
    // Null sInner makes innerIndex treat every position as the engine's own index.
    sInner = null;
    if (TextUtils.isEmpty(query)) {
      return engine;
    }
    // The native search runs only when the text differs from sQuery, including the first time when
    // sQuery is null.
    if (!query.equals(sQuery)) {
      sQuery = query;
      try {
        sFound = new JSONArray(AddressPacks.nativeSearch(query));
      } catch (JSONException e) {
        sFound = new JSONArray();
      }
    }
    if (sFound.length() == 0) {
      // With no hits, a hint row is offered only when hints are allowed and address packs are
      // enabled.
      return hintAllowed && AddressPacks.nativeIsEnabled() ? withHint(activity, query, engine) : engine;
    }
    var matched = new ArrayList<SearchResult>();
    var numberless = new ArrayList<SearchResult>();
    var label = activity.getString(R.string.addresses_label);
    for (int i = 0; i < sFound.length(); ++i) {
      var a = sFound.optJSONObject(i);
      if (a == null) {
        continue;
      }
      // Skip hits the engine already shows under the same name nearby.
      if (mapHas(engine, a.optString("title"), a.optDouble("lat"), a.optDouble("lon"))) {
        continue;
      }
      var detail = a.optString("detail");
      if (TextUtils.isEmpty(detail)) {
        detail = activity.getString(R.string.addresses_offline);
      }
      (a.optBoolean("first") ? matched : numberless).add(new Result(a, label, detail));
    }
    // Layout is matched, engine, numberless: one matched, two engine and one numberless row give
    // sInner {-1, 0, 1, -1}.
    var out = new SearchResult[matched.size() + engine.length + numberless.size()];
    sInner = new int[out.length];
    int n = 0;
    for (var r : matched) {
      sInner[n] = -1;
      out[n++] = r;
    }
    for (int j = 0; j < engine.length; ++j) {
      sInner[n] = j;
      out[n++] = engine[j];
    }
    for (var r : numberless) {
      sInner[n] = -1;
      out[n++] = r;
    }
    return out;
  }

  /** Puts the hint row, if there is one, ahead of the engine's rows. */
  public static SearchResult[] withHint(Activity activity, String query, SearchResult[] engine) {
    // Passing whether the engine has rows lets hint suppress the generic hint.
    var hint = hint(activity, query, engine.length > 0);
    if (hint == null) {
      return engine;
    }
    var out = new SearchResult[engine.length + 1];
    // The hint sits at 0 mapped to -1; engine row j moves to j + 1 and maps to j.
    sInner = new int[out.length];
    out[0] = hint;
    sInner[0] = -1;
    for (int j = 0; j < engine.length; ++j) {
      sInner[j + 1] = j;
      out[j + 1] = engine[j];
    }
    return out;
  }

  @Nullable
  public static Hint hint(Activity activity, String query, boolean haveResults) {
    try {
      var json = AddressPacks.nativeHint(query);
      if (TextUtils.isEmpty(json)) {
        return null;
      }
      var h = new JSONObject(json);
      if ("generic".equals(h.optString("kind"))) {
        // The generic hint is shown only when there are no other results.
        return haveResults ? null : new Hint(h, activity.getString(R.string.addresses_hint_generic),
                                             activity.getString(R.string.addresses_hint_maps),
                                             activity.getString(R.string.addresses_hint_generic_more));
      }
      var maps = h.optJSONArray("maps");
      if (maps == null || maps.length() == 0) {
        return null;
      }
      var b = new StringBuilder();
      for (int k = 0; k < maps.length(); ++k) {
        if (k > 0) {
          b.append(", ");
        }
        // getJSONObject throws on a non-object entry, which lands in the catch and yields null.
        b.append(maps.getJSONObject(k).optString("name"));
      }
      var note = h.optBoolean("downloading")
          ? activity.getString(R.string.addresses_hint_downloading, b.toString())
          : activity.getString(R.string.addresses_hint_download, b.toString(), size(h.optLong("bytes")));
      var state = activity.getString(R.string.addresses_hint_state, h.optString("state"));
      // The state text becomes the row title and the download note fills the slot Result uses for
      // its origin.
      return new Hint(h, state, note, "");
    } catch (JSONException e) {
      return null;
    }
  }

  public static void onHintClick(Activity activity, Hint hint, Runnable after) {
    // Dispatches on kind: online starts the online search, wait does nothing, generic opens the
    // downloader, anything else downloads the listed maps.
    if ("online".equals(hint.hint.optString("kind"))) {
      OnlineSearch.tapped(activity, after);
      return;
    }
    if ("wait".equals(hint.hint.optString("kind"))) {
      return;
    }
    if ("generic".equals(hint.hint.optString("kind"))) {
      activity.startActivity(new Intent(activity, DownloaderActivity.class));
      return;
    }
    var arr = hint.hint.optJSONArray("maps");
    // Nothing starts while the maps are already downloading.
    if (arr == null || arr.length() == 0 || hint.hint.optBoolean("downloading")) {
      return;
    }
    var ids = new String[arr.length()];
    for (int k = 0; k < ids.length; ++k) {
      ids[k] = arr.optJSONObject(k).optString("id");
    }
    // `after` runs only inside the callback, after the download has been started.
    MapManagerHelper.warnOn3g(activity, hint.hint.optLong("bytes"), () -> {
      MapManagerHelper.startDownload(ids);
      after.run();
    });
  }

  /** True when a non-address row with the same name lies within 300 m of the point. */
  public static boolean mapHas(SearchResult[] engine, String title, double lat, double lon) {
    // One-element output array reused for each distance, filled in metres.
    var d = new float[1];
    for (var r : engine) {
      // Address rows are skipped; names are trimmed and compared ignoring case, while the given
      // title is used untrimmed.
      if (r instanceof Result || r.name == null || !r.name.trim().equalsIgnoreCase(title)) {
        continue;
      }
      Location.distanceBetween(r.lat, r.lon, lat, lon, d);
      if (d[0] <= 300) {
        return true;
      }
    }
    return false;
  }

  public static void open(Activity activity, JSONObject address) {
    // Outside the map activity the card waits for showPending.
    if (activity instanceof MwmActivity) {
      showCard(activity, address);
    } else {
      sPending = address;
    }
  }

  public static void showPending(Activity activity) {
    // Clearing sPending before showing means each parked address is shown at most once.
    var address = sPending;
    sPending = null;
    if (address != null) {
      showCard(activity, address);
    }
  }

  /** Zooms to the address and shows its card with route and fix buttons. */
  public static void showCard(Activity activity, JSONObject address) {
    double lat = address.optDouble("lat");
    double lon = address.optDouble("lon");
    // Zooms to level 17 on the address point before the dialog opens.
    Framework.nativeZoomToPoint(lat, lon, 17, true);
    var dm = activity.getResources().getDisplayMetrics();
    var col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    // Converts dp to pixels: 24 dp at density 2 gives 48 px.
    int pad = Math.round(24 * dm.density);
    col.setPadding(pad, Math.round(8 * dm.density), pad, 0);
    var dist = address.optString("dist");
    var subtitle = address.optString("subtitle");
    // Subtitle and distance are joined by a middle dot only when a distance exists.
    line(activity, col, TextUtils.isEmpty(dist) ? subtitle
        : subtitle + " \u00b7 " + dist, 15);
    line(activity, col, address.optString("detail"), 15);
    // Pins not on a street tell how far the nearest road is, or that there is none.
    if (!"street".equals(address.optString("precision"))) {
      double gap = AddressPacks.nativeDistanceToRoad(lat, lon);
      // More than 100 m to a road shows the gap, a negative value means no road, and 0 to 100 m
      // adds nothing.
      if (gap > 100) {
        line(activity, col, activity.getString(R.string.addresses_last_stretch,
                                               metres(activity, gap)), 15);
      } else if (gap < 0) {
        line(activity, col, activity.getString(R.string.addresses_no_road), 15);
      }
    }
    // Attribution uses 12 sp; line drops it when empty.
    line(activity, col, address.optString("attribution"), 12);
    var title = address.optString("title");
    new MaterialAlertDialogBuilder(activity).setTitle(title).setView(col)
        .setPositiveButton(R.string.p2p_to_here, (dlg, which) -> {
          var app = MwmApplication.from(activity);
          var from = app.getLocationHelper().getMyPosition();
          // Routing goes from the current position to a map object built from the address title
          // and point.
          var to = MapObject.createMapObject(FeatureId.EMPTY, 1, title, subtitle, lat, lon);
          RoutingController.get().prepare(from, to);
        })
        .setNeutralButton(R.string.place_fix_title, (dlg, which) ->
            PlaceFix.show(activity, title, lat, lon, !address.optBoolean("place")))
        .setNegativeButton(R.string.close, null).show();
  }

  public static String metres(Activity activity, double m) {
    return StringUtils.nativeFormatDistance(m).toString(activity);
  }

  public static void line(Activity activity, LinearLayout col, String text, int sp) {
    // Empty text adds no view, so absent fields leave no blank gap.
    if (TextUtils.isEmpty(text)) {
      return;
    }
    var tv = new TextView(activity);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    // Each line gets 4 dp of padding above and below.
    int v = Math.round(4 * activity.getResources().getDisplayMetrics().density);
    tv.setPadding(0, v, 0, v);
    col.addView(tv);
  }

  public static String size(long bytes) {
    // Decimal units: 500 bytes shows 1 KB through the max, 250000 shows 250 KB, 2400000 shows 2
    // MB.
    return bytes < 1_000_000
        ? String.format(Locale.getDefault(), "%d KB", Math.max(1, bytes / 1000))
        : String.format(Locale.getDefault(), "%.0f MB", bytes / 1_000_000.);
  }
}
