package app.quadetix.sdk.editor;

import androidx.annotation.Nullable;

/**
 * The user's OpenStreetMap sign-in, which the core's editor keeps.
 */
public final class OsmOAuth
{
  private OsmOAuth() {}

  public static boolean isAuthorized()
  {
    return nativeIsAuthorized();
  }

  /** The signed-in user's OSM name, or null when nobody is signed in. */
  @Nullable
  public static String getUsername()
  {
    return nativeGetUsername();
  }

  private static native boolean nativeIsAuthorized();

  @Nullable
  private static native String nativeGetUsername();
}
