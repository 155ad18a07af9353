package app.quadetix.sdk.routing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The points of the current route and its destination, with the revision of the route they
 * belong to (it grows with every route built).
 */
public final class RouteGeometry
{
  /** One point of the route line. */
  public static final class Junction
  {
    public final double mLat;
    public final double mLon;

    public Junction(double lat, double lon)
    {
      mLat = lat;
      mLon = lon;
    }
  }

  public final long mRevision;
  @NonNull
  public final Junction[] mJunctions;
  public final double mDestLat;
  public final double mDestLon;
  /** Null when the route has no destination. */
  @Nullable
  public final String mDestTitle;
  private final boolean mHasDestination;

  /**
   * latLons holds the route's points as lat/lon pairs; an odd trailing value is ignored.
   */
  public RouteGeometry(long revision, @Nullable double[] latLons, boolean hasDestination,
                       double destLat, double destLon, @Nullable String destTitle)
  {
    mRevision = revision;
    final int count = latLons == null ? 0 : latLons.length / 2;
    mJunctions = new Junction[count];
    for (int i = 0; i < count; i++)
      mJunctions[i] = new Junction(latLons[2 * i], latLons[2 * i + 1]);
    mHasDestination = hasDestination;
    mDestLat = destLat;
    mDestLon = destLon;
    mDestTitle = hasDestination ? destTitle : null;
  }

  public int getPointCount()
  {
    return mJunctions.length;
  }

  public boolean hasDestination()
  {
    return mHasDestination;
  }
}
