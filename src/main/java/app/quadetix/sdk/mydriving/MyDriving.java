/*
 * Bridges driver self-tracking to native code: location fixes and idle checks go in through native
 * methods, and aggregates come back as the immutable Badge, Totals and Summary objects that
 * nativeGetSummary and nativeDriverBadges return. The only Java-side state is the parked callback,
 * which parkOnRouteEnd runs through notifyParked once native code reports that it parked. Every
 * native declaration is linked by class, name and parameter types, so renames break the link.
 */
package app.quadetix.sdk.mydriving;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * Thin JNI bridge to the native driver self-tracking module. Java owns the calls; native owns the truth.
 */
public abstract class MyDriving
{
  /** One badge (progress 0..1; 1 = earned). */
  @Keep
  public static final class Badge
  {
    public final String emoji;
    public final String title;
    public final double progress;
    public final String hint;

    public Badge(String emoji, String title, double progress, String hint)
    {
      this.emoji = emoji;
      this.title = title;
      this.progress = progress;
      this.hint = hint;
    }

    /**
     * Counts any progress at or above 1.0 as earned, so 1.0 and 1.3 both return true while 0.999
     * returns false.
     */
    public boolean earned() { return progress >= 1.0; }
  }

  /** One window's totals. */
  @Keep
  public static final class Totals
  {
    /**
     * Distances are in metres and time in seconds; trips, days and the two passed counts are plain
     * integers for one window.
     */
    public final double metres;
    public final long seconds;
    public final int trips;
    public final double longestMetres;
    public final int days;
    /**
     * The states array is stored as passed, not copied, so a caller that later changes it changes
     * this Totals too.
     */
    public final String[] states;
    public final int alprPassed;
    public final int camsPassed;
    public Totals(double metres, long seconds, int trips, double longestMetres,
                  int days, String[] states, int alprPassed, int camsPassed)
    {
      this.metres = metres;
      this.seconds = seconds;
      this.trips = trips;
      this.longestMetres = longestMetres;
      this.days = days;
      this.states = states;
      this.alprPassed = alprPassed;
      this.camsPassed = camsPassed;
    }
  }

  /** Driving aggregates: today line, totals per window, badges. */
  @Keep
  public static final class Summary
  {
    /**
     * Holds one Totals per window (today, week, year to date and all time) alongside the badges;
     * earned is an int supplied by the caller and is not recomputed from the badges array.
     */
    public final String today;
    public final int year;
    public final Totals todayTotals;
    public final Totals week;
    public final Totals yearToDate;
    public final Totals all;
    public final Badge[] badges;
    public final int earned;
    public Summary(String today, int year, Totals todayTotals, Totals week,
                   Totals yearToDate, Totals all, Badge[] badges, int earned)
    {
      this.today = today;
      this.year = year;
      this.todayTotals = todayTotals;
      this.week = week;
      this.yearToDate = yearToDate;
      this.all = all;
      this.badges = badges;
      this.earned = earned;
    }
  }

  /**
   * Volatile so a callback set on one thread is seen by notifyParked on another; null means no
   * callback.
   */
  public static volatile Runnable sOnParked;

  /** Register the "car was parked" callback, or clear it with null. */
  public static void setOnParked(@Nullable Runnable cb)
  {
    sOnParked = cb;
  }

  /** Fires the registered parked callback, if any. */
  public static void notifyParked()
  {
    // Reads the field once into a local so a concurrent setOnParked(null) between the null check
    // and run cannot cause a NullPointerException.
    final Runnable cb = sOnParked;
    if (cb != null)
      cb.run();
  }

  /** Lets the native core park the car at the end of a route; fires the parked callback when it did. */
  public static void parkOnRouteEnd(boolean driving)
  {
    // The callback runs only when the native call returns true; on false nothing is notified.
    if (nativeParkOnRouteEnd(driving))
      notifyParked();
  }

  /**
   * nativeInit takes the data directory as a String, while most other methods here take a long
   * dataDir argument instead.
   */
  public static native void nativeInit(String dataDir);
  public static native boolean nativeIsDriving();
  public static native boolean nativeOnFix(long dataDir, double lat, double lon,
                            boolean hasSpeed, double speedMs,
                            double accuracyM, boolean moving);
  public static native boolean nativeOnIdleCheck(long dataDir);
  public static native Summary nativeGetSummary(long dataDir);
  public static native Badge[] nativeDriverBadges(boolean earnedOnly);

  public static native String nativeGetCar(long dataDir);
  public static native void nativeSetVehicle(String make, double mpg, double tankGal);
  public static native boolean nativeParkOnCarDisconnect();
  public static native boolean nativeParkOnRouteEnd(boolean driving);

  public static native void nativeSetFuel(double refill);
  public static native String[] nativeVehiclePresets();
  public static native String[] nativeUsTileMap();
  public static native String[] nativeUsStateCodes(String[] fullNames);

  public static native void nativeSetEvPrice(double pricePerKwh);
  public static native String nativeTripCostLine();

  public static native void nativeSetRememberParking(boolean on);
  public static native boolean nativeTakeFirstParkNote();
  public static native String nativeGetParkingHistory(long nowMs);
  public static native boolean nativeRemoveParking(long id);
  public static native boolean nativeClearParkingHistory();
  public static native void nativeRefreshParkedMark(long nowMs);
  @Nullable public static native String nativePlateReadersAlongRoute();
  @Nullable public static native String nativeRouteHazards();
  @Nullable public static native String nativeOvertureSearch(String queryJson);
  @Nullable public static native String nativeOvertureMergePositions(String countsJson, String overtureJson);
  @Nullable public static native String nativeOvertureStatus();
  @Nullable public static native String nativeFoursquareNotice();

  public static native void nativeClearParked();

  public static native boolean nativeOnNightDimTouch();

  public static native boolean nativeGetNightDim();
  public static native void nativeSetNightDim(boolean on);
  public static native boolean nativeUpdateNightDim(boolean force);

  @Nullable
  public static native String nativeAlongTheWay();

  @Nullable
  public static native String nativeElevationLine(double lastVisibleFraction, double myPosFraction, double totalMeters);
  public static native void nativeSetElevationReadout(boolean on);
  public static native boolean nativeGetElevationReadout();

  @Nullable
  public static native String nativeTakeStateLine();

  public static native int nativeUpdateCamAhead(String villainsAheadJson);
  public static native int nativeGetCamAheadStyle();
  public static native void nativeSetCamAheadStyle(int style);
  public static native long nativeCamAheadCardLeftMs();
  public static native boolean nativeCamAheadManeuverNear();
  @Nullable
  public static native String nativeCamerasAlongRoute();
  public static native int nativeCamerasAlongRouteCount();
  public static native void nativeFocusRouteCam(String id, double lat, double lon, int index, boolean select);
  public static native void nativeFindSmartGas();
  public static native void nativeSetRoutePreviewCameras(boolean on);
  public static native boolean nativeGetRoutePreviewCameras();
  public static native boolean nativeParkHere(double lat, double lng, long dataDir);
  public static native boolean nativeShowBackToRoute();
  public static native void nativeBackToRoute();
  public static native void nativeFitRouteInView();
  public static native int nativeDestinationSide();

  /**
   * Five booleans go in and a single int comes back; since all five share one type, swapping two
   * arguments still compiles and links, so callers must keep the declared order.
   */
  public static native int nativeBackgroundAsk(boolean fineGranted, boolean backgroundGranted,
                                               boolean notificationsGranted, boolean askedBefore,
                                               boolean declinedBefore);

  public static native boolean nativeIsParkedCarSelected();
}
