/*
 * Stand-in for the native core's My Position marker (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.MapMarker. Each area keeps its natives in its own block.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Extras;
import app.quadetix.sdk.MapMarker;

@Implements(MapMarker.class)
public class ShadowMapMarker
{
  // Settings: the marker variant (SettingsStore). The first FREE_MARKERS are free; the others
  // need the extras or a founder pass, which the core decides.
  static final int FREE_MARKERS = 4;

  @Implementation
  protected static int nativeGet()
  {
    return SettingsStore.now().mMarker;
  }

  /** Draws the asked variant when it is unlocked; a current variant that got locked falls back to 0. */
  @Implementation
  protected static int nativeSet(int index)
  {
    final SettingsStore s = SettingsStore.now();
    if (nativeUnlocked(index))
      s.mMarker = index;
    else if (!nativeUnlocked(s.mMarker))
      s.mMarker = 0;
    return s.mMarker;
  }

  @Implementation
  protected static boolean nativeUnlocked(int index)
  {
    if (index < 0 || index >= MapMarker.PREVIEW_ASSETS.length)
      return false;
    return index < FREE_MARKERS || Extras.hasExtras() || Extras.hasFounder();
  }
}
