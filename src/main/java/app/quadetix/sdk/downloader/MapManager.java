package app.quadetix.sdk.downloader;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * The core's map downloader. Region statuses: 1-3 downloading or queued, 4 failed (retry),
 * 7 and 8 not downloaded yet. Callbacks reach Java on the main thread.
 */
public abstract class MapManager
{
  /** One region whose status changed. */
  public static final class StorageCallbackData
  {
    @NonNull
    public final String countryId;
    public final int newStatus;
    /** A region with no sub-regions. */
    public final boolean isLeafNode;

    @Keep
    public StorageCallbackData(@NonNull String countryId, int newStatus, boolean isLeafNode)
    {
      this.countryId = countryId;
      this.newStatus = newStatus;
      this.isLeafNode = isLeafNode;
    }
  }

  public interface StorageCallback
  {
    @Keep
    void onStatusChanged(@NonNull List<StorageCallbackData> data);

    @Keep
    void onProgress(@NonNull String countryId, long downloadedBytes, long totalBytes);
  }

  public static void startDownload(@NonNull String countryId)
  {
    nativeDownload(countryId);
  }

  public static void retryDownload(@NonNull String countryId)
  {
    nativeRetry(countryId);
  }

  private static native void nativeDownload(String countryId);

  private static native void nativeRetry(String countryId);

  /** Returns the slot to unsubscribe with; never 0. */
  public static native int nativeSubscribe(StorageCallback callback);
  public static native void nativeUnsubscribe(int slot);
  public static native int nativeGetStatus(String countryId);
  public static native void nativeGetAttributes(CountryItem item);
  public static native int nativeGetDownloadedCount();
  public static native boolean nativeIsDownloading();
  /** The region at the point, "" outside every region. */
  @Nullable
  public static native String nativeFindCountry(double lat, double lon);
  public static native String nativeGetRoot();
  public static native String nativeGetName(String countryId);
  public static native boolean nativeHasSpaceToDownloadAmount(long bytes);
}
