package app.quadetix.sdk.routing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.util.Distance;

/**
 * Where the user is on the route being followed, as the core reports it for a fix: distances
 * and times left, the next maneuver and the streets around it. The core builds it through the
 * constructor, passing each direction and the session state as its ordinal.
 */
public class RoutingInfo
{
  /** The next maneuver for a vehicle. */
  public enum CarDirection
  {
    NO_TURN,
    GO_STRAIGHT,
    TURN_RIGHT,
    TURN_SHARP_RIGHT,
    TURN_SLIGHT_RIGHT,
    TURN_LEFT,
    TURN_SHARP_LEFT,
    TURN_SLIGHT_LEFT,
    U_TURN_LEFT,
    U_TURN_RIGHT,
    ENTER_ROUND_ABOUT,
    LEAVE_ROUND_ABOUT,
    STAY_ON_ROUND_ABOUT,
    EXIT_HIGHWAY_TO_LEFT,
    EXIT_HIGHWAY_TO_RIGHT,
    REACHED_YOUR_DESTINATION
  }

  /** The next maneuver on foot. */
  public enum PedestrianTurnDirection
  {
    NO_TURN,
    GO_STRAIGHT,
    TURN_RIGHT,
    TURN_LEFT,
    REACHED_YOUR_DESTINATION
  }

  /** The state of the route-following session. */
  public enum SessionState
  {
    NO_VALID_ROUTE,
    ROUTE_NOT_STARTED,
    ON_ROUTE,
    ROUTE_NEED_REBUILD,
    ROUTE_FINISHED
  }

  @NonNull
  public final Distance distToTarget;
  @NonNull
  public final Distance distToTurn;
  @NonNull
  public final Distance distToNextStop;
  @Nullable
  public final String currentStreet;
  @Nullable
  public final String nextStreet;
  /** The next maneuver's road: its name, its ref, the junction's ref (exit number). */
  @Nullable
  public final String nextName;
  @Nullable
  public final String nextRef;
  @Nullable
  public final String nextJunctionRef;
  /** Signposted destinations of the next maneuver, ';'-separated, and their ref. */
  @Nullable
  public final String nextDestination;
  @Nullable
  public final String nextDestinationRef;
  /** True when the next maneuver leads onto a link road (a ramp). */
  public final boolean nextIsLink;
  public final double completionPercent;
  public final int totalTimeInSeconds;
  public final int timeToNextStop;
  /** The roundabout exit to take; 0 when none. */
  public final int exitNum;
  @NonNull
  public final CarDirection carDirection;
  @NonNull
  public final PedestrianTurnDirection pedestrianTurnDirection;
  @NonNull
  public final SessionState routingSessionState;

  public RoutingInfo(@NonNull Distance distToTarget, @NonNull Distance distToTurn,
                     @NonNull Distance distToNextStop, @Nullable String currentStreet,
                     @Nullable String nextStreet, @Nullable String nextName, @Nullable String nextRef,
                     @Nullable String nextJunctionRef, @Nullable String nextDestination,
                     @Nullable String nextDestinationRef, boolean nextIsLink,
                     double completionPercent, int totalTimeInSeconds, int timeToNextStop,
                     int exitNum, int carDirection, int pedestrianTurnDirection,
                     int routingSessionState)
  {
    this.distToTarget = distToTarget;
    this.distToTurn = distToTurn;
    this.distToNextStop = distToNextStop;
    this.currentStreet = currentStreet;
    this.nextStreet = nextStreet;
    this.nextName = nextName;
    this.nextRef = nextRef;
    this.nextJunctionRef = nextJunctionRef;
    this.nextDestination = nextDestination;
    this.nextDestinationRef = nextDestinationRef;
    this.nextIsLink = nextIsLink;
    this.completionPercent = completionPercent;
    this.totalTimeInSeconds = totalTimeInSeconds;
    this.timeToNextStop = timeToNextStop;
    this.exitNum = exitNum;
    this.carDirection = CarDirection.values()[carDirection];
    this.pedestrianTurnDirection = PedestrianTurnDirection.values()[pedestrianTurnDirection];
    this.routingSessionState = SessionState.values()[routingSessionState];
  }
}
