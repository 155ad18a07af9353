package app.quadetix.sdk.search;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Java facade over the core's search: the core searches its map index and hands each result set
 * back on the main thread; the results shown on the map are held by the core.
 */
public enum SearchEngine
{
  INSTANCE;

  public interface Listener
  {
    /** A result set for the search started at {@code timestamp}. */
    void onResultsUpdate(@NonNull SearchResult[] results, long timestamp);
  }

  private final List<Listener> mListeners = new ArrayList<>();
  private long mLastTimestamp;

  public void addListener(@NonNull Listener listener)
  {
    if (!mListeners.contains(listener))
      mListeners.add(listener);
  }

  public void removeListener(@NonNull Listener listener)
  {
    mListeners.remove(listener);
  }

  /**
   * Starts a search near the given position (NaN when unknown) and returns its timestamp, which
   * the results carry. With {@code onMap} the core also marks the results on the map.
   */
  public long search(@NonNull String query, @NonNull String locale, boolean isCategory,
                     boolean onMap, double lat, double lon)
  {
    final long timestamp = ++mLastTimestamp;
    nativeRunSearch(query, locale, timestamp, isCategory, onMap, lat, lon);
    return timestamp;
  }

  /** Called by the core on the main thread. */
  @Keep
  public void onResultsUpdate(@NonNull SearchResult[] results, long timestamp)
  {
    for (Listener listener : new ArrayList<>(mListeners))
      listener.onResultsUpdate(results, timestamp);
  }

  /** Marks the results of the last search on the map; {@code fit} moves the map to show them all. */
  public void showResultsOnMap(boolean fit)
  {
    nativeShowResultsOnMap(fit);
  }

  /** Centres the map on result {@code index} of the last search and selects it. */
  public void showResult(int index)
  {
    nativeShowResult(index);
  }

  /** Removes the marks of the last search from the map. */
  public void clearResultsOnMap()
  {
    nativeClearResultsOnMap();
  }

  private static native void nativeRunSearch(String query, String locale, long timestamp,
                                             boolean isCategory, boolean onMap, double lat, double lon);

  private static native void nativeShowResultsOnMap(boolean fit);

  private static native void nativeShowResult(int index);

  private static native void nativeClearResultsOnMap();
}
