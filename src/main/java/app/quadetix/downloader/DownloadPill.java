package app.quadetix.downloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.roadgoose.car.RouteExtras;
import app.quadetix.sdk.downloader.CountryItem;
import app.quadetix.sdk.downloader.MapManager;
import app.quadetix.sdk.routing.RoutingController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a small pill while a map download is in progress.
 * Tapping it opens {@link DownloaderActivity}.
 *
 * While route planning or navigation are active the pill moves into a
 * full-width row appended to the {@link RouteExtras} column.
 */
public final class DownloadPill implements MapManager.StorageCallback
{
  /** countryId -> {downloadedBytes, totalBytes} for the active downloads/updates. */
  public final Map<String, long[]> mActive = new HashMap<>();

  @Nullable
  public TextView mView;
  @Nullable
  public Activity mActivity;
  public int mSlot;

  // Original bottom-pill location, restored when the route/navigation UI closes.
  @Nullable
  public ViewGroup mBottomParent;
  public int mBottomIndex;
  @Nullable
  public ViewGroup.LayoutParams mBottomParams;

  // Row in the RouteExtras column shown during route planning / navigation.
  @Nullable
  public FrameLayout mRow;
  public boolean mInColumn;

  public final Handler mMain = new Handler(Looper.getMainLooper());
  // Re-evaluates the display mode periodically, so the pill returns to the
  // bottom when the route/navigation UI closes without needing a dedicated callback.
  public final Runnable mPoll = new Runnable() {
    @Override
    public void run()
    {
      // The poll stops itself once detached or idle. Only update() starts it again.
      if (mView != null && !mActive.isEmpty())
      {
        place();
        mMain.postDelayed(this, 500);
      }
    }
  };

  public void attach(@NonNull Activity activity)
  {
    mActivity = activity;
    mView = activity.findViewById(R.id.download_pill);
    if (mView == null)
      return;

    // Pill-shaped background (stadium corners). Applied programmatically so it can
    // have true half-circle ends regardless of the rendered height.
    final GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xE60F766E);
    // GradientDrawable limits the radius to half the shorter side, so any large value gives round
    // ends.
    bg.setCornerRadius(1000f);
    mView.setBackground(bg);

    mView.setOnClickListener(v -> activity.startActivity(
        new Intent(activity, DownloaderActivity.class)));

    mBottomParent = (ViewGroup) mView.getParent();
    // With no parent, mBottomParent stays null and moveToBottom leaves the pill unattached.
    mBottomIndex = mBottomParent != null ? mBottomParent.indexOfChild(mView) : 0;
    mBottomParams = mView.getLayoutParams();
    mInColumn = false;

    mActive.clear();
    // Stale entries from an earlier attach were cleared first. With mActive empty, update() hides
    // the pill until a callback reports a download.
    mSlot = MapManager.nativeSubscribe(this);
    update();
  }

  public void detach()
  {
    // Slot 0 means not subscribed. Resetting it stops a second detach from unsubscribing again.
    if (mSlot != 0)
    {
      MapManager.nativeUnsubscribe(mSlot);
      mSlot = 0;
    }
    mActive.clear();
    mMain.removeCallbacks(mPoll);
    // With these null, a poll or callback that is still pending returns early in update() and
    // place().
    mView = null;
    mActivity = null;
    mRow = null;
    mBottomParent = null;
    mBottomParams = null;
    mInColumn = false;
  }

  @Override
  public void onStatusChanged(@NonNull List<MapManager.StorageCallbackData> changes)
  {
    for (MapManager.StorageCallbackData change : changes)
    {
      if (!change.isLeafNode)
        continue;
      if (isActive(change.newStatus))
      {
        // Keep an existing entry so bytes already reported by onProgress are not reset to zero.
        if (!mActive.containsKey(change.countryId))
          mActive.put(change.countryId, new long[] {0L, 0L});
      }
      else
        mActive.remove(change.countryId);
    }
    update();
  }

  @Override
  public void onProgress(@NonNull String countryId, long downloadedBytes, long totalBytes)
  {
    long[] progress = mActive.get(countryId);
    if (progress == null)
    {
      // Untracked ids get a status check before any native attribute lookup.
      if (!isActive(MapManager.nativeGetStatus(countryId)))
        return;
      // A progress tick can arrive before its onStatusChanged(Downloading).
      // Only track a region with at most one child; larger groups are left
      // for onStatusChanged to add.
      final CountryItem item = new CountryItem(countryId);
      MapManager.nativeGetAttributes(item);
      if (item.childCount > 1)
        return;
      progress = new long[] {0L, 0L};
      mActive.put(countryId, progress);
    }
    progress[0] = downloadedBytes;
    progress[1] = totalBytes;
    update();
  }

  public void update()
  {
    if (mView == null || mActivity == null)
      return;

    // Drop countries that are no longer actually downloading.
    mActive.keySet().removeIf(id -> !isActive(MapManager.nativeGetStatus(id)));

    if (mActive.isEmpty())
    {
      mView.setVisibility(View.GONE);
      if (mRow != null)
        mRow.setVisibility(View.GONE);
      mMain.removeCallbacks(mPoll);
      return;
    }

    // Aggregate percentage across all active downloads by byte totals.
    long down = 0, total = 0;
    for (long[] p : mActive.values())
    {
      down += p[0];
      total += p[1];
    }
    // A byte-weighted average across countries, e.g. 30 of 200 bytes plus 70 of 100 gives
    // 100*100/300 = 33. With total 0, as when entries only came from onStatusChanged, it shows 0.
    // Clamped so it never shows more than 100.
    final int percent = total > 0 ? (int) Math.min(100, down * 100 / total) : 0;
    final int count = mActive.size();

    final String text;
    if (count == 1)
      text = mActivity.getString(R.string.downloader_pill_one, percent);
    else
      text = mActivity.getString(R.string.downloader_pill_many, count, percent);
    mView.setText(text);

    place();

    // Keep polling while there are active downloads so the pill relocates
    // promptly when the route/navigation UI closes.
    mMain.removeCallbacks(mPoll);
    mMain.postDelayed(mPoll, 500);
  }

  /**
   * Decides where the pill should live depending on whether a route is being
   * planned or navigated, and (re)parents it accordingly.
   */
  public void place()
  {
    final TextView view = mView;
    final Activity activity = mActivity;
    if (view == null || activity == null || mActive.isEmpty())
      return;

    final RoutingController rc = RoutingController.get();

    if (rc.isPlanning() || rc.isNavigating())
    {
      final LinearLayout container = RouteExtras.container(activity);
      // Re-parent also when something else has been appended to the column after the row. The pill
      // must stay the last child, so each poll moves it back to the end.
      if (!mInColumn || mRow == null || mRow.getParent() != container
          || container.getChildAt(container.getChildCount() - 1) != mRow)
        moveToColumn(activity, view, container);
    }
    else if (mInColumn)
      moveToBottom(activity, view);

    // Hide while the route bottom sheet is open so the routes list is tappable.
    final View sheet = activity.findViewById(R.id.nav_bottom_sheet_background);
    final boolean sheetOpen = sheet != null && sheet.getVisibility() == View.VISIBLE;
    // Also hidden while RouteExtras reports it is covered.
    final boolean covered = RouteExtras.isCovered();
    final boolean hide = covered || sheetOpen;
    view.setVisibility(hide ? View.GONE : View.VISIBLE);
    if (mRow != null)
      mRow.setVisibility(mInColumn && !hide ? View.VISIBLE : View.GONE);
  }

  // Puts the pill into a row appended as the last child of the RouteExtras
  // column. The pill is sized to hug its content (not full-width).
  public void moveToColumn(@NonNull Activity activity, @NonNull TextView view,
                           @NonNull LinearLayout container)
  {
    // Same rule for the pill itself, which may sit in the bottom layout or a previous row.
    detachPill(view);
    if (mRow == null)
    {
      mRow = new FrameLayout(activity);
    }
    // A view can have only one parent. addView throws IllegalStateException otherwise, so the row
    // is removed from its old container first.
    if (mRow.getParent() instanceof ViewGroup)
      ((ViewGroup) mRow.getParent()).removeView(mRow);
    // Constrain the pill INSIDE the row: WRAP_CONTENT, centered horizontally so
    // the surrounding row stays transparent everywhere except behind the pill
    // itself. No card chrome on the row.
    final FrameLayout.LayoutParams innerLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        android.view.Gravity.CENTER_HORIZONTAL);
    mRow.addView(view, innerLp);

    // Outer row in the column: full width (so CENTER_HORIZONTAL inside is what
    // centers the pill), WRAP_CONTENT height, small top margin.
    final LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowLp.topMargin = dp(activity, 8);
    container.addView(mRow, rowLp);

    style(activity, view, true);
    mInColumn = true;
  }

  public void moveToBottom(@NonNull Activity activity, @NonNull TextView view)
  {
    detachPill(view);
    if (mRow != null && mRow.getParent() instanceof ViewGroup)
      ((ViewGroup) mRow.getParent()).removeView(mRow);

    if (mBottomParent != null && mBottomParams != null)
    {
      // Clamp the saved index because the parent may now have fewer children. ViewGroup.addView
      // throws IndexOutOfBoundsException for an index above getChildCount().
      final int idx = Math.min(mBottomIndex, mBottomParent.getChildCount());
      mBottomParent.addView(view, idx, mBottomParams);
    }

    style(activity, view, false);
    mInColumn = false;
  }

  public static void detachPill(@NonNull View view)
  {
    if (view.getParent() instanceof ViewGroup)
      ((ViewGroup) view.getParent()).removeView(view);
  }

  /**
   * Toggles padding/text size depending on whether the pill is in the
   * column or the floating bottom position. The background drawable
   * and click listener stay attached.
   */
  public static void style(@NonNull Activity activity, @NonNull TextView view, boolean compact)
  {
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 13f : 14f);
    view.setPadding(dp(activity, compact ? 12 : 16), dp(activity, compact ? 5 : 8),
                    dp(activity, compact ? 12 : 16), dp(activity, compact ? 5 : 8));
  }

  public static int dp(@NonNull Activity activity, int dp)
  {
    // For example, 8 dp at density 2.75 gives Math.round(22.0) = 22 px.
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }

  // Statuses that count as an ongoing download.
  public static boolean isActive(int status)
  {
    // Any other status, including unrecognised values, counts as inactive and removes the country
    // on the next update.
    return status == 1 || status == 2 || status == 3;
  }
}
