package app.quadetix.sdk.location;

/**
 * The core's my-position mode: 1 while it waits for a first position (the pending mode can start
 * from there), 2 while it follows the position along a route.
 */
public abstract class LocationState
{
  public static int getMode()
  {
    return nativeGetMode();
  }

  private static native int nativeGetMode();

  public static native void nativeStartPendingPositionMode();
}
