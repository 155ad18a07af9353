/*
 * Stand-in for the native core's my-position mode (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.location.LocationState. The mode is 2 while the routing
 * stand-in follows a route, 1 while no position is known, else 3 (the position shown, not
 * followed); a pending-position request is 0 until a position is known.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.location.LocationState;

@Implements(LocationState.class)
public class ShadowLocationState
{
  private static boolean sPending;

  @Implementation
  protected static int nativeGetMode()
  {
    if (ShadowRoutingController.isFollowing())
      return 2;
    if (MwmApplication.sInstance.getLocationHelper().getSavedLocation() != null)
      return 3;
    return sPending ? 0 : 1;
  }

  @Implementation
  protected static void nativeStartPendingPositionMode()
  {
    sPending = true;
  }
}
