/*
 * Exposes the drive summary feature to Java only as static native methods, with no Java-side
 * state: toggles for the summary and sharing, a tick, recap and per-day JSON reads, and log
 * clearing. Each method is linked to native code by class, name and parameter types, so renaming
 * one or moving the class breaks that link.
 */
package app.quadetix.sdk.mydriving;

/**
 * Thin JNI bridge to the native drive summary.
 */
public abstract class DriveSummary
{
  public static native boolean nativeIsSummaryOn();
  public static native void nativeSetSummaryOn(boolean on);

  public static native boolean nativeIsShareOn();
  public static native void nativeSetShareOn(boolean on);
  public static native boolean nativeIsMilesShareOn();
  public static native void nativeSetMilesShareOn(boolean on);
  public static native int nativeFlockWeekMiles(long dataDir);

  public static native void nativeTick(long dataDir);
  public static native String nativePendingRecap(long dataDir);
  public static native void nativeDismissRecap(long dataDir);
  public static native String nativeDayJson(String date, long dataDir, boolean includeDetails);
  public static native void nativeClearLog(long dataDir);

  public static native String nativeToday(long dataDir);
  public static native String nativeWeekJson();

  public static native String nativeSelectedPlateReader();
  public static native boolean nativeFlagMissing(String region, String screenLetter, long dataDir);
}
