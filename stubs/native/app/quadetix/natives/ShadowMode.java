/*
 * Stand-in for the native core's map layers (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.maplayer.Mode. The layers the core keeps by their ordinal are on or
 * off per run of the core (MapScreenState).
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.maplayer.Mode;

@Implements(Mode.class)
public class ShadowMode
{
  @Implementation
  protected static boolean nativeIsEnabled(int mode)
  {
    return MapScreenState.now().mLayers.contains(mode);
  }

  @Implementation
  protected static void nativeSetEnabled(int mode, boolean enabled)
  {
    if (enabled)
      MapScreenState.now().mLayers.add(mode);
    else
      MapScreenState.now().mLayers.remove(mode);
  }
}
