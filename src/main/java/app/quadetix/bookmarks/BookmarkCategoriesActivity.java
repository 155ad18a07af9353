/*
 * Lists every bookmark of every category as tappable chips on a scrolling page. The two overrides
 * give the toolbar's title and the fragment the page shows. The fragment builds its list when its
 * view is created, reading categories, then ids by position, then each bookmark's info from
 * BookmarkManager. The list is built only at view creation, so bookmarks changed while it shows
 * appear only when the view is built again.
 */
package app.quadetix.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragment;
import app.quadetix.base.BaseToolbarActivity;
import app.quadetix.roadgoose.car.HomeWorkUi;
import app.quadetix.roadgoose.car.RouteStyle;
import app.quadetix.sdk.bookmarks.data.BookmarkCategory;
import app.quadetix.sdk.bookmarks.data.BookmarkInfo;
import app.quadetix.sdk.bookmarks.data.BookmarkManager;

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

  @Nullable
  @Override
  public Class<? extends Fragment> getFragmentClass()
  {
    return BookmarksFragment.class;
  }

  /** Every list's bookmarks in the core's order; a tap opens the map on one, as its chip does. */
  public static class BookmarksFragment extends BaseMwmFragment
  {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
      final Activity activity = requireActivity();
      final LinearLayout list = new LinearLayout(activity);
      list.setOrientation(LinearLayout.VERTICAL);
      final int pad = RouteStyle.dp(activity, 16);
      list.setPadding(pad, pad, pad, pad);
      for (BookmarkCategory cat : BookmarkManager.INSTANCE.getCategories())
        for (int i = 0; i < cat.getBookmarksCount(); i++)
        {
          // Each position from 0 to the count minus one is turned into an id and then into info. A
          // null info is skipped so that one missing bookmark does not stop the rest of the list.
          final BookmarkInfo info = BookmarkManager.INSTANCE.getBookmarkInfo(
              BookmarkManager.INSTANCE.getBookmarkIdByPosition(cat.getId(), i));
          if (info == null) continue;
          // info is a final local for each pass, so each chip's listener opens its own bookmark.
          // The colour 0xFFFFFFFF is opaque white in ARGB.
          HomeWorkUi.addChip(activity, list, info.getName(), 0xFFFFFFFF,
                             v -> HomeWorkUi.openBookmark(activity, info));
        }
      // A ScrollView holds one direct child, which is why the chips sit in one vertical
      // LinearLayout that scrolls as a whole.
      final ScrollView scroll = new ScrollView(activity);
      scroll.addView(list);
      return scroll;
    }
  }
}
