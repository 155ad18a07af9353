/*
 * Stand-in for the native core's bike routing and ride settings (libquadetix is not in the
 * project): a Robolectric shadow of app.quadetix.sdk.bike.BikeMode, kept in SettingsStore. A ride's
 * plan reads the bike route the routing stand-in built: all of it on roads (the stand-in knows no
 * paths or heights) and, with the before-dark setting, the arrival against the sunset at its end;
 * its wind is the weather stand-in's, against each leg. Riders' phrases go to the gaggle engine.
 */
package app.quadetix.natives;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Router;
import app.quadetix.sdk.bike.BikeMode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

@Implements(BikeMode.class)
public class ShadowBikeMode
{
  // Settings: bike mode and the bike settings page.
  @Implementation
  protected static boolean nativeIsOn()
  {
    return SettingsStore.now().mBikeOn;
  }

  @Implementation
  protected static void nativeSetOn(boolean on, boolean persist)
  {
    SettingsStore.now().mBikeOn = on;
  }

  /** 0 fastest, 1 balanced, 2 quietest; other values are kept in that range. */
  @Implementation
  protected static int nativeGetQuietness()
  {
    return SettingsStore.now().mQuietness;
  }

  @Implementation
  protected static void nativeSetQuietness(int q)
  {
    SettingsStore.now().mQuietness = Math.max(0, Math.min(2, q));
  }

  @Implementation
  protected static boolean nativeGetAvoidClimbs()
  {
    return SettingsStore.now().mAvoidClimbs;
  }

  @Implementation
  protected static void nativeSetAvoidClimbs(boolean v)
  {
    SettingsStore.now().mAvoidClimbs = v;
  }

  @Implementation
  protected static boolean nativeGetWind()
  {
    return SettingsStore.now().mWind;
  }

  @Implementation
  protected static void nativeSetWind(boolean v)
  {
    SettingsStore.now().mWind = v;
  }

  @Implementation
  protected static boolean nativeGetBeforeDark()
  {
    return SettingsStore.now().mBeforeDark;
  }

  @Implementation
  protected static void nativeSetBeforeDark(boolean v)
  {
    SettingsStore.now().mBeforeDark = v;
  }

  // Ride: the plan and wind of the bike route built.

  /** {valid, paths_m, roads_m, alt, dark{kind 1 daylight, 2 after sunset, 3 dark already, arrive_ms, sunset_ms}}. */
  @Implementation
  protected static String nativeRidePlanJson() throws JSONException
  {
    final double[] pts = ShadowRoutingController.sPoints;
    if (pts == null || ShadowRoutingController.sRouterType != Router.Bicycle.ordinal())
      return new JSONObject().put("valid", false).toString();
    final JSONObject plan = new JSONObject().put("valid", true).put("paths_m", 0)
        .put("roads_m", ShadowRoutingController.length(pts)).put("alt", false);
    final long now = System.currentTimeMillis();
    final long sunset = sunsetMs(pts[pts.length - 2], pts[pts.length - 1], now);
    if (SettingsStore.now().mBeforeDark && sunset > 0)
    {
      final long arrive = now + ShadowRoutingController.seconds(pts) * 1000L;
      plan.put("dark", new JSONObject().put("kind", now >= sunset ? 3 : arrive > sunset ? 2 : 1)
          .put("arrive_ms", arrive).put("sunset_ms", sunset));
    }
    return plan.toString();
  }

  /** Wind along the ride under this many m/s is light. */
  static final double LIGHT_WIND_MPS = 2;

  /**
   * The wind along the bike route built, in stretches of one kind: [{kind (1 headwind, 2 tailwind,
   * 0 light), mps, from_m, to_m}], from the weather stand-in's wind (ShadowFramework) along each leg.
   */
  @Implementation
  protected static String nativeRideWindJson() throws JSONException
  {
    final double[] pts = ShadowRoutingController.sPoints;
    final JSONArray out = new JSONArray();
    if (pts == null || ShadowRoutingController.sRouterType != Router.Bicycle.ordinal())
      return out.toString();
    double at = 0;
    JSONObject stretch = null;
    for (int i = 0; i + 3 < pts.length; i += 2)
    {
      final float[] leg = new float[2];
      Location.distanceBetween(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], leg);
      // Positive with the rider: the wind blows toward its bearing plus 180 degrees.
      final double with = ShadowFramework.WIND[1] * Math.cos(Math.toRadians(ShadowFramework.WIND[0] + 180 - leg[1]));
      final int kind = Math.abs(with) < LIGHT_WIND_MPS ? 0 : with < 0 ? 1 : 2;
      if (stretch == null || stretch.getInt("kind") != kind)
        out.put(stretch = new JSONObject().put("kind", kind).put("mps", 0).put("from_m", at));
      stretch.put("mps", Math.max(stretch.getDouble("mps"), Math.abs(with))).put("to_m", at += leg[0]);
    }
    return out.toString();
  }

  /** The phrases riders send each other, "id|label" (ShadowConvoy sends them by id as its own). */
  static final String[] RIDER_PHRASES = {"11|Car back", "12|Stopping", "13|Flat tire", "14|Regroup at the top"};

  /** The rider phrases as id, label pairs. */
  @Implementation
  protected static String[] nativeRiderPhrases()
  {
    final String[] out = new String[2 * RIDER_PHRASES.length];
    for (int i = 0; i < RIDER_PHRASES.length; i++)
    {
      final String[] phrase = RIDER_PHRASES[i].split("\\|");
      out[2 * i] = phrase[0];
      out[2 * i + 1] = phrase[1];
    }
    return out;
  }

  /**
   * The sunset at the point that ends the light of {@code nowMs} (the last sunset if it was less
   * than 12 hours ago, else the next), by the almanac's sunrise equation (zenith 90.833 degrees);
   * 0 where the sun does not set that day.
   */
  static long sunsetMs(double lat, double lon, long nowMs)
  {
    final LocalDate day = Instant.ofEpochMilli(nowMs).atZone(ZoneOffset.UTC).toLocalDate();
    final long sunset = sunsetOn(day, lat, lon);
    return sunset != 0 && sunset < nowMs - 12 * 3_600_000L ? sunsetOn(day.plusDays(1), lat, lon) : sunset;
  }

  private static long sunsetOn(LocalDate day, double lat, double lon)
  {
    final double lngHour = lon / 15;
    final double t = day.getDayOfYear() + (18 - lngHour) / 24;
    final double m = 0.9856 * t - 3.289;
    final double l = ((m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634) % 360 + 360) % 360;
    double ra = (Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))) + 360) % 360;
    ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
    final double sinDec = 0.39782 * sin(l);
    final double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * sin(lat))
                        / (Math.cos(Math.asin(sinDec)) * Math.cos(Math.toRadians(lat)));
    if (cosH < -1 || cosH > 1)
      return 0;
    final double ut = ((Math.toDegrees(Math.acos(cosH)) / 15 + ra - 0.06571 * t - 6.622 - lngHour) % 24 + 24) % 24;
    return day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + Math.round(ut * 3_600_000);
  }

  private static double sin(double degrees)
  {
    return Math.sin(Math.toRadians(degrees));
  }
}
