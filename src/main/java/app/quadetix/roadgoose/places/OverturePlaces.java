package app.quadetix.roadgoose.places;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.editor.EditorActivity;
import app.quadetix.editor.data.TimeFormatUtils;
import app.quadetix.roadgoose.addresses.PlaceFix;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.editor.Editor;
import app.quadetix.sdk.editor.OpeningHours;
import app.quadetix.sdk.editor.data.FeatureCategory;
import app.quadetix.sdk.editor.data.Timetable;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.search.Popularity;
import app.quadetix.sdk.search.SearchResult;
import app.quadetix.sdk.util.Distance;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Search results from the Overture places data, merged into the native search
/// results and shown in their own place card.
public abstract class OverturePlaces
{
  @NonNull
  public static JSONArray sPlaces = new JSONArray();
  @Nullable
  public static String sQuery;
  // Maps a merged-result slot to the native hit index; Overture entries have no
  // native backing and are stored as -1.
  @Nullable
  public static int[] sNativeIndex;

  /// Maps a merged-result slot back to its native hit index; without a merge
  /// map (or for a slot outside it) the slot itself is returned.
  public static int nativeIndex(int slot)
  {
    // Bounds-checked so callers can pass any slot; with no merge map, slot and native index are
    // the same.
    return sNativeIndex != null && slot >= 0 && slot < sNativeIndex.length
        ? sNativeIndex[slot] : slot;
  }

  /// Forgets the last query, so the next merge searches the Overture places again.
  public static void reset()
  {
    sQuery = null;
  }

  @NonNull
  public static SearchResult[] merge(@NonNull Activity activity, String query,
                                     @NonNull SearchResult[] results)
  {
    // Cleared before any early return, so a call that merges nothing never leaves the previous
    // page's map behind.
    sNativeIndex = null;
    if (TextUtils.isEmpty(query))
      return results;
    // Re-query only when the search text changes.
    if (!query.equals(sQuery))
    {
      sQuery = query;
      try
      {
        sPlaces = new JSONArray(MyDriving.nativeOvertureSearch(query));
      } catch (JSONException e)
      {
        // Unparsable output counts as no places, and the native results are then returned
        // unchanged.
        sPlaces = new JSONArray();
      }
    }
    if (sPlaces.length() == 0)
      return results;

    // Ask the core where each Overture entry lands among the page's native hits.
    JSONArray natHits = new JSONArray();
    for (SearchResult h : results)
    {
      // Only type 2 hits send coordinates and a locality flag; every other hit is sent as its bare
      // name.
      if (h.type != 2)
      {
        natHits.put(h.name);
        continue;
      }
      try
      {
        natHits.put(new JSONObject()
            .put("n", h.name)
            .put("lat", h.lat)
            .put("lon", h.lon)
            .put("loc", h.description != null && h.description.isLocality));
      } catch (JSONException e)
      {
        // A name is still put, so natHits stays index-aligned with results.
        natHits.put(h.name);
      }
    }
    JSONArray slots;
    try
    {
      // slots[i] is the merge position of sPlaces[i]. A missing or unparsable entry defaults to
      // results.length, which places it after every native hit.
      slots = new JSONArray(MyDriving.nativeOvertureMergePositions(
          query, natHits.toString()));
    } catch (JSONException e)
    {
      slots = new JSONArray();
    }
    // Upper bound on the merged size; entries with negative positions make the real count smaller.
    int steps = results.length + sPlaces.length();
    SearchResult[] merged = new SearchResult[steps];
    String from = activity.getString(R.string.overture_from);
    int[] idx = new int[steps];
    int ni = 0;
    int oi = 0;
    int n = 0;
    // Runs to results.length inclusive so entries at position results.length are still appended.
    // Example: 3 native hits and positions [0, 2, 3] give O N0 N1 O N2 O, with sNativeIndex [-1,
    // 0, 1, -1, 2, -1].
    for (int slot = 0; slot <= results.length; slot++)
    {
      // Insert every Overture entry whose merge position is at most this slot;
      // entries with a negative position are dropped.
      while (oi < sPlaces.length() && slots.optInt(oi, results.length) <= slot)
      {
        // Entries are taken strictly in order. A later entry is only reached after every earlier
        // one has been placed or dropped.
        if (slots.optInt(oi, results.length) < 0)
        {
          oi++;
          continue;
        }
        idx[n] = -1;  // no native backing
        merged[n++] = new Result(sPlaces.optJSONObject(oi++), from);
      }
      if (slot < results.length)
      {
        idx[n] = slot;
        merged[n++] = results[slot];
      }
    }
    // Trim to the actual count; dropped entries leave slots unused.
    sNativeIndex = Arrays.copyOf(idx, n);
    return Arrays.copyOf(merged, n);
  }

  /// Opens the place card for an Overture entry, or keeps it for showPending
  /// when the activity is not the map.
  public static void open(@NonNull Activity activity, @NonNull JSONObject place)
  {
    // Only the map activity can show the card directly. Other activities leave the place for the
    // map to pick up through showPending.
    if (activity instanceof MwmActivity)
      showCard(activity, place);
    else
      sPending = place;
  }

  @Nullable
  public static JSONObject sPending;

  public static void showPending(@NonNull Activity activity)
  {
    // Read and cleared before showing, so a pending place opens at most once.
    JSONObject pending = sPending;
    sPending = null;
    if (pending != null)
      showCard(activity, pending);
  }

  public static void showCard(@NonNull Activity activity, @NonNull JSONObject place)
  {
    // optDouble gives NaN when a key is absent.
    double lat = place.optDouble("lat");
    double lon = place.optDouble("lon");
    // Center and zoom the map on the place before the card opens.
    Framework.nativeZoomToPoint(lat, lon, 17, true);
    float dp = activity.getResources().getDisplayMetrics().density;
    LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(Math.round(24 * dp), Math.round(8 * dp), Math.round(24 * dp), 0);

    String cat = place.optString("cat");
    String dist = place.optString("dist");
    // line() skips empty text, so absent fields add no row. With no distance, the category is
    // shown alone.
    line(activity, col, dist.isEmpty() ? cat : cat + " · " + dist, 15, null);
    line(activity, col, place.optString("addr"), 15, null);
    if (place.optBoolean("approx"))
      line(activity, col, activity.getString(R.string.overture_approx), 15, null);
    String tel = place.optString("phone");
    line(activity, col, tel, 15, v ->
    {
      try
      {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
      } catch (ActivityNotFoundException e)
      {
        // With no dialer to handle the number, the tap is only logged.
        Trace.err("OverturePlaces", e);
      }
    });
    String web = place.optString("web");
    line(activity, col, web, 15, v -> openWeb(activity, web));

    CharSequence hours = hoursText(activity, place.optString("hours"));
    if (hours != null)
    {
      line(activity, col, activity.getString(R.string.editor_time_title), 12, null);
      line(activity, col, hours.toString(), 15, null);
      // The attribution line is added only when the hours parsed into at least one period.
      line(activity, col, "Hours: All the Places (CC0)", 12, null);
    }

    line(activity, col, activity.getString(R.string.place_fix_title), 15,
        v -> PlaceFix.show(activity, place.optString("name"), lat, lon, false));

    line(activity, col, place.optString("providers"), 12, null);

    line(activity, col, activity.getString(R.string.overture_credit), 12, null);
    // Foursquare-sourced entries link to the data notice.
    if (place.optBoolean("foursquare"))
    {
      line(activity, col, activity.getString(R.string.overture_notice), 12,
          v -> new MaterialAlertDialogBuilder(activity)
              .setMessage(MyDriving.nativeFoursquareNotice())
              .setPositiveButton(android.R.string.ok, null)
              .show());
    }

    new MaterialAlertDialogBuilder(activity)
        .setTitle(place.optString("name"))
        .setView(col)
        .setPositiveButton(R.string.p2p_to_here, (d, w) ->
        {
          MapObject from = MwmApplication.from(activity).getLocationHelper().getMyPosition();
          MapObject to = MapObject.createMapObject(FeatureId.EMPTY, 1,
              place.optString("name"), cat, lat, lon);
          RoutingController.get().prepare(from, to);
        })
        .setNeutralButton(R.string.overture_add_osm, (d, w) -> addToOsm(activity, place))
        .setNegativeButton(R.string.close, null)
        .show();
  }

  /**
   * Returns null for empty, invalid or period-less hours; the card then omits the whole hours
   * block.
   */
  @Nullable
  public static CharSequence hoursText(@NonNull Activity activity, String raw)
  {
    if (TextUtils.isEmpty(raw) || !OpeningHours.nativeIsTimetableStringValid(raw))
      return null;  // invalid timetables must not hit the localized formatter
    Timetable[] periods = OpeningHours.nativeTimetablesFromString(raw);
    if (periods == null || periods.length == 0)
      return null;
    return TimeFormatUtils.formatTimetables(activity.getResources(), raw, periods);
  }

  /**
   * Adds nothing for null or empty text. Rows with an action get the accent colour, a minimum
   * height of 44 dp and centred text.
   */
  public static void line(@NonNull Activity activity, @NonNull LinearLayout col,
                          String text, int sizeSp, @Nullable View.OnClickListener action)
  {
    if (TextUtils.isEmpty(text))
      return;
    TextView tv = new TextView(activity);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    float dp = activity.getResources().getDisplayMetrics().density;
    tv.setPadding(0, Math.round(4 * dp), 0, Math.round(4 * dp));
    if (action != null)
    {
      tv.setTextColor(activity.getColor(R.color.base_accent));
      tv.setMinHeight(Math.round(44 * dp));
      tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
      tv.setOnClickListener(action);
    }
    col.addView(tv);
  }

  public static void openWeb(@NonNull Activity activity, @NonNull String url)
  {
    if (!url.startsWith("http://") && !url.startsWith("https://"))
      url = "https://" + url;
    try
    {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e)
    {
      // With no app to handle the link, the tap is only logged.
      Trace.err("OverturePlaces", e);
    }
  }

  // Opens the editor for a new object of the entry's OSM type at the place when
  // the core can create it there; otherwise lets the user pick the position.
  public static void addToOsm(@NonNull Activity activity, @NonNull JSONObject place)
  {
    double lat = place.optDouble("lat");
    double lon = place.optDouble("lon");
    String osmType = place.optString("osm_type");
    // An empty osm_type skips the core call and goes straight to the position chooser.
    if (!osmType.isEmpty() && Editor.nativeCreateMapObjectAt(osmType, lat, lon))
    {
      Intent intent = new Intent(activity, EditorActivity.class);
      intent.putExtra("FeatureCategory",
          new FeatureCategory(osmType, place.optString("cat")));
      intent.putExtra("ExtraNewMapObject", true);
      activity.startActivity(intent);
      return;
    }
    // Only the map activity can show the chooser; any other activity just has the viewport
    // recentred.
    Framework.nativeSetViewportCenter(lat, lon, 18);
    if (activity instanceof MwmActivity)
      ((MwmActivity) activity).showPositionChooserForEditor(false, false);
  }

  /**
   * Keeps the source JSON so a tapped merged result can open its Overture card.
   */
  public static final class Result extends SearchResult
  {
    /**
     * The JSON is kept unmodified so open() can build the card from it.
     */
    public final JSONObject place;

    public Result(@NonNull JSONObject p, @NonNull String from)
    {
      super(p.optString("name"),
            new Description(FeatureId.EMPTY, p.optString("cat"), p.optString("addr"),
                new Distance(p.optDouble("dist_m"),
                    p.optString("dist_value"), (byte) p.optInt("dist_units")),
                from, 0, 0, 0, false),
            p.optDouble("lat"), p.optDouble("lon"),
            null, null, Popularity.defaultInstance());
      this.place = p;
    }
  }
}
