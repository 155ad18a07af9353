/*
 * Stand-in for the native core's contour lines layer (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.maplayer.IsolinesManager. Contours can't be seen zoomed
 * out past 10, where the core asks for a hint while the layer is on.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.maplayer.IsolinesManager;
import app.quadetix.sdk.maplayer.Mode;

@Implements(IsolinesManager.class)
public class ShadowIsolinesManager
{
  @Implementation
  protected static boolean nativeShouldShowNotification()
  {
    return ShadowMode.nativeIsEnabled(Mode.ISOLINES.ordinal()) && ShadowFramework.sViewZoom <= 10;
  }
}
