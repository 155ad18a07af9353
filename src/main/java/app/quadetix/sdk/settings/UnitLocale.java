package app.quadetix.sdk.settings;

import java.util.Locale;

/**
 * The measurement units the core shows distances in: -1 not chosen yet, 0 metric, 1 imperial
 * (miles and feet). The core keeps the choice.
 */
public abstract class UnitLocale
{
  private static final int UNITS_METRIC = 0;
  private static final int UNITS_IMPERIAL = 1;

  public static int getUnits()
  {
    return nativeGetUnits();
  }

  public static void setUnits(int units)
  {
    nativeSetUnits(units);
  }

  /** Chooses the units of the phone's region: imperial where road distances are in miles. */
  public static void initializeCurrentUnits()
  {
    final String country = Locale.getDefault().getCountry();
    final boolean imperial = country.equals("US") || country.equals("GB") || country.equals("LR")
                             || country.equals("MM");
    setUnits(imperial ? UNITS_IMPERIAL : UNITS_METRIC);
  }

  private static native int nativeGetUnits();

  private static native void nativeSetUnits(int units);
}
