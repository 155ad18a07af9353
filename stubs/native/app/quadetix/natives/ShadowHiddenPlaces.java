/*
 * Stand-in for the native core's hidden brands and places (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.mydriving.HiddenPlaces. Callers pass (key, lat, lon,
 * display name) for a place. The file that nativeInit names keeps a line per hidden entry:
 * "brand<TAB>name" or "place<TAB>key<TAB>lat<TAB>lon<TAB>name".
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.mydriving.HiddenPlaces;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(HiddenPlaces.class)
public class ShadowHiddenPlaces
{
  private static File sFile;

  @Implementation
  protected static void nativeInit(String dataDir)
  {
    sFile = new File(dataDir);
  }

  @Implementation
  protected static boolean nativeHideBrand(String brand) throws IOException
  {
    return brand != null && !brand.isEmpty() && change("brand\t" + clean(brand), true);
  }

  @Implementation
  protected static boolean nativeUnhideBrand(String brand) throws IOException
  {
    return change("brand\t" + clean(brand), false);
  }

  @Implementation
  protected static String[] nativeGetBrands() throws IOException
  {
    final List<String> out = new ArrayList<>();
    for (String line : lines())
      if (line.startsWith("brand\t"))
        out.add(line.substring(6));
    return out.toArray(new String[0]);
  }

  @Implementation
  protected static boolean nativeHidePlace(String key, double lat, double lon, String name) throws IOException
  {
    return change(place(key, lat, lon, name), true);
  }

  @Implementation
  protected static boolean nativeUnhidePlace(String key, double lat, double lon, String name) throws IOException
  {
    return change(place(key, lat, lon, name), false);
  }

  /** Flat [key, lat, lon, name] quads, oldest first. */
  @Implementation
  protected static String[] nativeGetPlaces() throws IOException
  {
    final List<String> out = new ArrayList<>();
    for (String line : lines())
      if (line.startsWith("place\t"))
        out.addAll(Arrays.asList(line.split("\t", 5)).subList(1, 5));
    return out.toArray(new String[0]);
  }

  /** Whether a place (by key) or its brand is hidden, for the stand-ins that list places. */
  public static boolean isHidden(String key, String brand) throws IOException
  {
    for (String line : lines())
      if (line.equals("brand\t" + clean(brand)) || line.startsWith("place\t" + clean(key) + "\t"))
        return true;
    return false;
  }

  private static String place(String key, double lat, double lon, String name)
  {
    return "place\t" + clean(key) + "\t" + lat + "\t" + lon + "\t" + clean(name);
  }

  private static String clean(String s)
  {
    return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ');
  }

  /** Adds or drops the line; true when the file changed. */
  private static boolean change(String line, boolean add) throws IOException
  {
    final List<String> lines = lines();
    if (lines.contains(line) == add)
      return false;
    if (add)
      lines.add(line);
    else
      lines.remove(line);
    Files.write(sFile.toPath(), lines, StandardCharsets.UTF_8);
    return true;
  }

  private static List<String> lines() throws IOException
  {
    return sFile != null && sFile.exists() ? new ArrayList<>(Files.readAllLines(sFile.toPath(), StandardCharsets.UTF_8))
                                           : new ArrayList<>();
  }
}
