/*
 * Builds one text row per region id from RoadReadyPlan.pickable and keeps each row's text current
 * from MapManager's storage callbacks. onSafeCreate builds the rows and then subscribes, and
 * onSafeDestroy unsubscribes with the slot that was returned. A tap goes to download, which
 * chooses between a retry and a new download by the core's status. The status and progress
 * callbacks redraw only rows in mRows, so events for other regions are ignored.
 */
package app.quadetix.downloader;

import android.os.Bundle;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;
import app.quadetix.roadgoose.RoadReadyPlan;
import app.quadetix.sdk.downloader.CountryItem;
import app.quadetix.sdk.downloader.MapManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map download list: each state and province with its size and what its map is doing. A tap
 * downloads a map (asking first on mobile data) or retries a failed one; progress shows as it
 * loads.
 */
public class DownloaderActivity extends BaseToolbarActivity implements MapManager.StorageCallback
{
  /**
   * Maps a region id to its row and holds only ids from pickable. show reads a row with get and no
   * null check, so callers check containsKey first.
   */
  private final Map<String, TextView> mRows = new HashMap<>();
  /**
   * Handle returned by nativeSubscribe, needed to unsubscribe on destroy.
   */
  private int mSlot;

  @Override
  public int getToolbarTitle()
  {
    return R.string.ux4_tile_download;
  }

  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    final LinearLayout list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    // 16 dp in pixels, for example 32 px at density 2.0. Rows get the full pad on the sides and
    // half of it above and below.
    final int pad = Math.round(16 * getResources().getDisplayMetrics().density);
    for (String id : RoadReadyPlan.pickable())
    {
      final TextView row = new TextView(this);
      row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      row.setPadding(pad, pad / 2, pad, pad / 2);
      row.setOnClickListener(v -> download(id));
      mRows.put(id, row);
      list.addView(row);
      // -1 makes the row show its stored status instead of a percentage.
      show(id, -1);
    }
    final ScrollView scroll = new ScrollView(this);
    scroll.addView(list);
    ((FrameLayout) findViewById(R.id.fragment_container)).addView(scroll, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The subscription is made after every row exists, so every callback for a listed region finds
    // its row.
    mSlot = MapManager.nativeSubscribe(this);
  }

  @Override
  protected void onSafeDestroy()
  {
    MapManager.nativeUnsubscribe(mSlot);
    super.onSafeDestroy();
  }

  /** Starts a map that is not here, or retries a failed one. */
  private void download(@NonNull String id)
  {
    // The status that show labels as failed is retried. The two statuses labelled as absent start
    // a new download after the metered-network check. Any other status ignores the tap.
    final int status = MapManager.nativeGetStatus(id);
    if (status == 4)
      MapManager.retryDownload(id);
    else if (status == 7 || status == 8)
      MapManagerHelper.warnOn3g(this, size(id), () -> MapManagerHelper.startDownload(id));
  }

  private static long size(@NonNull String id)
  {
    // Reads the total size by having the core fill a new CountryItem; show calls this again on
    // every redraw.
    final CountryItem item = new CountryItem(id);
    MapManager.nativeGetAttributes(item);
    return item.totalSize;
  }

  /** The row's name, size and state; {@code percent} >= 0 while it loads. */
  private void show(@NonNull String id, int percent)
  {
    final int status = MapManager.nativeGetStatus(id);
    // A percentage of 0 or more wins over the status, so during a download the row shows progress
    // whatever the status says.
    final String state = percent >= 0 ? getString(R.string.downloader_status_loading, percent)
        : getString(status == 4 ? R.string.downloader_status_failed
                    : status >= 1 && status <= 3 ? R.string.downloader_status_queued
                    : status == 7 || status == 8 ? R.string.downloader_status_absent
                    : R.string.downloader_status_done);
    mRows.get(id).setText(getString(R.string.downloader_row, MapManager.nativeGetName(id),
                                    Formatter.formatShortFileSize(this, size(id)), state));
  }

  @Override
  public void onStatusChanged(@NonNull List<MapManager.StorageCallbackData> data)
  {
    for (MapManager.StorageCallbackData d : data)
      if (mRows.containsKey(d.countryId))
        show(d.countryId, -1);
  }

  @Override
  public void onProgress(@NonNull String countryId, long downloadedBytes, long totalBytes)
  {
    if (mRows.containsKey(countryId) && totalBytes > 0)
      show(countryId, (int) (downloadedBytes * 100 / totalBytes));
  }
}
