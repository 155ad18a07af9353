/*
 * Declares a static JNI bridge to native address-pack code. Every method is native, so the shared
 * library defining them must be loaded before any call, or the JVM throws UnsatisfiedLinkError.
 * Enabled, online and bulk state has no Java fields and is read and set only through these calls.
 */
package app.quadetix.sdk.addresses;

public abstract class AddressPacks
{
  public static native boolean nativeIsEnabled();

  public static native void nativeSetEnabled(boolean enabled);

  public static native String nativeAttributions();

  public static native String nativeSearch(String query);

  public static native String nativeHint(String query);

  public static native double nativeDistanceToRoad(double latE7, double lonE7);

  public static native boolean nativeIsTypedAddress(String street, String houseNumber, String postcode);
  public static native String nativeSearchOnlineTimed(String query, double lat, double lon, String lang, boolean compact);
  public static native String nativeBlend(String a, String b, String c);
  /**
   * Takes two name-and-coordinate triples, a first and then b. Because the types repeat, swapping
   * a value within or between the triples still compiles.
   */
  public static native boolean nativeIsSameRow(String an, double ala, double alo,
                                               String bn, double bla, double blo);

  public static native String nativeBulkStatus();

  public static native void nativePrepareBulk();

  public static native void nativeCancelBulk();

  public static native int nativeStartBulk(boolean confirmed);

  public static native boolean nativeOnlineNoticePending();

  public static native void nativeSetOnlineNoticeShown();

  public static native boolean nativeOnlineEnabled();

  /**
   * The Java signature fixes neither the length of this array nor that it is non-null, so check
   * both before indexing.
   */
  public static native double[] nativeOnlineArea();

  public static native boolean nativeOnlineAutoPaused();

  public static native void nativeSetOnlineEnabled(boolean enabled);

  public static native boolean nativeOnlineMaySend(String query);

  public static native String nativeUsage();

  public static native String nativeSendFix(String typed, boolean hasStreet, String details,
                                            double latE7, double lonE7, String clientId,
                                            boolean permissionGranted,
                                            double zoomHint, double confidence);
}
