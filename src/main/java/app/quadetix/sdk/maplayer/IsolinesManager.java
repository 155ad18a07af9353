package app.quadetix.sdk.maplayer;

/** The contour lines layer: the core knows when they can't be seen at the map's zoom. */
public class IsolinesManager
{
  /** Whether the hint that contours show only zoomed in is due: the layer is on while zoomed out. */
  public boolean shouldShowNotification()
  {
    return nativeShouldShowNotification();
  }

  private static native boolean nativeShouldShowNotification();
}
