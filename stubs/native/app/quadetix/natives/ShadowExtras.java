/*
 * Stand-in for the native core's extras (libquadetix is not in the project): a Robolectric shadow
 * of app.quadetix.sdk.Extras. The paywall is on and stays in force: no extras and no founder pass
 * are held, Bird Mode stays locked, and every code is refused, as the code server it would ask
 * can't be had. Nothing stored can unlock anything.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Extras;

@Implements(Extras.class)
public class ShadowExtras
{
  /** redeemCode's answer for a code that isn't valid (0 is ok, 4 already used). */
  static final int CODE_BAD = 1;

  @Implementation
  protected static boolean nativePaywallEnabled()
  {
    return true;
  }

  @Implementation
  protected static boolean nativeHasExtras()
  {
    return false;
  }

  @Implementation
  protected static boolean nativeHasFounder()
  {
    return ShadowFounder.nativeIsFounder();
  }

  /** Unlocked only while the paywall is off or extras are held. */
  @Implementation
  protected static boolean nativeBirdModeUnlocked()
  {
    return !Extras.paywallEnabled() || Extras.hasExtras();
  }

  @Implementation
  protected static long nativeCodeExpiry()
  {
    return 0;
  }

  @Implementation
  protected static int nativeRedeemCode(String code)
  {
    return CODE_BAD;
  }

  /** Reads the saved founder pass, which grants nothing here. */
  @Implementation
  protected static void nativeLoadStored()
  {
    ShadowFounder.loadPass();
  }
}
