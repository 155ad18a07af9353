package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.convoy.StopsAheadActivity;
import app.quadetix.roadgoose.TabletLayout;
import app.quadetix.roadgoose.diag.Diag;
import app.quadetix.roadgoose.work.WorkModeController;
import app.quadetix.roadgoose.work.WorkRouteCard;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.sdk.routing.RoutingController;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RouteExtras
{
  public static JSONObject sSmart;
  public static JSONObject sRest;
  public static JSONObject sParking;
  public static ConvoyController.StateListener sListener;
  public static ViewTreeObserver.OnGlobalLayoutListener sTilesLayout;

  public static LinearLayout container(Activity a)
  {
    FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    View c = content.findViewWithTag("roadgoose_route_cards");
    if (c instanceof LinearLayout)
      return (LinearLayout) c;
    LinearLayout col = new LinearLayout(a);
    col.setTag("roadgoose_route_cards");
    col.setOrientation(LinearLayout.VERTICAL);
    float d = a.getResources().getDisplayMetrics().density;
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    int side = Math.round(14 * d);
    lp.setMargins(side, Math.round(120 * d), side, 0);
    android.widget.ScrollView scroll = new android.widget.ScrollView(a);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(col, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    content.addView(scroll, lp);
    if (isLandscapePhone(a))
      TabletLayout.half(scroll, content, true);
    else if (isWideTablet(a))
      TabletLayout.side(scroll, content);
    else
      TabletLayout.cap(scroll, content);
    col.setVisibility(sCovered ? View.GONE : View.VISIBLE);
    content.getViewTreeObserver().addOnGlobalLayoutListener(() -> avoidTurnBox(a, content, scroll));
    avoidTurnBox(a, content, scroll);
    return col;
  }

  // Keep the cards column clear of the turn box at the top and of the tiles panel
  // or the bottom menu (menu_frame) below it.
  public static void avoidTurnBox(Activity a, FrameLayout content, View col)
  {
    ViewGroup.LayoutParams clp = col.getLayoutParams();
    if (!(clp instanceof FrameLayout.LayoutParams))
      return;
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) clp;
    float d = a.getResources().getDisplayMetrics().density;
    int top = Math.round(120 * d);
    int bottom = 0;
    View box = a.findViewById(R.id.nav_next_turn_container);
    if (box != null && box.isShown() && box.getHeight() > 0)
    {
      int[] bl = new int[2], cl = new int[2];
      box.getLocationInWindow(bl);
      content.getLocationInWindow(cl);
      top = Math.max(top, bl[1] - cl[1] + box.getHeight() + Math.round(8 * d));
    }
    // Phone landscape reserves only the bottom menu, not the tiles panel.
    View bottomOverlay = content.findViewWithTag("roadgoose_route_extras");
    if (isLandscapePhone(a) || bottomOverlay == null || !bottomOverlay.isShown() || bottomOverlay.getParent() != content)
      bottomOverlay = a.findViewById(R.id.menu_frame);
    if (bottomOverlay != null && bottomOverlay.isShown() && bottomOverlay.getHeight() > 0)
    {
      int[] fl = new int[2], cl = new int[2];
      bottomOverlay.getLocationInWindow(fl);
      content.getLocationInWindow(cl);
      bottom = Math.max(0, cl[1] + content.getHeight() - fl[1] + Math.round(8 * d));
    }
    if (lp.topMargin == top && lp.bottomMargin == bottom)
      return;
    lp.topMargin = top;
    lp.bottomMargin = bottom;
    col.setLayoutParams(lp);
  }

  // True while another panel covers the route UI; the cards stay hidden meanwhile.
  public static boolean sCovered;

  public static boolean isCovered() { return sCovered; }

  public static void setCovered(Activity a, boolean covered)
  {
    sCovered = covered;
    FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    if (content == null)
      return;
    View col = content.findViewWithTag("roadgoose_route_cards");
    if (col != null)
      col.setVisibility(covered ? View.GONE : View.VISIBLE);
    content.requestLayout();
  }

  public static void refresh(Activity a)
  {
    if (!RoutingController.get().isPlanning() || (sListener == null && !isRide()))
      return;
    refreshChips(a);
  }

  public static View glyph(View tile, String g)
  {
    if (tile != null)
      tile.setTag(g);
    return tile;
  }

  public static boolean isRide()
  {
    return Router.get() == Router.Bicycle;
  }

  public static void show(Activity a)
  {
    if (a == null || a.isFinishing())
      return;
    hide(a);
    if (isRide())
    {
      refreshChips(a);
      for (long delay : new long[]{2000, 5000, 10000})
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          if (!a.isFinishing() && RoutingController.get().isPlanning())
            refreshChips(a);
        }, delay);
      watchPreviewSpace(a);
      return;
    }
    // While work mode is on, the panel says the drive is logged as a work trip.
    if (WorkModeController.isOn())
      WorkRouteCard.add(container(a));
    sSmart = null;
    sRest = null;
    sParking = null;
    sListener = (s, j) -> {
      if (j == null)
        return;
      String type = j.optString("type");
      if ("smart_gas".equals(type))
        sSmart = j;
      else if ("rest_ahead".equals(type))
        sRest = j;
      else if ("stops_ahead".equals(type) && j.optInt("cat") == 7)
        sParking = j;
      else
        return;
      if (RoutingController.get().isPlanning())
        refreshChips(a);
    };
    ConvoyController.get().addListener(sListener);
    if (CarUi.isSet(CarUi.car()))
      MyDriving.nativeFindSmartGas();
    Convoy.nativeFindRestAhead();
    Convoy.nativeFindStopsAhead(7, true);
    // Parking along the route can arrive after the first route callback; ask once more.
    container(a).postDelayed(() -> {
      if (!RoutingController.get().isPlanning())
        return;
      if (sParking == null || !sParking.optBoolean("has_route"))
        Convoy.nativeFindStopsAhead(7, true);
    }, 3000);
    refreshChips(a);
    // The trip cost may not be ready yet; refresh once more later.
    if (MyDriving.nativeTripCostLine().isEmpty()
        && CarUi.isSet(CarUi.car()) && !sRetried)
    {
      sRetried = true;
      container(a).postDelayed(() -> {
        sRetried = false;
        if (RoutingController.get().isPlanning())
          refreshChips(a);
      }, 4000);
    }
    // Route preview cameras, when enabled, show as a closable carousel.
    if (MyDriving.nativeGetRoutePreviewCameras())
      showCarousel(a, cameras(), true, isPhone(a));
    RouteAltUi.startPreview(a);
    // Re-render a few times while along-the-way results keep arriving.
    for (long delay : new long[]{3000, 9000, 21000, 45000})
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        if (!a.isFinishing() && RoutingController.get().isPlanning())
          refreshChips(a);
      }, delay);
    watchPreviewSpace(a);
  }

  // Refit the route into the map area the preview overlays leave visible; re-run on layout changes.
  public static ViewTreeObserver.OnGlobalLayoutListener sFitLayout;
  public static Runnable sFitRun;
  public static boolean sRetried;
  public static Rect sFitted;

  public static void watchPreviewSpace(Activity a)
  {
    FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    if (content == null)
      return;
    stopWatchingPreviewSpace(a);
    sFitted = null;
    Runnable fit = () -> fitPreview(a, content);
    sFitRun = fit;
    sFitLayout = () -> {
      content.removeCallbacks(fit);
      content.postDelayed(fit, 300);
    };
    content.getViewTreeObserver().addOnGlobalLayoutListener(sFitLayout);
    content.postDelayed(fit, 300);
  }

  public static void stopWatchingPreviewSpace(Activity a)
  {
    FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    if (content == null)
      return;
    if (sFitLayout != null)
      content.getViewTreeObserver().removeOnGlobalLayoutListener(sFitLayout);
    if (sFitRun != null)
      content.removeCallbacks(sFitRun);
    sFitLayout = null;
    sFitRun = null;
    if (sFitted != null && content.getWidth() > 0 && !isCarDisplay(a))
      Framework.nativeSetVisibleRect(0, 0, content.getWidth(), content.getHeight());
    sFitted = null;
  }

  public static boolean isCarDisplay(Activity a)
  {
    return MwmApplication.from(a).getDisplayManager().isCarDisplayUsed();
  }

  public static void fitPreview(Activity a, FrameLayout content)
  {
    RoutingController rc = RoutingController.get();
    if (a.isFinishing() || sCovered || !rc.isPlanning() || !rc.isBuilt())
      return;
    // No phone-side visible-rect refit while the car display is used.
    if (isCarDisplay(a))
      return;
    Rect r = previewRect(a, content);
    if (r == null || r.equals(sFitted))
      return;
    sFitted = r;
    Framework.nativeSetVisibleRect(r.left, r.top, r.right, r.bottom);
    MyDriving.nativeFitRouteInView();
  }

  // The map area left visible, relative to the content view: below the plan card, above the
  // bottom menu, and clear of the route cards and the tiles panel. Null while nothing is laid out.
  public static Rect previewRect(Activity a, FrameLayout content)
  {
    final int W = content.getWidth(), H = content.getHeight();
    if (W <= 0 || H <= 0)
      return null;
    final int base = windowY(content);
    int left = 0, right = W, top = 0, bottom = H;
    // Only a (nearly) full-width plan card limits the top.
    View planCard = a.findViewById(R.id.routing_plan_frame);
    if (planCard != null && planCard.isShown() && planCard.getHeight() > 0
        && planCard.getWidth() >= W * 9 / 10)
      top = windowY(planCard) + planCard.getHeight() - base;
    View menu = a.findViewById(R.id.menu_frame);
    if (menu != null && menu.isShown() && menu.getHeight() > 0)
      bottom = windowY(menu) - base;
    if (isWideTablet(a))
    {
      int bx = windowX(content);
      View sel = content.findViewWithTag("roadgoose_route_cards");
      if (sel != null && sel.isShown() && sel.getHeight() > 0
          && sel.getParent() instanceof View)
      {
        View panel = (View) sel.getParent();
        left = Math.max(left, windowX(panel) + panel.getWidth() - bx + RouteStyle.dp(a, 8f));
      }
      View along = content.findViewWithTag("roadgoose_route_extras");
      if (along != null && along.isShown() && along.getHeight() > 0
          && along.getParent() == content)
        left = Math.max(left, windowX(along) + along.getWidth() - bx + RouteStyle.dp(a, 8f));
      if (left > W - RouteStyle.dp(a, 200f))
        left = 0;
      return bottom - top > 0 ? new Rect(left, top, right, bottom) : null;
    }
    if (!isLandscapePhone(a))
    {
      // Fit between the cards column and the tiles panel when enough room is left between them.
      int cardsTop = top;
      View sel = content.findViewWithTag("roadgoose_route_cards");
      if (sel != null && sel.isShown() && sel.getHeight() > 0
          && sel.getParent() instanceof View)
      {
        View panel = (View) sel.getParent();
        cardsTop = Math.max(top, windowY(panel) + panel.getHeight() - base);
      }
      int tilesBottom = bottom;
      View along = content.findViewWithTag("roadgoose_route_extras");
      if (along != null && along.isShown() && along.getHeight() > 0
          && along.getParent() == content)
        tilesBottom = Math.min(bottom, windowY(along) - base);
      if (tilesBottom - cardsTop >= RouteStyle.dp(a, 100f))
      {
        top = cardsTop;
        bottom = tilesBottom;
      }
    }
    return bottom - top > 0 ? new Rect(0, top, right, bottom) : null;
  }

  public static int windowX(View v)
  {
    int[] p = new int[2];
    v.getLocationInWindow(p);
    return p[0];
  }

  public static int windowY(View v)
  {
    int[] p = new int[2];
    v.getLocationInWindow(p);
    return p[1];
  }

  // Keep the along-route tiles current as smart-gas / rest-ahead results arrive.
  public static void refreshAlong(Activity a)
  {
    if (!RoutingController.get().isPlanning())
      return;
    refreshChips(a);
  }

  // Signature of the rendered tiles: unchanged text means unchanged tiles, so the rebuild is skipped.
  public static String sTilesSig;
  public static boolean sDrawerDown;

  public static void refreshChips(Activity a)
  {
    if (isRide())
    {
      refreshRide(a);
      return;
    }
    java.util.ArrayList<View> tiles = new java.util.ArrayList<>();
    View alt = RouteAltUi.routeRows(a);
    java.util.List<String> wildfires = new java.util.ArrayList<>(), checkpoints = new java.util.ArrayList<>();
    String border = null, airport = null;
    for (RoadWarnings.Notice n : RoadWarnings.routePreviewNotices())
    {
      if ("wildfire".equals(n.kind))
        wildfires.add(n.text);
      else if ("border".equals(n.kind))
        border = n.text;
      else if ("airport".equals(n.kind))
        airport = n.text;
      else if ("checkpoint".equals(n.kind))
        checkpoints.add(n.text);
    }
    if (!wildfires.isEmpty())
    {
      final String combined = TextUtils.join("\n\n", wildfires);
      tiles.add(glyph(RouteStyle.tile(a,
          wildfires.size() == 1
              ? a.getString(R.string.tile_wildfire)
              : a.getString(R.string.tile_wildfire_n, wildfires.size()),
          wildfires.get(0),
          v -> new MaterialAlertDialogBuilder(a)
              .setTitle(R.string.warn_kind_wildfire)
              .setMessage(combined)
              .setPositiveButton(R.string.ok, null).show()), "🔥"));
    }
    if (border != null)
    {
      int nl = border.indexOf('\n');
      String b = border;
      tiles.add(glyph(RouteStyle.tile(a,
          a.getString(R.string.tile_border),
          nl > 0 ? border.substring(0, nl) : border,
          v -> new MaterialAlertDialogBuilder(a)
              .setTitle(R.string.tile_border)
              .setMessage(b)
              .setPositiveButton(R.string.ok, null).show()), "🛂"));
    }
    if (!checkpoints.isEmpty())
    {
      final String combined = TextUtils.join("\n\n", checkpoints);
      String first = checkpoints.get(0);
      int nl = first.indexOf('\n');
      tiles.add(glyph(RouteStyle.tile(a,
          a.getString(R.string.tile_checkpoint),
          nl > 0 ? first.substring(0, nl) : first,
          v -> new MaterialAlertDialogBuilder(a)
              .setTitle(R.string.warn_kind_checkpoint)
              .setMessage(combined)
              .setPositiveButton(R.string.ok, null).show()), "🛑"));
    }
    if (airport != null)
    {
      // First line is the dialog title; the line after it is the tile's subtitle.
      String[] lines = airport.split("\n");
      String airportText = airport;
      tiles.add(glyph(RouteStyle.tile(a,
          a.getString(R.string.tile_airport),
          lines.length > 1 ? lines[1] : lines[0],
          v -> new MaterialAlertDialogBuilder(a)
              .setTitle(lines[0])
              .setMessage(lines.length > 1
                  // rest = the body after the first newline
                  ? airportText.substring(airportText.indexOf('\n') + 1) : airportText)
              .setPositiveButton(R.string.ok, null).show()), "✈️"));
    }
    if (sSmart != null && sSmart.optInt("stations") > 0)
    {
      org.json.JSONArray picks = sSmart.optJSONArray("picks");
      String big = picks != null && picks.length() > 0
          ? picks.optJSONObject(0).optString("name")
          : "";
      if (sSmart.has("cheapest"))
      {
        String p = a.getString(R.string.along_from_price,
            String.format(java.util.Locale.US, "$%.2f", sSmart.optDouble("cheapest")));
        big = big.isEmpty() ? p : big + " " + p;
      }
      tiles.add(glyph(RouteStyle.tile(a,
          sSmart.optInt("stations") == 1
              ? a.getString(R.string.tile_gas_one)
              : a.getString(R.string.tile_gas, sSmart.optInt("stations")),
          big,
          v -> AlongSheets.showDriving(a)), "⛽"));
    }
    if (sParking != null && sParking.optBoolean("has_route"))
    {
      org.json.JSONArray prows = sParking.optJSONArray("rows");
      if (prows != null && prows.length() > 0)
      {
        AlongSheets.Place pk = new AlongSheets.Place(a, prows.optJSONObject(0), 4);
        String big = !pk.pkCharge.isEmpty() ? pk.pkCharge
                 : pk.badges.isEmpty() ? "" : pk.badges.get(0);
        tiles.add(glyph(RouteStyle.tile(a,
            a.getString(R.string.along_pill_parking),
            big.isEmpty() ? pk.name : pk.name + " · " + big,
            v -> AlongSheets.showParking(a)), "🅿️"));
      }
    }
    View wx = AlongSheets.weatherTile(a);
    if (wx != null) tiles.add(glyph(wx, "🌤️"));
    View pr = AlongSheets.readersTile(a, v -> showPlateReaders(a));
    if (pr != null) tiles.add(glyph(pr, "🛡️"));
    if (sRest != null)
    {
      org.json.JSONArray rows = sRest.optJSONArray("rows");
      if (rows != null && rows.length() > 0 && sRest.optBoolean("has_route"))
      {
        tiles.add(glyph(RouteStyle.tile(a,
            rows.length() == 1
                ? a.getString(R.string.tile_rest_one)
                : a.getString(R.string.tile_rest, Math.min(rows.length(), 8)),
            a.getString(R.string.tile_next_in, rows.optJSONObject(0).optString("dist")),
            v -> StopsAheadActivity.startRest(a)), "🚻"));
      }
    }
    // Trip cost; a tap opens the vehicle setup and refreshes the tiles afterwards.
    {
      String tripCost = MyDriving.nativeTripCostLine();
      if (!tripCost.isEmpty())
        tiles.add(glyph(RouteStyle.tile(a, a.getString(R.string.tile_trip_cost), tripCost,
            v -> CarUi.showVehicleSetup(a, () -> refreshChips(a))), "💵"));
    }
    View camTile = AlongSheets.camsTile(a, v -> showCarousel(a, cameras(), true));
    if (camTile != null)
      tiles.add(glyph(camTile, "📷"));
    JSONObject along;
    try
    {
      along = new JSONObject(MyDriving.nativeAlongTheWay());
    }
    catch (JSONException e)
    {
      along = new JSONObject();
    }
    if (along.optInt("honks") > 0)
      tiles.add(glyph(RouteStyle.tile(a,
          along.optInt("honks") == 1
              ? a.getString(R.string.tile_honks_one)
              : a.getString(R.string.tile_honks, along.optInt("honks")),
          "", null), "📣"));
    // Only rebuild when the rendered content actually changed.
    StringBuilder sb = new StringBuilder(isLandscapePhone(a) ? "L" : isWideTablet(a) ? "W" : "P");
    if (alt != null)
    {
      sb.append(alt.getTag()).append('|');
      appendText(alt, sb);
    }
    for (View t : tiles) { sb.append('|'); appendText(t, sb); }
    FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    if (sb.toString().equals(sTilesSig) && content.findViewWithTag("roadgoose_route_extras") != null)
      return;
    removeTiles(a);                  // also clears sTilesSig
    if (tiles.isEmpty() && alt == null)
      return;
    sTilesSig = sb.toString();
    LinearLayout panel = new LinearLayout(a);
    panel.setTag("roadgoose_route_extras");
    panel.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(a, 10);
    panel.setPadding(pad, pad, pad, pad);
    panel.setBackground(RouteStyle.rounded(a, 0xFF18171E, 16));
    panel.setElevation(RouteStyle.dp(a, 6));
    panel.setClickable(true);
    LinearLayout body = new LinearLayout(a);
    body.setOrientation(LinearLayout.VERTICAL);
    panel.addView(drawerHandle(a, body));
    panel.addView(body);
    if (alt != null) body.addView(alt, RouteStyle.below(a, 0));
    if (tiles.isEmpty())
    {
      placeTiles(a, panel);
      return;
    }
    TextView hdr = RouteStyle.text(a, a.getString(R.string.along_title), 12, 0xFFC9C3D3, true);
    hdr.setPadding(0, alt != null ? RouteStyle.dp(a, 8) : 0, 0, RouteStyle.dp(a, 6));
    body.addView(hdr);
    // Landscape phones get a single row; portrait phones a capped grid; larger screens the full grid.
    if (isPhone(a) && isLandscapePhone(a))
      body.addView(RouteStyle.row(a, tiles));
    else if (isPhone(a))
      body.addView(RouteStyle.grid(a, capped(a, withGlyphs(tiles))));
    else
      body.addView(RouteStyle.grid(a, withGlyphs(tiles)));
    placeTiles(a, panel);
  }

  // Grip on top of the tiles panel: tap or drag it to fold the body down to the handle and back.
  // A drag shorter than the slop counts as a tap; otherwise its direction decides.
  public static View drawerHandle(Activity a, View body)
  {
    LinearLayout drawer = new LinearLayout(a);
    drawer.setOrientation(LinearLayout.VERTICAL);
    drawer.setGravity(Gravity.CENTER);
    drawer.setMinimumHeight(RouteStyle.dp(a, 28));
    View grip = new View(a);
    grip.setBackground(RouteStyle.rounded(a, 0xFFC9C3D3, 3));
    drawer.addView(grip, new LinearLayout.LayoutParams(RouteStyle.dp(a, 40), RouteStyle.dp(a, 5)));
    TextView hint = RouteStyle.text(a, a.getString(R.string.route_drawer_show), 12, 0xFFC9C3D3, true);
    hint.setPadding(0, RouteStyle.dp(a, 6), 0, 0);
    drawer.addView(hint);
    drawer.setContentDescription(a.getString(R.string.route_drawer_show));
    Runnable sync = () -> {
      body.setVisibility(sDrawerDown ? View.GONE : View.VISIBLE);
      hint.setVisibility(sDrawerDown ? View.VISIBLE : View.GONE);
    };
    sync.run();
    drawer.setOnClickListener(v -> { sDrawerDown = !sDrawerDown; sync.run(); });
    final float[] downY = new float[1];
    final int slop = RouteStyle.dp(a, 16);
    drawer.setOnTouchListener((v, e) -> {
      switch (e.getActionMasked())
      {
        case MotionEvent.ACTION_DOWN:
          downY[0] = e.getRawY();
          return true;
        case MotionEvent.ACTION_UP:
        {
          float dy = e.getRawY() - downY[0];
          if (Math.abs(dy) < slop)
          {
            v.performClick();
            return true;
          }
          boolean down = dy > 0;
          if (sDrawerDown != down)
          {
            sDrawerDown = down;
            sync.run();
          }
          return true;
        }
      }
      return true;
    });
    return drawer;
  }

  // Bicycle routes: climbs card plus ride tiles under a header with the share line.
  public static void refreshRide(Activity a)
  {
    JSONObject plan = RideTiles.plan();
    View climbs = RideTiles.climbsCard(a, plan);
    List<View> tiles = RideTiles.tiles(a, plan);
    String share = RideTiles.shareLine(a, plan);
    StringBuilder sb = new StringBuilder("R");
    sb.append(share);
    if (climbs != null)
    {
      sb.append('|');
      appendText(climbs, sb);
    }
    for (View t : tiles) { sb.append('|'); appendText(t, sb); }
    FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    if (sb.toString().equals(sTilesSig) && content.findViewWithTag("roadgoose_route_extras") != null)
      return;
    removeTiles(a);                  // also clears sTilesSig
    if (climbs == null && tiles.isEmpty())
      return;
    sTilesSig = sb.toString();
    LinearLayout panel = new LinearLayout(a);
    panel.setTag("roadgoose_route_extras");
    panel.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(a, 10);
    panel.setPadding(pad, pad, pad, pad);
    panel.setBackground(RouteStyle.rounded(a, 0xFF18171E, 16));
    panel.setElevation(RouteStyle.dp(a, 6));
    panel.setClickable(true);
    LinearLayout head = new LinearLayout(a);
    head.addView(RouteStyle.text(a, a.getString(R.string.bike_along_the_way), 12, 0xFFC9C3D3, true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    if (!share.isEmpty())
      head.addView(RouteStyle.text(a, share, 12, 0xFFC9C3D3, false));
    head.setPadding(0, 0, 0, RouteStyle.dp(a, 6));
    panel.addView(head);
    if (climbs != null)
      panel.addView(climbs, RouteStyle.below(a, 0));
    if (!tiles.isEmpty())
      panel.addView(RouteStyle.grid(a, tiles), RouteStyle.below(a, climbs != null ? 8 : 0));
    placeTiles(a, panel);
  }

  // Dock the tiles panel above the bottom menu, or into the cards column when there is no menu.
  public static void placeTiles(Activity a, View panel)
  {
    FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    View menu = a.findViewById(R.id.menu_frame);
    if (menu == null)
    {
      container(a).addView(panel, 0, cardParams(a));
      return;
    }
    int side = RouteStyle.dp(a, 10);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    lp.setMargins(side, 0, side, 0);
    boolean landscapePhone = isLandscapePhone(a);
    if (landscapePhone)
      lp.topMargin = RouteStyle.dp(a, 120);
    content.addView(panel, lp);
    if (landscapePhone)
      TabletLayout.half(panel, content, false);
    else if (isWideTablet(a))
    {
      lp.topMargin = RouteStyle.dp(a, 120);
      TabletLayout.side(panel, content);
    }
    else
      TabletLayout.cap(panel, content);
    sTilesLayout = () -> {
      int[] cl = new int[2], ml = new int[2];
      content.getLocationInWindow(cl);
      menu.getLocationInWindow(ml);
      boolean menuShown = menu.isShown() && menu.getHeight() > 0;
      int bottom = menuShown ? cl[1] + content.getHeight() - ml[1] + RouteStyle.dp(a, 8) : 0;
      FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) panel.getLayoutParams();
      if (plp.bottomMargin != bottom)
      {
        plp.bottomMargin = bottom;
        panel.setLayoutParams(plp);
      }
      int visibility = menuShown && !sCovered ? View.VISIBLE : View.GONE;
      if (panel.getVisibility() != visibility)
        panel.setVisibility(visibility);
      hideMapButtonsUnder(a, visibility == View.VISIBLE ? panel : null);
    };
    content.getViewTreeObserver().addOnGlobalLayoutListener(sTilesLayout);
  }

  // Hide a map button column while any of its visible buttons overlaps the panel.
  public static void hideMapButtonsUnder(Activity a, View panel)
  {
    Rect covered = panel == null ? null : windowRect(panel);
    for (int id : new int[]{R.id.map_buttons_inner_left, R.id.map_buttons_inner_right})
    {
      View buttons = a.findViewById(id);
      if (!(buttons instanceof ViewGroup))
        continue;
      ViewGroup group = (ViewGroup) buttons;
      boolean overlaps = false;
      if (covered != null)
        for (int i = 0; i < group.getChildCount() && !overlaps; i++)
        {
          View child = group.getChildAt(i);
          overlaps = child.getVisibility() == View.VISIBLE && child.getHeight() > 0
              && Rect.intersects(windowRect(child), covered);
        }
      int visibility = overlaps ? View.INVISIBLE : View.VISIBLE;
      if (buttons.getVisibility() != visibility)
        buttons.setVisibility(visibility);
    }
  }

  public static Rect windowRect(View v)
  {
    int[] p = new int[2];
    v.getLocationInWindow(p);
    return new Rect(p[0], p[1], p[0] + v.getWidth(), p[1] + v.getHeight());
  }

  // Collect every TextView's text under the view, for the tiles signature.
  public static void appendText(View v, StringBuilder sb)
  {
    if (v instanceof TextView)
    {
      sb.append(((TextView) v).getText());
      sb.append('\u0001');
      return;
    }
    if (v instanceof ViewGroup)
    {
      ViewGroup group = (ViewGroup) v;
      for (int i = 0; i < group.getChildCount(); i++)
        appendText(group.getChildAt(i), sb);
    }
  }

  public static void removeTiles(Activity a)
  {
    sTilesSig = null;
    FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    if (sTilesLayout != null)
    {
      content.getViewTreeObserver().removeOnGlobalLayoutListener(sTilesLayout);
      sTilesLayout = null;
      hideMapButtonsUnder(a, null);
    }
    while (true)
    {
      View panel = content.findViewWithTag("roadgoose_route_extras");
      if (panel == null)
        return;
      ((ViewGroup) panel.getParent()).removeView(panel);
    }
  }

  public static LinearLayout.LayoutParams cardParams(Activity a)
  {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = Math.round(a.getResources().getDisplayMetrics().density * 8);
    return lp;
  }

  // Prefix each glyph-tagged tile's head line with its glyph.
  public static List<View> withGlyphs(List<View> tiles)
  {
    for (View tile : tiles)
    {
      Object tag = tile.getTag();
      if (!(tag instanceof String))
        continue;
      String g = (String) tag;
      if (tile instanceof ViewGroup && ((ViewGroup) tile).getChildCount() > 0)
      {
        View head = ((ViewGroup) tile).getChildAt(0);
        if (head instanceof TextView)
        {
          TextView tv = (TextView) head;
          if (!tv.getText().toString().startsWith(g))
            tv.setText(g + " " + tv.getText());
        }
      }
    }
    return tiles;
  }

  // More than six tiles: keep the first five and add a "more" tile opening the full sheet.
  public static List<View> capped(Activity a, List<View> crowded)
  {
    if (crowded.size() <= 6)
      return crowded;
    List<View> shown = new java.util.ArrayList<>(crowded.subList(0, 5));
    shown.add(RouteStyle.tile(a,
        "➕ " + a.getString(R.string.tile_more, crowded.size() - 5),
        a.getString(R.string.tile_more_detail),
        v -> AlongSheets.showDriving(a)));
    return shown;
  }

  public static boolean isPhone(Activity a)
  {
    return a.getResources().getConfiguration().smallestScreenWidthDp < 600;
  }

  // Tablets at least 700dp wide put the route panels at the side.
  public static boolean isWideTablet(Activity a)
  {
    Configuration c = a.getResources().getConfiguration();
    return !isPhone(a) && c.screenWidthDp >= 700;
  }

  public static boolean isLandscapePhone(Activity a)
  {
    return isPhone(a)
        && a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public static void showCarousel(Activity a, org.json.JSONArray cams, boolean persistable)
  {
    showCarousel(a, cams, persistable, false);
  }

  public static void showCarousel(Activity a, org.json.JSONArray cams, boolean persistable, boolean phone)
  {
    LinearLayout column = container(a);
    View old = column.findViewWithTag("roadgoose_route_cams");
    if (old != null)
      column.removeView(old);
    if (cams.length() == 0)
      return;
    removePrompt(column);
    // Closing the carousel removes it and offers to hide preview cameras for good.
    View[] carousel = new View[1];
    View view = CamCarousel.build(a, cams, persistable, phone,
        () -> { column.removeView(carousel[0]); askAlwaysHide(a, column); });
    carousel[0] = view;
    view.setTag("roadgoose_route_cams");
    column.addView(view, cardParams(a));
  }

  public static void removePrompt(LinearLayout column)
  {
    View p = column.findViewWithTag("roadgoose_route_hide_prompt");
    if (p != null)
      column.removeView(p);
  }

  // After the carousel is closed, ask whether to hide the route preview cameras from now on.
  // "Hide for this trip" just closes; "Hide always" turns the preview cameras off.
  public static void askAlwaysHide(Activity a, LinearLayout column)
  {
    if (!RoutingController.get().isPlanning() || !MyDriving.nativeGetRoutePreviewCameras())
      return;
    removePrompt(column);
    LinearLayout prompt = new LinearLayout(a);
    prompt.setTag("roadgoose_route_hide_prompt");
    prompt.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(a, 12);
    prompt.setPadding(pad, pad, pad, pad);
    prompt.setBackground(RouteStyle.rounded(a, 0xFF18171E, 14));
    prompt.setElevation(RouteStyle.dp(a, 6));
    prompt.setClickable(true);
    prompt.addView(RouteStyle.text(a, a.getString(R.string.route_cams_hide_title),
        15, 0xFFFFFFFF, true));
    LinearLayout buttons = new LinearLayout(a);
    TextView once = RouteStyle.text(a, a.getString(R.string.route_cams_hide_once),
        15, 0xFFFFFFFF, true);
    once.setGravity(Gravity.CENTER);
    once.setMinHeight(RouteStyle.dp(a, 48));
    once.setBackground(RouteStyle.rounded(a, 0xFF2B2933, 12));
    once.setOnClickListener(v -> column.removeView(prompt));
    TextView always = RouteStyle.text(a, a.getString(R.string.route_cams_hide_always),
        15, 0xFFFFFFFF, true);
    always.setGravity(Gravity.CENTER);
    always.setMinHeight(RouteStyle.dp(a, 48));
    always.setBackground(RouteStyle.rounded(a, 0xFFBE185D, 12));
    always.setOnClickListener(v -> {
      MyDriving.nativeSetRoutePreviewCameras(false);
      column.removeView(prompt);
    });
    LinearLayout.LayoutParams onceLp = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    onceLp.setMarginEnd(RouteStyle.dp(a, 8));
    buttons.addView(once, onceLp);
    buttons.addView(always, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    prompt.addView(buttons, RouteStyle.below(a, 8));
    column.addView(prompt, cardParams(a));
    prompt.postDelayed(() -> column.removeView(prompt), 10000);
  }

  // Tear down the listener, the preview fit, the tiles and every route card.
  public static void hide(Activity a)
  {
    if (a == null)
      return;
    if (sListener != null)
    {
      ConvoyController.get().removeListener(sListener);
      sListener = null;
    }
    stopWatchingPreviewSpace(a);
    removeTiles(a);
    RouteAltUi.hide(a);
    LinearLayout column = container(a);
    WorkRouteCard.remove(column);
    TransitFallbackCard.remove(column);
    for (String token : new String[]{"roadgoose_route_cams", "roadgoose_route_hide_prompt"})
    {
      View stale = column.findViewWithTag(token);
      if (stale != null)
        column.removeView(stale);
    }
  }

  public static boolean isCarouselOpen(Activity a)
  {
    return container(a).findViewWithTag("roadgoose_route_cams") != null;
  }

  public static void startNextCam(Activity a)
  {
    NextCamCard.start(a);
    // One nav-engagement tick for the usage readout.
    Diag.count(a, "nav");
  }

  public static void stopNextCam()
  {
    NextCamCard.stop();
  }

  public static JSONArray cameras()
  {
    try
    {
      return new JSONArray(MyDriving.nativeCamerasAlongRoute());
    }
    catch (JSONException e)
    {
      return new JSONArray();
    }
  }

  // Plate readers along the active route.
  public static JSONArray plateReaders()
  {
    try
    {
      return new JSONArray(MyDriving.nativePlateReadersAlongRoute());
    }
    catch (JSONException e)
    {
      return new JSONArray();
    }
  }

  public static void showPlateReaders(Activity a)
  {
    org.json.JSONArray rs = plateReaders();
    LinearLayout content = new LinearLayout(a);
    content.setOrientation(LinearLayout.VERTICAL);
    BottomSheetDialog[] holder = new BottomSheetDialog[1];
    content.addView(RouteStyle.header(a, a.getString(R.string.plate_readers_route_title),
        () -> holder[0].dismiss()));
    LinearLayout body = new LinearLayout(a);
    body.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(a, 16);
    body.setPadding(pad, RouteStyle.dp(a, 4), pad, pad);
    if (rs.length() == 0)
      body.addView(RouteStyle.text(a, a.getString(R.string.plate_readers_route_none),
          15, 0xFFC9C3D3, false));
    for (int i = 0; i < rs.length(); i++)
    {
      org.json.JSONObject o = rs.optJSONObject(i);
      body.addView(RouteStyle.tile(a,
          o.optString("label"), a.getString(R.string.route_cam_ahead, o.optString("dist")), null),
          RouteStyle.below(a, i == 0 ? 0 : 8));
    }
    android.widget.ScrollView scroll = new android.widget.ScrollView(a);
    scroll.addView(body);
    content.addView(scroll);
    holder[0] = RouteStyle.sheet(a, content);
    holder[0].show();
  }

  public static void showCamerasAhead(Activity a)
  {
    org.json.JSONArray cams = cameras();
    if (cams.length() == 0)
    {
      android.widget.Toast.makeText(a, R.string.route_cams_none, android.widget.Toast.LENGTH_SHORT).show();
      return;
    }
    // The carousel has no backdrop to tap away on; a second call toggles it off.
    if (container(a).findViewWithTag("roadgoose_route_cams") != null)
    {
      container(a).removeView(container(a).findViewWithTag("roadgoose_route_cams"));
      return;
    }
    showCarousel(a, cams, true);
  }
}
