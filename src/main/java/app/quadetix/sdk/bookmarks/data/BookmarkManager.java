package app.quadetix.sdk.bookmarks.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Java facade over the core's bookmarks: the lists and the bookmarks in them live in the core.
 */
public enum BookmarkManager
{
  INSTANCE;

  /** The bookmark lists in the core's order. */
  @NonNull
  public List<BookmarkCategory> getCategories()
  {
    final BookmarkCategory[] categories = nativeGetBookmarkCategories();
    return categories == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(categories));
  }

  /** The id of the bookmark at a position in a list. */
  public long getBookmarkIdByPosition(long categoryId, int position)
  {
    return nativeGetBookmarkIdByPosition(categoryId, position);
  }

  /** Null when no bookmark has this id. */
  @Nullable
  public BookmarkInfo getBookmarkInfo(long bookmarkId)
  {
    return nativeGetBookmarkInfo(bookmarkId);
  }

  @Nullable
  private static native BookmarkCategory[] nativeGetBookmarkCategories();

  private static native long nativeGetBookmarkIdByPosition(long categoryId, int position);

  @Nullable
  private static native BookmarkInfo nativeGetBookmarkInfo(long bookmarkId);
}
