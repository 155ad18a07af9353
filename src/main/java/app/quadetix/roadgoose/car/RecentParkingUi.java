/*
 * Reads the parking history as a JSON array from the MyDriving native layer, turns each element
 * into a Spot, and builds two view trees from it: an inline panel bound into a caller's container
 * and a bottom-sheet page. Both are rebuilt from scratch on every change: they clear their
 * container, re-read the spots, and re-add rows, handing each row a Runnable that reruns the build
 * after a removal or toggle. Every walk action ends in walkFrom, which either starts the on-foot
 * route directly on MwmActivity or restarts into MwmActivity with the spot in intent extras for
 * walkTo to read back. The static sExpanded flag is shared by every panel and survives rebinds.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.util.IntentNonce;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recent-parking UI: the chip panel and the parking bottom sheet. Spots come from :MyDriving;
 * this class renders them and turns a tap into a walk to the spot.
 */
public abstract class RecentParkingUi
{
  /** Whether the chip panel is expanded to show every remembered spot. */
  public static boolean sExpanded;

  /** The remembered spots as :MyDriving reports them; empty on malformed data. */
  public static List<Spot> spots()
  {
    // The list is filled in place, so a JSONException at element i returns the i spots already
    // parsed; only a failure on the outer array itself yields an empty list.
    final List<Spot> out = new ArrayList<>();
    try
    {
      // The native call receives the current epoch time in milliseconds and must return JSON array
      // text whose elements are objects read by the Spot constructor.
      final JSONArray arr = new JSONArray(MyDriving.nativeGetParkingHistory(System.currentTimeMillis()));
      for (int i = 0; i < arr.length(); i++)
        out.add(new Spot(arr.getJSONObject(i)));
    }
    catch (JSONException ignored) {}
    return out;
  }

  /** How many spots the history holds. */
  public static int count()
  {
    // Each call reruns the native query and parses every spot, so it costs as much as spots()
    // itself.
    return spots().size();
  }

  /** Clears the parking history and refreshes the parked car. */
  public static void clearAll()
  {
    MyDriving.nativeClearParkingHistory();
    // ParkedCar.refresh runs after the native clear, so it sees the emptied history.
    ParkedCar.refresh();
  }

  /** The remember-parking switch. On by default. */
  public static boolean rememberParking()
  {
    try
    {
      // optBoolean falls back to true for a missing or non-boolean key, and unparseable JSON lands
      // in the catch below, so remembering reads as off only when the key holds false.
      return new JSONObject(MyDriving.nativeGetCar(System.currentTimeMillis())).optBoolean("remember_parking", true);
    }
    catch (JSONException e)
    {
      return true;
    }
  }

  /**
   * Fill {@code container} with the panel, without a change callback.
   */
  public static void bind(Activity activity, LinearLayout container)
  {
    // A null onChanged is allowed; row checks for null before each call.
    bind(activity, container, null);
  }

  /** Opens the parking bottom sheet. */
  public static void showSheet(Activity activity)
  {
    final LinearLayout page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    final BottomSheetDialog[] dialogRef = new BottomSheetDialog[1];
    page.addView(RouteStyle.header(activity, activity.getString(R.string.ux4_tile_parking),
                                   () -> dialogRef[0].dismiss()));
    final LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    final int pad = RouteStyle.dp(activity, 16);
    body.setPadding(pad, RouteStyle.dp(activity, 4), pad, pad);
    final ScrollView scroll = new ScrollView(activity);
    scroll.addView(body);
    page.addView(scroll);
    final Runnable[] refresh = new Runnable[1];
    // refresh[0] passes itself into fillSheet so every button inside the sheet can redraw the same
    // body; the array slot is read at click time, by which point it is set.
    refresh[0] = () -> fillSheet(activity, body, () -> dialogRef[0].dismiss(), refresh[0]);
    // The body is filled before the dialog is created, so the sheet opens with its content already
    // in place.
    refresh[0].run();
    dialogRef[0] = RouteStyle.sheet(activity, page);
    dialogRef[0].show();
  }

  /**
   * The sheet is one column: a turn-on prompt while remembering is off, otherwise the spots,
   * park-here / clear-all, and a footer.
   */
  public static void fillSheet(Activity activity, LinearLayout body,
                               final Runnable dismiss, final Runnable refresh)
  {
    // Clearing first makes each refresh a full redraw from current native state instead of
    // appending a second copy.
    body.removeAllViews();
    final boolean remember = rememberParking();
    final List<Spot> all = spots();

    // While off, this branch returns early, so no spots, action row or footer are added.
    if (!remember)
    {
      // While remembering is off, the history stays hidden.
      TextView off = RouteStyle.text(activity, activity.getString(R.string.parking_off_state),
                                     16, -1, true);
      body.addView(off);
      body.addView(RouteStyle.text(activity, activity.getString(R.string.parking_off_state_body),
                                   14, -3554349, false),
                   RouteStyle.below(activity, 4));
      View turnOn = RouteStyle.primaryButton(
          activity, activity.getString(R.string.parking_turn_on),
          v -> {
            // After enabling, refresh reruns fillSheet, which reads the switch again and shows the
            // list if it now reports on.
            MyDriving.nativeSetRememberParking(true);
            ParkedCar.refresh();
            refresh.run();
          });
      body.addView(turnOn, RouteStyle.below(activity, 12));
      return;
    }

    // With no spots the placeholder text is shown, but the action row below is still added; Park
    // here is always present, Clear all only when there are spots.
    if (all.isEmpty())
      body.addView(RouteStyle.text(activity, activity.getString(R.string.parking_none_24h),
                                   15, -3554349, false));
    else
      for (int i = 0; i < all.size(); i++)
        body.addView(sheetRow(activity, all.get(i), dismiss, refresh),
                     RouteStyle.below(activity, i == 0 ? 0 : 6));

    // Park here and Clear all share one row.
    final LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    View park = RouteStyle.primaryButton(
        activity, activity.getString(R.string.parked_here),
        v -> {
          // Only a true return redraws the sheet; a false one leaves it unchanged and shows a
          // short toast.
          if (ParkedCar.parkHere(activity))
            refresh.run();
          else
          {
            // No location to park at — say so.
            Toast.makeText(activity, R.string.parked_here_no_location, Toast.LENGTH_SHORT).show();
          }
        });
    // Zero width with weight 1 makes Park here fill the row when alone; once Clear all is added
    // with the same weight, the two split the width, less Clear all's 12 dp start margin.
    actions.addView(park, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    if (!all.isEmpty())
    {
      TextView clear = RouteStyle.text(activity, activity.getString(R.string.parking_clear_all),
                                       16, -757066, true);
      clear.setGravity(Gravity.CENTER);
      clear.setMinHeight(RouteStyle.dp(activity, 52));
      clear.setBackground(RouteStyle.rounded(activity, -13948621, 14));
      // Clearing goes through a confirmation dialog; only the positive button clears history,
      // cancels the reminder and redraws, while Cancel does nothing.
      clear.setOnClickListener(v -> new MaterialAlertDialogBuilder(activity)
          .setTitle(R.string.parking_clear_confirm)
          .setMessage(R.string.parking_clear_confirm_body)
          .setPositiveButton(R.string.parking_clear_all, (d, w) -> {
            // clearAll also refreshes ParkedCar, so that refresh happens before cancelReminder
            // runs.
            clearAll();
            ParkedCar.cancelReminder(activity);
            refresh.run();
          })
          .setNegativeButton(R.string.cancel, null).show());
      ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(0,
          ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      lp.setMarginStart(RouteStyle.dp(activity, 12));
      actions.addView(clear, lp);
    }
    body.addView(actions, RouteStyle.below(activity, 14));

    body.addView(RouteStyle.text(activity, activity.getString(R.string.parking_footer),
                                 13, -3554349, false),
                 RouteStyle.below(activity, 12));
  }

  /**
   * One 56 dp row — parking icon, place + "date time · ago · distance" subtitle; tap zooms the map to
   * the spot, 🚶 starts the walking route, 🗑 removes the one spot.
   */
  public static View sheetRow(final Activity activity, final Spot spot,
                              final Runnable dismiss, final Runnable refresh)
  {
    // Unlike row, the sheet row splits its actions: the text block zooms, while the walk and
    // delete glyphs are separate tap targets.
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(RouteStyle.dp(activity, 56));
    row.setPadding(RouteStyle.dp(activity, 14), RouteStyle.dp(activity, 6),
                   RouteStyle.dp(activity, 4), RouteStyle.dp(activity, 6));
    row.setBackground(RouteStyle.rounded(activity, -13948621, 14));

    ImageView icon = new ImageView(activity);
    icon.setImageResource(R.drawable.ic_category_parking);
    ViewGroup.MarginLayoutParams ip = new LinearLayout.LayoutParams(
        RouteStyle.dp(activity, 28), RouteStyle.dp(activity, 28));
    ip.setMarginEnd(RouteStyle.dp(activity, 12));
    row.addView(icon, ip);

    final LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    // name falls back to the parked_car string when the spot has no title.
    final String name = spot.name(activity), detail = spot.detail(activity);
    TextView title = RouteStyle.text(activity, name, 15, -1, true);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(title);
    text.addView(RouteStyle.text(activity, detail, 12, -3554349, false));
    // The description sits on the text block because that block, not the whole row, carries the
    // zoom click.
    text.setContentDescription(name + ", " + detail);
    text.setOnClickListener(v -> {
      // The sheet is dismissed first so it does not cover the map when it zooms to the spot.
      dismiss.run();
      Framework.nativeZoomToPoint(spot.lat, spot.lon, 17, true);
    });
    row.addView(text, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView walk = RouteStyle.text(activity, "\uD83D\uDEB6", 20, -14782503, false);
    walk.setGravity(Gravity.CENTER);
    // The 48 dp minimum width and height give the glyph a full-size touch target even though the
    // text is one character.
    walk.setMinWidth(RouteStyle.dp(activity, 48));
    walk.setMinHeight(RouteStyle.dp(activity, 48));
    walk.setContentDescription(activity.getString(R.string.parked_walk));
    walk.setOnClickListener(v -> {
      dismiss.run();
      walkFrom(activity, spot);
    });
    row.addView(walk);

    TextView delete = RouteStyle.text(activity, "\uD83D\uDDD1", 18, -3554349, false);
    delete.setGravity(Gravity.CENTER);
    delete.setMinWidth(RouteStyle.dp(activity, 48));
    delete.setMinHeight(RouteStyle.dp(activity, 48));
    delete.setContentDescription(activity.getString(R.string.parking_delete));
    delete.setOnClickListener(v -> {
      // The spot is identified to the native side by its ms value alone; afterwards the sheet
      // stays open and is redrawn without it.
      MyDriving.nativeRemoveParking(spot.ms);
      ParkedCar.refresh();
      refresh.run();
    });
    row.addView(delete);
    return row;
  }

  /**
   * Fill {@code container} with the recent-parking panel, replacing whatever is there. With no
   * history it stays empty and unpadded; otherwise the container is made a padded vertical column.
   */
  public static void bind(Activity activity, LinearLayout container, final Runnable onChanged)
  {
    // Like fillSheet, each bind discards the old rows and rebuilds from a fresh spots() read.
    container.removeAllViews();
    container.setOrientation(LinearLayout.VERTICAL);
    final List<Spot> all = spots();
    // An empty history leaves the container with no children and no padding.
    if (all.isEmpty())
    {
      container.setPadding(0, 0, 0, 0);
      return;
    }
    final int pad = RouteStyle.dp(activity, 16);
    container.setPadding(pad, RouteStyle.dp(activity, 4), pad, RouteStyle.dp(activity, 8));

    // Re-binds the panel after a remove or an expand/collapse.
    final Runnable self = () -> bind(activity, container, onChanged);

    TextView header = RouteStyle.text(activity, activity.getString(R.string.parking_recent).toUpperCase(Locale.getDefault()),
                                      12, -3554349, true);
    header.setPadding(0, RouteStyle.dp(activity, 8), 0, RouteStyle.dp(activity, 6));
    container.addView(header);

    // Collapsed, at most three rows show; for example, five spots give three rows plus "Show all
    // (5)", and expanded gives five rows plus "Show less". With three or fewer spots every one
    // shows and no toggle is added.
    final int shown = sExpanded ? all.size() : Math.min(all.size(), 3);
    for (int i = 0; i < shown; i++)
      container.addView(row(activity, all.get(i), self, onChanged),
                        RouteStyle.below(activity, i == 0 ? 0 : 6));

    if (all.size() > 3)
    {
      final TextView toggle = RouteStyle.text(activity,
          sExpanded ? activity.getString(R.string.parking_show_less)
                    : activity.getString(R.string.parking_show_all) + " (" + all.size() + ")",
          14, -757066, true);
      toggle.setMinHeight(RouteStyle.dp(activity, 40));
      toggle.setGravity(Gravity.CENTER_VERTICAL);
      toggle.setOnClickListener(v -> {
        // sExpanded is static, so the new state also applies to any panel bound later, not only
        // this container.
        sExpanded = !sExpanded;
        self.run();
      });
      container.addView(toggle);
    }
  }

  /** One entry: parking glyph, the place, a detail line (date time · ago · distance), and a 🚶 chip. */
  public static View row(final Activity activity, final Spot spot, final Runnable refresh,
                         final Runnable onChanged)
  {
    // In the panel the whole row is the walk action, so it gets one content description and the
    // glyph chip carries no action of its own.
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(RouteStyle.dp(activity, 52));
    int hPad = RouteStyle.dp(activity, 14);
    row.setPadding(hPad, RouteStyle.dp(activity, 6), hPad, RouteStyle.dp(activity, 6));
    row.setBackground(RouteStyle.rounded(activity, -15198434, 14));

    ImageView icon = new ImageView(activity);
    icon.setImageResource(R.drawable.ic_category_parking);
    ViewGroup.MarginLayoutParams ip = new LinearLayout.LayoutParams(
        RouteStyle.dp(activity, 28), RouteStyle.dp(activity, 28));
    ip.setMarginEnd(RouteStyle.dp(activity, 12));
    row.addView(icon, ip);

    final LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    final String name = spot.name(activity);
    TextView title = RouteStyle.text(activity, name, 15, -1, true);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(title);
    final String detail = spot.detail(activity);
    text.addView(RouteStyle.text(activity, detail, 12, -3554349, false));
    row.addView(text, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    // The 🚶 chip is decorative; the whole row carries the walk action and is hidden from
    // accessibility so the row reads as one item.
    View walk = RouteStyle.text(activity, "\uD83D\uDEB6", 18, -14782503, false);
    walk.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(walk);

    row.setContentDescription(name + ", " + detail);
    row.setOnClickListener(v -> {
      // onChanged runs before walkFrom, because openWalk finishes the activity once the walk is
      // handed off.
      if (onChanged != null)
        onChanged.run();
      walkFrom(activity, spot);
    });
    // A long press offers a two-item menu: index 0 walks and index 1 removes the spot.
    row.setOnLongClickListener(v -> {
      final String[] opts = {activity.getString(R.string.parked_walk),
                             activity.getString(R.string.parking_remove)};
      new MaterialAlertDialogBuilder(activity).setTitle(name)
          .setItems(opts, (d, which) -> {
            if (which == 0)
            {
              if (onChanged != null)
                onChanged.run();
              walkFrom(activity, spot);
            }
            else
            {
              // Removal reruns the panel's own bind through refresh; onChanged is not called for a
              // removal.
              MyDriving.nativeRemoveParking(spot.ms);
              ParkedCar.refresh();
              refresh.run();
            }
          })
          .setNegativeButton(R.string.cancel, null).show();
      // Returning true consumes the long press, so the row's click listener does not also fire.
      return true;
    });
    return row;
  }

  /**
   * Starts a walk to the spot: in place when already in the map activity, otherwise through
   * {@link #openWalk}.
   */
  public static void walkFrom(Activity activity, final Spot spot)
  {
    // Inside MwmActivity the route starts directly; from any other activity the spot goes through
    // openWalk and an activity restart.
    if (activity instanceof MwmActivity)
    {
      ((MwmActivity) activity).startLocationToPointOnFoot(
          endPoint(activity, spot.lat, spot.lon, spot.name(activity)));
      return;
    }
    openWalk(activity, spot);
  }

  /**
   * Hand the spot to the map activity: stash it in the intent and restart into it. {@link #walkTo}
   * turns it into a walking route.
   */
  public static void openWalk(Activity activity, final Spot spot)
  {
    Intent intent = IntentNonce.mark(activity, new Intent(activity, MwmActivity.class));
    // lat and lon travel as one two-element array; walkTo rejects any other length.
    intent.putExtra("rg_recent_parking_walk", new double[] {spot.lat, spot.lon});
    intent.putExtra("rg_recent_parking_title", spot.name(activity));
    // With FLAG_ACTIVITY_CLEAR_TOP, an MwmActivity already in the task is brought back by
    // finishing the activities above it rather than stacking a new one on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
    // The calling activity finishes so the user lands on the map rather than returning to it.
    activity.finish();
  }

  /**
   * Starts a walking route to the parked-car point carried in {@code data}. Returns true if it
   * consumed a request.
   */
  public static boolean walkTo(MwmActivity activity, Intent data)
  {
    final double[] p = data.getDoubleArrayExtra("rg_recent_parking_walk");
    // A missing or malformed extra returns false, so the caller can treat the intent as not a
    // parking walk.
    if (p == null || p.length != 2)
      return false;
    final double lat = p[0];
    final double lon = p[1];
    final String title =
        data.getStringExtra("rg_recent_parking_title");
    // title may be null here if the extra was absent; endPoint substitutes the parked_car string.
    activity.startLocationToPointOnFoot(endPoint(activity, lat, lon, title));
    return true;
  }

  /**
   * Builds the walk destination with FeatureId.EMPTY and an empty subtitle; an empty or null title
   * becomes the parked_car string, matching Spot.name.
   */
  public static MapObject endPoint(Context context, final double lat, final double lon,
                                   final String title)
  {
    String name = TextUtils.isEmpty(title) ? context.getString(R.string.parked_car) : title;
    return MapObject.createMapObject(FeatureId.EMPTY, 1, name, "", lat, lon);
  }

  /**
   * An immutable history entry; the opt getters never throw, so missing fields become 0 for ms,
   * NaN for lat and lon, and "" for the strings.
   */
  public static final class Spot
  {
    public final long ms;
    public final double lat;
    public final double lon;
    public final String title;
    public final String ago;
    public final String dist;

    public Spot(JSONObject o)
    {
      ms = o.optLong("ms");
      lat = o.optDouble("lat");
      lon = o.optDouble("lon");
      title = o.optString("title");
      ago = o.optString("ago");
      dist = o.optString("dist");
    }

    public String name(Context context)
    {
      return TextUtils.isEmpty(title) ? context.getString(R.string.parked_car) : title;
    }

    /** Relative day + time · ago, then · distance when known — e.g. "Yesterday 16:59 · 22m · 580 m". */
    public String detail(Context context)
    {
      // The day part uses day resolution, giving words such as "Yesterday" rather than hours, and
      // the time follows the device's 12- or 24-hour setting; with dist empty the line ends after
      // ago.
      final long now = System.currentTimeMillis();
      String when = DateUtils.getRelativeTimeSpanString(
          ms, now, DateUtils.DAY_IN_MILLIS).toString();
      when += " " + DateFormat.getTimeFormat(context).format(new Date(ms));
      String line = when + " · " + ago;
      return TextUtils.isEmpty(dist) ? line : line + " · " + dist;
    }
  }
}
