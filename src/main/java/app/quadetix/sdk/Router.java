package app.quadetix.sdk;

import androidx.annotation.NonNull;

import app.quadetix.sdk.routing.RoutingController;

/**
 * The kinds of route the engine builds. The ordinal is what the native router gets.
 */
public enum Router
{
  Vehicle,
  Pedestrian,
  Bicycle,
  Transit;

  /** The router type of the current (or next) route, as the routing controller holds it. */
  @NonNull
  public static Router get()
  {
    return RoutingController.get().getRouterType();
  }
}
