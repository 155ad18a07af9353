/*
 * Stand-in for the native core's start (libquadetix is not in the project): a Robolectric shadow
 * of app.quadetix.sdk.QuadeTix that loads no library and records the paths the platform is given.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.QuadeTix;

@Implements(QuadeTix.class)
public class ShadowQuadeTix
{
  /** The writable directory the core was given, where the stand-ins keep their files. */
  public static String sWritablePath;

  @Implementation
  protected static void loadNativeLibrary() {}

  @Implementation
  protected static void nativeInitPlatform(String apkPath, String writablePath, String privatePath,
                                           String tmpPath, String versionName)
  {
    sWritablePath = writablePath;
    // A new core is a new install: its Keystore starts empty.
    StandInKeyStore.install();
  }

  @Implementation
  protected static boolean nativeInitFramework()
  {
    return true;
  }
}
