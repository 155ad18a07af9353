/*
 * Serves navigation data to other apps through two read-only URIs. Match code 1 ("live") returns
 * at most one row of current routing info plus route summary fields, and match code 2 ("route")
 * returns one row per route point. The provider listens for route changes between onCreate and
 * shutdown and, on each change, notifies observers of both contract URIs so they re-query. Each
 * query fills a MatrixCursor from the requested projection, or from the contract's full column
 * list when none is given. Insert, delete and update change nothing.
 */
package app.quadetix.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.quadetix.sdk.routing.RouteGeometry;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.util.log.Logger;

public class NavigationContentProvider extends ContentProvider
{
  private static final String TAG = NavigationContentProvider.class.getSimpleName();

  /**
   * Only the "live" and "route" paths under this authority match. Any other URI gives NO_MATCH,
   * which getType maps to null and query maps to a logged null cursor.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static
  {
    URI_MATCHER.addURI("app.roadgoose.web.provider.navigation", "live", 1);
    URI_MATCHER.addURI("app.roadgoose.web.provider.navigation", "route", 2);
  }

  private final RoutingController.RouteChangedListener mRouteChangedListener = this::onRouteChanged;

  @Override
  public boolean onCreate()
  {
    RoutingController.get().addRouteChangedListener(mRouteChangedListener);
    return true;
  }

  @Override
  public void shutdown()
  {
    RoutingController.get().removeRouteChangedListener(mRouteChangedListener);
    super.shutdown();
  }

  private void onRouteChanged()
  {
    final Context context = getContext();
    // Without a context nothing is notified.
    if (context == null)
      return;
    // Both URIs are notified because a route change affects the live row's route fields as well as
    // the point list.
    context.getContentResolver().notifyChange(NavigationContract.LIVE_NAVIGATION_DATA_URI, null);
    context.getContentResolver().notifyChange(NavigationContract.ROUTE_GEOMETRY_URI, null);
  }

  @Override
  public String getType(@NonNull Uri uri)
  {
    return switch (URI_MATCHER.match(uri))
    {
      // The live URI has the "item" type because it returns a single row, and the route URI has
      // the "dir" type because it returns a list of points.
      case 1 -> "vnd.android.cursor.item/app.comaps.navigation.routinginfo";
      case 2 -> "vnd.android.cursor.dir/app.comaps.navigation.routepoint";
      default -> null;
    };
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    return switch (URI_MATCHER.match(uri))
    {
      case 1 -> queryLive(projection);
      case 2 -> queryRouteGeometry(projection);
      default ->
      {
        Logger.w(TAG, "Unknown URI: " + uri);
        yield null;
      }
    };
  }

  private Cursor queryLive(String[] projection)
  {
    if (projection == null)
      projection = NavigationContract.Live.ALL_COLUMNS;

    final RoutingInfo info = RoutingController.get().getCachedRoutingInfo();
    // With no cached routing info the cursor has the requested columns but no rows. An unknown
    // URI, by contrast, returns null.
    if (info == null)
      return new MatrixCursor(projection, 0);

    final RouteGeometry geom = RoutingController.get().getRouteGeometry();

    MatrixCursor cursor = new MatrixCursor(projection, 1);
    MatrixCursor.RowBuilder row = cursor.newRow();

    // A column name the switch does not know gets no value, so the column is present but stays
    // null in the row.
    for (String column : projection)
    {
      switch (column)
      {
      case "car_direction" -> row.add(column, info.carDirection.name());
      case "pedestrian_direction" -> row.add(column, info.pedestrianTurnDirection.name());
      case "time_to_next_stop" -> row.add(column, info.timeToNextStop);
      // Distances are formatted as text with the provider's context, so clients receive strings,
      // not numbers.
      case "dist_to_next_stop" -> row.add(column, info.distToNextStop.toString(getContext()));
      case "dist_to_turn" -> row.add(column, info.distToTurn.toString(getContext()));
      case "current_street" -> row.add(column, info.currentStreet);
      case "next_street" -> row.add(column, info.nextStreet);
      case "completion_percent" -> row.add(column, info.completionPercent);
      case "dist_to_target" -> row.add(column, info.distToTarget.toString(getContext()));
      case "total_time_seconds" -> row.add(column, info.totalTimeInSeconds);
      case "session_state" -> row.add(column, info.routingSessionState.name());
      case "exit_num" -> row.add(column, info.exitNum);
      case "route_revision" -> row.add(column, geom.mRevision);
      case "route_point_count" -> row.add(column, geom.getPointCount());
      // The coordinates are null when the geometry reports no destination.
      case "dest_lat" -> row.add(column, geom.hasDestination() ? geom.mDestLat : null);
      case "dest_lon" -> row.add(column, geom.hasDestination() ? geom.mDestLon : null);
      case "dest_title" -> row.add(column, geom.mDestTitle);
      default -> { /* unknown column, skip */ }
      }
    }

    return cursor;
  }

  private Cursor queryRouteGeometry(String[] projection)
  {
    if (projection == null)
      projection = NavigationContract.Route.ALL_COLUMNS;

    final RouteGeometry geom = RoutingController.get().getRouteGeometry();
    final int count = geom.getPointCount();

    // Each route point becomes one row, and seq is the point's index. For example, a count of 3
    // yields rows with seq 0, 1 and 2, each carrying the same revision.
    MatrixCursor cursor = new MatrixCursor(projection, count);
    for (int i = 0; i < count; i++)
    {
      MatrixCursor.RowBuilder row = cursor.newRow();
      for (String column : projection)
      {
        switch (column)
        {
        case "seq" -> row.add(column, i);
        case "lat" -> row.add(column, geom.mJunctions[i].mLat);
        case "lon" -> row.add(column, geom.mJunctions[i].mLon);
        case "revision" -> row.add(column, geom.mRevision);
        default -> { /* unknown column, skip */ }
        }
      }
    }

    return cursor;
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values)
  {
    // Writes are not supported: insert returns no URI, and delete and update report zero rows.
    return null;
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
  {
    return 0;
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    return 0;
  }
}
