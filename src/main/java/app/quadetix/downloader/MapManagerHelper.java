package app.quadetix.downloader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.format.Formatter;

import androidx.annotation.NonNull;

import app.quadetix.R;
import app.quadetix.sdk.downloader.MapManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Helpers around the core's map downloader. */
public abstract class MapManagerHelper
{
  /**
   * Runs {@code start} at once on an unmetered connection; on a metered one (mobile data) only
   * after the user agrees to download {@code bytes}.
   */
  public static void warnOn3g(@NonNull Activity activity, long bytes, @NonNull Runnable start)
  {
    final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null || !cm.isActiveNetworkMetered())
    {
      start.run();
      return;
    }
    new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.download_over_mobile_title)
        .setMessage(activity.getString(R.string.download_over_mobile_message,
                                       Formatter.formatShortFileSize(activity, bytes)))
        .setPositiveButton(R.string.download_over_mobile_ok, (d, w) -> start.run())
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /** Starts downloading each region. */
  public static void startDownload(@NonNull String... countryIds)
  {
    for (String id : countryIds)
      MapManager.startDownload(id);
  }
}
