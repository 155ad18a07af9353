/*
 * Declares a bridge to native code for fuel-price lookups, price reports and confirmations, and
 * arrival tracking; every method is a static native call. Calls return strings, doubles or
 * booleans directly, while the registered Listener receives events as strings.
 */
package app.quadetix.sdk.gas;

import androidx.annotation.Keep;

/**
 * Abstract and made only of static members, so it is never instantiated and holds no Java-side
 * state.
 */
public abstract class GasPrices
{
  public interface Listener
  {
    @Keep void onGasEvent(String jsonEvent);
  }

  public static native void nativeSetListener(Listener l);
  public static native String nativeStationKey(double lat, double lon);
  public static native void nativeRequestPrices(String[] keys);
  public static native String nativeStationPrice(String key, String fuelType);
  public static native String nativeAverageLine(double lat, double lon, String fuelType);
  public static native double nativeEstimate(double lat, double lon, String fuelType);
  public static native boolean nativeIsCadPerLitre(double lat, double lon);
  public static native String nativePriceEntry(String osmJson, boolean kwhOverride,
                                               boolean currencyOverride);

  public static native String nativeGetSelectedStation();
  public static native String nativeReport(double lat, double lon, String fuelType,
                                           String priceVal, String osmId);
  public static native void nativeConfirm(String osmId, String fuelType, double distM);

  public static native void nativeArrivalInput(long currentTag, boolean started);
  public static native String nativeArrivalFix(long currentTag, double lat, double lon,
                                               boolean active, double speedMps);
  public static native void nativeArrivalClose();
  public static native boolean nativeIsArrivalPromptOn();
  public static native void nativeSetArrivalPromptOn(boolean on);
}
