package app.quadetix.sdk.search;

/**
 * Java facade over the core's search: the results shown on the map are held by the core.
 */
public enum SearchEngine
{
  INSTANCE;

  /** Removes the marks of the last search from the map. */
  public void clearResultsOnMap()
  {
    nativeClearResultsOnMap();
  }

  private static native void nativeClearResultsOnMap();
}
