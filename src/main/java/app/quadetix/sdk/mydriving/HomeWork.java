package app.quadetix.sdk.mydriving;

/**
 * Thin JNI bridge to the native home/work places. Java owns the calls; the native layer owns the truth.
 */
public abstract class HomeWork
{
  public static native void nativeInit(String dataDir);
  /**
   * kind is the same int key that nativeRemove, nativeGetPoint and nativeGetTitle take.
   */
  public static native boolean nativeSet(int kind, double lat, double lon, String title);
  public static native boolean nativeRemove(int kind);
  public static native double[] nativeGetPoint(int kind);
  public static native String nativeGetTitle(int kind);
}
