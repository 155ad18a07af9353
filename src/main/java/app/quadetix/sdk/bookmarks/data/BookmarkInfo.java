package app.quadetix.sdk.bookmarks.data;

import androidx.annotation.NonNull;

/**
 * One bookmark as the core reports it: the list it is in, its own id and its name.
 */
public class BookmarkInfo
{
  private final long mCategoryId;
  private final long mBookmarkId;
  @NonNull
  private final String mName;

  public BookmarkInfo(long categoryId, long bookmarkId, @NonNull String name)
  {
    mCategoryId = categoryId;
    mBookmarkId = bookmarkId;
    mName = name;
  }

  public long getCategoryId()
  {
    return mCategoryId;
  }

  public long getBookmarkId()
  {
    return mBookmarkId;
  }

  @NonNull
  public String getName()
  {
    return mName;
  }
}
