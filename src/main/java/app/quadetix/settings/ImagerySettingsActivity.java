/*
 * Supplies the toolbar title and the fragment class that the base toolbar activity shows for
 * imagery settings.
 */
package app.quadetix.settings;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;

public class ImagerySettingsActivity extends BaseToolbarActivity {
  @Override
  public int getToolbarTitle() {
    return R.string.pref_imagery_title;
  }

  @Override
  public Class getFragmentClass() {
    return ImagerySettingsFragment.class;
  }
}
