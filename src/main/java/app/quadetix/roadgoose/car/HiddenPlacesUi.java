/*
 * Wraps a native hidden-places store, opened once from a file under the app's files directory, in
 * two UI paths. attach puts a long-press dialog on a view that hides one place or a whole chain,
 * then calls the host's callback. showList builds a bottom sheet whose body fill draws from the
 * native store. Each Unhide row calls the native unhide and, when that reports a change, fill
 * redraws the same body. attach and showList call init before touching the store; fill and row
 * rely on that having happened.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.quadetix.R;
import app.quadetix.sdk.mydriving.HiddenPlaces;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Hidden places and brands: a sheet listing them with Unhide actions, plus a long-press "Hide this place" action. */
public abstract class HiddenPlacesUi {
  /**
   * Set only after nativeInit returns, so if nativeInit throws, the flag stays false and the next
   * init call retries.
   */
  public static boolean sInit;

  /**
   * Synchronized on the class so two threads cannot both reach nativeInit before the flag is set.
   */
  public static synchronized void init(@NonNull Context context) {
    if (sInit) return;
    HiddenPlaces.nativeInit(new File(context.getFilesDir(), "hidden_places.txt").getPath());
    sInit = true;
  }

  /** Makes `view` respond to a long press: "Hide this place" and, when known, "Hide all <chain>".
   *  Calls `onChanged` after a hide so the host can re-bind. */
  public static void attach(@NonNull Activity activity, @NonNull View view, @NonNull JSONObject place,
                            @NonNull Runnable onChanged)
  {
    // optString gives "" for a missing key and optDouble gives NaN for a missing or non-numeric
    // coordinate; an empty chain then drops the brand action.
    attach(activity, view, place.optString("key"), place.optDouble("lat"), place.optDouble("lon"),
           place.optString("name"), place.optString("chain"), onChanged);
  }

  /** The primitive overload, for callers holding a bare key + coordinate. A missing `chain`
   *  simply omits that action. */
  public static void attach(@NonNull Activity activity, @NonNull View view, @NonNull String key,
                            double lat, double lon, @NonNull String name, @NonNull String chain,
                            @NonNull Runnable onChanged)
  {
    init(activity);
    view.setOnLongClickListener(v -> {
      // Item order matters: index 0 is always the place action and index 1 exists only with a
      // chain, which is how the click handler's which == 0 test picks the native call.
      List<String> options = new ArrayList<>();
      options.add(activity.getString(R.string.hidden_hide_place));
      if (!chain.isEmpty()) options.add(activity.getString(R.string.hidden_hide_brand, chain));
      new MaterialAlertDialogBuilder(activity)
          .setTitle(name.isEmpty() ? chain : name)
          .setItems(options.toArray(new String[0]), (dialog, which) -> {
            boolean changed = which == 0 ? HiddenPlaces.nativeHidePlace(key, lat, lon, name)
                                         : HiddenPlaces.nativeHideBrand(chain);
            // The host re-binds only when the native call reports a change; hiding an entry that
            // is already hidden does nothing visible.
            if (changed) onChanged.run();
          })
          .setNegativeButton(R.string.cancel, null)
          .show();
      // Returning true consumes the long press, so a click listener on the same view does not also
      // fire.
      return true;
    });
  }

  /** Presents the hidden-places list, each entry with an Unhide action. */
  public static void showList(@NonNull Activity activity) {
    init(activity);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);

    // The one-slot array lets the header's close lambda reach the sheet created further down; the
    // lambda can only run after show, when the slot is filled.
    final BottomSheetDialog[] sheetRef = new BottomSheetDialog[1];
    root.addView(RouteStyle.header(activity, activity.getString(R.string.hidden_places_title),
                                   () -> sheetRef[0].dismiss()));

    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(activity, 16);
    body.setPadding(pad, RouteStyle.dp(activity, 4), pad, RouteStyle.dp(activity, 24));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(body);
    root.addView(scroll);
    sheetRef[0] = RouteStyle.sheet(activity, root);

    fill(activity, body);
    sheetRef[0].show();
  }

  public static void fill(@NonNull Activity activity, @NonNull LinearLayout body) {
    // Clearing first makes fill usable as a refresh, so repeated calls do not stack duplicate
    // rows.
    body.removeAllViews();
    // Each place takes four consecutive strings, so 8 strings give two rows.
    String[] places = HiddenPlaces.nativeGetPlaces(); // [key, lat, lon, name] quads
    String[] brands = HiddenPlaces.nativeGetBrands();

    if (places.length == 0 && brands.length == 0) {
      TextView empty = RouteStyle.text(activity, activity.getString(R.string.hidden_places_empty),
                                       15, 0xFFC9C3D3, false);
      empty.setMinHeight(RouteStyle.dp(activity, 48));
      empty.setGravity(Gravity.CENTER_VERTICAL);
      body.addView(empty);
      return;
    }

    // Unhide refreshes by refilling this same body, so the sheet stays open and shows the store's
    // new state.
    Runnable onChange = () -> fill(activity, body);

    if (brands.length > 0) {
      body.addView(RouteStyle.section(activity, R.string.hidden_places_chains));
      for (String brand : brands) {
        body.addView(row(activity, activity.getString(R.string.hidden_all_of, brand),
                         () -> HiddenPlaces.nativeUnhideBrand(brand), onChange),
                     RouteStyle.below(activity, 8));
      }
    }

    // A complete entry needs four strings; the loop's i + 3 < length test also skips a trailing
    // partial group, e.g. 6 strings yield one row.
    if (places.length >= 4) {
      body.addView(RouteStyle.section(activity, R.string.hidden_places_places));
      for (int i = 0; i + 3 < places.length; i += 4) {
        String key = places[i];
        // parse turns an unreadable coordinate into 0.0 instead of throwing, so the row still
        // shows and its unhide call passes 0.0.
        double lat = parse(places[i + 1]);
        double lon = parse(places[i + 2]);
        String name = places[i + 3];
        // Falls back to the key when the stored name is empty.
        body.addView(row(activity, name.isEmpty() ? key : name,
                         () -> HiddenPlaces.nativeUnhidePlace(key, lat, lon, name), onChange),
                     RouteStyle.below(activity, 8));
      }
    }
  }

  public static double parse(@NonNull String s) {
    try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0.0; }
  }

  /** One hidden entry — its label with an Unhide action on the right. */
  @NonNull
  public static View row(@NonNull Activity activity, @NonNull String label,
                         @NonNull BooleanSupplier unhide, @NonNull Runnable onChange)
  {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(RouteStyle.dp(activity, 56));
    row.setPadding(RouteStyle.dp(activity, 12), RouteStyle.dp(activity, 8),
                   RouteStyle.dp(activity, 12), RouteStyle.dp(activity, 8));
    row.setBackground(RouteStyle.rounded(activity, 0xFF2B2933, 12));

    TextView nameView = RouteStyle.text(activity, label, 16, 0xFFFFFFFF, true);
    nameView.setMaxLines(2);
    // Zero width with weight 1 lets the label take all the width left over, keeping the Unhide
    // button against the right edge.
    row.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    TextView unhideButton = RouteStyle.text(activity, activity.getString(R.string.hidden_unhide),
                                            15, 0xFFF472B6, true);
    unhideButton.setMinHeight(RouteStyle.dp(activity, 48));
    unhideButton.setGravity(Gravity.CENTER);
    int hpad = RouteStyle.dp(activity, 12);
    unhideButton.setPadding(hpad, 0, RouteStyle.dp(activity, 4), 0);
    // The list redraws only when unhide returns true.
    unhideButton.setOnClickListener(v -> { if (unhide.getAsBoolean()) onChange.run(); });
    row.addView(unhideButton);

    return row;
  }
}
