package app.quadetix.provider;

import android.net.Uri;

/**
 * What NavigationContentProvider offers other apps: the URIs of the live navigation row and of the
 * route's points, and the columns of each.
 */
public final class NavigationContract
{
  public static final String AUTHORITY = "app.roadgoose.web.provider.navigation";

  public static final Uri LIVE_NAVIGATION_DATA_URI = Uri.parse("content://" + AUTHORITY + "/live");
  public static final Uri ROUTE_GEOMETRY_URI = Uri.parse("content://" + AUTHORITY + "/route");

  private NavigationContract() {}

  /** The one row about the route being followed. */
  public static final class Live
  {
    public static final String[] ALL_COLUMNS = {
        "car_direction", "pedestrian_direction", "time_to_next_stop", "dist_to_next_stop",
        "dist_to_turn", "current_street", "next_street", "completion_percent", "dist_to_target",
        "total_time_seconds", "session_state", "exit_num", "route_revision", "route_point_count",
        "dest_lat", "dest_lon", "dest_title"};

    private Live() {}
  }

  /** One row per route point, in route order. */
  public static final class Route
  {
    public static final String[] ALL_COLUMNS = {"seq", "lat", "lon", "revision"};

    private Route() {}
  }
}
