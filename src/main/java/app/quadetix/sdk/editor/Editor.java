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
}
