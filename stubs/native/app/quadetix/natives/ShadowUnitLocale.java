/*
 * Stand-in for the native core's measurement units (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.settings.UnitLocale, kept in SettingsStore.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.settings.UnitLocale;

@Implements(UnitLocale.class)
public class ShadowUnitLocale
{
  @Implementation
  protected static int nativeGetUnits()
  {
    return SettingsStore.now().mUnits;
  }

  /** Metric (0) or imperial (1); anything else is refused. */
  @Implementation
  protected static void nativeSetUnits(int units)
  {
    if (units == 0 || units == 1)
      SettingsStore.now().mUnits = units;
  }
}
