package app.quadetix.help;

import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.base.BaseToolbarActivity;

/** The about screen; its pages (FAQ, copyright, data sources) stack over it. */
public class HelpActivity extends BaseToolbarActivity
{
  @Override
  public int getToolbarTitle()
  {
    return R.string.about_help;
  }

  @Override
  public Class<? extends Fragment> getFragmentClass()
  {
    return HelpFragment.class;
  }
}
