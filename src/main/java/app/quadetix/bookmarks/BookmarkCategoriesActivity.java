package app.quadetix.bookmarks;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;

/** The saved places' page, opened from the Saved chip. */
public class BookmarkCategoriesActivity extends BaseToolbarActivity
{
  public static void start(@NonNull Activity activity)
  {
    activity.startActivity(new Intent(activity, BookmarkCategoriesActivity.class));
  }

  @Override
  public @StringRes int getToolbarTitle()
  {
    return R.string.bookmarks;
  }
}
