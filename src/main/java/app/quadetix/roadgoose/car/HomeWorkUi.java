package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.bookmarks.BookmarkCategoriesActivity;
import app.quadetix.sdk.bookmarks.data.BookmarkCategory;
import app.quadetix.sdk.bookmarks.data.BookmarkInfo;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.HomeWork;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.util.IntentNonce;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Home / Work: the native place store wrapped in wide tiles (empty = a set-this dashed tile,
 * set = a Go action) and the bottom bar's two chips. Slot 0 is Home, slot 1 is Work.
 * Setting uses the current GPS fix or a chosen map point; long-press a set tile to
 * change or remove.
 */
public abstract class HomeWorkUi {
  public static boolean sInit;

  /**
   * Idempotent. Every entry point calls it, so the native store is opened once on a private file.
   */
  public static synchronized void init(@NonNull Context context) {
    if (sInit) return;
    HomeWork.nativeInit(new File(context.getFilesDir(), "places.txt").getPath());
    sInit = true;
  }

  @NonNull
  public static String label(@NonNull Context context, int slot) {
    // Any slot other than 1 is labelled Home.
    return context.getString(slot == 1 ? R.string.home_work_work
                                       : R.string.home_work_home);
  }

  /** Fills a row with the Home and Work tiles, stretched evenly across the full width. */
  public static void bindTiles(@NonNull Activity activity, @NonNull LinearLayout row) {
    init(activity);
    row.removeAllViews();
    row.setOrientation(LinearLayout.HORIZONTAL);
    int pad = RouteStyle.dp(activity, 16);
    row.setPadding(pad, RouteStyle.dp(activity, 12), pad, RouteStyle.dp(activity, 4));

    Runnable onChanged = () -> bindTiles(activity, row);
    for (int slot : new int[] { 0, 1 }) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      // Only the first tile gets an end margin, so the gap sits between the two tiles.
      if (slot == 0) params.setMarginEnd(RouteStyle.dp(activity, 10));
      row.addView(tile(activity, slot, onChanged), params);
    }
  }

  /** Fills the bottom bar's chip strip: the Saved button (opens the categories page),
   *  then a chip per slot (go now when set, or "+ Home/Work" to set it), then up to four
   *  bookmarks from the first non-empty category, each opening the map on that bookmark. */
  public static void bindChips(@NonNull Activity activity, @NonNull LinearLayout row) {
    init(activity);
    row.removeAllViews();
    row.setOrientation(LinearLayout.HORIZONTAL);
    Runnable onChanged = () -> bindChips(activity, row);

    addChip(activity, row, activity.getString(R.string.ux4_saved), 0xFFFFFFFF,
            v -> BookmarkCategoriesActivity.start(activity));

    for (int slot : new int[] { 0, 1 }) {
      // A null point means the slot is unset.
      boolean set = HomeWork.nativeGetPoint(slot) != null;
      String name = label(activity, slot);
      addChip(activity, row, set ? name : "+  " + name,
              set ? 0xFFFFFFFF : 0xFFF472B6,
              v -> {
                // Set chips start guidance immediately, while a tapped tile only opens the route.
                if (set) openRoute(activity, slot, true);
                else showSetSheet(activity, slot, onChanged);
              });
    }

    // Bookmarks of the first category that has any.
    final int maxBookmarks = 4;
    // Only the first category with bookmarks contributes chips, because the loop breaks after it.
    // A category of 7 shows positions 0 to 3.
    List<BookmarkCategory> cats = BookmarkManager.INSTANCE.getCategories();
    for (BookmarkCategory cat : cats)
    {
      if (cat.getBookmarksCount() == 0) continue;
      int shown = Math.min(maxBookmarks, cat.getBookmarksCount());
      for (int i = 0; i < shown; i++)
      {
        long id = BookmarkManager.INSTANCE.getBookmarkIdByPosition(cat.getId(), i);
        BookmarkInfo info = BookmarkManager.INSTANCE.getBookmarkInfo(id);
        // A missing bookmark is skipped, so fewer than four chips may appear.
        if (info == null) continue;
        addChip(activity, row, info.getName(), 0xFFFFFFFF, v -> openBookmark(activity, info));
      }
      break;
    }
  }

  /** Opens the map on a bookmark. */
  public static void openBookmark(@NonNull Activity activity, @NonNull BookmarkInfo info)
  {
    Intent intent = IntentNonce.mark(activity, new Intent(activity, MwmActivity.class));
    intent.putExtra("category_id", info.getCategoryId());
    intent.putExtra("bookmark_id", info.getBookmarkId());
    // This reuses the existing map activity, and this screen then closes.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
    activity.finish();
  }

  public static void addChip(@NonNull Activity activity, @NonNull LinearLayout row,
                             @NonNull String text, int color, @NonNull View.OnClickListener click)
  {
    TextView chip = RouteStyle.text(activity, text, 14, color, true);
    chip.setSingleLine(true);
    chip.setEllipsize(TextUtils.TruncateAt.END);
    chip.setMaxWidth(RouteStyle.dp(activity, 160)); // never let one long name crowd the strip
    chip.setBackground(RouteStyle.rounded(activity, 0xFF2B2933, 18));
    chip.setPadding(RouteStyle.dp(activity, 14), RouteStyle.dp(activity, 8),
                    RouteStyle.dp(activity, 14), RouteStyle.dp(activity, 8));
    chip.setOnClickListener(click);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMarginEnd(RouteStyle.dp(activity, 8));
    row.addView(chip, params);
  }

  @NonNull
  public static View tile(@NonNull Activity activity, int slot, @NonNull Runnable onChanged) {
    LinearLayout tile = new LinearLayout(activity);
    tile.setOrientation(LinearLayout.VERTICAL);
    tile.setMinimumHeight(RouteStyle.dp(activity, 96));
    int pad = RouteStyle.dp(activity, 14);
    tile.setPadding(pad, RouteStyle.dp(activity, 12), pad, RouteStyle.dp(activity, 12));

    // No point means the slot is unset. It gets the dashed call-to-action tile, with no long-press
    // menu.
    double[] point = HomeWork.nativeGetPoint(slot);
    String name = label(activity, slot);
    if (point == null) {
      GradientDrawable dashed = new GradientDrawable();
      dashed.setCornerRadius(RouteStyle.dp(activity, 18));
      // The dashed outline is 2 dp wide, with 6 dp dashes and 4 dp gaps.
      dashed.setStroke(RouteStyle.dp(activity, 2), 0xFF3A3647,
                       RouteStyle.dp(activity, 6), RouteStyle.dp(activity, 4));
      tile.setBackground(dashed);
      tile.setGravity(Gravity.CENTER);
      TextView cta = RouteStyle.text(activity, "+  " + activity.getString(slot == 1
          ? R.string.home_work_set_work : R.string.home_work_set_home),
          16, 0xFFF472B6, true);
      cta.setGravity(Gravity.CENTER);
      tile.addView(cta);
      tile.setOnClickListener(v -> showSetSheet(activity, slot, onChanged));
      tile.setContentDescription(cta.getText());
      return tile;
    }

    tile.setBackground(RouteStyle.rounded(activity, 0xFF18171E, 18));
    // The slot's name (Home / Work) is shown first; the stored title goes below it.
    tile.addView(RouteStyle.text(activity, name.toUpperCase(Locale.getDefault()), 12,
                                 0xFFC9C3D3, true));
    String title = HomeWork.nativeGetTitle(slot);
    TextView titleView = RouteStyle.text(activity,
        title != null && !TextUtils.isEmpty(title) ? title : name, 16, 0xFFFFFFFF, true);
    titleView.setSingleLine(true);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    tile.addView(titleView, RouteStyle.below(activity, 4));
    String go = activity.getString(slot == 1
        ? R.string.home_work_go_work : R.string.home_work_go_home);
    tile.addView(RouteStyle.text(activity, go + "  \u203a", 14, 0xFFF472B6, true),
                 RouteStyle.below(activity, 10));
    tile.setContentDescription(go);
    tile.setOnClickListener(v -> openRoute(activity, slot));
    // Long-press is consumed so it does not also trigger the route.
    tile.setOnLongClickListener(v -> { showEditMenu(activity, slot, onChanged); return true; });
    return tile;
  }

  /** Opens the map with a request to route to the stored point and closes this activity.
   *  `goNow` is passed along so the map can start guidance right away. */
  public static void openRoute(@NonNull Activity activity, int slot) {
    openRoute(activity, slot, false);
  }

  public static void openRoute(@NonNull Activity activity, int slot, boolean goNow) {
    // Within 100 m of the stored point only a toast is shown, and the screen stays open.
    if (isAlreadyThere(activity, slot)) {
      Toast.makeText(activity, R.string.home_work_already_here, Toast.LENGTH_SHORT).show();
      return;
    }
    final Intent intent = IntentNonce.mark(activity, new Intent(activity, MwmActivity.class));
    // The slot and the go-now flag travel as intent extras.
    intent.putExtra("rg_home_work_route", slot);
    intent.putExtra("rg_home_work_go_now", goNow);
    // Reuse an existing map activity instead of stacking a new one above it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
    activity.finish();
  }

  /** Whether the stored point is within 100 m of the current fix — don't route to the spot
   *  you're at. No fix counts as not there. */
  public static boolean isAlreadyThere(@NonNull Activity activity, int slot) {
    double[] point = HomeWork.nativeGetPoint(slot);
    Location loc = MwmApplication.from(activity).getLocationHelper().getSavedLocation();
    if (point == null || loc == null) return false;
    float[] meters = new float[1];
    // The distance in meters is written to meters[0].
    Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                             point[0], point[1], meters);
    // The check is inclusive, so exactly 100 m counts as already there.
    return meters[0] <= 100f;
  }

  /** Populates the bottom bar's two quick-nav chips inside `mapStack`. Home always shows:
   *  set, it reads "Home" and goes there; unset, it carries a "+" prefix and opens the set
   *  sheet instead. Work shows only when it is set. */
  public static void bindBar(@NonNull final MwmActivity activity, @NonNull final View mapStack) {
    init(activity);
    final TextView home = mapStack.findViewById(R.id.where_to_home);
    final TextView work = mapStack.findViewById(R.id.where_to_work);
    // If the layout lacks either chip, nothing is bound.
    if (home == null || work == null) return;

    final boolean homeSet = HomeWork.nativeGetPoint(0) != null;
    final boolean workSet = HomeWork.nativeGetPoint(1) != null;

    home.setText(homeSet ? label(activity, 0)
                         : "+ " + label(activity, 0));
    home.setContentDescription(activity.getString(homeSet ? R.string.home_work_go_home
                                                          : R.string.home_work_set_home));
    home.setOnClickListener(v -> goNow(activity, 0,
                                       () -> bindBar(activity, mapStack)));

    // Work is hidden until set. Its click still goes through goNow, which opens the set sheet for
    // an unset slot.
    work.setVisibility(workSet ? View.VISIBLE : View.GONE);
    work.setText(label(activity, 1));
    work.setContentDescription(activity.getString(R.string.home_work_go_work));
    work.setOnClickListener(v -> goNow(activity, 1,
                                       () -> bindBar(activity, mapStack)));
  }

  /** "Go · Home / Work" from the bar chips: build the route and start guidance in one motion,
   *  replacing any active route. An unset slot opens the set sheet instead. While navigating,
   *  the replace is confirmed first. Once the route is built, a 3 s snackbar lets the user
   *  cancel before guidance starts. */
  public static void goNow(@NonNull final MwmActivity activity, final int slot,
                           @NonNull final Runnable onChanged) {
    if (HomeWork.nativeGetPoint(slot) == null) {
      showSetSheet(activity, slot, onChanged);
      return;
    }
    if (isAlreadyThere(activity, slot)) {
      Toast.makeText(activity, R.string.home_work_already_here, Toast.LENGTH_SHORT).show();
      return;
    }
    // Deferred so the confirm dialog's Cancel leaves navigation untouched.
    final Runnable replaceAndRoute = () -> {
      final RoutingController router = RoutingController.get();
      // Any planned or active route is dropped before the new one is requested.
      if (router.isPlanning() || router.isNavigating()) router.cancel();
      // The slot may have been removed since the check above. In that case there is nothing to
      // route to.
      if (!routeTo(activity, slot)) return;
      final String title = HomeWork.nativeGetTitle(slot);
      final String destination = TextUtils.isEmpty(title) ? label(activity, slot) : title;
      // The snackbar appears only once the route is built.
      router.runWhenBuilt(() -> {
        View coordinator = activity.findViewById(R.id.coordinator);
        if (coordinator == null) return;
        // This is an array so the action lambda can flip a flag that the callback reads.
        final boolean[] cancel = {false};
        Snackbar.make(coordinator, activity.getString(R.string.home_work_starting, destination), 3000)
            .setAction(R.string.home_work_start_cancel, v -> cancel[0] = true)
            .addCallback(new Snackbar.Callback() {
              @Override
              public void onDismissed(Snackbar snackbar, int event) {
                // Guidance starts only if the user did not cancel, the snackbar was not pushed out
                // by a newer one, and the route is still planned and built.
                if (!cancel[0] && event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE
                    && router.isPlanning() && router.isBuilt())
                  activity.onRoutingStart();
              }
            }).show();
      });
    };
    if (!RoutingController.get().isNavigating()) {
      replaceAndRoute.run(); // planning or idle: plain swap, no interruption worth warning about
      return;
    }
    // Mid-navigation: confirm before replacing the route.
    new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.home_work_replace_route)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.home_work_replace, (d, w) -> replaceAndRoute.run())
        .show();
  }

  /** Hands the map the stored point to route to by car. Returns false when the slot is
   *  empty (nothing to route to). */
  public static boolean routeTo(@NonNull final MwmActivity activity, final int slot) {
    init(activity);
    final double[] point = HomeWork.nativeGetPoint(slot);
    if (point == null) return false;

    final String storedTitle = HomeWork.nativeGetTitle(slot);
    final String title = TextUtils.isEmpty(storedTitle) ? label(activity, slot) : storedTitle;

    activity.startLocationToPointByCar(MapObject.createMapObject(
        FeatureId.EMPTY, 1, title, "", point[0], point[1]));
    return true;
  }

  public static void showEditMenu(@NonNull final Activity activity, final int slot,
                                  @NonNull final Runnable onChanged) {
    final boolean work = slot == 1;
    String[] options = {
        activity.getString(work ? R.string.home_work_change_work : R.string.home_work_change_home),
        activity.getString(work ? R.string.home_work_remove_work : R.string.home_work_remove_home)
    };
    new MaterialAlertDialogBuilder(activity)
        .setTitle(label(activity, slot))
        .setItems(options, (dialog, which) -> {
          // Item 0 changes the point. Any other item removes it and re-binds the caller.
          if (which == 0) showSetSheet(activity, slot, onChanged);
          else { HomeWork.nativeRemove(slot); onChanged.run(); }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  public static void showSetSheet(@NonNull final Activity activity, final int slot,
                                  @NonNull final Runnable onChanged) {
    final boolean work = slot == 1;
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(activity, 20);
    root.setPadding(pad, RouteStyle.dp(activity, 22), pad, pad);

    root.addView(RouteStyle.text(activity,
        activity.getString(work ? R.string.home_work_set_work : R.string.home_work_set_home),
        20, 0xFFFFFFFF, true));

    final BottomSheetDialog[] sheetRef = new BottomSheetDialog[1];
    root.addView(RouteStyle.primaryButton(activity, activity.getString(R.string.home_work_use_location), v -> {
      // With no saved fix, a toast is shown and the sheet stays open.
      Location loc = MwmApplication.from(activity).getLocationHelper().getSavedLocation();
      if (loc == null) {
        Toast.makeText(activity, R.string.home_work_no_location, Toast.LENGTH_LONG).show();
        return;
      }
      // Points taken from GPS store an empty title. The sheet closes only on success, and on
      // failure save has already shown the error toast.
      if (save(activity, slot, loc.getLatitude(), loc.getLongitude(), "")) {
        sheetRef[0].dismiss();
        onChanged.run();
      }
    }), RouteStyle.below(activity, 18));

    root.addView(RouteStyle.text(activity, activity.getString(R.string.home_work_pick_hint),
                                 15, 0xFFC9C3D3, false), RouteStyle.below(activity, 16));

    root.addView(RouteStyle.text(activity, activity.getString(R.string.home_work_footer),
                                 13, 0xFF9A94A6, false), RouteStyle.below(activity, 16));

    // This is assigned before show, so the button's click always finds the sheet.
    sheetRef[0] = RouteStyle.sheet(activity, root);
    sheetRef[0].show();
  }

  public static boolean save(@NonNull Context context, int slot, double lat, double lon,
                             @NonNull String title) {
    init(context);
    // Either outcome gets a toast here, so callers do not show their own.
    boolean ok = HomeWork.nativeSet(slot, lat, lon, title);
    Toast.makeText(context, ok ? (slot == 1 ? R.string.home_work_saved_work
                                            : R.string.home_work_saved_home)
                               : R.string.home_work_save_failed, Toast.LENGTH_SHORT).show();
    return ok;
  }

  /** Offers "Set as Home" / "Set as Work" for a map selection. A confirm step guards an
   *  already-set slot. When the selection is the user's own position, no title is stored. */
  public static void showPlaceChooser(@NonNull final Activity activity,
                                      @Nullable final MapObject object) {
    if (object == null) return;
    init(activity);

    final boolean fromGps = object.isMyPosition();
    final double lat = object.getLat();
    final double lon = object.getLon();
    // The user's own position stores no title, so the tile shows the slot name instead.
    final String title = fromGps ? "" : object.getTitle();
    final String[] items = {activity.getString(R.string.home_work_set_as_home),
                            activity.getString(R.string.home_work_set_as_work)};
    new MaterialAlertDialogBuilder(activity)
        .setTitle(TextUtils.isEmpty(title) ? activity.getString(R.string.home_work_button) : title)
        .setItems(items, (dlg, which) -> {
          final int slot = which == 0 ? 0 : 1;
          final String existing = HomeWork.nativeGetTitle(slot);
          // A null title is treated as an unset slot. Any non-null title, even an empty one, asks
          // before replacing.
          if (existing == null) {
            save(activity, slot, lat, lon, title);
          } else {
            new MaterialAlertDialogBuilder(activity)
                .setTitle(slot == 1 ? R.string.home_work_replace_work
                                    : R.string.home_work_replace_home)
                .setMessage(existing.isEmpty() ? null : existing)
                .setPositiveButton(
                    slot == 1 ? R.string.home_work_set_as_work : R.string.home_work_set_as_home,
                    (d, w) -> save(activity, slot, lat, lon, title))
                .setNegativeButton(R.string.cancel, null)
                .show();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }
}
