package app.quadetix.search;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.quadetix.base.BaseToolbarActivity;

/**
 * Search on a screen of its own: a toolbar over the search fragment, which gets the query as its
 * search_query argument (the intent's extras become its arguments).
 */
public class SearchActivity extends BaseToolbarActivity
{
  public static void start(@NonNull Activity activity, @Nullable String query)
  {
    activity.startActivity(new Intent(activity, SearchActivity.class).putExtra("search_query", query));
  }

  @Nullable
  @Override
  public Class<? extends Fragment> getFragmentClass()
  {
    return SearchFragment.class;
  }
}
