/*
 * Stand-in for the native core's OpenStreetMap sign-in (libquadetix and the OSM sign-in service are
 * not in the project): a Robolectric shadow of app.quadetix.sdk.editor.OsmOAuth. Nobody can sign
 * in, so nobody is signed in.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.editor.OsmOAuth;

@Implements(OsmOAuth.class)
public class ShadowOsmOAuth
{
  @Implementation
  protected static boolean nativeIsAuthorized()
  {
    return false;
  }

  @Implementation
  protected static String nativeGetUsername()
  {
    return null;
  }
}
