/*
 * Stand-in state for the native core's map-screen parts (libquadetix is not in the project): the
 * system-message queue, the night dim, the map layers and the My Position marker's sleep, which
 * ShadowFramework, ShadowMyDriving, ShadowMode and ShadowMapMarker read and write. Kept with the core's writable directory: a
 * new directory (a fresh install, as in each test) starts afresh.
 */
package app.quadetix.natives;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class MapScreenState
{
  private static MapScreenState sNow;
  private static String sWritablePath;

  /** The state of the core started last. */
  static synchronized MapScreenState now()
  {
    if (sNow == null || !Objects.equals(sWritablePath, ShadowQuadeTix.sWritablePath))
    {
      sNow = new MapScreenState();
      sWritablePath = ShadowQuadeTix.sWritablePath;
    }
    return sNow;
  }

  // System messages waiting to be shown, {id, level, title, message, kind}, and the ids shown.
  final ArrayDeque<String[]> mMessages = new ArrayDeque<>();
  final Set<String> mShown = new HashSet<>();

  // Night dim: the setting, whether the screen is dimmed now, and until when a touch keeps it lit.
  boolean mNightDim;
  boolean mDimmed;
  long mLitUntil;
  boolean mElevationReadout;

  // The map layers the core keeps by their ordinal, those on.
  final Set<Integer> mLayers = new HashSet<>();

  // The marker's sleep: whether the map is shown, the last place seen and the seconds since it moved.
  boolean mVisible;
  double[] mStillAt;
  int mStillSeconds;
}
