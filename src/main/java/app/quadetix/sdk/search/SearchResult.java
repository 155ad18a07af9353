package app.quadetix.sdk.search;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.util.Distance;

/**
 * One row of search results: a place with its name, description and coordinates. Rows made
 * with coordinates are of type 2 (results); the core's suggestions have other types.
 */
public class SearchResult
{
  /** Type of a row that stands for a place with coordinates. */
  public static final int TYPE_RESULT = 2;

  /** What the row says under its name. */
  public static class Description
  {
    @NonNull
    public final FeatureId featureId;
    public final String region;
    public final String description;
    public final Distance distance;
    /** A short note shown with the row (its source, a badge or an action). */
    public final String note;
    public final int openNow;
    public final int minutesUntilOpen;
    public final int minutesUntilClosed;
    /** True when the place is a locality (town, village) rather than a point in one. */
    public final boolean isLocality;

    public Description(@NonNull FeatureId featureId, String region, String description,
                       Distance distance, String note, int openNow, int minutesUntilOpen,
                       int minutesUntilClosed, boolean isLocality)
    {
      this.featureId = featureId;
      this.region = region;
      this.description = description;
      this.distance = distance;
      this.note = note;
      this.openNow = openNow;
      this.minutesUntilOpen = minutesUntilOpen;
      this.minutesUntilClosed = minutesUntilClosed;
      this.isLocality = isLocality;
    }
  }

  public final String name;
  @Nullable
  public final Description description;
  public final double lat;
  public final double lon;
  public final int type;
  /** Pairs of (start, length) of the query's matches in the name, or null. */
  @Nullable
  public final int[] highlightRanges;
  /** Pairs of (start, length) of the query's matches in the description, or null. */
  @Nullable
  public final int[] descHighlightRanges;
  @NonNull
  public final Popularity popularity;

  public SearchResult(String name, @Nullable Description description, double lat, double lon,
                      @Nullable int[] highlightRanges, @Nullable int[] descHighlightRanges,
                      @NonNull Popularity popularity)
  {
    this.name = name;
    this.description = description;
    this.lat = lat;
    this.lon = lon;
    this.type = TYPE_RESULT;
    this.highlightRanges = highlightRanges;
    this.descHighlightRanges = descHighlightRanges;
    this.popularity = popularity;
  }

  /** The row's title: its name, or its region when it has no name. */
  @NonNull
  public String getTitle(@NonNull Context context)
  {
    if (!TextUtils.isEmpty(name))
      return name;
    return description == null || description.region == null ? "" : description.region;
  }
}
