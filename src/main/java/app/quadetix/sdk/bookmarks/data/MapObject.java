package app.quadetix.sdk.bookmarks.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A point the user picked or the app made: a map feature, a plain point or the user's own
 * position, with its title, subtitle and coordinates. Routing takes its start, stops and end as
 * MapObjects.
 */
public class MapObject
{
  /** Type of the user's own position; callers pass 1 for a plain point. */
  public static final int MY_POSITION = 2;

  @NonNull
  private final FeatureId mFeatureId;
  private final int mMapObjectType;
  @NonNull
  private final String mTitle;
  @NonNull
  private final String mSubtitle;
  private final double mLat;
  private final double mLon;

  protected MapObject(@NonNull FeatureId featureId, int mapObjectType, @Nullable String title,
                      @Nullable String subtitle, double lat, double lon)
  {
    mFeatureId = featureId;
    mMapObjectType = mapObjectType;
    // Null titles read as empty, so callers only need isEmpty().
    mTitle = title == null ? "" : title;
    mSubtitle = subtitle == null ? "" : subtitle;
    mLat = lat;
    mLon = lon;
  }

  @NonNull
  public static MapObject createMapObject(@NonNull FeatureId featureId, int mapObjectType,
                                          @Nullable String title, @Nullable String subtitle,
                                          double lat, double lon)
  {
    return new MapObject(featureId, mapObjectType, title, subtitle, lat, lon);
  }

  @NonNull
  public FeatureId getFeatureId()
  {
    return mFeatureId;
  }

  @NonNull
  public String getTitle()
  {
    return mTitle;
  }

  /** The name of the place, which is its title. */
  @NonNull
  public String getName()
  {
    return mTitle;
  }

  @NonNull
  public String getSubtitle()
  {
    return mSubtitle;
  }

  public double getLat()
  {
    return mLat;
  }

  public double getLon()
  {
    return mLon;
  }

  public boolean isMyPosition()
  {
    return mMapObjectType == MY_POSITION;
  }
}
