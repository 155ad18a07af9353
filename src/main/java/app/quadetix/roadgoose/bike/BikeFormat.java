package app.quadetix.roadgoose.bike;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Ride numbers as the ride tiles show them, in metric or imperial units. */
public abstract class BikeFormat
{
  private static final double METRES_PER_MILE = 1609.344;
  private static final double FEET_PER_METRE = 3.28084;

  /** A stretch of the ride with one wind: kind 1 headwind, 2 tailwind, else light. */
  public static final class Wind
  {
    public final int kind;
    public final double mps;
    public final double fromM;
    public final double toM;

    public Wind(int kind, double mps, double fromM, double toM)
    {
      this.kind = kind;
      this.mps = mps;
      this.fromM = fromM;
      this.toM = toM;
    }
  }

  /**
   * How the wind tile words the ride: the main wind from a point on (FROM), for the first stretch
   * then another (FIRST), light all along (CALM), one wind the whole way (WHOLE).
   */
  public enum WindLine
  {
    FROM,
    FIRST,
    CALM,
    WHOLE
  }

  /**
   * How the ride splits between paths and roads: 0 all on paths, 1 mostly paths, 2 mostly roads,
   * -1 nothing to tell (no length, or all on roads).
   */
  public static int roadShare(double pathsM, double roadsM)
  {
    if (!(pathsM > 0))
      return -1;
    if (!(roadsM > 0))
      return 0;
    return pathsM >= roadsM ? 1 : 2;
  }

  /** "850 m", "4.2 km", "12 km"; imperial "300 ft", "2.6 mi", "14 mi". */
  @NonNull
  public static String distance(double metres, boolean imperial)
  {
    if (Double.isNaN(metres))
      return "";
    if (imperial)
    {
      final double miles = metres / METRES_PER_MILE;
      return miles < 0.1 ? Math.round(metres * FEET_PER_METRE / 10) * 10 + " ft"
                         : number(miles) + " mi";
    }
    return metres < 1000 ? Math.round(metres / 10) * 10 + " m" : number(metres / 1000) + " km";
  }

  /** A height: "240 m", imperial "787 ft"; "" when unknown. */
  @NonNull
  public static String altitude(double metres, boolean imperial)
  {
    if (Double.isNaN(metres))
      return "";
    return imperial ? Math.round(metres * FEET_PER_METRE) + " ft" : Math.round(metres) + " m";
  }

  /** A wind speed: "18 km/h", imperial "11 mph". */
  @NonNull
  public static String speed(double mps, boolean imperial)
  {
    return imperial ? Math.round(mps * 3600 / METRES_PER_MILE) + " mph" : Math.round(mps * 3.6) + " km/h";
  }

  /** The kilometre or mile number of a point of the ride: "3.4", "27". */
  @NonNull
  public static String atNumber(double metres, boolean imperial)
  {
    return number(metres / (imperial ? METRES_PER_MILE : 1000));
  }

  /** A grade in percent: "7%". */
  @NonNull
  public static String percent(double grade)
  {
    return Double.isNaN(grade) ? "" : Math.round(grade) + "%";
  }

  /** The wind stretches of the ride, in order: [{kind, mps, from_m, to_m}]; none when unreadable. */
  @NonNull
  public static List<Wind> winds(@Nullable String json)
  {
    final List<Wind> out = new ArrayList<>();
    try
    {
      final JSONArray a = new JSONArray(json == null ? "[]" : json);
      for (int i = 0; i < a.length(); i++)
      {
        final JSONObject o = a.getJSONObject(i);
        out.add(new Wind(o.optInt("kind"), o.optDouble("mps", 0), o.optDouble("from_m", 0),
                         o.optDouble("to_m", 0)));
      }
    }
    catch (JSONException e)
    {
      out.clear();
    }
    return out;
  }

  /** The strongest head- or tailwind, or the first stretch when all are light; null for none. */
  @Nullable
  public static Wind mainWind(@NonNull List<Wind> winds)
  {
    Wind main = null;
    for (Wind w : winds)
      if ((w.kind == 1 || w.kind == 2) && (main == null || w.mps > main.mps))
        main = w;
    return main != null || winds.isEmpty() ? main : winds.get(0);
  }

  /** How to word the ride's wind; null without wind data. */
  @Nullable
  public static WindLine windLine(@NonNull List<Wind> winds)
  {
    final Wind main = mainWind(winds);
    if (main == null)
      return null;
    if (main.kind != 1 && main.kind != 2)
      return WindLine.CALM;
    if (winds.size() == 1)
      return WindLine.WHOLE;
    return main == winds.get(0) ? WindLine.FIRST : WindLine.FROM;
  }

  // One decimal below 10, whole numbers above.
  @NonNull
  private static String number(double value)
  {
    return value < 10 ? String.format(Locale.getDefault(), "%.1f", value) : String.valueOf(Math.round(value));
  }
}
