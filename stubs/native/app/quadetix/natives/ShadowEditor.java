/*
 * Stand-in for the native core's map editor (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.editor.Editor. It creates a new object of a known kind at a point,
 * takes its name and opening hours, and saving puts it into the map index of SearchData, where
 * search finds it.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.editor.Editor;

@Implements(Editor.class)
public class ShadowEditor
{
  @Implementation
  protected static boolean nativeCreateMapObjectAt(String type, double lat, double lon)
  {
    SearchData.sEditing = null;
    final boolean known = SearchData.sCategories.stream().anyMatch(c -> c[0].equals(type));
    if (!known || !(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180))
      return false;
    final SearchData.Place p = new SearchData.Place();
    p.type = type;
    p.kind = SearchData.kindName(type);
    p.name = "";
    p.address = "";
    p.lat = lat;
    p.lon = lon;
    SearchData.sEditing = p;
    return true;
  }

  @Implementation
  protected static String[] nativeGetNewCategories()
  {
    final String[] out = new String[SearchData.sCategories.size() * 2];
    for (int i = 0; i < SearchData.sCategories.size(); i++)
    {
      out[2 * i] = SearchData.sCategories.get(i)[0];
      out[2 * i + 1] = SearchData.sCategories.get(i)[1];
    }
    return out;
  }

  @Implementation
  protected static void nativeSetName(String name)
  {
    if (SearchData.sEditing != null)
      SearchData.sEditing.name = name;
  }

  @Implementation
  protected static void nativeSetOpeningHours(String openingHours)
  {
    if (SearchData.sEditing != null)
      SearchData.sEditing.hours = openingHours;
  }

  @Implementation
  protected static boolean nativeSaveEditedFeature()
  {
    final SearchData.Place p = SearchData.sEditing;
    if (p == null)
      return false;
    SearchData.sMap.add(p);
    SearchData.sEditing = null;
    return true;
  }
}
