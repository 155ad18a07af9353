/*
 * Forwards each static call to a matching native method. Java adds no caching, checks or
 * conversion, so results and side effects come from the native layer.
 */
package app.quadetix.sdk;

import androidx.annotation.NonNull;

// Thin wrappers over the native extras and code-redemption state.
public abstract class Extras
{
  public static boolean paywallEnabled()
  {
    return nativePaywallEnabled();
  }

  public static boolean hasExtras()
  {
    return nativeHasExtras();
  }

  public static boolean hasFounder()
  {
    return nativeHasFounder();
  }

  public static boolean birdModeUnlocked()
  {
    return nativeBirdModeUnlocked();
  }

  /**
   * The meaning of the returned int is defined natively.
   */
  public static int redeemCode(@NonNull String code)
  {
    return nativeRedeemCode(code);
  }

  /**
   * The unit and meaning of the returned value are set natively.
   */
  public static long codeExpiry()
  {
    return nativeCodeExpiry();
  }

  public static void loadStored()
  {
    nativeLoadStored();
  }

  private static native boolean nativePaywallEnabled();
  private static native boolean nativeHasExtras();
  private static native boolean nativeHasFounder();
  private static native boolean nativeBirdModeUnlocked();
  private static native long nativeCodeExpiry();
  private static native int nativeRedeemCode(String code);
  private static native void nativeLoadStored();
}
