/*
 * Stand-in for the native core's address packs (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.addresses.AddressPacks. Each area keeps its natives in its own block.
 */
package app.quadetix.natives;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.addresses.AddressPacks;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

@Implements(AddressPacks.class)
public class ShadowAddressPacks
{
  // About screen: the attributions of the packs installed on this phone.
  /** Installed packs by id, each with its attribution line, in install order. */
  static final Map<String, String> sInstalled = new LinkedHashMap<>();

  /** A JSON array of the installed packs' attributions, each once. */
  @Implementation
  protected static String nativeAttributions()
  {
    return new JSONArray(new LinkedHashSet<>(sInstalled.values())).toString();
  }
}
