package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.roadgoose.ChainLogo;
import app.quadetix.roadgoose.gas.GasReportPrompt;
import app.quadetix.roadgoose.weather.RouteWeather;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Along-the-route sheets for driving: category pills (gas, food, coffee, rest,
// parking), place rows, on-route info tiles and a place detail sheet.
public abstract class AlongSheets {
  /**
   * Order matters: an index here is the pill number used by select(), render(), showDriving() and
   * showParking(). Reordering this array changes which page each pill opens.
   */
  public static final int[] PILLS = {
      R.string.along_pill_gas, R.string.along_pill_food, R.string.along_pill_coffee,
      R.string.along_pill_rest, R.string.along_pill_parking};

  // Opens the Along sheet on the gas pill (index 0 of PILLS).
  public static void showDriving(Activity activity) {
    new Driving(activity).show(0);
  }

  // Opens the Along sheet on the parking pill (index 4 of PILLS).
  public static void showParking(Activity activity) {
    new Driving(activity).show(4);
  }

  // Plate-reader tile, or null when the route has none.
  @Nullable
  public static View readersTile(@NonNull Activity a, @NonNull View.OnClickListener open) {
    JSONArray rd = RouteExtras.plateReaders();
    // A route with no plate readers gets no tile at all. Exactly one reader uses the singular
    // string.
    if (rd.length() == 0) return null;
    return RouteStyle.tile(a,
        rd.length() == 1 ? a.getString(R.string.tile_plate_readers_one)
                         : a.getString(R.string.tile_plate_readers, rd.length()),
        a.getString(R.string.tile_first_in, rd.optJSONObject(0).optString("dist")),
        open);
  }

  // Weather tile from route hazards and the last forecast, or null without either.
  @Nullable
  public static View weatherTile(@NonNull Activity a) {
    JSONArray hz;
    try {
      // A malformed hazards reply is treated the same as having no hazards.
      hz = new JSONArray(MyDriving.nativeRouteHazards());
    } catch (JSONException e) {
      hz = new JSONArray();
    }
    String forecast = RouteWeather.lastForecast();
    // The tile is dropped only when both sources are empty. So with no hazards, the forecast must
    // be non-empty, and the reverse.
    if (hz.length() == 0 && forecast.isEmpty()) return null;
    // This copy is needed because hz is assigned in the catch, so it is not effectively final. The
    // click lambda below can only capture this copy.
    JSONArray hazards = hz;
    String wx = hz.length() == 0 ? a.getString(R.string.tile_weather)
        : hz.length() == 1 ? a.getString(R.string.tile_weather_n_one)
        : a.getString(R.string.tile_weather_n, hz.length());
    // With no forecast, the check above guarantees at least one hazard. So the first hazard's
    // title is always there to stand in as the line.
    String line = forecast.isEmpty() ? hz.optJSONObject(0).optString("title")
                                     : RouteWeather.lastTileLine();
    return RouteStyle.tile(a, wx, line,
        v -> WeatherSheet.show(a, hazards, forecast));
  }

  // Camera tile; with the camera layer hidden it offers to turn it on.
  @Nullable
  public static View camsTile(@NonNull Activity a, @NonNull View.OnClickListener open) {
    JSONArray cams = RouteExtras.cameras();
    if (cams.length() == 0) {
      // When the camera layer is already shown and the route lists no cameras, total is 0 and no
      // tile is built. Otherwise it is the native count along the route.
      int total = (Framework.nativeAreRoadCamerasShown() ? 0
                                                         : MyDriving.nativeCamerasAlongRouteCount());
      if (total == 0) return null;
      return RouteStyle.tile(a, a.getString(R.string.tile_cams, total),
          a.getString(R.string.tile_cams_off), v -> {
            // The layer is switched on before open runs, so tapping the tile both turns on the
            // layer and opens the list.
            Framework.nativeSetRoadCamerasShown(true);
            open.onClick(v);
          });
    }
    return RouteStyle.tile(a, a.getString(R.string.tile_cams, cams.length()),
        a.getString(R.string.tile_first_in, cams.optJSONObject(0).optString("dist")),
        open);
  }

  // Smart-gas reply -> rows in route order: the stations ahead plus the best
  // pick (flagged), each with its price and an estimated fill-up cost.
  public static List<Place> gasRows(@NonNull Activity a, @NonNull JSONObject g, double tank) {
    boolean ev = g.optBoolean("ev");
    String grade = ev ? null : gradeName(a, g.optString("grade"));
    JSONArray ahead = g.optJSONArray("ahead");
    JSONArray picks = g.optJSONArray("picks");
    List<JSONObject> stops = new ArrayList<>();
    JSONObject best = null;
    for (int i = 0; ahead != null && i < ahead.length(); i++) {
      // If several ahead entries are flagged best, the last one wins.
      if (ahead.optJSONObject(i).optBoolean("best")) best = ahead.optJSONObject(i);
    }
    // Without a flagged stop ahead, the first pick becomes the best.
    if (best == null && picks != null && picks.length() > 0) best = picks.optJSONObject(0);
    // Prefer the stop-ahead entry that matches the pick, so it isn't listed twice.
    for (int i = 0; ahead != null && i < ahead.length(); i++) {
      JSONObject s = ahead.optJSONObject(i);
      // The key match swaps best for the ahead object itself. The contains() check below and the s
      // == best flag compare object identity, so a pick that is also ahead is listed once and
      // flagged there.
      if (best != null && s.optString("key").equals(best.optString("key"))) best = s;
      stops.add(s);
    }
    // A pick whose key matches nothing ahead is appended, then placed by its ahead_m like the
    // others.
    if (best != null && !stops.contains(best)) stops.add(best);
    // Entries without ahead_m sort last. List.sort is stable, so ties keep their original order.
    stops.sort((x, y) -> Long.compare(x.optLong("ahead_m", Long.MAX_VALUE),
        y.optLong("ahead_m", Long.MAX_VALUE)));
    List<Place> rows = new ArrayList<>();
    for (JSONObject s : stops) {
      // EV replies never carry a price, so EV rows get neither price nor fill-up.
      Double price = !ev && s.has("price") ? s.optDouble("price") : null;
      // Fill-up cost: price times the tank share still empty on arrival.
      Double fill = price != null && !(tank <= 0.0)
          ? price * tank * Math.max(0.0, 1.0 - s.optDouble("fuel_on_arrival", 0.0)) : null;
      // The category here is 0, the gas pill.
      rows.add(new Place(a, s, 0, price, fill, grade, s == best));
    }
    return rows;
  }

  // Display name of a fuel grade key, or null for an unknown one.
  public static String gradeName(@NonNull Activity a, @NonNull String grade) {
    // An unknown or empty grade key gives a null grade. The row is then handled like a non-gas
    // row: no "no price" label and no report prompt.
    switch (grade) {
      case "midgrade": return a.getString(R.string.gas_grade_midgrade);
      case "diesel":   return a.getString(R.string.gas_grade_diesel);
      case "premium":  return a.getString(R.string.gas_grade_premium);
      case "regular":  return a.getString(R.string.gas_grade_regular);
      default:         return null;
    }
  }

  // One stat cell on the place detail sheet: a small caption over a bold
  // value, both truncated to one line.
  @NonNull
  public static View statTile(@NonNull Activity a, @NonNull String caption,
      @NonNull String value, int color) {
    LinearLayout cell = new LinearLayout(a);
    cell.setOrientation(LinearLayout.VERTICAL);
    cell.setMinimumHeight(RouteStyle.dp(a, 56));
    cell.setPadding(RouteStyle.dp(a, 10), RouteStyle.dp(a, 8), RouteStyle.dp(a, 10), RouteStyle.dp(a, 8));
    cell.setBackground(RouteStyle.rounded(a, 0xFF2B2933, 12));
    TextView cap = RouteStyle.text(a, caption, 12, 0xFFC9C3D3, false);
    cap.setSingleLine(true);
    cap.setEllipsize(TextUtils.TruncateAt.END);
    cell.addView(cap);
    TextView val = RouteStyle.text(a, value, 17, color, true);
    val.setSingleLine(true);
    val.setEllipsize(TextUtils.TruncateAt.END);
    cell.addView(val);
    return cell;
  }

  // Detail sheet for one place: name, context line, price/detour/fill-up
  // stats and an add-stop button (a convoy suggestion while in a convoy).
  public static void showPlace(@NonNull Activity a, @NonNull Place p) {
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    int dp16 = RouteStyle.dp(a, 16);
    col.setPadding(dp16, RouteStyle.dp(a, 8), dp16, dp16);

    // This one-slot holder lets the close and add-stop lambdas reach the dialog. The dialog can
    // only be created at the end, once the content column exists.
    final BottomSheetDialog[] dlg = new BottomSheetDialog[1];
    // Header: name + close button.
    LinearLayout head = new LinearLayout(a);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView name = RouteStyle.text(a, p.name, 20, 0xFFFFFFFF, true);
    name.setMaxLines(2);
    ChainLogo.bind(name, p.logoChain());
    head.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView x = RouteStyle.text(a, "\u2715", 18, 0xFFC9C3D3, true);
    x.setGravity(Gravity.CENTER);
    x.setMinWidth(RouteStyle.dp(a, 48));
    x.setMinHeight(RouteStyle.dp(a, 48));
    x.setContentDescription(a.getString(R.string.close));
    x.setOnClickListener(v -> dlg[0].dismiss());
    head.addView(x);
    col.addView(head);

    if (p.best)
      col.addView(RouteStyle.text(a, a.getString(R.string.along_best_stop), 12, 0xFFF472B6, true));

    // Context line: "3.1 mi ahead · note · hours · badges".
    StringBuilder ctx = new StringBuilder(p.ahead);
    for (String part : new String[] {p.note, p.hours}) {
      if (!part.isEmpty()) ctx.append(ctx.length() == 0 ? "" : " · ").append(part);
    }
    for (String b : p.badges) ctx.append(ctx.length() == 0 ? "" : " · ").append(b);
    if (ctx.length() > 0) {
      TextView ctxTv = RouteStyle.text(a, ctx, 15, 0xFFC9C3D3, false);
      ctxTv.setMaxLines(2);
      col.addView(ctxTv);
    }

    // Price stat (or "no price" for an unpriced gas row), then detour / fill-up.
    String priceTxt = p.priceText(a);
    // Only gas rows, those with a grade, fall back to the "no price" text. Other unpriced rows get
    // no price tile.
    if (priceTxt == null && p.grade != null) priceTxt = a.getString(R.string.along_no_price);
    if (priceTxt != null) {
      // priceText() is called again for the colour because priceTxt may now hold the "no price"
      // fallback. That fallback must stay muted.
      col.addView(statTile(a, p.grade != null ? p.grade : a.getString(R.string.place_price),
          priceTxt,
          p.priceText(a) != null ? p.priceColor() : 0xFFC9C3D3), RouteStyle.below(a, 12));
    }
    // priceEst can only be true when a price exists (see the Place constructor).
    if (p.priceEst) {
      col.addView(RouteStyle.text(a, a.getString(R.string.gas_eia_credit), 12,
          0xFFC9C3D3, false), RouteStyle.below(a, 4));
    }
    List<View> stats = new ArrayList<>();
    for (String[] e : new String[][] {{a.getString(R.string.place_detour), p.detour(a)},
             {a.getString(R.string.place_fillup), p.fillText()}}) {
      // A missing detour or fill-up drops that tile. The remaining tile then takes the full width.
      if (e[1] == null) continue;
      stats.add(statTile(a, e[0], e[1], 0xFFFFFFFF));
    }
    if (!stats.isEmpty()) {
      LinearLayout two = new LinearLayout(a);
      for (int i = 0; i < stats.size(); i++) {
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // The margin goes only between tiles, never before the first one.
        if (i > 0) lp.setMarginStart(RouteStyle.dp(a, 8));
        two.addView(stats.get(i), lp);
      }
      col.addView(two, RouteStyle.below(a, 8));
    }

    // Gas rows offer price reporting, whether or not a price is known.
    if (p.grade != null) {
      col.addView(GasReportPrompt.cardActions(a, p.lat, p.lon, p.name),
          RouteStyle.below(a, 10));
    }

    // The convoy state is read once, when the sheet is built. The button label and the tap action
    // both use this snapshot, even if the convoy changes while the sheet is open.
    boolean convoyActive = ConvoyController.isActive();
    boolean host = convoyActive && ConvoyController.getState().optBoolean("is_host");
    String addLabel = !convoyActive ? a.getString(R.string.place_add_stop)
        : host ? a.getString(R.string.convoy_add_to_route_short)
               : a.getString(R.string.convoy_suggest_to_convoy);
    col.addView(RouteStyle.primaryButton(a, addLabel, v -> {
      // The sheet is dismissed before the stop is sent or added.
      dlg[0].dismiss();
      if (convoyActive) {
        // In a convoy the stop goes out as a suggestion; for the host it is
        // added to the route.
        Convoy.nativeSuggest(0, p.name, p.lat, p.lon);
        Toast.makeText(a, host ? R.string.convoy_added_to_route
                               : R.string.convoy_suggestion_sent,
            Toast.LENGTH_SHORT).show();
      } else {
        // Solo driving: append as the next stop of the current route.
        RoutingController.get().addNextStop(
            MapObject.createMapObject(FeatureId.EMPTY, 1, p.name, "", p.lat, p.lon));
        Toast.makeText(
            a, a.getString(R.string.route_stop_added, p.name),
            Toast.LENGTH_SHORT).show();
      }
    }), RouteStyle.below(a, 16));

    dlg[0] = RouteStyle.sheet(a, col, true);
    dlg[0].show();
  }

  /**
   * Title for a restroom or rest-stop row, or null when rr_kind is empty or unknown. On null,
   * Place falls back to the place name or the category name.
   */
  public static String restroomTitle(@NonNull Activity a, @NonNull JSONObject p) {
    String host = p.optString("rr_host");
    String ref = p.optString("rr_road");
    switch (p.optString("rr_kind")) {
      case "named":
        return host;
      case "host":
        return a.getString(R.string.along_rr_at, host);
      case "services":
      case "rest_area": {
        // A services or rest-area row with a known host shows the place's own name. Without a host
        // it shows the kind, followed by " · " and the road ref when there is one.
        if (!host.isEmpty()) return p.optString("name");
        String kind = a.getString(p.optString("rr_kind").equals("rest_area")
                ? R.string.along_kind_rest : R.string.along_rr_services);
        return ref.isEmpty() ? kind : kind + " · " + ref;
      }
      case "public":
        return a.getString(p.optBoolean("customers") ? R.string.along_rr_restroom
                                                     : R.string.along_rr_public);
      default:
        return null;
    }
  }

  /**
   * Any unknown or empty parking kind shows as a plain lot.
   */
  public static String parkingKindName(@NonNull Activity a, @NonNull String s) {
    switch (s) {
      case "street":      return a.getString(R.string.along_pk_street);
      case "garage":      return a.getString(R.string.along_pk_garage);
      case "underground": return a.getString(R.string.along_pk_underground);
      case "park_and_ride": return a.getString(R.string.along_pk_park_and_ride);
      default:            return a.getString(R.string.along_pk_lot);
    }
  }

  // One place row of any category (gas, food, coffee, rest, parking); parking
  // and restroom details ride as badges in the meta line.
  public static final class Place {
    public final String key;
    public final String name;
    public final String note;
    public final String hours;
    public final String ahead;
    public final Integer detourMin;
    public final Double fill;
    public final Double price;
    public final boolean priceEst;
    public final String grade;
    public final String glyph;
    public final String monogram;    // letters for the plain-badge fallback
    public final String chain;       // chain-mark ref for the logo bind (POIs)
    public final String coreName;    // the row's own name, before any fallback
    public final boolean best;
    public final double lat;
    public final double lon;
    public final String pkKind;   // garage/street/underground/park_and_ride/... (parking rows)
    public final String pkCharge; // parking fee/notes string, or empty
    public final String rrKind;   // named/host/services/rest_area/public (restroom rows)
    public final List<String> badges = new ArrayList<>();

    /**
     * Here cat is the pill index (0 gas, 1 food, 2 coffee, 3 rest, 4 parking). It is not the
     * native stops-ahead category code.
     */
    public Place(@NonNull Activity a, @NonNull JSONObject p, int cat) {
      this(a, p, cat, null, null, null, false);
    }

    public Place(@NonNull Activity a, @NonNull JSONObject p, int cat,
        Double price, Double fill, String grade, boolean best) {
      key = p.optString("key");
      String n = p.optString("name");
      String nt = p.optString("note");
      // Any cat other than 0, 1, 2 or 4 is treated as a rest row. Its note, when present, stands
      // in for the category name.
      String title = cat == 0 ? a.getString(R.string.along_kind_gas)
          : cat == 1 ? a.getString(R.string.along_kind_food)
          : cat == 2 ? a.getString(R.string.along_kind_coffee)
          : cat == 4 ? parkingKindName(a, p.optString("pk_kind"))
          : !nt.isEmpty() ? nt : a.getString(R.string.along_kind_rest);
      pkKind = p.optString("pk_kind");
      pkCharge = p.optString("pk_charge");
      rrKind = p.optString("rr_kind");
      // Restroom / rest-stop rows take their own title; otherwise the place
      // name wins over the category name.
      String fromRestroom = restroomTitle(a, p);
      if (fromRestroom != null) title = fromRestroom;
      else if (!n.isEmpty()) title = n;
      name = title;
      // The note is kept only when the place has a name. Otherwise the note may already be the
      // title, and it would show twice.
      note = n.isEmpty() ? "" : nt;
      hours = p.optString("hours");
      String dist = p.optString("dist");
      // Parking rows show a walking distance; all other rows show distance ahead.
      ahead = dist.isEmpty() ? "" : a.getString(
          cat == 4 ? R.string.along_pk_walk : R.string.route_cam_ahead, dist);
      detourMin = p.has("detour_min") ? p.optInt("detour_min") : null;
      this.price = price;
      // The estimate flag only counts when a price was passed in.
      priceEst = price != null && p.optBoolean("price_est");
      this.fill = fill;
      this.grade = grade;
      this.best = best;
      lat = p.optDouble("lat");
      lon = p.optDouble("lon");
      coreName = n;
      chain = p.optString("chain");
      // Category glyphs: pump/plug, burger, coffee, parking by kind; rest rows
      // get a pump (services), a road sign (rest areas) or a restroom sign.
      glyph = cat == 0 ? (p.optBoolean("ev") ? "\uD83D\uDD0C" : "\u26FD")
          : cat == 1 ? "\uD83C\uDF54"
          : cat == 2 ? "\u2615"
          : cat == 4 ? (pkKind.equals("garage") || pkKind.equals("underground") ? "\uD83C\uDFE2"
                : pkKind.equals("street") ? "\uD83D\uDE97"
                : pkKind.equals("park_and_ride") ? "\uD83D\uDE8C" : "\uD83C\uDD7F\uFE0F")
          : rrKind.equals("services") ? "\u26FD"
          : !rrKind.isEmpty() && !rrKind.equals("rest_area") ? "\uD83D\uDEBB" : "\uD83D\uDEE3\uFE0F";
      // Badge monogram source: the place name; a service plaza's host when
      // known; none for parking and other rest rows.
      monogram = (cat == 0 || cat == 1 || cat == 2) ? n
          : cat != 4 && rrKind.equals("services")
              ? (p.optString("rr_host").isEmpty() ? n : p.optString("rr_host"))
          : "";
      // The restroom badges show a fee only for explicit "free" or "fee" values. Any other value
      // adds no fee badge.
      if (!rrKind.isEmpty()) {
        String fee = p.optString("fee");
        if (fee.equals("free")) badges.add(a.getString(R.string.along_rr_free));
        else if (fee.equals("fee")) badges.add(a.getString(R.string.along_rr_fee));
        if (p.optBoolean("wheelchair")) badges.add(a.getString(R.string.along_rr_accessible));
        if (p.optBoolean("customers")) badges.add(a.getString(R.string.along_rr_customers));
      }
      if (!pkKind.isEmpty()) {
        String fee = p.optString("fee");
        if (fee.equals("free")) badges.add(a.getString(R.string.along_rr_free));
        else if (fee.equals("fee")) badges.add(a.getString(pkCharge.isEmpty()
                ? R.string.along_pk_paid_unlisted : R.string.along_pk_paid));
        else badges.add(a.getString(R.string.along_pk_fee_unknown));
        if (p.optBoolean("customers")) badges.add(a.getString(R.string.along_rr_customers));
        String cap = p.optString("pk_capacity");
        if (!cap.isEmpty()) badges.add(a.getString(R.string.along_pk_spaces, cap));
      }
    }

    // Chain to draw a logo for, or null without one.
    public String logoChain() {
      return chain.isEmpty() ? null : chain;
    }

    public String detour(@NonNull Activity a) {
      return detourMin == null ? null : a.getString(R.string.along_detour, detourMin);
    }

    // Parking's own charge string, else the per-gallon (or estimated) price.
    public String priceText(@NonNull Activity a) {
      // A parking charge string takes precedence over any numeric price.
      if (!pkCharge.isEmpty()) return pkCharge;  // parking: the lot's own charge string
      if (price == null) return null;
      // Locale.US fixes the decimal point. Example: 3.459 gives "$3.46".
      String number = String.format(Locale.US, "$%.2f", price);
      return a.getString(priceEst ? R.string.along_price_est : R.string.along_per_gal, number);
    }

    // Muted for EIA estimates, accent colour for station prices.
    public int priceColor() {
      return priceEst ? 0xFF9A94A6 : 0xFFF472B6;
    }

    public String fillText() {
      // Whole dollars only. Example: 39.375 gives "$39".
      return fill == null ? null : String.format(Locale.US, "$%.0f", fill);
    }

    // One-line meta under a row's name: ahead · detour · note · hours · badges.
    public String meta(@NonNull Activity a) {
      StringBuilder m = new StringBuilder(ahead);
      // The detour is null when detourMin is missing, and it is skipped like an empty part.
      for (String part : new String[] {detour(a), note, hours}) {
        if (part != null && !part.isEmpty()) m.append(m.length() == 0 ? "" : " · ").append(part);
      }
      for (String b : badges) m.append(m.length() == 0 ? "" : " · ").append(b);
      return m.toString();
    }
  }

  // The Along sheet: a pill row of categories over the active category's
  // list, with on-route info tiles below.
  public static final class Driving {
    public final Activity mActivity;
    public final BottomSheetDialog mDialog;
    public final LinearLayout mPills;
    public final LinearLayout mBody;
    public final ConvoyController.StateListener mListener;
    // Active pill, an index into PILLS.
    public int mPill = 0;
    public JSONObject mSmart;    // smart-gas reply
    /**
     * Note that the cat numbers in these comments are native stops-ahead codes. Each of these
     * fields maps to pill 1, 2, 3 or 4 in the same order.
     */
    public JSONObject mFood;     // stops ahead (cat 3)
    public JSONObject mCoffee;   // stops ahead (cat 4)
    public JSONObject mRest;     // stops ahead (cat 5, rest areas/services)
    public JSONObject mParking;  // stops ahead (cat 7, parking)

    public Driving(Activity activity) {
      mActivity = activity;
      HiddenPlacesUi.init(activity);
      LinearLayout root = new LinearLayout(activity);
      root.setOrientation(LinearLayout.VERTICAL);
      // The header's close callback is built before the dialog exists, so it reads the dialog
      // through this holder.
      BottomSheetDialog[] dref = new BottomSheetDialog[1];
      root.addView(RouteStyle.header(
          activity, activity.getString(R.string.along_title), () -> dref[0].dismiss()));
      // Category pills along the top, in a horizontal scroller.
      mPills = new LinearLayout(activity);
      int hpad = RouteStyle.dp(activity, 16);
      int vpad = RouteStyle.dp(activity, 4);
      mPills.setPadding(hpad, vpad, hpad, vpad);
      HorizontalScrollView pillScroll = new HorizontalScrollView(activity);
      pillScroll.setHorizontalScrollBarEnabled(false);
      pillScroll.addView(mPills);
      root.addView(pillScroll);
      mBody = new LinearLayout(activity);
      mBody.setOrientation(LinearLayout.VERTICAL);
      int pad = RouteStyle.dp(activity, 16);
      mBody.setPadding(pad, RouteStyle.dp(activity, 4), pad, RouteStyle.dp(activity, 24));
      ScrollView scroll = new ScrollView(activity);
      scroll.addView(mBody);
      root.addView(scroll);
      mDialog = RouteStyle.sheet(activity, root);
      dref[0] = mDialog;
      // Only smart-gas replies and stops-ahead replies for cats 3, 4, 5 and 7 are stored. Anything
      // else returns without a re-render.
      mListener = (event, payload) -> {
        if (payload == null) return;
        switch (payload.optString("type")) {
          case "stops_ahead":
            if (payload.optInt("cat") == 3) mFood = payload;
            else if (payload.optInt("cat") == 4) mCoffee = payload;
            else if (payload.optInt("cat") == 5) mRest = payload;
            else if (payload.optInt("cat") == 7) mParking = payload;
            else return;
            break;
          case "smart_gas": mSmart = payload; break;
          default: return;
        }
        // Any stored reply rebuilds the whole sheet, even when it belongs to a pill that is not
        // active.
        render();
      };
      ConvoyController.get().addListener(mListener);
      // The listener lives exactly as long as the sheet. Dismissing the sheet unregisters it.
      mDialog.setOnDismissListener(i -> ConvoyController.get().removeListener(mListener));
    }

    public void show(int pill) {
      select(pill);
      mDialog.show();
    }

    // One pill: fire that pill's fetch, re-render. The single entry for the
    // pill row and the initial open, so opening on any pill seeks it.
    public void select(int pill) {
      // Each case clears its cached reply before fetching. Until the reply arrives, render() shows
      // "searching" instead of stale rows.
      mPill = pill;
      switch (pill) {
        case 0:
          mSmart = null;
          // Re-seek only with a finished car setup -- otherwise mSmart stays
          // null and render() shows the setup prompt instead of "searching…".
          if (CarUi.isSet(CarUi.car())) MyDriving.nativeFindSmartGas();
          break;
        case 1:
          mFood = null;
          Convoy.nativeFindStopsAhead(3, true);
          break;
        case 2:
          mCoffee = null;
          Convoy.nativeFindStopsAhead(4, true);
          break;
        case 3:
          mRest = null;
          Convoy.nativeFindStopsAhead(5, true);
          break;
        case 4:
        // Out-of-range pill values fall to parking, matching the default in render().
        default:
          mParking = null;
          Convoy.nativeFindStopsAhead(7, true);
          break;
      }
      render();
    }

    // Rebuild the pill row (active fill) + the active pill's page + the
    // on-route info tiles.
    public void render() {
      Activity activity = mActivity;
      // Every render rebuilds the pills and the body from scratch.
      mPills.removeAllViews();
      for (int i = 0; i < PILLS.length; i++) {
        TextView pill = RouteStyle.text(activity, activity.getString(PILLS[i]), 15, 0xFFFFFFFF, true);
        pill.setGravity(Gravity.CENTER);
        pill.setMinHeight(RouteStyle.dp(activity, 48));  // 48dp touch target
        pill.setPadding(RouteStyle.dp(activity, 18), 0, RouteStyle.dp(activity, 18), 0);
        boolean on = i == mPill;
        pill.setBackground(RouteStyle.rounded(activity, on ? 0xFFBE185D : 0xFF2B2933, 24));
        // The loop index is copied into a final local so the click lambda can capture it.
        final int id = i;
        pill.setOnClickListener(v -> select(id));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.setMarginEnd(RouteStyle.dp(activity, 8));
        mPills.addView(pill, pp);
      }
      mBody.removeAllViews();
      switch (mPill) {
        case 0:  renderGas(); break;
        case 1:  renderRows(mFood, R.string.along_none, 1); break;
        case 2:  renderRows(mCoffee, R.string.along_none, 2); break;
        case 3:  renderRows(mRest, R.string.along_rr_none, 3); break;
        case 4:
        default: renderParking(); break;
      }
      // Info tiles for the route: plate readers, weather, cameras.
      List<View> tiles = new ArrayList<>();
      // The sheet closes before the plate-reader list opens. The camera tile below does the same.
      View rdv = readersTile(activity, v -> { mDialog.dismiss();
                                     RouteExtras.showPlateReaders(activity); });
      if (rdv != null) tiles.add(rdv);
      View wxv = weatherTile(activity);
      if (wxv != null) tiles.add(wxv);
      View camv = camsTile(activity, v -> { mDialog.dismiss();
                                     RouteExtras.showCamerasAhead(activity); });
      if (camv != null) tiles.add(camv);
      if (!tiles.isEmpty()) {
        mBody.addView(RouteStyle.section(activity, R.string.along_on_route));
        mBody.addView(RouteStyle.grid(activity, tiles));
      }
    }

    // Gas page: the car-setup prompt, or the smart-gas rows + the EIA credit line.
    public void renderGas() {
      Activity activity = mActivity;
      JSONObject car = CarUi.car();
      if (!CarUi.isSet(car)) {
        message(R.string.smart_gas_needs_car);
        mBody.addView(RouteStyle.primaryButton(activity,
            activity.getString(R.string.car_setup_title),
            v -> CarUi.showVehicleSetup(activity, () -> select(0))),
            RouteStyle.below(activity, 8));
        return;
      }
      if (mSmart == null) { searching(); return; }
      // A car without a tank value gets 0.0, so no fill-up costs are shown.
      List<Place> rows = gasRows(activity, mSmart, car.optDouble("tank", 0.0));
      if (rows.isEmpty()) {
        message(mSmart.optBoolean("ev") ? R.string.smart_charge_none : R.string.smart_gas_none);
        return;
      }
      for (Place p : rows) row(p);
      // The credit line is added once, after all rows, and only if at least one row carries an
      // estimated price.
      for (Place p : rows) {
        if (p.priceEst) {
          mBody.addView(RouteStyle.text(activity, activity.getString(R.string.gas_eia_credit),
              12, 0xFFC9C3D3, false), RouteStyle.below(activity, 8));
          break;
        }
      }
    }

    // A category page from a stops-ahead reply (null = still searching).
    public void renderRows(JSONObject g, int emptyRes, int cat) {
      if (g == null) { searching(); return; }
      JSONArray rows = g.optJSONArray("rows");
      if (rows == null || rows.length() == 0) { message(emptyRes); return; }
      for (int i = 0; i < rows.length(); i++) {
        row(new Place(mActivity, rows.optJSONObject(i), cat));
      }
    }

    public void renderParking() {
      if (mParking == null) { searching(); return; }
      // The parking header message comes first. renderRows() may then add the empty message under
      // it.
      message(mParking.optBoolean("has_route") ? R.string.along_pk_near_dest
                                               : R.string.along_pk_near_you);
      // 4 is the parking pill index, which selects the parking titles, glyphs and walk distances
      // in Place.
      renderRows(mParking, R.string.along_pk_none, 4);
      JSONArray rows = mParking.optJSONArray("rows");
      if (rows != null && rows.length() > 0) {
        mBody.addView(RouteStyle.text(mActivity, mActivity.getString(R.string.along_pk_credit),
            12, 0xFFC9C3D3, false), RouteStyle.below(mActivity, 8));
      }
    }

    public void searching() {
      TextView tv = RouteStyle.text(
          mActivity, mActivity.getString(R.string.gaggle_gas_searching), 15, 0xFFC9C3D3, false);
      tv.setGravity(Gravity.CENTER);
      tv.setMinHeight(RouteStyle.dp(mActivity, 56));
      mBody.addView(tv, RouteStyle.below(mActivity, 0));
    }

    public void message(int stringId) {
      TextView tv =
          RouteStyle.text(mActivity, mActivity.getString(stringId), 15, 0xFFC9C3D3, false);
      // 48dp touch floor, text centred vertically.
      tv.setMinHeight(RouteStyle.dp(mActivity, 48));
      tv.setGravity(Gravity.CENTER_VERTICAL);
      mBody.addView(tv, RouteStyle.below(mActivity, 0));
    }

    // One list row: logo/glyph badge, name with the meta line under it, and
    // a right-aligned price column when there is one. Tappable -> detail sheet.
    public void row(@NonNull Place p) {
      Activity activity = mActivity;
      LinearLayout line = new LinearLayout(activity);
      line.setGravity(Gravity.CENTER_VERTICAL);
      line.setMinimumHeight(RouteStyle.dp(activity, 56));  // touch target floor
      line.setPadding(
          RouteStyle.dp(activity, 12), RouteStyle.dp(activity, 8),
          RouteStyle.dp(activity, 12), RouteStyle.dp(activity, 8));
      line.setBackground(RouteStyle.rounded(activity, 0xFF2B2933, 12));
      // Brand badge (chain logo over the plain badge) or the bare glyph.
      View badge = ChainLogo.badge(activity, p.logoChain(), p.glyph, p.monogram);
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bp.setMarginEnd(RouteStyle.dp(activity, 12));
      line.addView(badge, bp);

      LinearLayout text = new LinearLayout(activity);
      text.setOrientation(LinearLayout.VERTICAL);
      if (p.best)
        text.addView(RouteStyle.text(activity, activity.getString(R.string.along_best_stop),
            12, 0xFFF472B6, true));
      TextView nm = RouteStyle.text(activity, p.name, 16, 0xFFFFFFFF, true);
      nm.setMaxLines(2);
      text.addView(nm);
      String meta = p.meta(activity);
      if (meta.length() != 0) {
        TextView low = RouteStyle.text(activity, meta, 13, 0xFFC9C3D3, false);
        low.setMaxLines(2);
        text.addView(low);
      }
      line.addView(text, new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

      String priceTxt = p.priceText(activity);
      String fillText = p.fillText();
      // Right-aligned stat column when there's a price, fill-up or grade.
      if (priceTxt != null || fillText != null || p.grade != null) {
        LinearLayout stats = new LinearLayout(activity);
        stats.setOrientation(LinearLayout.VERTICAL);
        stats.setGravity(Gravity.END);
        stats.setPadding(RouteStyle.dp(activity, 8), 0, 0, 0);
        if (priceTxt != null) {
          // Estimated prices are drawn smaller and not bold.
          stats.addView(RouteStyle.text(activity, priceTxt, p.priceEst ? 14 : 16,
              p.priceColor(), !p.priceEst));
        }
        if (p.grade != null) {
          // An unpriced row says so beside its grade.
          stats.addView(RouteStyle.text(activity,
              priceTxt == null ? p.grade + " · " + activity.getString(R.string.along_no_price)
                               : p.grade,
              13, 0xFFC9C3D3, false));
        }
        if (fillText != null) {
          stats.addView(RouteStyle.text(activity,
              activity.getString(R.string.along_fill, fillText), 13, 0xFFC9C3D3, false));
        }
        line.addView(stats);
      }

      line.setOnClickListener(v -> showPlace(activity, p));
      // Hide-place controls on the row; hiding re-fetches this page.
      HiddenPlacesUi.attach(activity, line, p.key, p.lat, p.lon, p.coreName, p.chain,
          () -> select(mPill));
      // The first row has no top margin; later rows are spaced 8dp apart.
      mBody.addView(line, RouteStyle.below(activity, mBody.getChildCount() == 0 ? 0 : 8));
    }
  }
}
