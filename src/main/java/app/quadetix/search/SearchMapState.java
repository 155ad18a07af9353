package app.quadetix.search;

/**
 * Android-free model of the search results shown on the map: whether a result list is currently
 * shown over the map, and what an explicit "Search this area" tap should act on.
 *
 * <p>An explicit "Search this area" is pinned to the query that produced the current results.
 * {@link #submitted} stores the query at search-submit time; {@link #mapMoved} only raises a flag
 * (it does not overwrite the query); {@link #searchThisArea} returns the stored query.
 */
public final class SearchMapState {

  /** Nothing to frame once the results arrive. */
  private static final int PENDING_NONE = 0;
  /** A fresh query was submitted: fit the whole result set into the viewport. */
  private static final int PENDING_FIT = 1;
  /** An explicit "Search this area" tap: keep the map where the user put it. */
  private static final int PENDING_KEEP_VIEWPORT = 2;

  public boolean mOnMap;
  public String mQuery;
  public boolean mIsCategory;
  /**
   * Holds one of the PENDING_* values. It is read and cleared only by resultsCame, so at most one
   * non-empty result set per submit or tap is framed.
   */
  public int mPendingFit = PENDING_NONE;
  public boolean mOffersSearchThisArea;

  /** Adapter row currently raised by the hovered pin, or {@code -1}. */
  public int mHighlighted = -1;

  /** A search was submitted: store its query, frame the incoming results, hide the CTA. */
  public void submitted(String query, boolean isCategory, boolean ownLayout) {
    // This returns before any field changes, so the state of an earlier session stays as it was.
    if (ownLayout) return; // such queries lay out their own way
    mOnMap = true;
    mQuery = query;
    mIsCategory = isCategory;
    mPendingFit = PENDING_FIT;
    mOffersSearchThisArea = false;
    mHighlighted = -1;
  }

  /** The search stopped: drop all state. Returns whether a result list was on the map. */
  public boolean stopped() {
    final boolean wasOnMap = mOnMap;
    mOnMap = false;
    mQuery = null;
    mPendingFit = PENDING_NONE;
    mOffersSearchThisArea = false;
    mHighlighted = -1;
    return wasOnMap;
  }

  public boolean isOnMap() {
    return mOnMap;
  }

  /**
   * A result set arrived. Returns the framing the host must apply, {@link #PENDING_NONE} when there
   * are no results or the pending framing was already consumed, or {@code -1} outside a result-list
   * session.
   */
  public int resultsCame(boolean gotResults) {
    // This is -1 rather than PENDING_NONE so the host can tell "no session" apart from "nothing to
    // frame".
    if (!mOnMap) return -1;
    // An empty result set leaves the pending framing armed for the next non-empty set.
    if (!gotResults) return PENDING_NONE;
    final int fit = mPendingFit;
    mPendingFit = PENDING_NONE;
    return fit;
  }

  /**
   * The map was panned/zoomed. In a result-list session, note that the area moved (shows the CTA)
   * and cancel any pending viewport-fit, since the user is steering the map. The query is
   * untouched. No effect outside a result-list session.
   */
  public boolean mapMoved() {
    if (!mOnMap) return false;
    mPendingFit = PENDING_NONE;
    mOffersSearchThisArea = true;
    return true;
  }

  /** Whether the "Search this area" CTA should currently be visible. */
  public boolean offersSearchThisArea() {
    return mOffersSearchThisArea;
  }

  /**
   * The explicit "Search this area" tap. Returns the stored query for the host to re-search within
   * the viewport, and arms "do not fit" for the results that come back. Returns {@code null}
   * outside a result-list session.
   */
  public String searchThisArea() {
    if (!mOnMap) return null;
    mOffersSearchThisArea = false;
    mPendingFit = PENDING_KEEP_VIEWPORT;
    // Any hovered-pin highlight belongs to the previous result rows.
    mHighlighted = -1;
    return mQuery;
  }

  /** Set the hovered/selected adapter row, or {@code -1} to clear. */
  public void highlight(int adapterIndex) {
    // Ignored outside a session, so a late hover after stopped() cannot leave a row highlighted.
    if (mOnMap) mHighlighted = adapterIndex;
  }
}
