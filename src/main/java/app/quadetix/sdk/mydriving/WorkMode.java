/*
 * Forwards Work Mode calls to native code with no Java-side state: on/off, rate and name settings,
 * location fixes and idle checks, trip listing, reports, CSV, editing and deletion. nativeInit
 * takes the data directory as a String plus a byte array, while several later calls take a long
 * dataDir value instead.
 */
package app.quadetix.sdk.mydriving;

/**
 * Thin JNI bridge to the native Work Mode feature. Java owns the calls; the native layer owns the toggles,
 * the trip log and the reports.
 */
public abstract class WorkMode
{
  public static native void nativeInit(String dataDir, byte[] cryptKey);
  public static native boolean nativeIsOn(long dataDir);
  public static native void nativeSetOn(boolean on, long dataDir);
  public static native double nativeGetRate();
  public static native void nativeSetRate(double cents);
  public static native String nativeGetName();
  public static native void nativeSetName(String name);

  public static native boolean nativeTakeEndedNote();
  public static native void nativeSetHardHat(boolean on);

  /**
   * The argument order differs from MyDriving.nativeOnFix: here moving comes before accuracy and
   * speed, so call sites cannot be copied across unchanged.
   */
  public static native void nativeOnFix(long dataDir, double lat, double lng, boolean moving,
                                 double accuracyM, double speedMs);
  public static native void nativeOnIdleCheck(long dataDir);

  public static native String nativeTripsJson(String startDate, String endDate);
  public static native String nativeReportJson(String startDate, String endDate, boolean includeNotes,
                                        String title, String client, String purpose);

  /**
   * Takes the same arguments in the same order as nativeReportJson, returning a String in place of
   * the report JSON.
   */
  public static native String nativeCsv(String startDate, String endDate, boolean includeNotes,
                                        String title, String client, String purpose);

  public static native String nativeLogPath();

  public static native boolean nativeEditTrip(long id, long startMs, long endMs, String notes);

  public static native boolean nativeDeleteTrip(long id);
  public static native int nativeDeleteRange(String startDate, String endDate);
  public static native int nativeDeleteAll();

  public static native String nativeExportPlain();

  public static native int nativeResolveAddresses();

  public static native String[] nativePeriodRange(String todayDate, int kind, int offset);

  public static native boolean nativeIsYearEndReminderDue(long nowMs);
  public static native void nativeMarkYearEndReminderDone(long nowMs);
}
