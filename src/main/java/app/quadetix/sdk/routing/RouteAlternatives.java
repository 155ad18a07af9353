/*
 * Parses flat string arrays from native code into route alternatives, faster-route offers and
 * closure cards, and forwards route requests, selection and trip-brief queries to native methods.
 * get and rows share the Alternative constructor, stepping through their arrays six entries at a
 * time for plain alternatives and twenty-two for row records. takeFasterOffer and takeClosure wrap
 * one native array and return null when there is none.
 */
package app.quadetix.sdk.routing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Java facade over the native route-alternatives API.
 */
public abstract class RouteAlternatives
{
  /**
   * One alternative route. Row records (from {@link #rows()}) carry all
   * fields; plain alternatives (from {@link #get()}) only the first five plus
   * the generation, the rest take defaults.
   */
  public static final class Alternative
  {
    public final int index;
    public final String label;
    public final double etaSec;
    public final double deltaSec;
    public final String detail;
    public final double distM;
    public final int motorwayPct;    // -1 when not a row record
    public final String tag;
    public final String rowTitle;
    public final String countsText;
    public final int roadWork;
    public final int closuresAvoided;
    public final int closuresOn;
    public final int wildlife;
    public final int plateReaders;
    public final int weather;
    public final boolean onMap;
    public final boolean isCurrent;
    public final boolean fastest;
    public final boolean shortest;
    public final boolean interstate;
    public final long generation;
    /**
     * offset is where this record starts in the shared array, and rowRecord chooses the layout.
     * Plain records read entries offset to offset+4, then generation from offset+5; row records
     * use 22 entries with generation at offset+21. For plain records distM is 0, onMap true, the
     * other flags false, motorwayPct, roadWork, wildlife, plateReaders and weather -1, and closure
     * counts 0. Malformed or null numeric text makes parseInt or parseDouble throw.
     */
    public Alternative(String[] fields, int offset, boolean rowRecord)
    {
      this.index = Integer.parseInt(fields[offset]);
      this.label = fields[offset + 1];
      this.etaSec = Double.parseDouble(fields[offset + 2]);
      this.deltaSec = Double.parseDouble(fields[offset + 3]);
      this.detail = fields[offset + 4];
      this.distM = rowRecord ? Double.parseDouble(fields[offset + 5]) : 0;
      this.isCurrent = rowRecord && "1".equals(fields[offset + 6]);
      // onMap defaults to true for plain alternatives, because the condition short-circuits before
      // reading entry 7.
      this.onMap = !rowRecord || "1".equals(fields[offset + 7]);
      this.fastest = rowRecord && "1".equals(fields[offset + 8]);
      this.shortest = rowRecord && "1".equals(fields[offset + 9]);
      this.interstate = rowRecord && "1".equals(fields[offset + 10]);
      this.motorwayPct = rowRecord ? Integer.parseInt(fields[offset + 11]) : -1;
      this.tag = rowRecord ? fields[offset + 12] : "";
      this.rowTitle = rowRecord ? fields[offset + 13] : "";
      this.countsText = rowRecord ? fields[offset + 14] : "";
      this.roadWork = rowRecord ? Integer.parseInt(fields[offset + 15]) : -1;
      this.closuresAvoided = rowRecord ? Integer.parseInt(fields[offset + 16]) : 0;
      this.closuresOn = rowRecord ? Integer.parseInt(fields[offset + 17]) : 0;
      this.wildlife = rowRecord ? Integer.parseInt(fields[offset + 18]) : -1;
      this.plateReaders = rowRecord ? Integer.parseInt(fields[offset + 19]) : -1;
      this.weather = rowRecord ? Integer.parseInt(fields[offset + 20]) : -1;
      this.generation = Long.parseLong(fields[offset + (rowRecord ? 21 : 5)]);
    }
  }

  public static List<Alternative> get()
  {
    final String[] flat = nativeGetAlternatives();
    final List<Alternative> out = new ArrayList<>();
    if (flat == null)
      return out;
    // A record starts only when its sixth entry exists, so a 13-entry array gives records at
    // offsets 0 and 6 and the last entry is ignored.
    for (int offset = 0; offset + 5 < flat.length; offset += 6)
      out.add(new Alternative(flat, offset, false));
    return out;
  }

  public static List<Alternative> rows()
  {
    final String[] flat = nativeGetRows();
    final List<Alternative> out = new ArrayList<>();
    if (flat == null)
      return out;
    // A 50-entry array yields records at offsets 0 and 22; entries 44 to 49 are dropped because
    // 44+21 is not below 50.
    for (int offset = 0; offset + 21 < flat.length; offset += 22)
      out.add(new Alternative(flat, offset, true));
    return out;
  }

  /**
   * An offer of a faster alternative route; optional trailing fields default
   * to 0 readers and generation -1.
   */
  public static final class FasterOffer
  {
    public final long generation;
    public final int index;
    public final int savedMin;
    @NonNull
    public final String via;
    public final int moreReaders;
    /**
     * Needs at least three entries: index, saved minutes and via text. Entries 3 and 4 are read
     * only when present, so a three-entry offer has 0 readers and generation -1.
     */
    public FasterOffer(String[] f)
    {
      this.index = Integer.parseInt(f[0]);
      this.savedMin = Integer.parseInt(f[1]);
      this.via = f[2];
      this.moreReaders = f.length > 3 ? Integer.parseInt(f[3]) : 0;
      this.generation = f.length > 4 ? Long.parseLong(f[4]) : -1L;
    }
  }

  @Nullable
  public static FasterOffer takeFasterOffer()
  {
    final String[] f = nativeTakeFasterOffer();
    return f == null ? null : new FasterOffer(f);
  }

  public static native int nativeGetAvoidedReaders();

  @NonNull
  public static native String[] nativeTripBrief();

  public static native boolean nativeTripBriefFuelPending();

  /** A closure card for the current route. */
  public static final class Closure
  {
    public final String text;
    public final String spoken;
    public final boolean sound;
    public final boolean canKeep;
    public final int deltaMin;
    public Closure(String[] f)
    {
      this.text = f[0];
      this.spoken = f[1];
      this.sound = "1".equals(f[2]);
      this.canKeep = "1".equals(f[3]);
      this.deltaMin = Integer.parseInt(f[4]);
    }
  }

  @Nullable
  public static Closure takeClosure()
  {
    final String[] f = nativeTakeClosureCard();
    // Fewer than five entries means no card; sound and canKeep are true only for "1".
    return (f == null || f.length < 5) ? null : new Closure(f);
  }

  public static native void nativeClear();

  public static native void nativeRequest();

  public static native void nativeShowOverviewWithAlternatives();

  public static native void nativeKeepRoute();

  public static native boolean nativeSelect(int index, long generation);

  @NonNull
  private static native String[] nativeGetRows();

  @Nullable
  private static native String[] nativeGetAlternatives();

  @Nullable
  private static native String[] nativeTakeFasterOffer();

  @Nullable
  private static native String[] nativeTakeClosureCard();
}
