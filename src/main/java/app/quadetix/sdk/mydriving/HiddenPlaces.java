/*
 * Declares only static native methods for hiding and unhiding brands, and places identified by
 * name, coordinates and kind, plus listing both sets; the Java side keeps no state and forwards
 * every call.
 */
package app.quadetix.sdk.mydriving;

/**
 * Thin JNI bridge to the native hidden brands and places.
 */
public abstract class HiddenPlaces
{
  public static native void nativeInit(String dataDir);
  public static native boolean nativeHideBrand(String brand);
  public static native boolean nativeUnhideBrand(String brand);
  public static native String[] nativeGetBrands();
  public static native boolean nativeHidePlace(String name, double lat, double lon, String kind);
  public static native boolean nativeUnhidePlace(String name, double lat, double lon, String kind);
  public static native String[] nativeGetPlaces();
}
