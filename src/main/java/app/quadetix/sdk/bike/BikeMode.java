/*
 * Exposes bike-mode settings and ride data as static Java calls. Each public method passes its
 * arguments unchanged to a private native counterpart and returns that result as is, so all state
 * lives on the native side and no Java field holds a copy. Declaring the class abstract keeps it
 * from being instantiated directly.
 */
package app.quadetix.sdk.bike;

public abstract class BikeMode
{
  public static boolean isOn() { return nativeIsOn(); }
  /**
   * The persist flag goes to the native setter along with the on state, and the Java side keeps
   * neither value.
   */
  public static void setOn(boolean on, boolean persist) { nativeSetOn(on, persist); }
  public static int getQuietness() { return nativeGetQuietness(); }
  /**
   * Any int is passed through, since this wrapper enforces no range on quietness.
   */
  public static void setQuietness(int q) { nativeSetQuietness(q); }
  public static boolean getAvoidClimbs() { return nativeGetAvoidClimbs(); }
  public static void setAvoidClimbs(boolean v) { nativeSetAvoidClimbs(v); }
  public static boolean getWind() { return nativeGetWind(); }
  public static void setWind(boolean v) { nativeSetWind(v); }
  public static boolean getBeforeDark() { return nativeGetBeforeDark(); }
  public static void setBeforeDark(boolean v) { nativeSetBeforeDark(v); }

  /**
   * These are read-only queries: one int and three Strings, all produced natively and returned
   * here without parsing or validation.
   */
  public static int firstFixWaitS() { return nativeFirstFixWaitS(); }
  public static String ridePlanJson() { return nativeRidePlanJson(); }
  public static String rideChipsJson() { return nativeRideChipsJson(); }
  public static String rideWindJson() { return nativeRideWindJson(); }

  /**
   * Returns the array exactly as the native side builds it.
   */
  public static String[] riderPhrases() { return nativeRiderPhrases(); }

  private static native boolean nativeIsOn();
  private static native void nativeSetOn(boolean on, boolean persist);
  private static native int nativeGetQuietness();
  private static native void nativeSetQuietness(int q);
  private static native boolean nativeGetAvoidClimbs();
  private static native void nativeSetAvoidClimbs(boolean v);
  private static native boolean nativeGetWind();
  private static native void nativeSetWind(boolean v);
  private static native boolean nativeGetBeforeDark();
  private static native void nativeSetBeforeDark(boolean v);

  private static native int nativeFirstFixWaitS();
  private static native String nativeRidePlanJson();
  private static native String nativeRideChipsJson();
  private static native String nativeRideWindJson();
  private static native String[] nativeRiderPhrases();
}
