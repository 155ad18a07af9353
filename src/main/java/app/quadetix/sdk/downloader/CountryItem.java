package app.quadetix.sdk.downloader;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/** One map region; MapManager.nativeGetAttributes fills in its fields from the core. */
public class CountryItem
{
  @NonNull
  public final String id;
  @Keep
  public String directParentId;
  @Keep
  public int childCount;
  /** The region's download size in bytes. */
  @Keep
  public long totalSize;

  public CountryItem(@NonNull String id)
  {
    this.id = id;
  }
}
