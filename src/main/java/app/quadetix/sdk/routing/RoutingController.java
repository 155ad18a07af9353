package app.quadetix.sdk.routing;

import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the route the user plans or follows: its start, stops and end, the router type, whether
 * it is being built, built or followed, and the core's answers for it (routing info, geometry,
 * transit steps). The core builds the routes and reports each build on the main thread through
 * RoutingListener; position fixes come in through onLocationUpdated (register the controller with
 * LocationHelper). A route that is followed is saved in the core, so it can be resumed after a
 * restart.
 */
public final class RoutingController implements LocationListener
{
  private static final String TAG = RoutingController.class.getSimpleName();

  // Build results as the core reports them; any other code is a failed build.
  private static final int RESULT_BUILT = 0;
  // A transit route was asked for but the core had no transit data there: it built a walk.
  private static final int RESULT_TRANSIT_FALLBACK = 1;

  private enum State
  {
    NONE,
    PREPARE,
    NAVIGATION
  }

  private enum BuildState
  {
    NONE,
    BUILDING,
    BUILT,
    ERROR
  }

  /** Told when a route is built, followed or dropped. */
  public interface RouteChangedListener
  {
    void onRouteChanged();
  }

  /**
   * Transit directions outside the core: a transit request offers its two points here first.
   */
  public interface TransitPlanner
  {
    /** True when the planner takes the request; it re-enters checkAndBuildRoute to fall back. */
    boolean plan(@NonNull MapObject from, @NonNull MapObject to);

    void cancel();
  }

  /** Registered with the core, which reports each route build here on the main thread. */
  public interface RoutingListener
  {
    /**
     * Keep stops the code shrinker from removing or renaming this method, because native code
     * finds it by name and signature.
     */
    @Keep
    void onRoutingEvent(int resultCode);
  }

  private static final RoutingController sInstance = new RoutingController();

  @Nullable
  private static volatile TransitPlanner sTransitPlanner;

  private State mState = State.NONE;
  private BuildState mBuildState = BuildState.NONE;
  @NonNull
  private Router mRouterType = Router.Vehicle;
  // A null start means the user's position.
  @Nullable
  private MapObject mStartPoint;
  @Nullable
  private MapObject mEndPoint;
  private final List<MapObject> mStops = new ArrayList<>();
  private final List<Runnable> mOnBuilt = new ArrayList<>();
  private final List<RouteChangedListener> mListeners = new CopyOnWriteArrayList<>();
  private boolean mListenerSet;
  // The transit planner has taken the current request.
  private boolean mTransitPlanned;
  private boolean mTransitFallback;
  @Nullable
  private TransitRouteInfo mCachedTransitInfo;
  // Read by the navigation provider from other threads.
  @Nullable
  private volatile RoutingInfo mCachedRoutingInfo;
  private long mRevision;
  @NonNull
  private volatile RouteGeometry mGeometry = emptyGeometry(0);
  @Nullable
  private Location mLastLocation;

  private RoutingController() {}

  @NonNull
  public static RoutingController get()
  {
    return sInstance;
  }

  /** Sets the transit planner, or clears it with null so requests go to the core alone. */
  public static void setTransitPlanner(@Nullable TransitPlanner planner)
  {
    sTransitPlanner = planner;
  }

  public boolean isPlanning()
  {
    return mState == State.PREPARE;
  }

  public boolean isNavigating()
  {
    return mState == State.NAVIGATION;
  }

  public boolean isBuilt()
  {
    return mBuildState == BuildState.BUILT;
  }

  @NonNull
  public Router getRouterType()
  {
    return mRouterType;
  }

  /** Sets the router type; a planned route is built again for it. */
  public void setRouterType(@NonNull Router type)
  {
    if (type == mRouterType)
      return;
    dropTransitPlan();
    mRouterType = type;
    if (mState == State.PREPARE)
      checkAndBuildRoute();
  }

  public boolean isVehicleRouterType()
  {
    return mRouterType == Router.Vehicle;
  }

  public boolean isTransitType()
  {
    return mRouterType == Router.Transit;
  }

  /** True when the built route is a walk that the core made because it had no transit data. */
  public boolean isTransitFallback()
  {
    return mTransitFallback;
  }

  @Nullable
  public MapObject getEndPoint()
  {
    return mEndPoint;
  }

  /** The routing info of the last fix while following a route; null otherwise. */
  @Nullable
  public RoutingInfo getCachedRoutingInfo()
  {
    return mCachedRoutingInfo;
  }

  /** The steps of the built transit route; null when none is built. */
  @Nullable
  public TransitRouteInfo getCachedTransitInfo()
  {
    return mCachedTransitInfo;
  }

  /** The current route's points; without a route, no points and no destination. */
  @NonNull
  public RouteGeometry getRouteGeometry()
  {
    return mGeometry;
  }

  @Nullable
  public AlprAlert getAlprAlert()
  {
    return mState == State.NAVIGATION ? nativeGetAlprAlert() : null;
  }

  public void addRouteChangedListener(@NonNull RouteChangedListener listener)
  {
    if (!mListeners.contains(listener))
      mListeners.add(listener);
  }

  public void removeRouteChangedListener(@NonNull RouteChangedListener listener)
  {
    mListeners.remove(listener);
  }

  /** Plans a route with the current router type; a null start is the user's position. */
  public void prepare(@Nullable MapObject from, @Nullable MapObject to)
  {
    prepare(from, to, Collections.emptyList(), mRouterType);
  }

  public void prepare(@Nullable MapObject from, @Nullable MapObject to, @NonNull Router type)
  {
    prepare(from, to, Collections.emptyList(), type);
  }

  /** Plans a route through the stops in their order. */
  public void prepareWithStops(@Nullable MapObject from, @Nullable MapObject to,
                               @NonNull List<MapObject> stops)
  {
    prepare(from, to, stops, mRouterType);
  }

  private void prepare(@Nullable MapObject from, @Nullable MapObject to,
                       @NonNull List<MapObject> stops, @NonNull Router type)
  {
    // Any planned or followed route is dropped first.
    cancel();
    mRouterType = type;
    mStartPoint = from;
    mEndPoint = to;
    mStops.addAll(stops);
    mState = State.PREPARE;
    checkAndBuildRoute();
  }

  /** Makes the point the next stop of the current route, or the end of a new one. */
  public void addNextStop(@NonNull MapObject stop)
  {
    if (mState == State.NONE)
    {
      prepare(null, stop);
      return;
    }
    mStops.add(0, stop);
    checkAndBuildRoute();
  }

  /**
   * Builds the route for the current points and router type. A transit request goes to the
   * transit planner when there is one; without a start or an end nothing is built yet.
   */
  public void checkAndBuildRoute()
  {
    if (mState == State.NONE)
      return;
    // A followed route is built again from where the user is.
    final MapObject here = myPosition();
    final MapObject from = mStartPoint == null || (mState == State.NAVIGATION && here != null)
                           ? here : mStartPoint;
    mTransitFallback = false;
    mCachedTransitInfo = null;
    if (from == null || mEndPoint == null)
    {
      // Waits for the missing point; a fix builds it (onLocationUpdated).
      mBuildState = BuildState.NONE;
      return;
    }
    final TransitPlanner planner = sTransitPlanner;
    mTransitPlanned = isTransitType() && mState == State.PREPARE && planner != null
                      && planner.plan(from, mEndPoint);
    if (mTransitPlanned)
    {
      mBuildState = BuildState.NONE;
      return;
    }
    if (!mListenerSet)
    {
      nativeSetRoutingListener(this::onRoutingEvent);
      mListenerSet = true;
    }
    final double[] latLons = new double[2 * (mStops.size() + 2)];
    int i = 0;
    latLons[i++] = from.getLat();
    latLons[i++] = from.getLon();
    for (MapObject stop : mStops)
    {
      latLons[i++] = stop.getLat();
      latLons[i++] = stop.getLon();
    }
    latLons[i++] = mEndPoint.getLat();
    latLons[i] = mEndPoint.getLon();
    mBuildState = BuildState.BUILDING;
    nativeBuildRoute(latLons, mRouterType.ordinal());
  }

  // The core reports only its latest request, so a result always belongs to the current points.
  private void onRoutingEvent(int resultCode)
  {
    // A result for a route dropped meanwhile is ignored.
    if (mBuildState != BuildState.BUILDING || mEndPoint == null)
      return;
    if (resultCode != RESULT_BUILT && resultCode != RESULT_TRANSIT_FALLBACK)
    {
      Logger.w(TAG, "Route was not built, code " + resultCode);
      mBuildState = BuildState.ERROR;
      mOnBuilt.clear();
      return;
    }
    mBuildState = BuildState.BUILT;
    mTransitFallback = resultCode == RESULT_TRANSIT_FALLBACK;
    mCachedTransitInfo = isTransitType() && !mTransitFallback ? nativeGetTransitRouteInfo() : null;
    mGeometry = new RouteGeometry(++mRevision, nativeGetRoutePoints(), true, mEndPoint.getLat(),
                                  mEndPoint.getLon(), mEndPoint.getTitle());
    final List<Runnable> tasks = new ArrayList<>(mOnBuilt);
    mOnBuilt.clear();
    notifyRouteChanged();
    for (Runnable task : tasks)
      task.run();
  }

  /** Runs the task once the planned route is built: now if it is, else after the build. */
  public void runWhenBuilt(@NonNull Runnable task)
  {
    // Without a route there is nothing to wait for; cancel drops waiting tasks.
    if (mState == State.NONE)
      return;
    if (isBuilt())
      task.run();
    else
      mOnBuilt.add(task);
  }

  /** Starts following the planned and built route, and saves it for a resume. */
  public void start()
  {
    if (mState != State.PREPARE || mBuildState != BuildState.BUILT || mEndPoint == null)
      return;
    mState = State.NAVIGATION;
    nativeFollowRoute();
    // Saved as the router type's ordinal, then title, lat, lon of each stop and the end.
    final List<String> saved = new ArrayList<>();
    saved.add(String.valueOf(mRouterType.ordinal()));
    final List<MapObject> points = new ArrayList<>(mStops);
    points.add(mEndPoint);
    for (MapObject point : points)
    {
      saved.add(point.getTitle());
      saved.add(String.valueOf(point.getLat()));
      saved.add(String.valueOf(point.getLon()));
    }
    nativeSaveRoute(saved.toArray(new String[0]));
    notifyRouteChanged();
    if (mLastLocation != null)
      onLocationUpdated(mLastLocation);
  }

  /** Drops the planned or followed route; a followed one is no longer offered for resume. */
  public void cancel()
  {
    final boolean active = mState != State.NONE;
    final boolean navigating = mState == State.NAVIGATION;
    dropTransitPlan();
    mTransitFallback = false;
    mState = State.NONE;
    mBuildState = BuildState.NONE;
    mStartPoint = null;
    mEndPoint = null;
    mStops.clear();
    mOnBuilt.clear();
    mCachedRoutingInfo = null;
    mCachedTransitInfo = null;
    if (!active)
      return;
    mGeometry = emptyGeometry(++mRevision);
    nativeCloseRouting();
    if (navigating)
      nativeDeleteSavedRoute();
    notifyRouteChanged();
  }

  /** The end's title of the route saved in the core ("" when untitled), or null when none is. */
  @Nullable
  public String getSavedRouteDestination()
  {
    final String[] saved = nativeGetSavedRoute();
    return saved == null || saved.length < 4 ? null : saved[saved.length - 3];
  }

  public boolean isSavedRouteTransit()
  {
    final String[] saved = nativeGetSavedRoute();
    return saved != null && saved.length >= 4
           && Integer.parseInt(saved[0]) == Router.Transit.ordinal();
  }

  /** Plans the saved route again from the user's position and follows it once built. */
  public void resumeSavedRoute()
  {
    final String[] saved = nativeGetSavedRoute();
    if (saved == null || saved.length < 4)
      return;
    final List<MapObject> points = new ArrayList<>();
    // Only complete title, lat, lon triples are read.
    for (int i = 1; i + 2 < saved.length; i += 3)
      points.add(MapObject.createMapObject(FeatureId.EMPTY, 1, saved[i], "",
                                           Double.parseDouble(saved[i + 1]),
                                           Double.parseDouble(saved[i + 2])));
    final MapObject end = points.remove(points.size() - 1);
    prepare(null, end, points, Router.values()[Integer.parseInt(saved[0])]);
    runWhenBuilt(this::start);
  }

  /** Forgets the saved route. */
  public void declineSavedRoute()
  {
    nativeDeleteSavedRoute();
  }

  /**
   * Each fix builds a route that waited for the user's position, and while following a route
   * updates the cached routing info. At the route's end guidance stops and the core may mark
   * where the car was parked.
   */
  @Override
  public void onLocationUpdated(@NonNull Location location)
  {
    mLastLocation = location;
    if (mState == State.PREPARE && mBuildState == BuildState.NONE && !mTransitPlanned
        && mStartPoint == null && mEndPoint != null)
    {
      checkAndBuildRoute();
      return;
    }
    if (mState != State.NAVIGATION)
      return;
    final RoutingInfo info = nativeGetRouteFollowingInfo(location.getLatitude(), location.getLongitude());
    mCachedRoutingInfo = info;
    if (info == null || info.routingSessionState != RoutingInfo.SessionState.ROUTE_FINISHED)
      return;
    final boolean driving = isVehicleRouterType();
    cancel();
    MyDriving.parkOnRouteEnd(driving);
  }

  // Closes what the transit planner shows for the current request.
  private void dropTransitPlan()
  {
    final TransitPlanner planner = sTransitPlanner;
    if (mTransitPlanned && planner != null)
      planner.cancel();
    mTransitPlanned = false;
  }

  @Nullable
  private MapObject myPosition()
  {
    final Location l = mLastLocation;
    return l == null ? null : MapObject.createMapObject(FeatureId.EMPTY, MapObject.MY_POSITION, "", "",
                                                        l.getLatitude(), l.getLongitude());
  }

  private void notifyRouteChanged()
  {
    for (RouteChangedListener listener : mListeners)
      listener.onRouteChanged();
  }

  @NonNull
  private static RouteGeometry emptyGeometry(long revision)
  {
    return new RouteGeometry(revision, null, false, 0, 0, null);
  }

  private static native void nativeSetRoutingListener(@Nullable RoutingListener listener);

  /**
   * Builds a route through the points (lat/lon pairs: start, stops, end) for the router type's
   * ordinal. The result comes to the listener; a new request replaces one still being built.
   */
  private static native void nativeBuildRoute(@NonNull double[] latLons, int routerType);

  /** Drops the core's route and any build in progress. */
  private static native void nativeCloseRouting();

  private static native void nativeFollowRoute();

  /** The built route's points as lat/lon pairs. */
  @Nullable
  private static native double[] nativeGetRoutePoints();

  @Nullable
  private static native TransitRouteInfo nativeGetTransitRouteInfo();

  @Nullable
  private static native RoutingInfo nativeGetRouteFollowingInfo(double lat, double lon);

  @Nullable
  private static native AlprAlert nativeGetAlprAlert();

  private static native void nativeSaveRoute(@NonNull String[] route);

  @Nullable
  private static native String[] nativeGetSavedRoute();

  private static native void nativeDeleteSavedRoute();
}
