/*
 * Turns flat string arrays from native code into Java value objects, and exposes the other native
 * road-warning controls as static methods. spots, routePreviewNotices and take each fetch one
 * array and slice it into fixed-width groups of four, three, or at least seven entries to build
 * Spot, Notice or Warning objects. Coordinates pass through parse, so a malformed number becomes
 * 0. A null array gives an empty result or null rather than an exception. Settings such as kind
 * toggles, snoozes, wildlife and gas modes, RV mode, vehicle height and carrier go straight to
 * native methods, and the class holds no mutable state.
 */
package app.quadetix.sdk.roadwarnings;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Java facade over the native road-warning API.
 *
 * <p>A missing or incomplete native return means there is no warning to show.
 */
public abstract class RoadWarnings
{
  /** Every road-warning kind known to the app. */
  public static final String[] ALL_KINDS = { "alpr", "speedcam", "clearance", "hazmat", "wildfire", "chains", "wildlife", "grade", "deadzone", "border", "lastgas", "airport", "weather", "road", "railroad", "school", "checkpoint" };

  /** A mapped warning spot: its kind, position and label. */
  public static final class Spot
  {
    public final String kind;
    public final double lat;
    public final double lon;
    public final String label;
    public Spot(String kind, double lat, double lon, String label)
    { this.kind = kind; this.lat = lat; this.lon = lon; this.label = label; }
  }

  /**
   * Reads the native array four entries per spot: kind, latitude, longitude, label. Integer
   * division drops an incomplete trailing group, so 10 entries give 2 spots and the last 2 entries
   * are ignored.
   */
  public static Spot[] spots()
  {
    final String[] flat = nativeGetSpots();
    if (flat == null) return new Spot[0];
    final Spot[] out = new Spot[flat.length / 4];
    for (int i = 0; i < out.length; ++i)
    {
      final int base = i * 4;
      out[i] = new Spot(flat[base], parse(flat[base + 1]), parse(flat[base + 2]),
                        flat[base + 3]);
    }
    return out;
  }

  /** Flat native rows of kind/lat/lon/label. */
  private static native String[] nativeGetSpots();

  /** Safe parse: a malformed native token becomes 0. */
  public static double parse(String value)
  {
    // Only NumberFormatException is caught; Double.parseDouble throws NullPointerException for a
    // null token, and that exception propagates to the caller.
    try { return Double.parseDouble(value); }
    catch (NumberFormatException e) { return 0; }
  }

  /** A route-preview notice (native-packed kind/text/urgent). */
  public static final class Notice
  {
    public final String kind;
    public final String text;
    public final boolean urgent;
    public Notice(String kind, String text, boolean urgent) { this.kind = kind; this.text = text; this.urgent = urgent; }
  }

  /** Notices for the route preview; empty when native returns none. */
  public static Notice[] routePreviewNotices()
  {
    final String[] flat = nativeGetRoutePreviewNotices();
    if (flat == null) return new Notice[0];
    // Three entries per notice: kind, text and urgent flag. So 7 entries give 2 notices and the
    // seventh is dropped; urgent is true only for the exact string "1".
    final Notice[] out = new Notice[flat.length / 3];
    for (int i = 0; i < out.length; ++i)
    {
      final int base = i * 3;
      out[i] = new Notice(flat[base], flat[base + 1], "1".equals(flat[base + 2]));
    }
    return out;
  }

  private static native String[] nativeGetRoutePreviewNotices();

  /** Null when native has no complete warning ready. */
  @Nullable
  public static Warning take(double currentDistanceM)
  {
    final String[] fields = nativeTakeRoadWarning(currentDistanceM);
    // Fewer than seven entries means no complete warning, since the Warning constructor reads
    // entries 0 to 6 unconditionally; entries 7 and 8 are optional.
    if (fields == null || fields.length < 7)
      return null;

    return new Warning(fields);
  }

  private static native String[] nativeTakeRoadWarning(double currentDistanceM);

  public static native boolean nativeSetKindOn(@NonNull String kind, boolean on);

  public static native boolean nativeIsKindOn(@NonNull String kind);

  public static native boolean nativeKindAllowed(@NonNull String kind);

  public static native boolean nativeSnooze(@NonNull String kind);

  public static native boolean nativeUnsnooze(@NonNull String kind);

  public static native boolean nativeHideSpot(@NonNull String kind, double lat, double lon, @NonNull String name);

  public static native boolean nativeUnhideSpot(@NonNull String kind, double lat, double lon);

  public static native long nativeSnoozedUntil(@NonNull String kind);

  public static native int nativeWildlifeLevel(int species, int scheduleMonths);

  public static native int[] nativeWildlifeSun(int positionTs);

  /** Details of a tapped wildlife zone. */
  public static final class WildlifeTap
  {
    public final String species;
    public final int severity;
    public final boolean signed;
    public final boolean mitigated;
    public final int months;
    public final int records;
    public final int[] profile;
    public final double lengthM;
    public final double lat;
    public final double lon;
    public final String[] attribution;
    public final boolean collisionData;
    public final boolean carcassRecords;
    /**
     * Only stores what it is given: profile may be null, and the attribution array is kept as the
     * same reference rather than copied.
     */
    public WildlifeTap(@NonNull String s, int sev, boolean sig, boolean m, int mo, int rec, @Nullable int[] p,
                       double len, double la, double lo, @NonNull String[] attrib,
                       boolean coll, boolean carc)
    {
      species = s; severity = sev; signed = sig; mitigated = m; months = mo; records = rec; profile = p;
      lengthM = len; lat = la; lon = lo; attribution = attrib;
      collisionData = coll; carcassRecords = carc;
    }
  }

  public static final class Warning
  {
    public final String kind;
    public final String spot;
    public final double lat;
    public final double lon;
    public final String text;
    public final String spoken;
    public final boolean sound;
    public final String action;
    public final String credit;

    /**
     * Expects at least seven entries, as take checks. The sound flag is true only for "1". action
     * and credit come from entries 7 and 8 when those exist and are non-null, otherwise the empty
     * string, so neither field is ever null.
     */
    public Warning(String[] fields)
    {
      kind = fields[0];
      spot = fields[1];
      lat = parse(fields[2]);
      lon = parse(fields[3]);
      text = fields[4];
      spoken = fields[5];
      sound = "1".equals(fields[6]);
      action = fields.length > 7 && fields[7] != null ? fields[7] : "";
      credit = fields.length > 8 && fields[8] != null ? fields[8] : "";
    }

    public boolean hasSpot()
    {
      // There is a map spot unless the spot id ends with ":none" or the latitude is within 1e-6 of
      // zero. A latitude of 0, which parse also returns for a malformed value, therefore counts as
      // no spot.
      return !spot.endsWith(":none") && Math.abs(lat) > 1e-6;
    }
  }

  /** Callbacks invoked from native code. */
  @Keep
  public interface WildlifeListener
  {
    /**
     * Parameters follow the same order as the WildlifeTap constructor, so a tap's values can be
     * passed straight into one.
     */
    @Keep
    void onWildlifeTap(String species, int severity, boolean signed, boolean mitigated,
                       int months, int records, @Nullable int[] profile,
                       double lengthM, double lat, double lon, @NonNull String[] attribution,
                       boolean collisionData, boolean carcassRecords);
    @Keep
    void onWildlifeLegend(int legendLevel);
  }

  public static native void nativeSetWildlifeListener(@Nullable WildlifeListener listener);

  public static native void nativeSetWildlifeMode(int mode);

  public static native int nativeGetWildlifeMode();

  public static native void nativeSetWildlifeLayerMode(int mode);

  public static native int nativeGetWildlifeLayerMode();

  public static native boolean nativeLastWildlifeTapMixed();

  public static native boolean nativeGetRvMode();

  public static native void nativeSetRvMode(boolean on);

  public static native void nativeSetVehicleHeightCm(int heightCm);

  public static native int nativeGetVehicleHeightCm();

  public static native void nativeSetGasLayerMode(int mode);
  public static native int nativeGetGasLayerMode();

  public static native void nativeSetGasListener(@Nullable GasListener listener);

  @Keep
  public interface GasListener
  {
    @Keep
    void onGasCard(@NonNull String card);
  }

  public static native void nativeSetCellCarrier(int carrier, boolean manual);

  public static native boolean nativeIsCellCarrierManual();

  public static native int nativeGetCellCarrier();

  public static native int nativeCurrentPreset();

  public static native void nativeApplyPreset(int preset);

  public static native void nativeNoteOtherAlertShown(double currentDistanceM);

  public static native void nativeDismissForDrive(@NonNull String kind);

  public static native int nativeCarrierFromMccMnc(@NonNull String plmn);

  @Nullable
  public static native String nativeGetSelectedAirportStatus();

  @NonNull
  public static native String[] nativeGetAttribution();
}
