package app.quadetix.sdk;

/**
 * The My Position marker on the map: which variant is drawn (the core decides which ones are
 * unlocked), its effects, and its sleeping state while the app is idle.
 */
public abstract class MapMarker
{
  /** Preview pictures under assets/symbols/default/, in the order of the variant indices. */
  public static final String[] PREVIEW_ASSETS = {
      "marker_arrow.png",
      "marker_goose.png",
      "marker_car.png",
      "marker_truck.png",
      "marker_pink_goose.png",
      "marker_canada_goose.png"
  };

  /** The variant drawn now. */
  public static native int nativeGet();
  /** Asks for a variant and returns the one now drawn: a locked variant is refused. */
  public static native int nativeSet(int index);
  public static native boolean nativeUnlocked(int index);
  /** Plays the marker's effect of the given type. */
  public static native void nativeAnimate(int type, boolean reduceMotion);
  public static native void nativeAppVisible(boolean visible);
  /** Called every second while the map is shown; true while the marker sleeps. */
  public static native boolean nativeSleepTick(boolean reduceMotion);
  /** {x, y} screen pixel of the given point on the map. */
  public static native double[] nativeMapPixel(double lat, double lon);
}
