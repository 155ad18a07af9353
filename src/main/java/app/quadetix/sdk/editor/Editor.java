package app.quadetix.sdk.editor;

/**
 * JNI bridge to the core's map editor, which holds the object being edited.
 */
public final class Editor
{
  private Editor() {}

  /**
   * Starts editing a new object of the given OSM type at a point. False when the core cannot
   * create such an object there (no map there, or an unknown type).
   */
  public static native boolean nativeCreateMapObjectAt(String type, double lat, double lon);

  /** The kinds of object a user may add, as pairs: OSM type, then its name. */
  public static native String[] nativeGetNewCategories();

  public static native void nativeSetName(String name);

  /** An opening_hours string; "" for none. */
  public static native void nativeSetOpeningHours(String openingHours);

  /** Saves the edited object into the map. False when nothing is being edited. */
  public static native boolean nativeSaveEditedFeature();
}
