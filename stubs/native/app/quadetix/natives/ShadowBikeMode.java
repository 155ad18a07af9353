/*
 * Stand-in for the native core's bike routing and ride settings (libquadetix is not in the
 * project): a Robolectric shadow of app.quadetix.sdk.bike.BikeMode, kept in SettingsStore.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.bike.BikeMode;

@Implements(BikeMode.class)
public class ShadowBikeMode
{
  // Settings: bike mode and the bike settings page.
  @Implementation
  protected static boolean nativeIsOn()
  {
    return SettingsStore.now().mBikeOn;
  }

  @Implementation
  protected static void nativeSetOn(boolean on, boolean persist)
  {
    SettingsStore.now().mBikeOn = on;
  }

  /** 0 fastest, 1 balanced, 2 quietest; other values are kept in that range. */
  @Implementation
  protected static int nativeGetQuietness()
  {
    return SettingsStore.now().mQuietness;
  }

  @Implementation
  protected static void nativeSetQuietness(int q)
  {
    SettingsStore.now().mQuietness = Math.max(0, Math.min(2, q));
  }

  @Implementation
  protected static boolean nativeGetAvoidClimbs()
  {
    return SettingsStore.now().mAvoidClimbs;
  }

  @Implementation
  protected static void nativeSetAvoidClimbs(boolean v)
  {
    SettingsStore.now().mAvoidClimbs = v;
  }

  @Implementation
  protected static boolean nativeGetWind()
  {
    return SettingsStore.now().mWind;
  }

  @Implementation
  protected static void nativeSetWind(boolean v)
  {
    SettingsStore.now().mWind = v;
  }

  @Implementation
  protected static boolean nativeGetBeforeDark()
  {
    return SettingsStore.now().mBeforeDark;
  }

  @Implementation
  protected static void nativeSetBeforeDark(boolean v)
  {
    SettingsStore.now().mBeforeDark = v;
  }
}
