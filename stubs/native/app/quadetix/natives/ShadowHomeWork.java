/*
 * Stand-in for the native core's home/work places (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.mydriving.HomeWork. Slot 0 is home, 1 work; each set slot
 * is a line "slot<TAB>lat<TAB>lon<TAB>title" of the file that nativeInit names.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.mydriving.HomeWork;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Implements(HomeWork.class)
public class ShadowHomeWork
{
  private static File sFile;

  @Implementation
  protected static void nativeInit(String dataDir)
  {
    sFile = new File(dataDir);
  }

  /** Keeps the point; a point off the globe is refused. */
  @Implementation
  protected static boolean nativeSet(int kind, double lat, double lon, String title) throws IOException
  {
    if ((kind != 0 && kind != 1) || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180))
      return false;
    final List<String> lines = others(kind);
    lines.add(kind + "\t" + lat + "\t" + lon + "\t" + (title == null ? "" : title.replace('\t', ' ').replace('\n', ' ')));
    Files.write(sFile.toPath(), lines, StandardCharsets.UTF_8);
    return true;
  }

  @Implementation
  protected static boolean nativeRemove(int kind) throws IOException
  {
    if (find(kind) == null)
      return false;
    Files.write(sFile.toPath(), others(kind), StandardCharsets.UTF_8);
    return true;
  }

  @Implementation
  protected static double[] nativeGetPoint(int kind) throws IOException
  {
    final String[] f = find(kind);
    return f == null ? null : new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])};
  }

  @Implementation
  protected static String nativeGetTitle(int kind) throws IOException
  {
    final String[] f = find(kind);
    return f == null ? null : f[3];
  }

  private static List<String> lines() throws IOException
  {
    return sFile != null && sFile.exists() ? Files.readAllLines(sFile.toPath(), StandardCharsets.UTF_8)
                                           : new ArrayList<>();
  }

  private static String[] find(int kind) throws IOException
  {
    for (String line : lines())
      if (line.startsWith(kind + "\t"))
        return line.split("\t", 4);
    return null;
  }

  private static List<String> others(int kind) throws IOException
  {
    final List<String> out = new ArrayList<>(lines());
    out.removeIf(line -> line.startsWith(kind + "\t"));
    return out;
  }
}
