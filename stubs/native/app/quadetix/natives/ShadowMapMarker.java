/*
 * Stand-in for the native core's My Position marker (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.MapMarker. Each area keeps its natives in its own block.
 */
package app.quadetix.natives;

import android.content.res.Resources;
import android.location.Location;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.MwmApplication;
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

  // Map screen: the marker falls asleep once the map has been shown SLEEP_AFTER_S seconds in a
  // row without the user's position moving MOVE_M metres.
  static final int SLEEP_AFTER_S = 60;
  static final double MOVE_M = 25;

  @Implementation
  protected static void nativeAppVisible(boolean visible)
  {
    final MapScreenState state = MapScreenState.now();
    state.mVisible = visible;
    state.mStillSeconds = 0;
  }

  /** One second of the map shown: true while the marker sleeps. */
  @Implementation
  protected static boolean nativeSleepTick(boolean reduceMotion)
  {
    final MapScreenState state = MapScreenState.now();
    if (!state.mVisible)
      return false;
    final Location me = MwmApplication.sInstance.getLocationHelper().getSavedLocation();
    final double[] here = me == null ? null : new double[] {me.getLatitude(), me.getLongitude()};
    final float[] moved = new float[1];
    if (here != null && state.mStillAt != null)
      Location.distanceBetween(state.mStillAt[0], state.mStillAt[1], here[0], here[1], moved);
    if (here != null && (state.mStillAt == null || moved[0] >= MOVE_M))
    {
      state.mStillAt = here;
      state.mStillSeconds = 0;
      return false;
    }
    return ++state.mStillSeconds >= SLEEP_AFTER_S;
  }

  /** Where a point is on the screen: Web Mercator around the viewport's centre, at its zoom. */
  @Implementation
  protected static double[] nativeMapPixel(double lat, double lon)
  {
    final DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
    final double world = 256 * Math.pow(2, ShadowFramework.sViewZoom) * screen.density;
    return new double[] {
        screen.widthPixels / 2.0 + (x(lon) - x(ShadowFramework.sViewLon)) * world,
        screen.heightPixels / 2.0 + (y(lat) - y(ShadowFramework.sViewLat)) * world};
  }

  private static double x(double lon)
  {
    return (lon + 180) / 360;
  }

  private static double y(double lat)
  {
    final double s = Math.sin(Math.toRadians(lat));
    return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
  }
}
