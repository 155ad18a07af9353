package app.quadetix.sdk.bookmarks.data;

/**
 * A bookmark list as the core reports it: its id and how many bookmarks it holds.
 */
public class BookmarkCategory
{
  private final long mId;
  private final int mBookmarksCount;

  public BookmarkCategory(long id, int bookmarksCount)
  {
    mId = id;
    mBookmarksCount = bookmarksCount;
  }

  public long getId()
  {
    return mId;
  }

  public int getBookmarksCount()
  {
    return mBookmarksCount;
  }
}
