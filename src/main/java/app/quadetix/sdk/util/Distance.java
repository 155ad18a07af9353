package app.quadetix.sdk.util;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A distance as the core formats it for the user: the number in the chosen unit, its text, and
 * the unit. A negative distance stands for none.
 */
public class Distance
{
  /** The units by the index the core gives. */
  public enum Units
  {
    Meters("m"),
    Kilometers("km"),
    Feet("ft"),
    Miles("mi");

    private final String mSymbol;

    Units(String symbol)
    {
      mSymbol = symbol;
    }
  }

  public final double mDistance;
  @NonNull
  public final String mDistanceStr;
  @NonNull
  public final Units mUnits;

  public Distance(double distance, @NonNull String distanceStr, byte unitsIndex)
  {
    mDistance = distance;
    mDistanceStr = distanceStr;
    mUnits = Units.values()[unitsIndex];
  }

  /** The text with its unit, e.g. "1.2 km"; "" for no distance. */
  @NonNull
  public String toString(@NonNull Context context)
  {
    if (mDistance < 0)
      return "";
    return mDistanceStr + "\u00a0" + mUnits.mSymbol;
  }
}
