/*
 * Declares bird-mode entry points directly as public native methods, so callers reach the native
 * layer with no Java wrapper, validation or state in between.
 */
package app.quadetix.sdk.birdmode;

public abstract class BirdMode
{
  public static native boolean nativeIsEnabled();
  public static native void nativeSetEnabled(boolean enabled);
  public static native boolean nativeGetSpeakFacts();
  public static native void nativeSetSpeakFacts(boolean enabled);
  public static native String[] nativeCredits();
  public static native String[] nativeCams();
  public static native boolean nativeLoadPack(String path);
  public static native boolean nativeIsPackLoaded();
  public static native String nativeGooseFact(long n);
  public static native String nativeGooseCallPath();
  public static native void nativeResetTrip();
  /**
   * Takes a caller-supplied time value and a stopped flag, and returns a String array built
   * natively.
   */
  public static native String[] nativeTick(long nowMs, boolean vesselStopped);

  /**
   * Both calls take raw byte arrays, and the Java layer adds no checks before either one.
   */
  public static native String nativeCheckManifest(byte[] manifestJson, byte[] sig);
  public static native String nativeInstallPack(String id, byte[] packBytes,
                                                byte[] packSig, String destPath);
}
