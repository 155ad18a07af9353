package app.quadetix.sdk.search;

/**
 * How popular a search result's place is, as the core rates it; 0 is not popular.
 */
public final class Popularity
{
  private static final Popularity DEFAULT = new Popularity(0);

  public final int mPopularity;

  public Popularity(int popularity)
  {
    mPopularity = popularity;
  }

  /** The rating of a result that the core did not rate. */
  public static Popularity defaultInstance()
  {
    return DEFAULT;
  }
}
